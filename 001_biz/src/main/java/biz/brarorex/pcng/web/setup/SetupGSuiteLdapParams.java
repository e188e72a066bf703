/*
 * Setup wizard page for syncing users from Google's LDAP service, built on the generic LDAP setup
 * page. A client certificate must be uploaded first through
 * uploadPrimaryGoogleClientCertificateFile, which stores it with GSuiteSyncConfig under the
 * primary sync source. The certificate's presence on disk then controls both submission and the
 * test button. formSubmit validates the certificate and the comma-separated domain list, applies
 * the fixed connection settings and saves the setup data to the configuration. It then either runs
 * a settings test or moves on to the next page.
 */
package biz.brarorex.pcng.web.setup;

import biz.brarorex.pcng.ldap.LdapSchemaType;
import biz.brarorex.pcng.service.OptionsUserSourceType;
import biz.brarorex.pcng.service.userSync.gsuite.GSuiteSyncConfig;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.web.pages.LongRunningTaskStatus;

import com.google.common.net.InternetDomainName;
import com.papercut.server.lang.service.ServiceException;

import java.io.IOException;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.request.IUploadFile;
import org.apache.tapestry.valid.IValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class SetupGSuiteLdapParams extends SetupLDAPParams {
    private static final Logger logger = LoggerFactory.getLogger(SetupGSuiteLdapParams.class);

    public static final String NAME = "SetupGSuiteLdapParams";

    private IUploadFile googleClientCertificateFile;

    private GSuiteSyncConfig gSuiteSyncConfig;

    @Override
    public void formSubmit(IRequestCycle cycle) {
        final String selectedButton = getSelectedButton();
        // The upload button only returns here, with no validation or navigation, and leaves any
        // existing error message in place.
        if ("upload".equals(selectedButton)) {
            return;
        }

        setErrorMessage("");

        if ("previous".equals(getSelectedButton())) {
            gotoPreviousPage(SetupGSuiteLdapParams.NAME, cycle);
            return;
        }

        final IValidationDelegate delegate =
            (IValidationDelegate) getBeans().getBean("delegate");
        if (delegate.getHasErrors()) {
            return;
        }

        // validate has already set the error message shown to the user.
        if (!validate()) {
            return;
        }

        getSetupData().setUserSourceType(OptionsUserSourceType.G_SUITE_LDAP);
        getSetupData().setLdapSchemaType(LdapSchemaType.DEFAULT_TYPE);

        // Fixed connection settings for Google's LDAP service
        getSetupData().setUserSourceUseSSL(true);
        getSetupData().setUserSourceServer("ldap.google.com");
        getSetupData().setUserSourceAdminDN("");
        getSetupData().setUserSourceAdminPassword("");

        // The setup data is saved to the configuration before either branch, the test run or
        // moving to the next page.
        saveSetupDataToConfigManager(getSetupData(), getConfigManager());

        if ("testSettings".equals(getSelectedButton())) {
            testSettings();
        } else {
            gotoNextPage(SetupGSuiteLdapParams.NAME, cycle);
        }
    }

    private boolean validate() {
        if (!isGoogleClientCertificateFileInstalled()) {
            setErrorMessage(getMessage("gsuite-ldap-setup-cert-required"));
            return false;
        }

        // Each comma-separated entry in the base DN field must be a valid domain name once
        // trimmed. "example.com, example.org" passes, but an empty field splits into one empty
        // string, which fails.
        for (String userSourceBaseDN : getSetupData().getUserSourceBaseDN().split(",")) {
            if (!InternetDomainName.isValid(StringUtils.trimToEmpty(userSourceBaseDN))) {
                setErrorMessage(getMessage("gsuite-ldap-setup-invalid-domain-name1"));
                return false;
            }
        }

        return true;
    }

    @Override
    protected boolean displayPage(SetupData data) {
        return data.getUserSourceType() == OptionsUserSourceType.G_SUITE_LDAP;
    }

    @Override
    public String getTestOnClickJS() {
        // Without an installed certificate, the test button gets no script.
        if (isGoogleClientCertificateFileInstalled()) {
            IRequestCycle cycle = getPage().getRequestCycle();
            LongRunningTaskStatus page =
                (LongRunningTaskStatus) cycle.getPage("LongRunningTaskStatus");
            // The popup opens only when the domain field is non-empty, and the "javascript:"
            // prefix is stripped because the popup script is embedded inside this one.
            return "javascript:if (document.getElementById('domain').value.length > 0){ " +
                   page.getPopupJavaScriptForPage(getTaskID()).replaceAll("javascript:", "") +
                   " }";
        } else {
            return "";
        }
    }

    @Nullable
    public IUploadFile getGoogleClientCertificateFile() {
        return googleClientCertificateFile;
    }

    public void setGoogleClientCertificateFile(IUploadFile googleClientCertificateFile) {
        this.googleClientCertificateFile = googleClientCertificateFile;
    }

    /**
     * Tests only whether the primary certificate file exists on disk, not whether it is usable.
     */
    public boolean isGoogleClientCertificateFileInstalled() {
        return gSuiteSyncConfig.getClientCertificatePath(GSuiteSyncConfig.SyncSource.PRIMARY)
              .toFile().exists();
    }

    public String getGoogleClientCertInstallSuccMsg() {
        final String expireDate =
            gSuiteSyncConfig.getCertExpireDate(GSuiteSyncConfig.SyncSource.PRIMARY);

        return format("gsuite-ldap-cert-succ-msg", expireDate);
    }

    public boolean isGoogleClientCertificateFileSelected() {
        // A file that was chosen but is empty counts as not selected.
        return googleClientCertificateFile != null &&
               googleClientCertificateFile.getSize() > 0;
    }

    public void uploadPrimaryGoogleClientCertificateFile(IRequestCycle cycle) {
        // With nothing to store, the method returns without setting any error.
        if (!isGoogleClientCertificateFileSelected()) {
            return;
        }

        // In both error cases the page stays put and shows the matching error message.
        try {
            gSuiteSyncConfig.saveClientCertificateFile(GSuiteSyncConfig.SyncSource.PRIMARY,
                    googleClientCertificateFile.getStream());
        } catch (IOException | ServiceException e) {
            // The uploaded file could not be read as a supported certificate
            logger.error("Failed to upload the certificate file: {}", String.valueOf(e));
            setErrorMessage(getMessage("gsuite-ldap-cert-fail-msg-unsupported-zip"));
        } catch (ApplicationException e) {
            // The certificate could not be imported
            logger.error("Failed to store the certificate file: {}", String.valueOf(e));
            setErrorMessage(getMessage("gsuite-ldap-cert-fail-msg-cannot-import"));
        }
    }

    @Autowired
    public void setGSuiteSyncConfig(final GSuiteSyncConfig gSuiteSyncConfig) {
        this.gSuiteSyncConfig = gSuiteSyncConfig;
    }
}
