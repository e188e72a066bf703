/*
 * Signals that a panel prompt ended with an unaccepted button, carrying its code in the message.
 */
package biz.brarorex.hp;

class PromptException extends Exception {
  private final LoginProfile loginProfile;

  PromptException(LoginProfile loginProfile, int r) {
    super("prompt result=" + r);
    this.loginProfile = loginProfile;
  }
}
