/*
 * Shows the username and password prompt, optionally with an extra ID-number button, and
 * authenticates the entered pair with the server. The reply is merged into the caller's table. The
 * typed password is also stored in the caller's StringReference, so a successful login can pass it
 * on as a subject attribute. run returns the pressed button code, which lets the caller switch to
 * ID login when 101 comes back.
 */
package biz.brarorex.hp;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.hp.util.StringReference;

import hp.laserjet.security.agent.prompt.PromptButton;
import hp.laserjet.security.agent.prompt.PromptField;
import hp.laserjet.security.agent.prompt.UserPrompt;

import java.util.Hashtable;
import java.util.Locale;

class UsernameLogin {
  private final Locale locale;
  private final String welcomeText;
  /**
   * Caller-owned holder, set from the password field whenever OK or the ID button is pressed, even
   * if authentication then fails.
   */
  private final StringReference enteredPasswordRef;
  private final DeviceSession deviceSession;
  final Hashtable serverAuthResult;
  private final LoginProfile loginProfile;

  UsernameLogin(final LoginProfile loginProfile, final Locale locale, final String welcomeText, StringReference enteredPassword, DeviceSession deviceSession, Hashtable serverAuthResult) {
    this.loginProfile = loginProfile;
    this.locale = locale;
    this.welcomeText = welcomeText;
    this.enteredPasswordRef = enteredPassword;
    this.deviceSession = deviceSession;
    this.serverAuthResult = serverAuthResult;
  }

  int run(boolean offerIdNumber, boolean offerCardSwipe) throws Exception {
    // prompt ...

    final PromptField usernamePromptField = new PromptField(
            Message.getString(getClass(), locale, "LoginProfile.username", null), false);
    final PromptField passwordPromptField = new PromptField(
            Message.getString(getClass(), locale, "LoginProfile.password", null), true) {
      {
        setMaskInput(true);
      }
    };
    // Id 101 must match LoginProfile.ID_NUMBER_BUTTON_ID for the caller to recognise this button.
    final PromptButton idNumberButton = new PromptButton(
            Message.getString(getClass(), locale, "LoginProfile.idNumberButton", null), 101);   // id number button
    // The welcome text wins when set; otherwise the swipe variant of the heading is chosen when
    // card swipe is offered.
    int r = new UserPrompt((welcomeText == null)
            ? ((offerCardSwipe) ? Message.getString(getClass(), locale, "LoginProfile.usernamePasswordPromptSwipe", null)
            : Message.getString(getClass(), locale, "LoginProfile.usernamePasswordPrompt", null)) : welcomeText) {
      {
        addPromptField(usernamePromptField);
        addPromptField(passwordPromptField);
        setCancelState(true);
        if (offerIdNumber) addPromptButton(idNumberButton);
        setTimeout(4 * 60 * 60);   // 4H
      }
    }.display();

    // OK and the ID button both continue; anything else throws. So the password authentication
    // below also runs when the ID button was pressed, with whatever was typed.
    if (r != PromptButton.OKAY && r != idNumberButton.getId()) {
      throw new PromptException(loginProfile, r);
    }

    new LoginFlash(loginProfile, locale).waitMessage();

    // resolve ...

    LoginProfile.logger.debug("username=" + usernamePromptField.getPromptValue());
    enteredPasswordRef.value = passwordPromptField.getPromptValue();
    // Only the password's length is logged.
    LoginProfile.logger.debug("password=<" + ((enteredPasswordRef.value == null)
            ? "null>" : enteredPasswordRef.value.length() + " chars>"));

    deviceSession.withServerConnection(new DeviceSession.ServerRunnable() {
      public void run(ServerConnection serverConnection) throws ServerConnection.ConnectionException {
        final Hashtable authResult = serverConnection.authenticateUserWithPassword(
                (usernamePromptField.getPromptValue() == null) ? "" : usernamePromptField.getPromptValue(),
                (passwordPromptField.getPromptValue() == null) ? "" : passwordPromptField.getPromptValue());

        // putAll merges into the caller's table; a later IdNumberLogin run overwrites these keys
        // with its own reply.
        serverAuthResult.putAll(authResult);
      }
    });

    // Returned after authentication; the caller reads the login status from serverAuthResult, not
    // from this value.
    return r;
  }
}
