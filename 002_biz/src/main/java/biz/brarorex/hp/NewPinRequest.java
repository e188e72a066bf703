/*
 * Asks the user on the panel to choose and confirm a new PIN, sets it on the server for a card or
 * an ID number, and returns it once the server reports SUCCESS. The loop repeats after a mismatch
 * or a refused PIN, with a brief message each time. Only a non-OK prompt result, such as Cancel or
 * timeout, leaves without a PIN, through PromptException. Callers then authenticate again with the
 * returned PIN.
 */
package biz.brarorex.hp;

import biz.brarorex.extdevice.client.ServerConnection;

import hp.laserjet.security.agent.prompt.PromptButton;
import hp.laserjet.security.agent.prompt.PromptField;
import hp.laserjet.security.agent.prompt.UserPrompt;

import java.util.Hashtable;
import java.util.Locale;

class NewPinRequest {
  private final Locale locale;
  private final DeviceSession deviceSession;
  private final LoginProfile loginProfile;

  NewPinRequest(LoginProfile loginProfile, Locale locale, DeviceSession deviceSession) {
    this.loginProfile = loginProfile;
    this.locale = locale;
    this.deviceSession = deviceSession;
  }

  /**
   * isCard selects resetUserCardPin or resetUserIDPin for cardOrIdNo.
   */
  String run(final String cardOrIdNo, final boolean isCard) throws Exception {
    String tmpPin;

    // reset pin process ...

    final Hashtable setPinResult = new Hashtable();
    // Each pass builds new fields and a new two-field prompt with a 120-second timeout.
    while (true) {
      // prompt 1 ...

      final PromptField pinPromptField = new PromptField(
              Message.getString(getClass(), locale, "LoginProfile.selectPinPrompt", null), true) {
        {
          setMaskInput(true);
        }
      };
      final PromptField pinPromptField2 = new PromptField(
              Message.getString(getClass(), locale, "LoginProfile.pinVerificationPrompt", null), true) {
        {
          setMaskInput(true);
        }
      };
      int prompt1Result = new UserPrompt(Message.getString(getClass(), locale, "LoginProfile.newPinPrompt", null)) {
        {
          addPromptField(pinPromptField);
          addPromptField(pinPromptField2);
          setCancelState(true);
          setTimeout(120);
        }
      }.display();

      switch (prompt1Result) {
        case PromptButton.OKAY:
          // set pin ...

          final String tmpPinToSet = (pinPromptField.getPromptValue() == null) ? "" : pinPromptField.getPromptValue();

          // check match ...

          final String tmpPinVerification = (pinPromptField2.getPromptValue() == null) ? "" : pinPromptField2.getPromptValue();
          // Null entries count as empty, so two empty fields match and an empty PIN is sent to the
          // server.
          if (!tmpPinToSet.equals(tmpPinVerification)) {
            new LoginFlash(loginProfile, locale).message(Message.getString(getClass(), locale, "LoginProfile.pinMismatch", null));
          }
          if (tmpPinToSet.equals(tmpPinVerification)) {
            final String pinToSet = tmpPinToSet;
            deviceSession.withServerConnection(new DeviceSession.ServerRunnable() {
              public void run(ServerConnection serverConnection) throws ServerConnection.ConnectionException {
                final Hashtable setPinResultx = isCard
                        ? serverConnection.resetUserCardPin(cardOrIdNo, pinToSet) : serverConnection.resetUserIDPin(cardOrIdNo, pinToSet);

                // The table is not cleared between passes; the status read below is this reply's
                // when the reply carries one.
                setPinResult.putAll(setPinResultx);
              }
            });
            tmpPin = tmpPinToSet;
            if (!((String) setPinResult.get("status")).equals("SUCCESS")) {
              // A refusal shows the server's statusMessage for one second before the loop prompts
              // again.
              new LoginFlash(loginProfile, locale).message((String) setPinResult.get("statusMessage"));
            }

            if (((String) setPinResult.get("status")).equals("SUCCESS")) {
              return tmpPin;
            }
          }

          // Reached on mismatch or refusal; break leaves only the switch, so the while loop
          // prompts again.
          break;
        default:
          throw new PromptException(loginProfile, prompt1Result);
      }
    }
  }
}
