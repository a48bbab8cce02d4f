/*
 * Looks up environment variables by name, optionally falling back to a caller-supplied default.
 */
package io.macaw.service.common.env;

public interface EnvironmentVariablesProvider {

    String getEnv(String name);

    String getEnv(String name, String defaultValue);

}
