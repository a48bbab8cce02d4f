/*
 * Four mutable strings, each null until set, for a database type, a schema, initial data and
 * search mappings.
 */
package com.fenranor.service;

public class ServiceToDBMappings {
    private String dbType;
    private String schema;
    private String initData;
    private String searchMappings;

    public String getDbType() {
        return this.dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getSchema() {
        return this.schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getInitData() {
        return this.initData;
    }

    public void setInitData(String initData) {
        this.initData = initData;
    }

    public String getSearchMappings() {
        return this.searchMappings;
    }

    public void setSearchMappings(String searchMappings) {
        this.searchMappings = searchMappings;
    }
}
