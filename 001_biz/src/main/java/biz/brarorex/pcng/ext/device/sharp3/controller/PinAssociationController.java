/*
 * Runs a two-step PIN change on the device: the user enters a new PIN (pin1) and then a
 * confirmation (pin2). The PIN is then reset for the card or ID held in the device session.
 * processRequest checks pin1, stores it in the session as the tentative PIN and, if it is valid,
 * hands the same request to processPin. processPin compares pin2 with that stored value and calls
 * the integration API. Each outcome is shown through the MessageController, which is set up with
 * the text and with the controller to go to next.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.CardPinValidity;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import com.papercut.server.lang.ext.device.SetPINResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinAssociationController extends BaseController {
        private static final Logger logger = LoggerFactory
                        .getLogger(PinAssociationController.class);

        // messages
        private static final String MSG_NEW_PIN = "PinAssociationController.new-pin";
        private static final String MSG_INVALID_PIN = "PinAssociationController.invalid-pin";

        /**
         * Keys with the confirm prefix are used only by processPin, for the second entry.
         */
        private static final String MSG_CONFIRM_PIN = "PinAssociationConfirmController.confirm-pin";
        private static final String MSG_PIN2_BLANK = "PinAssociationConfirmController.pin2-blank";
        private static final String MSG_PINS_MISMATCH = "PinAssociationConfirmController.pins-mismatch";

        @Override
        public String getPageName() {
                return "newPin.jsp";
        }

        @Override
        public BaseController processRequest(final HttpServletRequest request,
                        final HttpServletResponse response) {

                String inputPin1 = request.getParameter("pin1");
                String inputPin1Prompt = Messages.getString(request,
                                MSG_NEW_PIN);
                // Minimum pin1 length, used both in the check and in the error text. Raising it to
                // 4, say, would reject 'abc' with the prompt followed by ' must have at least 4
                // characters.'
                int textLenMax = 1;

                SharpDeviceSession dSession = getDeviceSession(request);

                // Back returns to the index page without touching the PIN stored in the session.
                if (request.getParameter("back") != null) {
                        return getControllerStore().getIndexController();
                }

                // Only a pin1 submission is handled here. A request with neither back nor pin1
                // falls to the final else and returns null.
                if (request.getParameter("pin1") != null) {
                        if (StringUtils.isBlank(inputPin1)
                                        || inputPin1.length() < textLenMax) {
                                // A blank or too-short pin1 shows the error and comes back to this
                                // controller, so the user can type it again.
                                MessageController mc = getControllerStore()
                                                .getMessageController();
                                mc.setupMessage(request, inputPin1Prompt
                                                + " must have at least "
                                                + textLenMax
                                                + " characters.", this);
                                return mc;
                        }

                        // the PIN is validated untrimmed, leading and trailing
                        // characters may be part of it.

                        // check pin validity
                        CardPinValidity cardPinValidity = ExtDeviceUtils
                                        .checkPinValidity(inputPin1);
                        // The tentative PIN is stored before the validity result is used, so the
                        // session holds it even when the PIN is rejected. processPin later
                        // compares pin2 with this stored value.
                        dSession.setTentativePin(inputPin1);

                        if (cardPinValidity.isValid()) {
                                logger.debug("{} Success", getPageName());
                                // processPin reads pin2 from this same request, so both entries
                                // must arrive in one submission. If pin2 is missing, processPin
                                // logs an error and returns null.
                                return processPin(request, response);
                        } else {
                                // An invalid PIN shows the invalid-pin message and then goes to
                                // the index page, not back to this one.
                                MessageController mc = getControllerStore()
                                                .getMessageController();
                                mc.setupMessage(request,
                                                Messages.getString(request,
                                                                MSG_INVALID_PIN),
                                                getControllerStore()
                                                                .getIndexController());
                logger.debug("{} Failure: Passing to failController = {}",
                                getPageName(), mc.getPageName());
                                return mc;
                        }
                } else {
                        // Impossible state
                        logger.error("Impossible state");
                        return null;
                }
        }

        /**
         * Confirms and applies the PIN, using the tentative card number, PIN and device id already
         * stored in the session. On success it returns the MessageController as first set up, with
         * the success text and the index page. On any failure it returns a MessageController set
         * up with errMsg and the start page.
         */
        public BaseController processPin(HttpServletRequest req,
                        HttpServletResponse res) {

                String inputPin = req.getParameter("pin2");
                String inputPinPrompt = Messages.getString(req, MSG_CONFIRM_PIN);
                int textLenMax = 1;

                SharpDeviceSession dSession = getDeviceSession(req);

                // Set up with the success text before any checks run; only the ok branch returns
                // it in this state.
                MessageController mc = getControllerStore()
                                .getMessageController();
                mc.setupMessage(
                                req,
                                Messages.getString(req,
                                                "PinAssociationConfirmController.success"),
                                getControllerStore()
                                                .getIndexController());

                if (req.getParameter("back") != null) {
                        return getControllerStore().getIndexController();
                }

                // ok becomes true only when the API response reports success. errMsg carries the
                // text shown on any failure.
                boolean ok = false;
                String errMsg = "";

                if (req.getParameter("pin2") != null) {
                        // Same length rule as pin1, but the message uses the confirm prompt.
                        if (StringUtils.isBlank(inputPin)
                                        || inputPin.length() < textLenMax) {
                                mc = getControllerStore().getMessageController();
                                mc.setupMessage(
                                                req,
                                                inputPinPrompt
                                                                + " must have at least "
                                                                + textLenMax
                                                                + " characters.",
                                                this);
                                return mc;
                        }

                        String foundCardNumber = dSession.getTentativeCardNo();
                        String foundPin = dSession.getTentativePin();
                        long systemDeviceId = dSession.getSystemDeviceId();

                        ExtDeviceIntegrationAPI extDeviceIntegrationAPI = getExtDevicesIntegrationAPI();

                        SetPINResponse epr = null;
                        boolean isIdNotCard = dSession.getIsIdNotCard();

                        // If the stored first PIN is blank, only an error is logged: epr stays
                        // null, errMsg stays empty, and the failure path shows an empty message.
                        if (StringUtils.isBlank(foundPin)) {
                                logger.error("First PIN blank. This is not possible!");
                        } else if (StringUtils.isBlank(inputPin)) {
                                errMsg = Messages.getString(req, MSG_PIN2_BLANK);
                        } else if (!inputPin.equals(foundPin)) {
                                // This is an exact, case-sensitive match with the stored PIN.
                                // Neither side is trimmed, so '1234' against '1234 ' counts as a
                                // mismatch.
                                errMsg = Messages.getString(req,
                                                MSG_PINS_MISMATCH);
                        } else {
                                // isIdNotCard selects the reset by user ID, which takes no device
                                // id. Otherwise the card-PIN reset is used, which also passes
                                // systemDeviceId.
                                if (isIdNotCard) {
                                        epr = extDeviceIntegrationAPI
                                                        .resetUserIDPin(
                                                                        foundCardNumber,
                                                                        inputPin);
                                } else {
                                        epr = extDeviceIntegrationAPI
                                                        .resetUserCardPin(
                                                                        systemDeviceId,
                                                                        foundCardNumber,
                                                                        inputPin);
                                }
                                logger.debug(
                                                "onCompletion reset:{}: {}",
                                                epr.isSuccess(),
                                                epr.getErrorMessage());

                                // On failure, the API's own error text is shown as it is.
                                if (!epr.isSuccess()) {
                                                errMsg = epr.getErrorMessage();
                                } else {
                                        ok = true;
                                }
                        }

                        logger.debug("onCompletion ok = {}", ok);
                        if (ok) {
                                // use OK message controller
                logger.debug("{} Success: Passing to nextController = {}",
                                getPageName(), mc.getPageName());
                                return mc;
                        } else {
                                // use failed message controller
                                mc = getControllerStore().getMessageController();
                                // Failures lead on to the start controller, while the success path
                                // leads to the index controller.
                                mc.setupMessage(
                                                req,
                                                errMsg,
                                                getControllerStore()
                                                                .getStartController());
                logger.debug("{} Failure: Passing to failController = {}",
                                getPageName(), mc.getPageName());
                                return mc;
                        }
                } else {
                        // Impossible state
                        logger.error("Impossible state");
                        return null;
                }

        }

        @Override
        public BaseController setup(HttpServletRequest req,
                        HttpServletResponse res) {
                // Chooses between the two istyle attribute strings by whether the login PIN uses a
                // number pad. The page reads the choice from pinInputStyle.
                req.setAttribute(
                        "pinInputStyle",
                        getSharpManager().isLoginPinNumberPad(getDeviceSession(req)) ?
                        "istyle='4'" : "istyle='10'");
                
                // Returns null after setting the attribute. Other setup methods here return a
                // MessageController instead when they divert away from the page.
                return null;
        }
}
