package com.fenranor.service.api;

/**
 * The format in which the parameters and the result of a service invocation travel.
 */
public enum MethodParamType {

    BINARY("binary"),
    JSON("json");

    private final String type;

    MethodParamType(String type) {
        this.type = type;
    }

    /**
     * @return the data type key under which the data converter of this format is named
     */
    public String getType() {
        // Lower-case key, "binary" or "json", which differs from the enum's name().
        return this.type;
    }
}
