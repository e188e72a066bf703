package biz.brarorex.pcng.web.setup.site;

import biz.brarorex.pcng.server.ServerConfig;

import java.io.IOException;

import org.apache.tapestry.IExternalPage;
import org.apache.tapestry.IRequestCycle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wizard step that stores the SSL trust setting.
 */
public abstract class SetupSiteConnection extends BaseSiteSetupPage implements IExternalPage {

    private static final Logger logger = LoggerFactory.getLogger(SetupSiteConnection.class);

    public final static String NAME = SetupSiteConnection.class.getSimpleName();

    public abstract String getSelectedButton();

    @Override
    public void formSubmit(IRequestCycle cycle) {
        super.formSubmit(cycle);

        // 1. "Previous" button press goes back to the previous page.
        if ("previous".equals(getSelectedButton())) {
            // Going back skips form validation.
            gotoPreviousPage(NAME, cycle);
            return;
        }

        // An invalid form re-renders this page with its errors.
        if (!isValidSubmit()) {
            return;
        }

        // 2. Configure SSL settings.
        boolean sslTrustAllCertificates = isSslTrustAllCertificates();
        // The trustAllCertificates setting is inverted for configuration
        logger.debug("{} strict SSL certificate trust checks", sslTrustAllCertificates ? "disable" : "enable");

        try {
            ServerConfig.getInstance().saveSSLServerSettings(!sslTrustAllCertificates);
        } catch (IOException e) {
            logger.error("Failed to set primary server configuration", e);
            getErrorMessages().add(getMessages().getMessage("setup-error"));
            // On failure the user stays on this page with "setup-error" shown.
            return;
        }

        gotoNextPage(NAME, cycle);
    }

    /**
     * Determine if we need to setup the Site Server to bypass strict SSL verification when communicating with the Primary.
     */
    boolean isSslTrustAllCertificates() {
        // A null setting counts as false, so strict certificate checks stay on unless trust-all
        // was set to true.
        return Boolean.TRUE.equals(getSetupData().getSslTrustAll());
    }
}
