/*
 * Shows a short panel message with no OK or Cancel button, used between prompts while server calls
 * run or to report a brief error.
 */
package biz.brarorex.hp;

import hp.laserjet.security.agent.prompt.UserPrompt;

import java.util.Locale;

class LoginFlash {
  private final LoginProfile loginProfile;
  private final Locale locale;

  LoginFlash(LoginProfile loginProfile, Locale locale) {
    this.loginProfile = loginProfile;
    this.locale = locale;
  }

  void waitMessage() {
    message(Message.getString(getClass(), locale, "LoginProfile.pleaseWait", null));
  }

  void message(String message) {
    new UserPrompt(message) {
      {
        setCancelState(false);
        setOkayState(false);
        // With a one-second timeout, display returns almost at once and the calling flow
        // continues.
        setTimeout(1);
      }
    }.display();
  }
}
