/*
 * Describes a service author under a PublicIdentity: a name, a description and a default flag,
 * with chainable setters.
 */
package com.fenranor.service.boundary;

import com.fenranor.identity.PublicIdentity;

public class ServiceAuthor extends PublicIdentity {

    private String name;
    private String description;
    /**
     * Boxed so it can stay unset; isDefault maps null to false, so an author never given a flag
     * reads as not default.
     */
    private Boolean IsDefault;

    public String getName() {
        return name;
    }

    public ServiceAuthor setName(String Name) {
        this.name = Name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public ServiceAuthor setDescription(String Description) {
        this.description = Description;
        return this;
    }

    public boolean isDefault() {
        return IsDefault == null ? false : IsDefault.booleanValue();
    }

    public ServiceAuthor setIsDefault(boolean IsDefault) {
        this.IsDefault = new Boolean(IsDefault);
        return this;
    }
}
