package biz.brarorex.pcng.webservices.rest.api;

import biz.brarorex.pcng.util.ApplicationEdition;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Snapshot of the current license state.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public final class LicenseInfo {
    /**
     * A boolean indicating whether the server is licensed.
     */
    private final boolean licensed;
    /**
     * The current status for licensing.
     */
    private final String status;
    /**
     * The edition of PaperCut.
     */
    @Nullable
    private final ApplicationEdition edition;
    /**
     * The major version that PaperCut licensed.
     */
    private final int licensedVersion;
    /**
     * The organization name that the license was issued to.
     */
    private final String organizationName;

    /**
     * The customer reference number relating to the organization that the license was issued to.
     */
    private final String customerReferenceNo;

    /**
     * A boolean indicating whether the license applied is a trial license.
     */
    private final boolean trialLicense;
    /**
     * The date that the license was issued.
     */
    private final Date issuedDate;
    /**
     * The date that the license will expire.
     */
    @Nullable
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    private final Date expiryDate;
    /**
     * The date at which the grace period of an expired license ends.
     */
    @Nullable
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    private final Date gracePeriodExpiryDate;
    /**
     * The date when support for the version software ends.
     */
    @Nullable
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    private final Date supportExpiryDate;
    /**
     * The date when updates for the license expire.
     */
    @Nullable
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    private final Date updatesExpiryDate;
    /**
     * Whether access to the extras is unrestricted.
     */
    private final boolean unrestrictedExtras;
    /**
     * Additional license details, keyed by name.
     */
    private final Map<String, String> extras;

    /**
     * All values are stored as passed. The extras map is kept by reference, so later changes to it
     * show in getters, equals and hashCode. The class-level NON_EMPTY setting leaves null dates,
     * null or empty strings and an empty extras map out of the JSON.
     */
    public LicenseInfo(boolean licensed, String status, @Nullable ApplicationEdition edition, int licensedVersion,
            String organizationName, String customerReferenceNo, boolean trialLicense,
            @JsonFormat(shape = JsonFormat.Shape.STRING) Date issuedDate,
            @JsonFormat(shape = JsonFormat.Shape.STRING) @Nullable Date expiryDate,
            @JsonFormat(shape = JsonFormat.Shape.STRING) @Nullable Date gracePeriodExpiryDate,
            @JsonFormat(shape = JsonFormat.Shape.STRING) @Nullable Date supportExpiryDate,
            @JsonFormat(shape = JsonFormat.Shape.STRING) @Nullable Date updatesExpiryDate, boolean unrestrictedExtras,
            Map<String, String> extras) {
        this.licensed = licensed;
        this.status = status;
        // Edition may be null, for example when no edition applies.
        this.edition = edition;
        this.licensedVersion = licensedVersion;
        this.organizationName = organizationName;
        this.customerReferenceNo = customerReferenceNo;
        this.trialLicense = trialLicense;
        this.issuedDate = issuedDate;
        this.expiryDate = expiryDate;
        this.gracePeriodExpiryDate = gracePeriodExpiryDate;
        this.supportExpiryDate = supportExpiryDate;
        this.updatesExpiryDate = updatesExpiryDate;
        this.unrestrictedExtras = unrestrictedExtras;
        this.extras = extras;
    }

    /**
     * Returns whether the server is licensed.
     * @return true if the server is licensed, false if it is not.
     */
    public boolean getLicensed() {
        // The get prefix, rather than is, still gives Jackson the property name "licensed". The
        // same holds for trialLicense and unrestrictedExtras.
        return licensed;
    }

    /**
     * Returns the licensing status.
     */
    public String getStatus() {
        return status;
    }

    /**
     * The edition that the license is for.
     */
    @Nullable
    public ApplicationEdition getEdition() {
        return edition;
    }

    /**
     * The major version that was licensed.
     */
    public int getLicensedVersion() {
        return licensedVersion;
    }

    /**
     * The organization name that the license was issued to.
     */
    public String getOrganizationName() {
        return organizationName;
    }

    /**
     * The customer reference number for the organization that the license was issued to.
     */
    public String getCustomerReferenceNo() {
        return customerReferenceNo;
    }

    /**
     * True if the license is a trial license.
     */
    public boolean getTrialLicense() {
        return trialLicense;
    }

    /**
      * The date the license was issued.
      */
    public Date getIssuedDate() {
        return issuedDate;
    }

    /**
     * The date the license expires.
     * */
    @Nullable
    public Date getExpiryDate() {
        return expiryDate;
    }

    /**
     * The date at which the grace period of an expired license ends.
     */
    @Nullable
    public Date getGracePeriodExpiryDate() {
        return gracePeriodExpiryDate;
    }

    /**
     * This date indicates the point after which the version of software that
     * the server is running goes out of support.
     */
    @Nullable
    public Date getSupportExpiryDate() {
        return supportExpiryDate;
    }

    /**
     * The date when updates for the license expire.
     */
    @Nullable
    public Date getUpdatesExpiryDate() {
        return updatesExpiryDate;
    }

    /**
     * Whether access to the extras is unrestricted.
     */
    public boolean getUnrestrictedExtras() {
        return unrestrictedExtras;
    }

    /**
     * Additional license details, keyed by name.
     */
    public Map<String, String> getExtras() {
        // Returns the stored map itself, not a copy; changes made through it alter this object's
        // equality and hash.
        return extras;
    }

	@Override
	public String toString() {
		// The output includes the organization name and customer reference number, so it carries
		// those into any log it is written to.
		return "LicenseInfo(licensed=" + this.licensed + ", status=" + this.status + ", edition=" + this.edition
				+ ", licensedVersion=" + this.licensedVersion + ", organizationName=" + this.organizationName
				+ ", customerReferenceNo=" + this.customerReferenceNo + ", trialLicense=" + this.trialLicense
				+ ", issuedDate=" + this.issuedDate + ", expiryDate=" + this.expiryDate + ", gracePeriodExpiryDate="
				+ this.gracePeriodExpiryDate + ", supportExpiryDate=" + this.supportExpiryDate + ", updatesExpiryDate="
				+ this.updatesExpiryDate + ", unrestrictedExtras=" + this.unrestrictedExtras + ", extras="
				+ this.extras + ")";
	}

	@Override
	public int hashCode() {
		// Uses exactly the fields compared in equals; a field added to one must be added to the
		// other to keep the hash contract.
		return Objects.hash(this.licensed, this.status, this.edition, this.licensedVersion, this.organizationName,
				this.customerReferenceNo, this.trialLicense, this.issuedDate, this.expiryDate,
				this.gracePeriodExpiryDate, this.supportExpiryDate, this.updatesExpiryDate, this.unrestrictedExtras,
				this.extras);
	}

	@Override
	public boolean equals(@Nullable Object object) {
		if (this == object) {
			return true;
		}
		// A null argument fails instanceof and falls through to false. Because the class is final,
		// no subclass can break symmetry.
		if (object instanceof LicenseInfo licenseInfo) {
			return this.licensed == licenseInfo.licensed && Objects.equals(this.status, licenseInfo.status)
					&& Objects.equals(this.edition, licenseInfo.edition)
					&& this.licensedVersion == licenseInfo.licensedVersion
					&& Objects.equals(this.organizationName, licenseInfo.organizationName)
					&& Objects.equals(this.customerReferenceNo, licenseInfo.customerReferenceNo)
					&& this.trialLicense == licenseInfo.trialLicense
					&& Objects.equals(this.issuedDate, licenseInfo.issuedDate)
					&& Objects.equals(this.expiryDate, licenseInfo.expiryDate)
					&& Objects.equals(this.gracePeriodExpiryDate, licenseInfo.gracePeriodExpiryDate)
					&& Objects.equals(this.supportExpiryDate, licenseInfo.supportExpiryDate)
					&& Objects.equals(this.updatesExpiryDate, licenseInfo.updatesExpiryDate)
					&& this.unrestrictedExtras == licenseInfo.unrestrictedExtras
					&& Objects.equals(this.extras, licenseInfo.extras);
		}
		return false;
	}
}
