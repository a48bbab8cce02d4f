package com.fenranor.service.utils;

import io.macaw.service.common.env.EnvironmentVariablesProvider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces each <code>${name}</code> in a value with the system property of that name or, when there is none,
 * with the environment variable of that name. A variable that resolves to nothing is left as written.
 */
public class PropertiesValueResolver {

	/**
	 * The lazy "+?" splits "${a}${b}" into "a" and "b" rather than one name "a}${b". "${}" never
	 * matches.
	 */
	private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$\\{(.+?)\\}");

	private final EnvironmentVariablesProvider environmentVariablesProvider;

	public PropertiesValueResolver(EnvironmentVariablesProvider environmentVariablesProvider) {
		this.environmentVariablesProvider = environmentVariablesProvider;
	}

	public String replaceProperties(String value) {
		if (value == null) {
			return null;
		}
		Matcher matcher = VARIABLE_PATTERN.matcher(value);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			String resolved = resolve(matcher.group(1));
			// quoteReplacement keeps '$' and '\' in the value literal. An unresolved variable is
			// put back as its whole match, such as "${x}".
			matcher.appendReplacement(result, Matcher.quoteReplacement(resolved != null ? resolved : matcher.group()));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	private String resolve(String name) {
		// A system property of the same name hides the environment variable. An empty value counts
		// as resolved.
		String value = System.getProperty(name);
		if (value == null) {
			value = this.environmentVariablesProvider.getEnv(name);
		}
		return value;
	}
}
