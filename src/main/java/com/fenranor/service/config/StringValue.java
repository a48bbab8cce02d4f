package com.fenranor.service.config;

public class StringValue extends ValueImpl<String> {
    public StringValue(String value) {
        super(value);
    }
    /**
     * Returns the stored string as is, null included. It never throws the declared exceptions.
     */
    @Override
    public String getValue() throws IllegalStateException, IllegalArgumentException {
        return this.value;
    }
}
