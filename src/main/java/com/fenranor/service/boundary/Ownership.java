/*
 * Serializable holder for a single project id, with a setter returning the instance for chaining.
 */
package com.fenranor.service.boundary;

import java.io.Serializable;

public class Ownership implements Serializable {
    private String projectId;

    public String getProjectId() {
        return projectId;
    }

    public Ownership setProjectId(String projectId) {
        this.projectId = projectId;
        return this;
    }
}
