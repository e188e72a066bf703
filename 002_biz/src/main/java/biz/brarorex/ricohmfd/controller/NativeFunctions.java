/*
 * Implements the device-function callbacks for the native copy, fax and scan apps. beginSession
 * shows an approval dialog, checks that the user is still logged in, then starts monitoring and
 * unlocks the device. completeSession shows a wait dialog, ends monitoring to collect the job
 * details and locks the device again. When scan-to-me is on and the user has an email, the
 * start-up work runs on a new thread after the address-book entry is updated, and failures there
 * restart the controller instead of reaching the caller. The display methods change only a current
 * dialog of the expected type.
 */
package biz.brarorex.ricohmfd.controller;

import biz.brarorex.extdevice.client.DeviceUtils;
import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;
import biz.brarorex.ricohmfd.device.RicohDevice;
import biz.brarorex.ricohmfd.gui.EnableMFPDialog;
import biz.brarorex.ricohmfd.gui.WaitForCopierToCompleteDialog;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import jp.co.velralio.dsdk.panel.Dialog;
import jp.co.velralio.dsdk.panel.Window;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class NativeFunctions implements DeviceFunction {

	private static final Logger logger = Logger.getLogger(NativeFunctions.class);

	/**
	 * Shared by every call: it is unlocked in enableDevice and locked again in completeSession, so
	 * the two pair up per session.
	 */
	private final RicohDevice device;

	public NativeFunctions(RicohDevice device) {
		this.device = device;
	}

	@Override
	public boolean canCopy() {
		return true;
	}

	@Override
	public boolean canFax() {
		return true;
	}

	@Override
	public boolean canScan() {
		return true;
	}

	@Override
	public void beginSession(final UserDeviceSession userDeviceSession) throws Exception {
		final ClientGlobal global = ClientGlobal.getInstance();
		final ClientConfig clientConfig = ClientConfig.getInstance();
		final Controller controller = Controller.getInstance();

		String userEmail = global.getLoggedInUserDetails().emailAddress;

		if (clientConfig.isScanToMe() && StringUtils.isNotBlank(userEmail)) {
			// Update the scan-to-me entry and enable the device in a background thread
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						controller.showWaitDialog("Controller.enabling-copier");

						// A false result from updateScanToMeEntry is passed to the approval dialog
						// but does not stop the device from being enabled.
						boolean scanToMeErrored = !controller.updateScanToMeEntry();

						controller.sleep(clientConfig.getScanToMeAddressBookCloseWaitMillis());

						showNativeDeviceApp();

						showAccessApprovedScreen(scanToMeErrored, userDeviceSession);

						// Checked after the dialog and just before unlocking, so a user who logged
						// out during the wait does not get the device unlocked; the exception
						// lands in the catch below and triggers a restart.
						if (!global.isUserLoggedIn()) {
							throw new Exception("User has already logged out.");
						}

						enableDevice(controller, userDeviceSession);
					} catch (Throwable t) {
						controller.restartDueToError("Error setting scan-to-me and enabling device: "
								+ t.getMessage(), t);
					}
				}
			}, "enable-copier-" + System.currentTimeMillis());
			t.start();
		} else {
			showAccessApprovedScreen(false, userDeviceSession);

			if (!global.isUserLoggedIn()) {
				throw new Exception("User has already logged out.");
			}

			enableDevice(controller, userDeviceSession);
			// In this branch the native app is switched to after enabling, whereas the threaded
			// branch does it before the approval screen.
			showNativeDeviceApp();
		}
	}

	private void enableDevice(Controller controller, UserDeviceSession userDeviceSession) {
		logger.debug("Enabling device for user " + userDeviceSession.getUserName());

		// Monitoring is started before the unlock; completeSession ends it and takes the job
		// details from it.
		device.beginDeviceMonitoring();

		// This must be invoked, DO NOT DELETE:
		device.unlock();

		// Reports the device as in use and not in error.
		controller.updateDeviceStatusSafe(true, false,
				"MFP enabled for user: " + userDeviceSession.getUserName());
	}

	private void showAccessApprovedScreen(boolean scanToMeErrored, UserDeviceSession userDeviceSession) {
		Controller controller = Controller.getInstance();
		EnableMFPDialog d = new EnableMFPDialog(controller.getRootFrame(), userDeviceSession.copierTxnDetails,
				controller.isOffline(), scanToMeErrored);
		controller.showAndStartDialogAndCloseOtherWindows(d);
	}

	private void showNativeDeviceApp() {
		ClientConfig clientConfig = ClientConfig.getInstance();

		// && binds tighter than ||, so this reads as (confirmation enabled and some function
		// tracked) or SDK older than 10. For example, with confirmation off on an SDK older than
		// 10 the result is still true, and the switch to the initial screen is skipped.
		boolean showAccountConfirmation = clientConfig.isShowAccountConfirmation()
				&& clientConfig.isTrackingAtLeastOneDeviceFunction() || !RicohUtils.isAtLeastSdkVersion10();

		if (!showAccountConfirmation) {
			Controller.getInstance().switchToInitialScreen();
		}
	}

	@Override
	public void forceStop() {
		logger.debug("Invoking zero stop");
		device.invokeZeroStop();
	}

	@Override
	public void displayUpdatedBalance(DeviceUtils.CreditRemainingResponse cr) {
		// When another dialog, or none, is current, the update is dropped without notice.
		Dialog currDialog = Controller.getInstance().getCurrentDialog();
		if (currDialog instanceof EnableMFPDialog) {
			((EnableMFPDialog) currDialog).updateCopyStatusInfo(cr);
		}
	}

	@Override
	public void displayZeroStopDueToInsufficientBalance(DeviceUtils.CreditRemainingResponse cr) {
		Dialog currDialog = Controller.getInstance().getCurrentDialog();
		if (currDialog instanceof EnableMFPDialog) {
			((EnableMFPDialog) currDialog).displayZeroStopOutOfCreditMsg(cr);
		}
	}

	@Override
	public void displayZeroStopDueToExceededPageLimit(DeviceUtils.CreditRemainingResponse cr) {
		Dialog currDialog = Controller.getInstance().getCurrentDialog();
		// The response is not passed on, because the page-limit message takes no balance data.
		if (currDialog instanceof EnableMFPDialog) {
			((EnableMFPDialog) currDialog).displayZeroStopTooManyPagesMsg();
		}
	}

	@Override
	public void displayWaitingForTransactionCompletion() {
		Dialog currDialog = Controller.getInstance().getCurrentDialog();
		if (currDialog instanceof WaitForCopierToCompleteDialog) {
			String status = ClientConfig.getString("Controller.complete-copy");
			((WaitForCopierToCompleteDialog) currDialog).updateStatusText(status);
		}
	}

	@Override
	public boolean requiresTracking() {
		ClientConfig clientConfig = ClientConfig.getInstance();
		return clientConfig.isTrackingAtLeastOneDeviceFunction();
	}

	@Override
	public boolean shouldAllowOnePageOverrun() {
		return false;
	}

	@Override
	public ServerConnection.JobDetails completeSession() {
		// The wait dialog replaces other windows first, so it is on screen while
		// endDeviceMonitoring runs.
		displayWaitingForJobCompletion();
		ServerConnection.JobDetails jobDetails = device.endDeviceMonitoring();

		// Reached only after monitoring ends; if endDeviceMonitoring throws, the device is not
		// locked here.
		device.lock();

		return jobDetails;
	}

	private void displayWaitingForJobCompletion() {
		Controller controller = Controller.getInstance();

		Window rootFrame = controller.getRootFrame();

		WaitForCopierToCompleteDialog d = new WaitForCopierToCompleteDialog(rootFrame);
		controller.showAndStartDialogAndCloseOtherWindows(d);

		// Sampled once when the dialog opens: wait-copier text if a job is still running,
		// otherwise retrieve-info text.
		boolean jobInProgress = device.isJobInProgress();
		String progressText = ClientConfig
				.getString(jobInProgress ? "Controller.wait-copier" : "Controller.retrieve-info");
		d.updateStatusText(progressText);
	}

}
