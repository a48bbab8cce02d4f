/*
 * Keeps a version string as written and compares versions by a normalized form, so versions that
 * differ only in padding or leading zeros are equal and share a hash. toString still returns the
 * written value.
 */
package com.fenranor.service;

import java.io.Serializable;
import java.util.Objects;

public class ServiceVersion implements Serializable {

    private static final String ANY_VERSION = "*";
    private static final int NORMALIZED_PARTS = 3;

    private final String actualValue;

    public ServiceVersion(String actualValue) {
        this.actualValue = actualValue;
    }

    /**
     * Returns the version as it was written, e.g. "1.0" or "*"
     */
    public String getActualValue() {
        return this.actualValue;
    }

    /**
     * Returns the version padded to major.minor.micro (e.g. "1.0" becomes "1.0.0"), any qualifier
     * after a '-' kept as written. "*" stays "*".
     */
    public String getNormalized() {
        if (this.actualValue == null) {
            return null;
        }
        // Trimming first makes ' 1.2 ' and '1.2' normalize alike; an empty string or '*' comes
        // back unchanged.
        String version = this.actualValue.trim();
        if (version.isEmpty() || ANY_VERSION.equals(version)) {
            return version;
        }
        String qualifier = "";
        // The first '-' starts the qualifier, so '1.2-rc-1' keeps '-rc-1' and yields 1.2.0-rc-1.
        int qualifierStart = version.indexOf('-');
        if (qualifierStart >= 0) {
            qualifier = version.substring(qualifierStart);
            version = version.substring(0, qualifierStart);
        }
        // The -1 limit keeps trailing empty parts: '1.' splits into '1' and '', the empty part
        // becomes 0, and the result is 1.0.0. More than three parts are all kept.
        String[] parts = version.split("\\.", -1);
        StringBuilder normalized = new StringBuilder();
        for (int i = 0; i < Math.max(parts.length, NORMALIZED_PARTS); i++) {
            if (i > 0) {
                normalized.append('.');
            }
            String part = i < parts.length ? parts[i].trim() : "";
            normalized.append(part.isEmpty() ? "0" : stripLeadingZeros(part));
        }
        return normalized.append(qualifier).toString();
    }

    private static String stripLeadingZeros(String part) {
        int i = 0;
        // Stops before the last character and only strips a zero followed by a digit: '007'
        // becomes 7, '0' stays 0, and '0a' stays 0a.
        while (i < part.length() - 1 && part.charAt(i) == '0' && Character.isDigit(part.charAt(i + 1))) {
            i++;
        }
        return part.substring(i);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Objects.equals(getNormalized(), ((ServiceVersion) o).getNormalized());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getNormalized());
    }

    @Override
    public String toString() {
        return this.actualValue;
    }
}
