/*
 * Redeems a top-up card for a user when the form is submitted. It first checks that the user name
 * and card number are not blank, then asks the card manager to apply the card. Each outcome the
 * manager returns is mapped to a localized status or error message. The card number is cleared
 * after any non-null outcome, but not after a validation failure or a null result.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.service.TopUpCardManager;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TopUpCardUse extends BaseComponent {
    private static final Logger logger = LoggerFactory.getLogger(TopUpCardUse.class);

    public abstract String getCardNumber();

    public abstract void setCardNumber(String cardNumber);

    public abstract TopUpCardManager getTopUpCardManager();


    public abstract String getUserName();

    public void formSubmit(IRequestCycle cycle) {

        if (StringUtils.isBlank(getUserName())) {
            logger.debug("Username was not supplied");
            setPageErrorMessage(getMessage("UNKNOWN_USER_NAME"));
            return;
        }

        if (StringUtils.isBlank(getCardNumber())) {
            logger.debug("No card number displayed");
            setPageErrorMessage(getMessage("INVALID_CARD_NUMBER"));
            return;
        }


        // Reached only after both inputs passed the blank checks, so the manager never receives a
        // blank user name or card number.
        TopUpCardManager.CardUseReponseEnum response = getTopUpCardManager().useTopUpCard(getUserName(), getCardNumber());

        // A null result logs an error but sets no page message and leaves the entered card number
        // in place.
        if (response == null) {
            logger.error("TopUpCardManager.useTopUpCard returned null!");
            return;
        }

        logger.debug("TopUpCardManager.useTopUpCard returned: " + response.getName());

        if (TopUpCardManager.CardUseReponseEnum.INVALID_CARD_NUMBER == response) {
            setPageErrorMessage(getMessage("INVALID_CARD_NUMBER"));
        } else if (TopUpCardManager.CardUseReponseEnum.CARD_HAS_EXPIRED == response) {
            setPageErrorMessage(getMessage("CARD_HAS_EXPIRED"));
        } else if (TopUpCardManager.CardUseReponseEnum.CARD_IS_USED == response) {
            setPageErrorMessage(getMessage("CARD_IS_USED"));
        } else if (TopUpCardManager.CardUseReponseEnum.UNKNOWN_USER == response) {
            setPageErrorMessage(getMessage("UNKNOWN_USER_NAME"));
        } else if (TopUpCardManager.CardUseReponseEnum.SUCCESS == response) {
            setPageStatusMessage(getMessage("SUCCESS_MESSAGE"));
        } else {
            logger.error("Unknown card state recieved from TopUpCardManager.userTopUpCard" + response.getName());
            setPageErrorMessage(getMessage("UNKNOWN_ERROR"));
        }

        // Clearing runs after failures too, so after an expired or used card the user must retype
        // the number.
        setCardNumber("");
    }
}
