/*
 * Collects an ID number, and a PIN when configured, on the device panel, then sends them to the
 * server for ID authentication and merges the reply into the caller's shared result table. run
 * shows one prompt and throws PromptException unless OK is pressed. It then shows a short wait
 * message and authenticates over the device session's server connection. When the reply's status
 * is NEW_PIN_REQUIRED, it runs NewPinRequest for the same ID and authenticates again with the new
 * PIN, so the second reply's keys overwrite the first. The caller reads the final status from the
 * shared table after run returns.
 */
package biz.brarorex.hp;

import biz.brarorex.extdevice.client.ServerConnection;

import hp.laserjet.security.agent.prompt.PromptButton;
import hp.laserjet.security.agent.prompt.PromptField;
import hp.laserjet.security.agent.prompt.UserPrompt;

import java.util.Hashtable;
import java.util.Locale;

class IdNumberLogin {
  private final Locale locale;
  final boolean maskId;
  private final String welcomeText;
  final boolean idNeedsPin;
  private final DeviceSession deviceSession;
  /**
   * Owned by the caller and filled in place, so the outcome of run is visible to the caller
   * through this table rather than through a return value.
   */
  final Hashtable serverAuthResult;
  private final LoginProfile loginProfile;

  IdNumberLogin(final LoginProfile loginProfile, final Locale locale, final boolean maskId, final String welcomeText, final boolean idNeedsPin, DeviceSession deviceSession, Hashtable serverAuthResult) {
    this.loginProfile = loginProfile;
    this.locale = locale;
    this.maskId = maskId;
    this.welcomeText = welcomeText;
    this.idNeedsPin = idNeedsPin;
    this.deviceSession = deviceSession;
    this.serverAuthResult = serverAuthResult;
  }

  /**
   * offerCardSwipe only changes the heading text here; no card input is read by this class.
   */
  void run(boolean offerCardSwipe) throws Exception {
    // prompt ...

    final PromptField idPromptField = new PromptField(
            Message.getString(getClass(), locale, "LoginProfile.id", null), maskId) {
      {
        setMaskInput(maskId);
      }
    };
    final PromptField pinPromptField = new PromptField(
            Message.getString(getClass(), locale, "LoginProfile.pin", null), true) {
      {
        setMaskInput(true);
      }
    };
    // The heading is the custom welcome text when one is set. Otherwise it is one of four message
    // keys chosen by idNeedsPin and offerCardSwipe; for example, PIN needed and swipe offered
    // gives LoginProfile.idPinPromptSwipe.
    int r = new UserPrompt((welcomeText == null)
            ? ((idNeedsPin)
            ? ((offerCardSwipe)
            ? Message.getString(getClass(), locale, "LoginProfile.idPinPromptSwipe", null)
            : Message.getString(getClass(), locale, "LoginProfile.idPinPrompt", null))
            : ((offerCardSwipe)
            ? Message.getString(getClass(), locale, "LoginProfile.idPromptSwipe", null)
            : Message.getString(getClass(), locale, "LoginProfile.idPrompt", null))) : welcomeText) {
      {
        addPromptField(idPromptField);
        // The PIN field is added only when idNeedsPin; the authentication call below still reads
        // it and sends an empty string when it reports null.
        if (idNeedsPin) addPromptField(pinPromptField);
        setCancelState(true);
        setTimeout(4 * 60 * 60);   // 4H
      }
    }.display();

    if (r != PromptButton.OKAY) {
      throw new PromptException(loginProfile, r);
    }

    new LoginFlash(loginProfile, locale).waitMessage();

    // resolve ...

    LoginProfile.logger.debug("id=" + idPromptField.getPromptValue());
    // Logs the PIN's length only, never its characters.
    LoginProfile.logger.debug("pin=<" + ((pinPromptField.getPromptValue() == null)
            ? "null>" : pinPromptField.getPromptValue().length() + " chars>"));

    deviceSession.withServerConnection(new DeviceSession.ServerRunnable() {
      public void run(ServerConnection serverConnection) throws ServerConnection.ConnectionException {
        final Hashtable authResult = serverConnection.authenticateUserWithID((idPromptField.getPromptValue() == null)
                ? "" : idPromptField.getPromptValue(), (pinPromptField.getPromptValue() == null) ? "" : pinPromptField.getPromptValue());

        // putAll keeps keys from earlier replies that this reply lacks; for a key in both, this
        // reply's value wins.
        serverAuthResult.putAll(authResult);
      }
    });

    // new pin ...

    if ("NEW_PIN_REQUIRED".equals(serverAuthResult.get("status"))) {
      // Null ID becomes an empty string; false tells NewPinRequest to reset an ID PIN rather than
      // a card PIN.
      String newPin = new NewPinRequest(loginProfile, locale, deviceSession).run((idPromptField.getPromptValue() == null)
              ? "" : idPromptField.getPromptValue(), false);

      final String newPin1 = newPin;
      deviceSession.withServerConnection(new DeviceSession.ServerRunnable() {
        public void run(ServerConnection serverConnection) throws ServerConnection.ConnectionException {
          final Hashtable authResult2 = serverConnection.authenticateUserWithID((idPromptField.getPromptValue() == null)
                  ? "" : idPromptField.getPromptValue(), (newPin1 == null)
                  ? "" : newPin1);

          serverAuthResult.putAll(authResult2);
        }
      });
    }
  }
}
