/*
 * Picks one environment lookup strategy from a single environment setting and returns it behind
 * the provider interface. Each lookup checks the name, passes it through the translator if one is
 * set, then reads System.getenv. The defaulting overload builds on the single-name lookup, so both
 * overloads behave the same way. The translator's map is static and shared by all instances.
 */
package io.macaw.service.common.env;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates environment variable providers, optionally backed by an environment variable names translator
 * selected through the MACAW_ENV_VARIABLE_NAMES_TRANSLATOR environment variable.
 */
public class MacawEnvironmentUtil {

    private static final String ENV_VARIABLE_ENV_VARIALE_NAMES_TRANSLATOR_TYPE = "MACAW_ENV_VARIABLE_NAMES_TRANSLATOR";

    public static EnvironmentVariablesProvider createEnvVariablesProvider() {
        String envVarTranslator = System.getenv(ENV_VARIABLE_ENV_VARIALE_NAMES_TRANSLATOR_TYPE);
        // Null and whitespace-only values both mean no translator, so a blank setting never
        // reaches the unsupported-value error.
        if (envVarTranslator == null || envVarTranslator.trim().isEmpty()) {
            return new TranslatorBackedProvider();
        }
        // Matching uses the trimmed text, so " FIXED_SET_ENV_NAMES_TRANSLATOR " is accepted, while
        // the error message shows the untrimmed value.
        switch (envVarTranslator.trim()) {
            case "FIXED_SET_ENV_NAMES_TRANSLATOR":
                return new TranslatorBackedProvider(new FixedSetTranslator());
            default:
                throw new IllegalArgumentException("Unsupported value " + envVarTranslator + " for " + ENV_VARIABLE_ENV_VARIALE_NAMES_TRANSLATOR_TYPE + " environment variable");
        }
    }

    private static final class TranslatorBackedProvider implements EnvironmentVariablesProvider {

        /**
         * Null means names go straight to System.getenv without translation.
         */
        private final EnvVariableNamesTranslator translator;

        private TranslatorBackedProvider() {
            this(null);
        }

        private TranslatorBackedProvider(EnvVariableNamesTranslator translator) {
            this.translator = translator;
        }

        @Override
        public String getEnv(String name) {
            // Rejected up front so a null name never reaches the translator or System.getenv,
            // which throws NullPointerException on null.
            if (name == null) {
                throw new IllegalArgumentException("Environment variable name cannot be null");
            }
            if (translator == null) {
                // there is no customization of translator
                return System.getenv(name);
            }

            //else attempt to translate

            final String translatedEnvVariableName = translator.translate(name);
            // A null translation is treated as a translator error and thrown, not reported as an
            // unset variable.
            if (translatedEnvVariableName == null) {
                throw new RuntimeException("Environment variable translator returned a null translated value for environment variable " + name);
            }

            return System.getenv(translatedEnvVariableName);
        }

        @Override
        public String getEnv(String name, String defaultValue) {
            // The null-name check and translation apply here too; a variable set to "" is returned
            // as is, not replaced by the default.
            final String value = getEnv(name);
            return (value == null) ? defaultValue : value;
        }
    }

    private static final class FixedSetTranslator implements EnvVariableNamesTranslator {
        // no translations are registered, so every name maps to itself
        private static final Map<String, String> wellKnownEnvNameTranslations = new HashMap<>();

        @Override
        public String translate(String requestedEnvName) {
            if (!wellKnownEnvNameTranslations.containsKey(requestedEnvName)) {
                // not a translatable name
                return requestedEnvName;
            }

            // A key stored with a null value would be returned here, and getEnv then throws for
            // it.
            return wellKnownEnvNameTranslations.get(requestedEnvName);
        }
    }

}
