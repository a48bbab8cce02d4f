package com.fenranor.service.client.api;

import java.util.Collection;

/**
 * Picks the version to use among the candidate versions of a service.
 */
public interface VersionSelector {

    /**
     * @param candidateVersions the versions available
     * @return the chosen version (one of the candidates), or null if none is acceptable
     */
    String select(Collection<String> candidateVersions);

    static VersionSelector latestVersionSelector() {
        return candidateVersions -> {
            String latest = null;
            for (String candidate : candidateVersions) {
                if (candidate == null) {
                    continue;
                }
                // Equal versions keep the earlier candidate. For example, with "1.0" then "1.0.0",
                // "1.0" is returned.
                if (latest == null || compareVersions(candidate, latest) > 0) {
                    latest = candidate;
                }
            }
            return latest;
        };
    }

    static VersionSelector fixedVersionSelector(String version) {
        // A null or "*" version accepts any version and picks the latest.
        if (version == null || version.trim().equals("*")) {
            return latestVersionSelector();
        }
        return candidateVersions -> {
            String match = null;
            for (String candidate : candidateVersions) {
                if (candidate == null) {
                    continue;
                }
                // An exact match (after trimming) wins at once. Otherwise the first numerically
                // equal candidate wins, for example "2.1.0" for version "2.1".
                if (candidate.trim().equals(version.trim())) {
                    return candidate;
                }
                if (match == null && compareVersions(candidate, version) == 0) {
                    match = candidate;
                }
            }
            return match;
        };
    }

    // compares the numeric parts of two versions, a missing part counting as 0 (so 1.0 == 1.0.0 and 1.10 > 1.9)
    private static int compareVersions(String version1, String version2) {
        String[] parts1 = version1.trim().split("\\.");
        String[] parts2 = version2.trim().split("\\.");
        int numParts = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < numParts; i++) {
            // Non-numeric parts count as 0, so "1.beta" equals "1.0".
            long part1 = i < parts1.length ? numericValue(parts1[i]) : 0;
            long part2 = i < parts2.length ? numericValue(parts2[i]) : 0;
            if (part1 != part2) {
                return Long.compare(part1, part2);
            }
        }
        return 0;
    }

    // value of the leading digits of a version part ("3-SNAPSHOT" -> 3), 0 when there are none
    private static long numericValue(String versionPart) {
        String part = versionPart.trim();
        int end = 0;
        // The 18-digit cap keeps parseLong below Long.MAX_VALUE, which has 19 digits. Longer digit
        // runs compare by their first 18 digits.
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
