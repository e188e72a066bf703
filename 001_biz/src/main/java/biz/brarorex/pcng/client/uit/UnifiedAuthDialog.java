/*
 * Drives a browser-based sign-in from a Swing dialog. The OK button calls openBrowserPressed,
 * which gets a CompletableFuture from ephemeralServer and handles its outcome on the event thread.
 * A successful result goes to handleResult, which either logs the user in for a chosen lifetime or
 * only confirms identity, depending on showTtlList. Each outcome of handleResult is reported back
 * by completing the result's feedbackFuture with true or false. The forceLogin flag carries state
 * from one attempt to the next.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.common.ClientAuthResponse;
import biz.brarorex.pcng.util.swing.DialogUtils;

import java.awt.Cursor;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnifiedAuthDialog extends BaseAuthDialog {
  private static final Logger logger = LoggerFactory.getLogger(UnifiedAuthDialog.class);
  private static final String BTN_LABEL_BROWSER_OPENING = "BrowserOpening";
  private static final String BTN_LABEL_OPEN_BROWSER = "OpenBrowser";
  private static final String SYSTEM_PROP_KEY_USER_NAME = "user.name";

  private final EphemeralServer ephemeralServer;
  private final boolean showTtlList;

  /**
   * Set after a UserNotFoundException so the next startAuthFlow call passes true even when
   * showTtlList is false; cleared again on any successful result.
   */
  private boolean forceLogin = false;
  /**
   * Assigned by initAndGetAuthPanel; handleResult reads the chosen lifetime and the remember
   * choice from it.
   */
  private UnifiedAuthPanel authPanel;

  public UnifiedAuthDialog(
      UserClientFrame uit, UserClientConfig clientConfig, ServerConnection connection, boolean showTtlList) {
    super(uit, clientConfig, connection);
    this.showTtlList = showTtlList;
    this.ephemeralServer = new EphemeralServer(clientConfig, connection);
    setupCommonComponents();
  }

  private void openBrowserPressed() {
    logger.debug("Opening browser for authentication");

    try {
      // Stays disabled while a flow runs; handleFailure is the only place in this class that
      // enables it again.
      okButton.setEnabled(false);
      okButton.setText(format(BTN_LABEL_BROWSER_OPENING));

      CompletableFuture<UnifiedAuthResult> authenticationFuture =
          ephemeralServer.startAuthFlow(showTtlList || forceLogin);

      // Passing SwingUtilities::invokeLater as the executor runs the callback on the event thread,
      // so the dialog updates and the server calls in handleResult happen there.
      authenticationFuture.handleAsync(
          (result, ex) -> {
            // A null ex fails the instanceof test, so normal completion takes the else branch.
            if (ex instanceof Exception) {
              if (ex instanceof UserNotFoundException) { // show ttl drop down on next auth gen
                forceLogin = true;
              }
              logger.debug(ex.getMessage(), ex);
              // report the failure back to the auth flow
              if (result != null) {
                result.feedbackFuture().complete(false);
              }

              handleFailure(ex.getMessage());
              return null;
            } else {
              forceLogin = false; // we successfully logged in, reset this in case the next one
              // results in not found
              handleResult(result);
              return null;
            }
          },
          SwingUtilities::invokeLater);

    } catch (Exception e) {
      logger.error("Unable to call authentication method: {}", e.getMessage(), e);
      DialogUtils.showInformationMessageDialog(this, format("error"), e.getMessage());
    } finally {
      // Runs as soon as the flow has been started, not when it finishes.
      setCursor(Cursor.getDefaultCursor());
    }
  }

  @Override
  protected BaseAuthPanel initAndGetAuthPanel() {
    authPanel = new UnifiedAuthPanel(clientConfig, showTtlList);
    return authPanel;
  }

  @Override
  protected JButton createOkButton() {
    JButton okButton = new JButton(format(BTN_LABEL_OPEN_BROWSER));
    okButton.addActionListener(e -> openBrowserPressed());
    return okButton;
  }

  private void handleResult(UnifiedAuthResult result) {
    // With the lifetime list, the token is exchanged for a full login lasting the selected
    // seconds; without it, the server only checks the identity and the real name it returns is
    // adopted.
    if (showTtlList) {
      ClientAuthResponse response =
          serverConnection.authenticateUserWithUnifiedToken(
              result.jwtToken(), authPanel.getTimeToLiveSeconds());
      if (!response.isSuccess()) {
        handleFailure(result, response.getErrorMessage());
        return;
      }
      logUserIn(response, authPanel.getTimeToLiveSeconds());
      result.feedbackFuture().complete(true);
    } else {
      ClientAuthResponse response = serverConnection.checkIdentityWithUnifiedToken(result.jwtToken());
      if (!response.isSuccess()) {
        handleFailure(result, response.getErrorMessage());
        return;
      }
      confirmIdentity(response.getRealName(), authPanel.isRememberIdentitySelected());
      result.feedbackFuture().complete(true);
    }
  }

  private void confirmIdentity(String username, boolean remember) {
    logger.debug("Confirming identity for: {}", username);
    clientConfig.setDisplayUserName(username);
    clientConfig.setUserName(username);
    // Saved only when asked for and when it differs from the user.name property ignoring case:
    // with a property value of user1 and a confirmed name of USER1, nothing is saved.
    if (remember && !username.equalsIgnoreCase(System.getProperty(SYSTEM_PROP_KEY_USER_NAME))) {
      ClientConfigFile.saveUsernameToUserLevelConfig(username);
    }
    clientConfig.setSuccessfullyIdentified(true);
    closeDialog();
  }

  @Override
  protected void cancelButtonPressed() {
    // Stops the local flow before the base class handles the cancel.
    ephemeralServer.cancel();
    super.cancelButtonPressed();
  }

  private void handleFailure(UnifiedAuthResult result, String errorMessage) {
    result.feedbackFuture().complete(false);
    handleFailure(errorMessage);
  }

  private void handleFailure(String errorMessage) {
    DialogUtils.showInformationMessageDialog(this, format("error"), errorMessage);
    // Restores the button text and state so another attempt can start.
    okButton.setText(format(BTN_LABEL_OPEN_BROWSER));
    okButton.setEnabled(true);
  }
}
