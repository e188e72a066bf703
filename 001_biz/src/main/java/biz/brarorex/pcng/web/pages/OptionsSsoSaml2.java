/*
 * Backs the form that creates or edits one SAML 2 single sign-on configuration. addSso or editSso
 * sets the Sso property and activates the page. For a new record, pageBeginRender then fills in
 * the service-provider entity ID and callback URL, built from the server's address. On submit, the
 * test button puts the unsaved Sso in the session and hands off to the test gateway page, and
 * cancel returns to the user-sync options page. Apply validates the record, clears the attributes
 * of the configuration method that was not chosen, saves through SsoManager and returns. One PEM
 * parser serves both the validation and the stored certificate expiry date.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Sso;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.SsoManager;
import biz.brarorex.pcng.service.auth.SamlConfigMethod;
import biz.brarorex.pcng.service.auth.SsoTypeEnum;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.web.util.WebUtils;

import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.valid.ValidationDelegate;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OptionsSsoSaml2 extends BasePaperCutPage implements PageRenderListener {
    private static final Logger logger = LoggerFactory.getLogger(OptionsSsoSaml2.class);

    public static final String SUBMIT_APPLY = "apply";
    public static final String SUBMIT_CANCEL = "cancel";
    public static final String SUBMIT_TEST = "test";

    private static final String BEAN_NAME_DELEGATE = "delegate";

    private static final String URL_AFFIX_APP = "/app/";
    private static final String URL_AFFIX_SAML = "/api/sso/callback/saml";

    /**
     * Longer names are cut to 47 characters plus "...", so the shown text is exactly 50
     * characters.
     */
    private static final int MAX_DISPLAY_NAME_LENGTH = 50;

    public static final String PAGE_NAME = OptionsSsoSaml2.class.getSimpleName();

    public abstract Sso getSso();
    public abstract void setSso(Sso sso);
    public abstract String getSelectedButton();
    public abstract SsoManager getSsoManager();
    public abstract boolean isTestSuccessful();
    public abstract void setTestSuccessful(boolean testSuccessful);

    /**
     * Upper limit on label length checked by isValidSubmit; a 31-character label is rejected.
     */
    public int getMaxLabelLength() {
        return 30;
    }

    @Override
    public void pageBeginRender(PageEvent event) {
        // The default record is built only on a render pass, never while a submitted form is being
        // rewound.
        if (getRequestCycle().isRewinding()) {
            return;
        }
        Sso sso = getSso();
        if (sso == null) {
            // New SSO config, pre-fill SP settings
            sso = new Sso(SsoTypeEnum.SAML2, "");
            sso.getAttributes().setString("saml2.sp-entity-id", getServerUrl() + URL_AFFIX_APP + ServerConfig.getInstance().getServerUuid());
            sso.getAttributes().setString("saml2.sp-acs-url", getServerUrl() + URL_AFFIX_SAML);
            setSso(sso);
        }
    }

    public void addSso() {
        // Clearing the Sso makes the next render build a fresh pre-filled record instead of
        // showing the previous edit.
        setSso(null);
        getRequestCycle().activate(this);
    }

    public void editSso(long ssoId) {
        // The loaded record is edited in place and is only persisted when apply passes validation.
        setSso(getSsoManager().getSsoById(ssoId));
        getRequestCycle().activate(this);
    }

    public String getDisplaySsoName() {
        Sso sso = getSso();
        if (sso != null && sso.getName() != null) {
            String name = sso.getName();
            if (name.length() > MAX_DISPLAY_NAME_LENGTH) {
                // A 60-character name becomes its first 47 characters plus "...", 50 in all; a
                // name of exactly 50 characters is shown unchanged.
                return StringUtils.left(name, MAX_DISPLAY_NAME_LENGTH - 3) + "...";
            } else {
                return name;
            }
        }
        return "";
    }

    public void submit(final IRequestCycle cycle) {
        if (SUBMIT_TEST.equals(getSelectedButton())) {
            Sso sso = getSso();
            // The unsaved configuration goes into the HTTP session under SsoTestConfig, so the
            // test gateway page can try it before anything is stored.
            getRequestCycle().getRequestContext().getSession().setAttribute("SsoTestConfig", sso);
            cycle.activate("SsoTestGateway");
            return;
        }
        if (SUBMIT_CANCEL.equals(getSelectedButton())) {
            cycle.activate(cycle.getPage(OptionsUserSync.PAGE_NAME));
            return;
        }
        // Any other button value, including none, reaches the else branch and returns to the
        // user-sync page without saving.
        if (SUBMIT_APPLY.equals(getSelectedButton())) {
            Sso sso = getSso();
            // On invalid input no other page is activated, so this page re-renders with the
            // recorded errors.
            if (!isValidSubmit(sso)) {
                return;
            }
            // To clean up the values in other tab
            SamlConfigMethod configMethod = sso.getSamlConfigMethod();
            // Manual mode drops the metadata URL and stores the certificate's expiry date, which
            // is null if the certificate cannot be parsed. Metadata-URL mode drops the three
            // manually entered IdP fields.
            if (SamlConfigMethod.MANUAL.equals(configMethod)) {
                sso.getAttributes().setString("saml2.idp-metadata-url", null);
                sso.getAttributes().setDate("saml2.idp-cert-expiry-date", getCertExpiryDate(sso));
            } else if (SamlConfigMethod.META_URL.equals(configMethod)) {
                sso.getAttributes().setString("saml2.idp-entity-id", null);
                sso.getAttributes().setString("saml2.idp-sso-url", null);
                sso.getAttributes().setLongString("saml2.idp-signing-certificate",null,1000);
            }
            getSsoManager().saveSso(getSso());
            cycle.activate(cycle.getPage(OptionsUserSync.PAGE_NAME));
        } else {
            cycle.activate(cycle.getPage(OptionsUserSync.PAGE_NAME));
        }
    }

    /**
     * Reads the first PEM object from the stored signing certificate and returns its notAfter
     * date. An empty string, a PEM object that is not a certificate, or any parse exception gives
     * null, logged at debug level only.
     */
    private Date getCertExpiryDate(Sso sso) {
        String certString = sso.getAttributes().getLongString("saml2.idp-signing-certificate", "");
        try (PEMParser pemParser = new PEMParser(new StringReader(certString))) {
            Object object = pemParser.readObject();
            if (object instanceof X509CertificateHolder certHolder) {
                return certHolder.getNotAfter();
            } else {
                logger.debug("Parsed PEM object is not an X509CertificateHolder. Actual type: {}",
                        object != null ? object.getClass().getName() : "null");
            }
        } catch (Exception e) {
            logger.debug("Failed to parse SAML certificate to extract expiry date.", e);
        }
        return null;
    }

    /**
     * Records every problem on the shared validation delegate before deciding, so the user sees
     * all field errors together. An error already present from form binding is shown first.
     * Returns true and adds the success status only when no error was recorded.
     */
    boolean isValidSubmit(Sso sso) {
        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean(BEAN_NAME_DELEGATE);
        if (delegate.getHasErrors()) {
            addErrorMessage(delegate.getFirstError().toString());
        }

        String label = getSso().getLabel();
        if (label != null && label.length() > getMaxLabelLength()) {
            addError(getMessages().format("label-length-exceeds-max-length", getMaxLabelLength()), delegate, "dataSourceFile");
        }
        if (StringUtils.isBlank(sso.getName())) {
            addError(getMessage("required-configuration-name"), delegate, "name");
        }
        // The duplicate-name check applies only to new records (id 0), so editing an existing
        // record skips it.
        if (sso.getId() == 0 && getSsoManager().getSsoByName(sso.getName()) != null) {
            addError(getMessage("exists-configuration-name"), delegate, "name");
        }

        SamlConfigMethod configMethod = sso.getSamlConfigMethod();
        if (SamlConfigMethod.MANUAL.equals(configMethod)) {
            String entityId =  sso.getAttributes().getString("saml2.idp-entity-id").orElse(null);
            String ssoUrl = sso.getAttributes().getString("saml2.idp-sso-url").orElse(null);
            String certString = sso.getAttributes().getLongString("saml2.idp-signing-certificate");
            // The expiry is parsed even when the certificate is blank. The else-if chain below
            // reports only the first of three cases: missing, unparsable or already expired.
            Date certExpiry = getCertExpiryDate(sso);
            if (StringUtils.isBlank(entityId)) {
                addError(getMessage("required-idp-entity-id"), delegate, "idpEntityId");
            }
            if (StringUtils.isBlank(ssoUrl)) {
                addError(getMessage("required-idp-sso-url"), delegate, "idpSsoUrl");
            } else if (!WebUtils.isValidURI(ssoUrl, Set.of("http", "https"), true)) {
                addError(getMessage("invalid-idp-sso-url"), delegate, "idpSsoUrl");
            }
            if (StringUtils.isBlank(certString)) {
                addError(getMessage("required-idp-signing-certificate"), delegate, "idpSigningCertificate");
            } else if (certExpiry == null) {
                addError(getMessage("invalid-idp-signing-certificate"), delegate, "idpSigningCertificate");
            } else if (certExpiry.before(new Date())) {
                addError(getMessage("expired-idp-signing-certificate"), delegate, "idpSigningCertificate");
            }
        } else if (SamlConfigMethod.META_URL.equals(configMethod)) {
            String metadataUrl =  sso.getAttributes().getString("saml2.idp-metadata-url").orElse(null);
            if (StringUtils.isBlank(metadataUrl)) {
                addError(getMessage("required-idp-metadata-url"), delegate, "idpMetadataUrl");
            } else if (!WebUtils.isValidURI(metadataUrl, Set.of("http", "https"), true)) {
                addError(getMessage("invalid-idp-metadata-url"), delegate, "idpMetadataUrl");
            }
        }

        if (delegate.getHasErrors()) {
            return false;
        } else {
            addStatusMessage(getMessage("saved-successfully"));
            return true;
        }
    }

    /**
     * Returns "active" for the tab that matches the current configuration method, with MANUAL as
     * the default when no Sso is set. For example, with a META_URL Sso the MANUAL tab gets an
     * empty string.
     */
    public String getTabStyle(SamlConfigMethod targetMethod) {
        Sso sso = getSso();
        SamlConfigMethod currentMethod = SamlConfigMethod.MANUAL;

        if (sso != null) {
            currentMethod = sso.getSamlConfigMethod();
        }
        return (targetMethod.equals(currentMethod) ? "active" : "");
    }

    private String getServerUrl() {
        HttpServletRequest request = getRequestCycle().getRequestContext().getRequest();
        try {
            return new URI(request.getScheme(), null, getServerNetworkAddress(), request.getServerPort(), null, null, null).toASCIIString();
        } catch (URISyntaxException e) {
            return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
        }
    }

    /**
     * Prefers the system.network-address setting, then the IP address reported by NetworkUtils,
     * then the request's server name.
     */
    private String getServerNetworkAddress() {
        String address = getConfigManager().getString("system.network-address");
        if  (StringUtils.isBlank(address)) {
            address = NetworkUtils.getIpAddress();
        }
        if (StringUtils.isBlank(address)) {
            address = getRequest().getServerName();
        }
        return address;
    }
}
