/*
 * Handles an OK press: it looks up the shared account whose full code was typed, clears the box,
 * and reports the outcome through a ConfirmAccount built from the same display widgets. The lookup
 * runs inside the session's server connection and leaves its result in a SharedAccountRef, which
 * this method reads afterwards. A found, enabled account then gets a transaction started, and a
 * null transaction is reported as jobs pending or insufficient credit, chosen by a flag the
 * session fills in. Connection and I/O failures are logged and shown as localized errors, while
 * any other Throwable is only logged.
 */
package biz.brarorex.hp;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.hp.util.BooleanReference;
import biz.brarorex.hp.util.Reference;

import hp.laserjet.cgui.ButtonNode;
import hp.laserjet.cgui.IButtonListener;
import hp.laserjet.cgui.LabelNode;

import java.io.IOException;

class OkButtonListener implements IButtonListener {
	
	private final MessagePanel messagePanel;
	private final LabelNode message2Display;
	private final LabelNode balanceDisplay;
	private final LabelNode balanceLabel;
	private final LabelNode accountDisplay;
	private final LabelNode accountLabel;
	private final LabelNode message1Display;
	private final Reference mainFrameRef;
	final OkButton button;

	OkButtonListener(OkButton button, MessagePanel messagePanel, LabelNode message2Display, 
			LabelNode balanceDisplay, LabelNode balanceLabel, LabelNode accountDisplay, 
			LabelNode accountLabel, LabelNode message1Display, Reference mainFrameRef) {
		this.button = button;
		this.messagePanel = messagePanel;
		this.message2Display = message2Display;
		this.balanceDisplay = balanceDisplay;
		this.balanceLabel = balanceLabel;
		this.accountDisplay = accountDisplay;
		this.accountLabel = accountLabel;
		this.message1Display = message1Display;
		this.mainFrameRef = mainFrameRef;
	}

	/* (non-Javadoc)
	 * @see hp.laserjet.cgui.IButtonListener#onPress(hp.laserjet.cgui.ButtonNode)
	 */
	public void onPress(ButtonNode node) {
		try {
			// A fresh holder for each press, so one press's result cannot carry into the next; a
			// null result below is reported as access denied.
			final SharedAccountRef sharedAccountRef = new SharedAccountRef (this);
			button.parent.deviceSession.withServerConnection(new SharedAccountLookup(this, sharedAccountRef));
			
			// The box is cleared only after the lookup has read the code; if the lookup throws,
			// this step is skipped and the code stays in the box.
			button.codeBox.setValue ("");
			
			// No matching account: shown as access denied, with no account name, balance or second
			// message.
			if (sharedAccountRef.value == null) {
				new ConfirmAccount(button.parent.profile, mainFrameRef, message1Display,
							accountLabel, accountDisplay, balanceLabel, balanceDisplay, 
							message2Display, messagePanel).run(
							Message.getString(this.getClass(), button.parent.locale, 
									"AccountSelectionProfile.accessDenied", null), 
							null, null, null);
			} else {
				if (sharedAccountRef.value.enabled) {
					// Set by startTxn and read only when no transaction comes back.
					BooleanReference restrictedRef = new BooleanReference();
					
					DeviceSession.TxnWrapper txn = button.parent.deviceSession.startTxn(false, 
								sharedAccountRef.value,
								restrictedRef);
					// A null transaction is a refusal, and the flag picks the reason: true gives
					// the jobs-pending text and false the insufficient-credit text.
					if (txn == null) {
						if (restrictedRef.value) {
							new ConfirmAccount(button.parent.profile, mainFrameRef, 
									message1Display,
									accountLabel, accountDisplay, balanceLabel, 
									balanceDisplay, message2Display, 
									messagePanel).run
									(Message.getString(this.getClass(), button.parent.locale, 
											"AccountSelectionProfile.jobsPending", null), 
											null, null, null);
						} else {
							AccountSelectionProfile.logger.debug ("insufficient credit");
							new ConfirmAccount(button.parent.profile, mainFrameRef, 
									message1Display,
									accountLabel, accountDisplay, balanceLabel, 
									balanceDisplay, message2Display, 
									messagePanel).run
									(Message.getString(this.getClass(), button.parent.locale, 
											"AccountSelectionProfile.insufficientCredit", null),
											null, null, null);
						}
					} else {
						// Success shows no first message, then the account's full name, then
						// either the localized unrestricted text or the balance in the session's
						// balance format, then a sign-out reminder.
						new ConfirmAccount(button.parent.profile, mainFrameRef, 
								message1Display,
								accountLabel, accountDisplay, balanceLabel, 
								balanceDisplay, message2Display, 
								messagePanel).run
								(null, sharedAccountRef.value.getFullAccountName(), 
										(txn.isUnrestricted() ? Message.getString(this.getClass(), 
												button.parent.locale, 
												"AccountSelectionProfile.unrestricted", null)
										:  button.parent.deviceSession.getBalanceFormat().format (txn.getBalance())),
										  Message.getString(this.getClass(), button.parent.locale, 
												"AccountSelectionProfile.signOutReminder", null));
					}
					
					
				} else {
					
					// A disabled account is refused before any transaction is attempted.
					new ConfirmAccount(button.parent.profile, mainFrameRef, 
								message1Display,
								accountLabel, accountDisplay, balanceLabel, 
								balanceDisplay, message2Display, 
								messagePanel).run
								(Message.getString(this.getClass(), button.parent.locale, 
										"AccountSelectionProfile.accountDisabled", null), 
										null, null, null);
				}
			}
		} catch (ServerConnection.ConnectionException ex) {
			// Network failures get their own localized text; this catch is matched before the
			// IOException one.
			AccountSelectionProfile.logger.error (ex, ex);
			new ConfirmAccount(button.parent.profile, mainFrameRef, message1Display,
					accountLabel, accountDisplay, balanceLabel, balanceDisplay, 
					message2Display, messagePanel).run
			(Message.getString(this.getClass(), button.parent.locale, 
					"AccountSelectionProfile.networkError", null), 
			null, null, null);
		} catch (IOException ex) {
			AccountSelectionProfile.logger.error (ex, ex);
			new ConfirmAccount(button.parent.profile, mainFrameRef, message1Display,
					accountLabel, accountDisplay, balanceLabel, balanceDisplay, 
					message2Display, messagePanel).run
			(Message.getString(this.getClass(), button.parent.locale, 
					"AccountSelectionProfile.ioError", null), 
			null, null, null);
		} catch (Throwable ex) {
			// Any other failure is only logged: no message is shown, and the box may still hold
			// the code.
			AccountSelectionProfile.logger.error (ex, ex);
		}
	}

}
