/*
 * Maps a requested environment variable name to the name that gets looked up.
 */
package io.macaw.service.common.env;

public interface EnvVariableNamesTranslator {

    String translate(String requestedEnvName);
}
