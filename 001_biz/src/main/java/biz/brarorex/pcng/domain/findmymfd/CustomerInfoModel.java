/*
 * Holds an immutable snapshot of an installation's identity, version numbers, organisation type,
 * locale, license and DNS suffix for Jackson to serialize. Instances come only from the nested
 * Builder. Callers set its public fields directly or inside a Consumer passed to with(), then call
 * build(). build() copies the values into the private constructor and groups the two license
 * values into a nested LicenseInfo. The field-visibility setting lets Jackson serialize the
 * private fields even though there are no getters.
 */
package biz.brarorex.pcng.domain.findmymfd;

import biz.brarorex.pcng.util.ObjectUtils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.google.common.base.MoreObjects;

import java.util.function.Consumer;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class CustomerInfoModel
{
    private final String installId;
    
    private final String edition;
    
    private final int versionMajor;
    
    private final int versionMinor;
    
    private final int versionPatch;
    
    private final int buildNumber;
    
    private final String orgType;
    
    private final String systemLocale;
    
    /**
     * Never null for an instance made by Builder.build(), which always creates a LicenseInfo even
     * when both license values are null; toString() relies on this when it reads the license
     * fields.
     */
    private final LicenseInfo license;
    
    private final String dnsSuffix;
    
    /**
     * Private, so Builder.build() is the only way to create an instance; no argument is checked.
     */
    private CustomerInfoModel(
        String installId,
        String edition,
        int versionMajor,
        int versionMinor,
        int versionPatch,
        int buildNumber,
        String orgType,
        String systemLocale,
        LicenseInfo license,
        String dnsSuffix)
    {
        this.installId = installId;
        this.edition = edition;
        this.versionMajor = versionMajor;
        this.versionMinor = versionMinor;
        this.versionPatch = versionPatch;
        this.buildNumber = buildNumber;
        this.orgType = orgType;
        this.systemLocale = systemLocale;
        this.license = license;
        this.dnsSuffix = dnsSuffix;
    }
    
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    private static class LicenseInfo
    {
        private final String status;
        
        private final String orgName;
        
        private LicenseInfo(
            final String status,
            final String orgName)
        {
            this.status = status;
            this.orgName = orgName;
        }
        
        @Override
        public String toString()
        {
            return MoreObjects.toStringHelper(this)
                .add("status", status)
                .add("orgName", orgName)
                .toString();
        }
    }
    
    /**
     * int fields left unset stay 0 and String fields stay null. build() can be called again, and
     * each call makes a new model from the current field values.
     */
    public static class Builder
    {
        public String installId;
        
        public String edition;
        
        public int versionMajor;
        
        public int versionMinor;
        
        public int versionPatch;
        
        public int buildNumber;
        
        public String orgType;
        
        public String systemLocale;
        
        public String licenseStatus;
        
        public String licenseOrgName;
        
        public String dnsSuffix;
        
        /**
         * Runs the given function against this same builder and returns it, so settings can be
         * grouped in a lambda and chained before build().
         */
        public Builder with(final Consumer<Builder> builderFunction)
        {
            builderFunction.accept(this);
            return this;
        }
        
        public CustomerInfoModel build()
        {
            return new CustomerInfoModel(
                installId,
                edition,
                versionMajor,
                versionMinor,
                versionPatch,
                buildNumber,
                orgType,
                systemLocale,
                new LicenseInfo(licenseStatus, licenseOrgName),
                dnsSuffix);
        }
    }
    
    /**
     * Flattens the nested license into licenseStatus and licenseOrgName entries, matching the
     * builder's field names.
     */
    @Override
    public String toString()
    {
        return ObjectUtils.createToStringBuilder(this)
            .append("installId", installId)
            .append("edition", edition)
            .append("versionMajor", versionMajor)
            .append("versionMinor", versionMinor)
            .append("versionPatch", versionPatch)
            .append("buildNumber", buildNumber)
            .append("orgType", orgType)
            .append("systemLocale", systemLocale)
            .append("licenseStatus", license.status)
            .append("licenseOrgName", license.orgName)
            .append("dnsSuffix", dnsSuffix)
            .toString();
    }
}
