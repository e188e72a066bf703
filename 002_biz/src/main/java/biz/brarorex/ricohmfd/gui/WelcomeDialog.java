/*
 * Builds the sign-in screen, choosing its prompt and controls from the set of allowed auth modes
 * in the client config. showAndStart reads the modes, calls layout and then shows the dialog.
 * layout adds an optional offline notice, the welcome text and a card picture, then hands off to
 * layoutTextFields, where credentials are typed straight into this dialog, or to
 * layoutAuthChoiceButtons, whose buttons tell the controller which login method was picked. The
 * two text fields are shared between layoutTextFields and the reset and login listeners it
 * registers, and any Throwable from the login handler is passed to the controller's
 * restartDueToError.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.controller.Controller;

import java.util.Set;

import jp.co.velralio.dsdk.panel.ImageIcon;
import jp.co.velralio.dsdk.panel.Label;
import jp.co.velralio.dsdk.panel.LabelArea;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class WelcomeDialog extends BaseDialog {

  private static final long serialVersionUID = 1L;
  private static final Logger logger =
      Logger.getLogger(WelcomeDialog.class);
  private TextField _userField;
  private TextField _passField;
  /**
   * Fixed at construction; when true, layout adds an error-coloured offline label and uses the
   * custom offline welcome text instead of the normal one.
   */
  private boolean _offline;

  /**
   * Constructor.
   *
   * @param offline true if we are to show the dialog in offline mode.
   */
  public WelcomeDialog(Window parent, boolean offline) {
    super(parent, false);
    _offline = offline;
  }

  /**
   * The constructor only stores the offline flag, so the dialog has no title bar, text or controls
   * until this method runs layout. Always returns true.
   */
  public boolean showAndStart() {
    final ClientConfig conf = getClientConfig();
    Set authModes = conf.getAllowedAuthModes();
    if (logger.isDebugEnabled()) {
      logger.debug("Auth modes available: " + authModes);
    }

    layout(conf, authModes);
    show();
    logger.debug("show completed");

    return true;
  }

  private void layout(final ClientConfig conf, Set authModes) {
    addTitleBar(ClientConfig.getString("WelcomeDialog.welcome"));
    addFooterBar(true);

    // What text to set welcome message and login choice instructions based on
    // validation methods
    String swipeCardMsg;
    // Becomes true only when credentials are typed into this dialog: card plus exactly one other
    // mode, or a single mode that is neither card nor auto-login. Otherwise choice buttons are
    // shown instead of text fields.
    boolean acceptInput = false;

    int currentY =
        getTitleBarHeight() +
            (conf.isDevicePanelSmall() ? getSpace() : getSpace() * 2);
    int labelAreaWidth = getWidth() - 2 * getBorderSpace();

    boolean cardEnabled = authModes.contains("CARD");
    int authModesCount = authModes.size();
    // Example: modes {CARD, ID} give count 2, the swipe-or-enter prompt and text fields; {CARD,
    // ID, USERNAME_PASSWORD} give count 3 and choice buttons; {CARD} alone gives only the swipe
    // prompt and picture.
    if (cardEnabled) {
      if (authModesCount == 1) {
        swipeCardMsg = ClientConfig.getString("WelcomeDialog.swipe");
      } else if (authModesCount == 2) {
        swipeCardMsg = ClientConfig.getString("WelcomeDialog.swipe-or-login-enter");
        acceptInput = true;
      } else {
        swipeCardMsg = ClientConfig.getString("WelcomeDialog.swipe-or-login");
      }
    } else {
      // Check if Auto Login is enabled
      if (authModes.contains("AUTO_LOGIN")) {
        // Without a card reader, AUTO_LOGIN wins regardless of how many other modes are allowed,
        // so the count checks below are not reached.
        swipeCardMsg = ClientConfig.getString("WelcomeDialog.press");
      } else if (authModesCount == 1) {
        swipeCardMsg = ClientConfig.getString("WelcomeDialog.login-enter");
        acceptInput = true;
      } else {
        swipeCardMsg = ClientConfig.getString("WelcomeDialog.login");
      }
    }

    if (_offline) {
      // Server can't be contacted
      Label label = newLabel(ClientConfig.getString("offline"));
      label.setBounds(getBorderSpace(), currentY, labelAreaWidth, 22);
      label.setAttributeColor(getErrorColor());
      add(label);
      // currentY is an int, so the compound assignment truncates the fractional gap; with a space
      // of 10 the step is 22 + 7.5 = 29.5, stored as an increase of 29.
      currentY += 22 + getSpace() * .75;
    }

    // Show welcome message
    String welcomeText =
        _offline ? conf.getCustomOfflineWelcomeText() : conf.getCustomWelcomeText();

    // A custom welcome text replaces the whole message, so the computed swipeCardMsg prompt is
    // only shown when no custom text is configured.
    welcomeText = welcomeText != null ? welcomeText : (ClientConfig.getString("StartupDialog.welcome") + (conf.isDevicePanelSmall() ? " " : "\n\n") + swipeCardMsg);
    String[] lines = splitTextForWidth(labelAreaWidth, welcomeText);
    // At least 2 rows on a small panel or 5 on a larger one, 22 pixels each; for example 3 wrapped
    // lines on a large panel still get 5 * 22 = 110 pixels.
    int labelAreaHeight =
        22 * Math.max(lines.length, (conf.isDevicePanelSmall() ? 2 : 5));

    LabelArea labelArea = newLabelArea(lines);
    labelArea.setBounds(getBorderSpace(), currentY, labelAreaWidth, labelAreaHeight);
    add(labelArea);
    // Everything below the label area is positioned from this Y, so its height above decides where
    // the picture and controls start.
    currentY = labelArea.getY() + labelArea.getHeight() + getSpace();

    if (cardEnabled) {
      /*
       * Add a picture of card being swiped
       *
       * If there are other login methods as well as the card reader, add the
       * login options to the right of the picture.
       */
      ImageIcon swipeLogo =
          loadIconFromFile(
              conf.isDevicePanelSmall() ? "swipe-card-small.jpg"
                  : "swipe-card.jpg");

      // Card is the only mode here, so just the centred picture is drawn and no buttons or fields
      // are added.
      if (authModesCount == 1) {
        // Just show the swipe card image in center
        if (swipeLogo != null && swipeLogo.getWidth() > 0) {
          paintIcon(
              swipeLogo,
              this,
              (getWidth() - swipeLogo.getWidth()) / 2,
              currentY);
        }
      } else {
        // Show swipe card image on left and layout additional options beside it
        int xPos;
        // A missing or zero-width image leaves no gap, so the controls start at the border instead
        // of to the right of the picture.
        if (swipeLogo != null && swipeLogo.getWidth() > 0) {
          xPos = getBorderSpace() + getSpace();
          paintIcon(swipeLogo, this, xPos, currentY);
          xPos += swipeLogo.getWidth() + getSpace() * 3;
        } else {
          xPos = getBorderSpace();
        }
        // Layout the work-with-card options
        if (acceptInput) {
          layoutTextFields(authModes, xPos, currentY);
        } else {
          layoutAuthChoiceButtons(authModes, xPos, currentY);
        }
      }
    } else {
      // No card reader: show either the login text fields or buttons to
      // choose between the login methods.
      int xPos = getBorderSpace();
      if (acceptInput) {
        layoutTextFields(authModes, xPos, currentY);
      } else {
        layoutAuthChoiceButtons(authModes, xPos, currentY);
      }
    }
  }

  private void layoutAuthChoiceButtons(Set authModes, int xPos, int yPos) {
    // Width is capped at 300 pixels and the button is centred in the space between xPos and the
    // right border. Example: width 800, border 10, xPos 10 gives width 300 and xPos 10 + (800 - 10
    // - 10 - 300) / 2 = 250.
    int buttonWidth = Math.min(300, getWidth() - getBorderSpace() - xPos);
    xPos += (getWidth() - xPos - getBorderSpace() - buttonWidth) / 2;

    /*
     * If Auto-login is enabled just show Start button.
     */
    if (authModes.contains("AUTO_LOGIN")) {
      logger.debug("Setup auto login.");
      // When AUTO_LOGIN is allowed only this Start button is added and every other mode is
      // ignored; the same listener is also bound to the ENTER hard key.
      PanelButton continueButton =
          newPrimaryButton(ClientConfig.getString("WelcomeDialog.start"));
      continueButton.setBounds(xPos, yPos, buttonWidth, getButtonHeight());
      ActionListener listener =
          new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              reportActivity("button: start");
              getController().loginMethodSelected("AUTO_LOGIN");
            }
          };
      continueButton.addActionListener(listener);
      // assign listener to hard key ENTER
      addHardKeyEnterListener(listener);
      add(continueButton);
    } else {
      // auth method choices
      logger.debug("Add login choice buttons: " + authModes);
      // Choice buttons stack vertically; yPos advances only after this button, so the ID button
      // sits directly below it or takes its place when username/password is not allowed.
      if (authModes.contains("USERNAME_PASSWORD")) {
        PanelButton usernamePasswordButton =
            newButton(ClientConfig.getString("WelcomeDialog.user-pwd"));
        usernamePasswordButton.setBounds(xPos, yPos, buttonWidth, getButtonHeight());
        usernamePasswordButton.addActionListener(
            new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                // Ignore if waiting for delayed card reader action
                if (getController().isCardReaderLoginInProgress()) {
                  logger.debug("Card login in progress, ignore press of 'Username and Password'");
                  return;
                }
                reportActivity("button: username/password");
                getController().loginMethodSelected("USERNAME_PASSWORD");
              }
            });
        add(usernamePasswordButton);
        yPos += getButtonHeight() + getSpace();
      }
      if (authModes.contains("ID")) {
        PanelButton idWithKeypadButton =
            newButton(ClientConfig.getString("AuthIDAndPinDialog.id"));
        idWithKeypadButton.setBounds(xPos, yPos, buttonWidth, getButtonHeight());
        idWithKeypadButton.addActionListener(
            new ActionListener() {
              // invoked when the button is clicked
              public void actionPerformed(ActionEvent e) {
                // Ignore if waiting for delayed card reader action
                if (getController().isCardReaderLoginInProgress()) {
                  logger.debug("Card login in progress, ignore press of 'ID Number'");
                  return;
                }
                reportActivity("button: ID");
                getController().loginMethodSelected("ID");
              }
            });
        add(idWithKeypadButton);
      }
    }
  }

  private void layoutTextFields(final Set authModes, int xPos, int yPos) {
    logger.debug("Adding login text fields: " + authModes);

    // When username/password is not allowed, the two fields are labelled and handled as ID and PIN
    // instead.
    final boolean isUserPass = authModes.contains("USERNAME_PASSWORD");
    final ClientConfig config = ClientConfig.getInstance();

    final String userLabel = ClientConfig.getString((isUserPass ? "AuthUsernamePasswordDialog.user" : "AuthIDAndPinDialog.id"));
    final String passLabel = ClientConfig.getString((isUserPass ? "AuthUsernamePasswordDialog.pwd" : "AuthIDAndPinDialog.pin"));

    int space = getSpace();
    int borderSpace = getBorderSpace();
    int buttonHeight = getButtonHeight();

    // Both fields get the same label width, taken from the longer of the two labels plus 2 display
    // units, so their input areas line up.
    int minLabelWidth = calcWidthInPixels(Math.max(getDisplayWidth(userLabel), getDisplayWidth(passLabel)) + 2);
    // Masking of the user/ID field follows the config's isAuthMaskID setting, while the second
    // field is always masked.
    _userField = newTextField(userLabel, config.isAuthMaskID());
    _userField.layout(this, xPos, yPos, minLabelWidth, getWidth() - borderSpace - xPos, buttonHeight);
    _userField.acceptInputFromHardKeys();
    yPos += buttonHeight + space;

    _passField = newMaskedTextField(passLabel);
    _passField.layout(this, xPos, yPos, minLabelWidth, getWidth() - borderSpace - xPos, buttonHeight);
    yPos += buttonHeight + space;

    // The reset hard key clears both fields; they are assigned above, before any key press can
    // reach this listener.
    addHardKeyResetListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            _userField.setText("");
            _passField.setText("");
          }
        });

    // For ID-only login the PIN field stays created but hidden, and yPos is stepped back one row
    // so the login button takes its place.
    if (!isUserPass && !config.isAuthIDPinRequired()) {
      // Hide the PIN field if PIN is not required - allow ID only login
      _passField.setVisible(false);
      // Move the button up
      yPos -= buttonHeight + space;
    }

    // Width is at most 200 pixels or half the remaining width, and the next line right-aligns the
    // button against the border.
    int buttonWidth = Math.min(200, (getWidth() - xPos - borderSpace) / 2);

    // Login button
    PanelButton login = newPrimaryButton(ClientConfig.getString("login"));
    login.setBounds(getWidth() - borderSpace - buttonWidth, yPos, buttonWidth, buttonHeight);

    ActionListener listener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Any Throwable from validation or authentication is caught below and passed to the
        // controller to restart, rather than leaving the listener.
        try {
          // Ignore if waiting for delayed card reader action
          if (Controller.getInstance().isCardReaderLoginInProgress()) {
            logger.debug("Card login in progress, ignore press of login");
            return;
          }

          logger.debug("Login pressed.");
          // Only the user or ID value is trimmed; the password or PIN is passed exactly as typed.
          String user = StringUtils.trimToEmpty(_userField.getText());

          if (isUserPass) {
            // ** using manually entered Username and Password

            if (StringUtils.isBlank(user)) {
              // No username!!
              MessageDialog md = new MessageDialog(WelcomeDialog.this);
              md.showMessage(
                  ClientConfig.getString("FirstStartConfigDialog.info-required"),
                  ClientConfig.getString("AuthUsernamePasswordDialog.user-required"));
            } else {
              // check credentials using the username and password
              String error = AuthUsernamePasswordDialog
                  .authenticateWithUsernameAndPassword(
                      WelcomeDialog.this,
                      user,
                      _passField.getText());

              // A non-blank string returned by the authentication call marks a failure and is
              // appended after a blank line to the standard failure message.
              if (StringUtils.isNotBlank(error)) {
                MessageDialog md = new MessageDialog(WelcomeDialog.this);
                md.showMessage(
                    ClientConfig.getString("AuthIDAndPinDialog.login-failed"),
                    ClientConfig.getString("AuthIDAndPinDialog.login-unable")
                        + "\n\n" + error);
              }
            }
          } else {
            // ** using ID Number and PIN **
            AuthIDAndPinDialog.authenticateWithIDAndPIN(WelcomeDialog.this, user, _passField.getText());
          }
        } catch (Throwable t) {
          // Give up and restart
          getController().restartDueToError("Error occurred logging in. " + t.getMessage(), t);
        }
      }
    };

    // The same listener serves the on-screen login button and the ENTER hard key, so both follow
    // the same checks.
    login.addActionListener(listener);
    // assign listener to hard key ENTER
    addHardKeyEnterListener(listener);
    add(login);
  }
}
