/*
 * Connection step of the site setup wizard. A submit clears old messages, then goes back at once
 * if "previous" was pressed. It stops on validation errors, then saves the SSL trust setting taken
 * from the setup data. If that save throws IOException, a "setup-error" message is shown and the
 * page stays put; otherwise the wizard moves to the next page.
 */
package biz.brarorex.pcng.web.setup.site;

import biz.brarorex.pcng.server.ServerConfig;

import java.io.IOException;

import org.apache.tapestry.IExternalPage;
import org.apache.tapestry.IRequestCycle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SetupSiteConnection extends BaseSiteSetupPage implements
        IExternalPage {
    private static final Logger logger = LoggerFactory.getLogger(SetupSiteConnection.class);
    public static final String NAME = SetupSiteConnection.class.getSimpleName();

    public SetupSiteConnection() {
    }

    public abstract String getSelectedButton();

    public void formSubmit(IRequestCycle requestCycle) {
        super.formSubmit(requestCycle);

        // Check if 'previous' selected
        if ("previous".equals(getSelectedButton())) {
            // Going back happens before validation, so invalid input on this page never blocks the
            // previous button.
            gotoPreviousPage(NAME, requestCycle);
            return;
        }

        if (!isValidSubmit()) {
            return;
        }

        // Ensure SSL parameters
        final boolean sslTrustAllCertificates = isSslTrustAllCertificates();

        logger.debug((sslTrustAllCertificates ? "disable" : "enable") + " strict SSL certificate trust checks");

        try {
            ServerConfig sc = ServerConfig.getInstance();
            // Saves the inverse of the flag: trusting all certificates (true) turns strict
            // checking off (false), and the reverse.
            sc.saveSSLServerSettings(!sslTrustAllCertificates);
        }
        catch (IOException e) {
            logger.error("Failed to set primary server configuration", e);

            // show error msg to user
            getErrorMessages().add(getMessages().getMessage("setup-error"));

            // bail out if we fail
            return;
        }

        gotoNextPage(NAME, requestCycle);
    }

    boolean isSslTrustAllCertificates() {
        // Reads the flag from the shared SiteSetupData, so it shows what the form bound for this
        // wizard.
        return getSetupData().getSslTrustAll();
    }
}
