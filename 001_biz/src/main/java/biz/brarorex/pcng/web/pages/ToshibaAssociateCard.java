/*
 * Backs the page where a signed-in card user links the card number held in the session to an
 * account given by username and password. Before rendering, pageBeginRender sends to ToshibaHome
 * any session that is not flagged as the special card-association user or that has no card number.
 * submitForm repeats those checks, then calls the device API to associate the card. On success it
 * sets the session's completed flag, which getIntroMessage reads to choose its text. The session
 * and the device manager both come from the page's "border" component.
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

public abstract class ToshibaAssociateCard extends BaseDevicePage implements PageRenderListener {

	private static final Logger logger = LoggerFactory.getLogger(ToshibaAssociateCard.class);

	public abstract String getUserName();

	public abstract String getPassword();

	@Override
	public void pageBeginRender(PageEvent event) {
		// The checks run only on a real render, because a rewind is form processing and submitForm
		// does its own checks.
		if (!event.getRequestCycle().isRewinding()) {
			ToshibaLoginSession session = getSession();
			if (session == null) {
				return;
			}

			if (!session.isSpecialUserForCardAssociation()) {
				logger.debug("Normal user, don't allow card association.");
				throw new PageRedirectException("ToshibaHome");
			}

			// This is a double negative, so a null, empty or whitespace-only card number triggers
			// the redirect.
			if (!StringUtils.isNotBlank(session.getCardNumber())) {
				logger.debug("No card number associated with user, don't allow card association.");
				throw new PageRedirectException("ToshibaHome");
			}
		}
	}

	public String getIntroMessage() {
		ToshibaLoginSession session = getSession();
		if (session.isCardAssociationCompleted()) {
			String msg = getMessage("intro-association-completed");
			AuthenticationOptions authOptions = getExtDeviceAPI().getAuthenticationOptions(session.getDeviceId());
			// The PIN note is added only when the device requires a PIN with cards and the named
			// user exists without a card PIN. An unknown user gets only the completion message.
			if (authOptions.isPinRequiredForCard()) {
				User user = getToshibaDeviceManager().getUser(getUserName());
				if (user != null && !user.isCardPin()) {
					msg += " " + getMessage("note-requiring-pin");
				}
			}
			return msg;
		} else {
			return getMessage("intro");
		}
	}

	public void submitForm(IRequestCycle cycle) {
		ToshibaLoginSession session = getSession();
		// Submissions arrive on a rewind, which pageBeginRender skips, so the same access rules
		// are enforced again here.
		if (session == null || !session.isSpecialUserForCardAssociation()
				|| StringUtils.isBlank(session.getCardNumber())) {
			logger.debug("Card association not allowed for this session.");
			throw new PageRedirectException("ToshibaHome");
		}
		if (StringUtils.isBlank(getUserName()) || StringUtils.isBlank(getPassword())) {
			addWarningMessage(getMessage("enter-user-password"));
		} else {
			GeneralAuthStatus r = (GeneralAuthStatus) getExtDeviceAPI().associateCardNoWithUserWithUsernamePassword(
					session.getDeviceId(), getUserName(), getPassword(), session.getCardNumber()).getStatus();

			switch (r) {
			case SUCCESS:
				addStatusMessage(getMessage("success-message"));
				session.setCardAssociationCompleted(true);
				break;

			// Any status other than SUCCESS leaves the completed flag unchanged, so the intro text
			// stays the same and the user can submit again.
			default:
				String text = r.getDescription();
				addWarningMessage(format("failed-message", text));
				break;
			}
		}

	}

	@Override
	public abstract ExtDeviceAPI getExtDeviceAPI();

	/**
	 * The cast and the lookup depend on the page template declaring a ToshibaBorder component with
	 * id "border".
	 */
	public ToshibaBorder getBorder() {
		return (ToshibaBorder) getComponents().get("border");
	}

	public ToshibaLoginSession getSession() {
		return getBorder().getSession();
	}

	private ToshibaDeviceManager getToshibaDeviceManager() {
		return getBorder().getToshibaDeviceManager();
	}
}
