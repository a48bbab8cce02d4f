/*
 * Carries the details of one license as a serializable value object: a product key, who it was
 * issued to, a description, three dates kept as plain strings, a validity flag and a set of
 * feature names. Each setter returns the same instance so calls can be chained while filling it.
 * Nothing is validated or derived, so the validity flag is whatever a caller sets and is not
 * checked against the date strings.
 */
package com.fenranor.service.boundary;

import java.io.Serializable;
import java.util.Set;

/**
 * Holds the info about this license.
 *  
 */
public class LicenseInfo implements Serializable {
	
	/**
	 * Explicit stream version; Java serialization compares it on read, so changing it makes
	 * previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;
	
	private String productKey;
    private String issuedToContact;
    private String issuedToOrg;
    private String licenseDescription;
    /**
     * The three dates are raw strings with no format enforced here, so parsing and comparing them
     * is left to callers.
     */
    private String issuedDate;
    private String validFromDate;
    private String validTillDate;
    /**
     * Primitive, so an instance whose setLicenseValid was never called reports false.
     */
    private boolean isLicenseValid;
    /**
     * Null until setFeatures is called; the set is held by reference, so changes made through the
     * caller's set or the getter show up here.
     */
    private Set<String> features;

    public LicenseInfo() {
    }

    public String getProductKey() {
        return productKey;
    }

    public LicenseInfo setProductKey(String productKey) {
        this.productKey = productKey;
        return this;
    }

    public String getIssuedToContact() {
        return issuedToContact;
    }

    public LicenseInfo setIssuedToContact(String issuedToContact) {
        this.issuedToContact = issuedToContact;
        return this;
    }

    public String getIssuedToOrg() {
        return issuedToOrg;
    }

    public LicenseInfo setIssuedToOrg(String issuedToOrg) {
        this.issuedToOrg = issuedToOrg;
        return this;
    }

    public String getLicenseDescription() {
        return licenseDescription;
    }

    public LicenseInfo setLicenseDescription(String licenseDescription) {
        this.licenseDescription = licenseDescription;
        return this;
    }

    public String getIssuedDate() {
        return issuedDate;
    }

    public LicenseInfo setIssuedDate(String issuedDate) {
        this.issuedDate = issuedDate;
        return this;
    }

    public String getValidFromDate() {
        return validFromDate;
    }

    public LicenseInfo setValidFromDate(String validFromDate) {
        this.validFromDate = validFromDate;
        return this;
    }

    public String getValidTillDate() {
        return validTillDate;
    }

    public LicenseInfo setValidTillDate(String validTillDate) {
        this.validTillDate = validTillDate;
        return this;
    }

    public boolean isLicenseValid() {
        return isLicenseValid;
    }

    public LicenseInfo setLicenseValid(boolean isLicenseValid) {
        this.isLicenseValid = isLicenseValid;
        return this;
    }

    public Set<String> getFeatures() {
        return features;
    }

    public LicenseInfo setFeatures(Set<String> features) {
        this.features = features;
        return this;
    }

	@Override
	public String toString() {
		// Prints every field; features uses the set's own toString, or the text null when unset.
		return "LicenseInfo [productKey=" + productKey + ", issuedToContact=" + issuedToContact + ", issuedToOrg="
				+ issuedToOrg + ", licenseDescription=" + licenseDescription + ", issuedDate=" + issuedDate
				+ ", validFromDate=" + validFromDate + ", validTillDate=" + validTillDate + ", isLicenseValid="
				+ isLicenseValid + ", features=" + features + "]";
	}

    
}
