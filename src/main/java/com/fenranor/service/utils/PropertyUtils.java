/*
 * Loads and stores java.util.Properties files and expands ${name} references in values using other
 * entries of the same Properties. Each value is rewritten in place. Expansion repeats on a value
 * while references remain and the text still changes, for at most as many passes as there are
 * properties.
 */
package com.fenranor.service.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PropertyUtils {
	/**
	 * The reluctant group makes "${a}${b}" give two matches, a and b, rather than one match
	 * "a}${b".
	 */
	private static final Pattern VARIABLE_MATCHING_PATTERN = Pattern
			.compile("\\$\\{(.+?)\\}");

	public static void performVariableExpansion(Properties props) {
		for (Map.Entry<Object, Object> e : props.entrySet()) {
			// Entries are expanded in iteration order, and later entries see values already
			// rewritten. For a=x, b=${a}/y, c=${b}/z with c handled before b, the first pass gives
			// "${a}/y/z" and the next gives "x/y/z".
			expandVariables(props, e.getKey().toString(), e.getValue().toString(), props.size());
		}
	}
	
    // a value still changing after as many passes as there are properties refers to itself in a cycle
    private static void expandVariables(Properties props, String key, String value, int passesLeft) {
        boolean found = false;
        StringBuffer buf = new StringBuffer();
        Matcher matcher = VARIABLE_MATCHING_PATTERN.matcher(value);
        while (matcher.find()) {
            found = true;
            String matchedPropKey = matcher.group(1);
            // An unknown name is not replaced. The next appendReplacement or appendTail copies its
            // ${name} text through unchanged.
            if (props.containsKey(matchedPropKey)) {
                String replacementValue = props.getProperty(matchedPropKey);
                // append the value directly so '$' and '\' in it are not treated as group references or escapes
                matcher.appendReplacement(buf, "");
                buf.append(replacementValue);
            }
        }
        // A value with no reference is left as it is and not written back.
        if (found) {
            matcher.appendTail(buf);
            // Recursion stops once nothing changes. So a=${a} or a=${missing} is stored with the
            // reference still in it.
            if (passesLeft > 0 && hasUnresolvedVariables(key, buf.toString()) && !buf.toString().equals(value)) {
                expandVariables(props, key, buf.toString(), passesLeft - 1);
            } else {
                props.put(key, buf.toString());
            }
        }
    }
    
    /**
     * This is true when any ${...} remains, whether or not it names an existing property.
     */
    private static boolean hasUnresolvedVariables(String key, String replacementValue) {
        Matcher matcher = VARIABLE_MATCHING_PATTERN.matcher(replacementValue);
        if (matcher.find()) {
            return true; // contains unresolved variable. 
        }
        return false;
    }

    public static Properties loadProperties(String file) throws IOException {
        Properties props = new Properties();
        // A missing file throws FileNotFoundException, and the stream is closed either way.
        try (FileInputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props;
    }
    
	/**
	 * Returns false instead of throwing when the file is missing, unreadable or fails to load.
	 * After a failed load, props may already hold entries read before the error.
	 */
	public static boolean loadProperties(Properties props, File file) {
		if (!file.exists())
			return false;

		if (!file.canRead())
			return false;

		try (FileInputStream in = new FileInputStream(file)) {
			props.load(in);
			return true;
		} catch (IOException e) {

		}

		return false;
	}
    
    public static void storeProperties(String file, Properties props, String header) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An existing file is overwritten, and the header is written as a comment line at the
            // top.
            props.store(out, header);
        }
    }
}
