/*
 * Serves a read-only JSON endpoint that gathers the web UI's footer data. On each GET, the
 * controller reads the current license and locale from ResourceUtils and passes them, together
 * with FooterUtilities, to FooterDetails. The convenience constructor of FooterDetails pulls every
 * value from FooterUtilities and hands them to the field-by-field constructor. Jackson serializes
 * the annotated final fields directly, so no getters are needed and each JSON key matches its
 * field name.
 */
package biz.brarorex.pcng.web.ui;

import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.web.util.FooterUtilities;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class FooterResource {
    private final ResourceUtils resourceUtils;
    private final FooterUtilities footerUtilities;

    @Autowired
    public FooterResource(final ResourceUtils resourceUtils, final FooterUtilities footerUtilities) {
        this.resourceUtils = resourceUtils;
        this.footerUtilities = footerUtilities;
    }

    @GetMapping(path = "/web/footer", produces = "application/json")
    public FooterDetails getFooterDetails() {
        // A new FooterDetails is built for every request, so a changed license or locale shows up
        // on the next call, since this class holds no copy of the result.
        return new FooterDetails(footerUtilities, resourceUtils.getLicense(), resourceUtils.getLocale());
    }

    public static class FooterDetails {
        @JsonProperty
        final String appURL;
        @JsonProperty
        final String appName;
        @JsonProperty
        final String buildNumber;
        @JsonProperty
        final Date buildDate;
        @JsonProperty
        final boolean isTrialLicense;
        @JsonProperty
        final String licensedTo;
        @JsonProperty
        final String subtitle;
        @JsonProperty
        final String copyright;
        @JsonProperty
        final String version;

        public FooterDetails(final String appURL,
                             final String appName,
                             final String buildNumber,
                             final Date buildDate,
                             final boolean isTrialLicense,
                             final String licensedTo,
                             final String subtitle,
                             final String copyright,
                             final String version) {
            this.appURL = appURL;
            this.appName = appName;
            this.buildNumber = buildNumber;
            this.buildDate = buildDate;
            this.isTrialLicense = isTrialLicense;
            this.licensedTo = licensedTo;
            this.subtitle = subtitle;
            this.copyright = copyright;
            this.version = version;
        }

        public FooterDetails(final FooterUtilities footerUtilities,
                             final LicenseManager.License license,
                             final Locale locale) {
            this(footerUtilities.getApplicationURL("user-footer"),
                 footerUtilities.getAppName(),
                 footerUtilities.getBuildNumber(),
                 footerUtilities.getBuildDate(),
                 footerUtilities.isTrialLicense(license),
                 footerUtilities.getLicensedTo(license, locale),
                 footerUtilities.getMessage("subtitle", locale),
                 footerUtilities.getCopyright(locale),
                 footerUtilities.getVersion());
        }
    }
}
