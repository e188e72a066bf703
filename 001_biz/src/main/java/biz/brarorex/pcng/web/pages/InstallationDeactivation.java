/*
 * Backs a page that confirms deactivation of an activated server installation, either this server
 * or a remote one. displayPage activates the page and stores the chosen server. buttonDeactivate
 * either clears the local entitlements in offline-activated mode or asks the subscriptions service
 * to deactivate online. The result is reported through methods on the Registration page, which is
 * then shown. isCurrentServer compares install ids and chooses both the confirmation message key
 * and the Registration method used to report the result.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.MessageResourceBundleResolver;
import biz.brarorex.pcng.domain.subscriptions.ActivatedServer;
import biz.brarorex.pcng.domain.subscriptions.DeactivatedInstallationException;
import biz.brarorex.pcng.domain.subscriptions.GatewayServiceException;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsConfig;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsService;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Formatter;

import java.time.LocalDateTime;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.tapestry.IRequestCycle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class InstallationDeactivation extends BasePaperCutPage {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	public abstract SubscriptionsService getSubscriptionsService();

	public abstract SubscriptionsConfig getSubscriptionsConfig();

	public abstract void setActivatedServer(ActivatedServer server);

	public abstract ActivatedServer getActivatedServer();

	public void displayPage(ActivatedServer entitlement) {
		getRequestCycle().activate(this);

		setActivatedServer(entitlement);
	}

	public String getConfirmationMessage() {
		String messageKey = isCurrentServer() ? "current-server-confirmation-message" : "remote-server-confirmation-message";
		return getMessages().format(messageKey, ApplicationInfo.getInstance().getApplicationName());
	}

	public boolean isCurrentServer() {
		// The comparison ignores case, so install ids "ABC" and "abc" count as the same server.
		return getSubscriptionsConfig().getInstallId().equalsIgnoreCase(getActivatedServer().getInstallId());
	}

	public void buttonDeactivate(IRequestCycle requestCycle) {
		// In offline-activated mode no remote call is made. Entitlements are cleared and a local
		// deactivation is reported.
		if (getSubscriptionsService().isOperationModeOfflineActivated()) {
			getSubscriptionsService().clearEntitlements();
			final Registration registrationPage = (Registration)requestCycle.getPage("Registration");
			registrationPage.installationDeactivatedLocal();
			registrationPage.showRegistrationPage();
		}
		else {
			deactivateServerModeOnline(requestCycle);
		}
	}

	private void deactivateServerModeOnline(IRequestCycle requestCycle) {
		final Registration registrationPage = (Registration)requestCycle.getPage("Registration");

		final String loggedInUserName = getPaperCutVisit().getUserName();

		try {
			// The logged-in user name is sent with the install id of the selected server.
			getSubscriptionsService().deactivateInstallation(getActivatedServer().getInstallId(), loggedInUserName);

			if (isCurrentServer()) {
				registrationPage.installationDeactivated();
			}
			else {
				registrationPage.remoteInstallationDeactivated(getActivatedServer().getName(), loggedInUserName);
			}
		}
		catch (final DeactivatedInstallationException exception) {
			logDeactivationFailure(exception);

			// An IllegalStateException cause shows the deactivated-installation warning. With any
			// other cause the failure is only logged and no failure message is set.
			if (exception.getCause() instanceof IllegalStateException) {
				registrationPage.displayDeactivatedInstallationWarningMessage();
				return;
			}
		}
		catch (final Exception exception) {
			logDeactivationFailure(exception);

			// Other failures get a readable reason, which is reported as a local or a remote
			// failure depending on the server.
			final String reason = resolveDeactivationFailureReason(exception);

			if (isCurrentServer()) {
				registrationPage.deactivationFailed(reason);
			}
			else {
				registrationPage.remoteDeactivationFailed(getActivatedServer().getName(), reason);
			}
		}
		finally {
			// Runs on every path, including the return inside the catch, so the Registration page
			// is always shown.
			registrationPage.showRegistrationPage();
		}
	}

	private void logDeactivationFailure(final Exception exception) {
		logger.error("Failed to deactivate installation", exception);

	}

	private String resolveDeactivationFailureReason(final Exception cause) {
		final String reason;
		if (cause instanceof GatewayServiceException) {
			final GatewayServiceException gatewayServerException = (GatewayServiceException)(cause);
			// A gateway error is turned into text from its first error message key and its
			// message, with the server name as an argument, resolved against this page's messages.
			reason = new MessageResourceBundleResolver(gatewayServerException.getFirstErrorMessageKey(),
					gatewayServerException.getMessage()).withArg(getActivatedServer().getName()).resolvePageMessage(getMessages());
		}
		else {
			// Otherwise the text after the first colon of the root cause message is used, trimmed.
			// For example "IOException: refused" gives "refused", and a message with no colon
			// gives an empty string.
			reason = StringUtils.substringAfter(ExceptionUtils.getRootCauseMessage(cause), ":").trim();
		}

		return reason;
	}

	public void buttonCancel(IRequestCycle requestCycle) {
		final Registration registrationPage = (Registration)requestCycle.getPage("Registration");
		registrationPage.showRegistrationPage();
	}

	public String toFormattedDate(LocalDateTime localDateTime) {
		// The LocalDateTime is converted to a date-time, then shown in the standard date format
		// for the page locale.
		return Formatter.formatStandardDate(DateTimeUtils.asDateTime(localDateTime), getLocale());
	}

}
