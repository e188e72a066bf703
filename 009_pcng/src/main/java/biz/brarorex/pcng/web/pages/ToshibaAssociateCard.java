/*
 * A Tapestry page that lets a special card-association login link the session's card number to an
 * existing user, who proves identity with username and password. pageBeginRender redirects to
 * ToshibaHome unless the session belongs to that special user and carries a non-blank card number.
 * submitForm repeats these checks before calling the integration API, and on success it flags the
 * session as completed. getIntroMessage reads that flag to switch its text, adding a PIN note
 * where needed. The session and device manager both come from the "border" component.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.ext.device.AuthenticationOptions;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.GeneralAuthStatus;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager.ToshibaLoginSession;
import biz.brarorex.pcng.web.components.ToshibaBorder;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.PageRedirectException;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

/**
 * Page that allows for a username and password to be used to associate a
 * card with the account of a user.
 */
public abstract class ToshibaAssociateCard extends BasePaperCutPage implements PageRenderListener {
    private static final Log logger = LogFactory.getLog(ToshibaAssociateCard.class);

    public abstract String getUserName();

    public abstract String getPassword();

    public abstract ExtDeviceIntegrationAPI getExtDeviceIntegrationAPI();

    @Override
    public void pageValidate(PageEvent event) {
    }

    @Override
    public void pageBeginRender(PageEvent event) {
        // Checks run only on a normal render, not on a form rewind, which is why submitForm
        // repeats them.
        if (!event.getRequestCycle().isRewinding()) {
            ToshibaLoginSession session = getSession();
            // With no session the page renders without redirecting.
            if (session == null) {
                return;
            }
            if (!session.isSpecialUserForCardAssociation()) {
                logger.debug("Normal user, don't allow card association.");
                throw new PageRedirectException("ToshibaHome");
            }

            // perform a double-check, eh.
            if (!StringUtils.isNotBlank(session.getCardNumber())) {
                logger.debug("No card number associated with user, don't allow card association.");
                throw new PageRedirectException("ToshibaHome");
            }
        }
    }

    public String getIntroMessage() {
        ToshibaLoginSession session = getSession();
        // swap the message if the card number has been associated
        if (session.isCardAssociationCompleted()) {
            String msg = getMessage("intro-association-completed");
            // If a PIN is required for the card and the user doesn't have one
            // set, add a note about it.
            AuthenticationOptions authOptions = getExtDeviceIntegrationAPI().getAuthenticationOptions(session.getDeviceId());
            // The PIN note applies only when the device's authentication options require a PIN
            // with the card.
            if (authOptions.isPinRequiredForCard()) {
                // lookup what the pin is (if there is one) for this user
                String userName = getUserName();
                // getUserName is the username typed into this page's form, not the session's
                // login, so the PIN lookup targets the user the card was just linked to.
                User user = getToshibaDeviceManager().getUserManager().getUser(userName);
                if (user != null) {
                    // A missing "card-pin" attribute defaults to an empty string and so counts as
                    // blank; a user that isn't found gets the plain completed message.
                    String userPIN = user.getAttributes().getString("card-pin", "");
                    if (StringUtils.isBlank(userPIN)) {
                        return msg + " " + getMessage("note-requiring-pin");
                    }
                }
            }
            return msg;
        } else {
            return getMessage("intro");
        }
    }

    public void submitForm(IRequestCycle cycle) {
        ToshibaLoginSession session = getSession();
        // Render-time checks are skipped on rewind, so a submit must validate the session again
        // before associating anything.
        if (session == null || !session.isSpecialUserForCardAssociation()
                || StringUtils.isBlank(session.getCardNumber())) {
            logger.debug("Card association not allowed for this session.");
            throw new PageRedirectException("ToshibaHome");
        }
        String userName = getUserName();
        String password = getPassword();
        // If either field is blank, only a warning is shown and the API is not called.
        if (StringUtils.isBlank(userName) || StringUtils.isBlank(password)) {
            addWarningMessage(getMessage("enter-user-password"));
        } else {

            GeneralAuthStatus r = getExtDeviceIntegrationAPI().associateCardNoWithUserWithUsernamePassword(session.getDeviceId(), userName, password, session.getCardNumber());
            // Any status other than SUCCESS shows the failed message with the status description,
            // and the session's completion flag is left unchanged.
            switch (r) {
            case SUCCESS:
                addStatusMessage(getMessage("success-message"));
                // Prevent them from associating another
                session.setCardAssociationCompleted(true);
                break;
            default:
                addWarningMessage(format("failed-message", r.getDescription()));
                break;
            }
        }
    }

    /**
     * @return The Toshiba specific border.
     */
    public ToshibaBorder getBorder() {
        return (ToshibaBorder) getComponents().get("border");
    }

    /**
     * @return The current Toshiba login session.
     */
    public ToshibaLoginSession getSession() {
        ToshibaLoginSession s = getBorder().getSession();
        return s;
    }

    /**
     * @return The toshiba manager.
     */
    private ToshibaDeviceManager getToshibaDeviceManager() {
        return getBorder().getToshibaDeviceManager();
    }
}
