/*
 * A Tapestry page where a session flagged for card association submits a username and password to
 * link that session's swiped card number to the account. Both pageBeginRender and submitForm
 * redirect to ToshibaHome unless the session, read from the ToshibaBorder component, belongs to
 * such a user and holds a non-blank card number. On success, submitForm calls the device API and
 * sets the session's completion flag. getIntroMessage reads that flag to switch from the intro
 * text to a completion message.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaLoginSession;
import biz.brarorex.pcng.web.components.ToshibaBorder;

import com.papercut.device.web.pages.BaseDevicePage;
import com.papercut.server.lang.User;
import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.GeneralAuthStatus;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.PageRedirectException;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page that lets a special card-association user link the swiped card to a user account.
 * It uses a ToshibaBorder.
 */
@SuppressWarnings("serial")
public abstract class ToshibaAssociateCard extends BaseDevicePage implements
        PageRenderListener {
    // Form properties supplied by Tapestry.
    public abstract String getUserName();

    public abstract String getPassword();

    private static final Logger logger = LoggerFactory.getLogger(ToshibaAssociateCard.class);

    public void pageBeginRender(PageEvent event) {
        // Guards run only on a normal render, not while the form rewinds; submitForm repeats
        // these redirect checks.
        if (!event.getRequestCycle().isRewinding()) {
            ToshibaLoginSession session = getSession();
            // With no session, the checks end here and the page renders without a redirect.
            if (session == null) {
                return;
            }

            if (!session.isSpecialUserForCardAssociation()) {
                logger.debug("Normal user, don't allow card association.");
                throw new PageRedirectException("ToshibaHome");
            }

            // The negated isNotBlank sends null, empty and whitespace-only card numbers back to
            // ToshibaHome.
            if (!StringUtils.isNotBlank(session.getCardNumber())) {
                logger.debug("No card number associated with user, don't allow card association.");
                throw new PageRedirectException("ToshibaHome");
            }
        }
    }

    public String getIntroMessage() {
        ToshibaLoginSession session = getSession();

        // Display "done" message if card associated successfully
        if (session.isCardAssociationCompleted()) {
            String msg = getMessage("intro-association-completed");
            AuthenticationOptions authOptions = getExtDeviceAPI().getAuthenticationOptions(session.getDeviceId());
            // The PIN note is added only when the device requires a PIN for cards, a user is found
            // under the form's username, and that user's card PIN is blank. An unknown user gets
            // the plain completion message.
            if (authOptions.isPinRequiredForCard()) {
                User user = getToshibaDeviceManager().getUser(getUserName());
                if (user != null) {
                    String userPIN = user.getCardPin();
                    if (StringUtils.isBlank(userPIN)) {
                        return msg + " " + getMessage("note-requiring-pin");
                    }
                }
            }
            return msg;
        }

        return getMessage("intro");
    }

    public void submitForm(IRequestCycle cycle) {
        ToshibaLoginSession session = getSession();
        if (session == null || !session.isSpecialUserForCardAssociation()
                || StringUtils.isBlank(session.getCardNumber())) {
            logger.debug("Card association not allowed for this session.");
            throw new PageRedirectException("ToshibaHome");
        }

        // Missing credentials show a warning and return before the API call, so the form stays
        // open for another try.
        if (StringUtils.isBlank(getUserName()) || StringUtils.isBlank(getPassword())) {
            this.addWarningMessage(getMessage("enter-user-password"));
            return;
        }

        // The result's status is cast to GeneralAuthStatus so the switch below can branch on its
        // SUCCESS constant.
        GeneralAuthStatus status = (GeneralAuthStatus) getExtDeviceAPI().associateCardNoWithUserWithUsernamePassword(session.getDeviceId(), getUserName(), getPassword(), session.getCardNumber()).getStatus();
        switch (status) {
            case SUCCESS:
                addStatusMessage(getMessage("success-message"));
                // This flag makes later renders of getIntroMessage show the completion text
                // instead of the intro.
                session.setCardAssociationCompleted(true);
                break;
            // Any status other than SUCCESS fills its description into the failed-message text and
            // leaves the completion flag unchanged.
            default:
                addWarningMessage(format("failed-message", status.getDescription()));
        }
    }

    // Returns the border component shared by the Toshiba pages.
    public ToshibaBorder getBorder() {
        // Looks up the child component registered under the id "border" and casts it to
        // ToshibaBorder.
        return (ToshibaBorder) getComponents().get("border");
    }

    // Get the session information from the border component.
    public ToshibaLoginSession getSession() {
        ToshibaLoginSession session = getBorder().getSession();
        return session;
    }

    public abstract ExtDeviceAPI getExtDeviceAPI();

    /**
     * The device manager comes from the same border component as the session.
     */
    private ToshibaDeviceManager getToshibaDeviceManager() {
        return getBorder().getToshibaDeviceManager();
    }
}
