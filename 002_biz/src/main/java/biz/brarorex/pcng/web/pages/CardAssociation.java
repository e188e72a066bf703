/*
 * Handles the page a registered user reaches through a card association link. On render it looks
 * up the visiting user and has CardAssociationRequestContextParameterReader decode the request
 * parameters, using a key and a salt tied to the user's email. It then checks the link's expiry.
 * If the decoded card number already sits in the chosen primary or secondary slot, it reports
 * success at once; otherwise it asks UserCoordinator to store the number and writes the result to
 * the application log. Each outcome the user sees is a message set through setMessage, and next
 * moves on to the UserSummary page.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.card.CardAssociationRequestContextParameterReader;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.Visit;

import java.util.Optional;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.request.RequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CardAssociation extends BasePaperCutPage implements PageRenderListener {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Passed to the reader as its key and also used as the prefix of every user's salt.
     */
    public static final String ENCRYPTION_KEY = "ENCRYPTION_KEY_PLACEHOLDER";
    public static final int KEY_LENGTH = 128;

    public abstract UserManager getUserManager();

    public abstract UserCoordinator getUserCoordinator();

    @Override
    public abstract ConfigManager getConfigManager();

    public abstract ApplicationLogManager getApplicationLogManager();

    public abstract void setMessage(String message);

    public abstract String getMessage();

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.RegisteredUser);
    }

    public void pageBeginRender(PageEvent event) {

        RequestContext rc = event.getRequestCycle().getRequestContext();

        Visit visit = (Visit) getVisit();
        User user = getUserManager().getUser(visit.getUserName());
        // An unknown user ends rendering with only a log warning and no message set, unlike the
        // later failure paths.
        if (user == null) {
            logger.warn("Unable to associate card because user [{}] is not found", visit.getUserName());
            return;
        }

        if (user.getEmail() == null) {
            logger.warn("Unable to associate card because user [{}] has no email", user.getUserName());
            setMessage(Messages.getString(getClass(), "CardAssociation.invalid-link"));
            return;
        }
        // Lower-casing the email makes the salt the same whatever the email's letter case; the
        // null check above means Optional.of always receives a value here.
        String encryptionSalt = ENCRYPTION_KEY + Optional.of(user.getEmail()).map(String::toLowerCase).get();

        CardAssociationRequestContextParameterReader requestReader =
                new CardAssociationRequestContextParameterReader(rc, ENCRYPTION_KEY, KEY_LENGTH, encryptionSalt);
        // read throws IllegalArgumentException for parameters it rejects, and that case is shown
        // to the user as an invalid link.
        try {
            requestReader.read();
            logger.debug("Card association parameters accepted for user [{}]", user.getUserName());
        } catch (IllegalArgumentException e) {
            logger.error("Invalid parameters", e);
            setMessage(Messages.getString(getClass(), "CardAssociation.invalid-link"));
            return;
        }

        // The expiry is compared in epoch milliseconds, so a link is still accepted at exactly its
        // expiry millisecond.
        if (System.currentTimeMillis() > requestReader.getExpiryInMillis()) {
            setMessage(Messages.getString(getClass(), "CardAssociation.expired-link"));
            return;
        }

        boolean useSecondary = requestReader.getUseSecondaryFlag();
        String cardNumber = requestReader.getCardNumber();

        // The secondary flag selects which stored card number to compare; a match needs no update
        // and is reported as success.
        if (cardNumber.equals(useSecondary ? user.getCardNumber2() : user.getCardNumber())) {
            setSuccessResult();
            return;
        }

        boolean success = getUserCoordinator().setUserCardNumber(user.getId(), cardNumber, useSecondary);
        // A false result from setUserCardNumber is logged as a warning and shown as a failure;
        // only a true result is logged as success.
        if (!success) {
            getApplicationLogManager().logWarn(getClass(), "CardAssociation.user-card-self-association-failed-taken", cardNumber, user.getUserName());
            setMessage(Messages.getString(getClass(), "CardAssociation.failure"));
        } else {
            getApplicationLogManager().logInfo(getClass(), "CardAssociation.user-card-self-association-ok", cardNumber, user.getUserName());
            setSuccessResult();
        }
    }

    private void setSuccessResult() {
        setMessage(Messages.getString(getClass(), "CardAssociation.success"));
    }

    public void next(IRequestCycle requestCycle) {

        requestCycle.activate("UserSummary");
    }
}
