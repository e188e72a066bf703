/*
 * Collects a new PIN twice for a card number or a user ID and, once both entries agree, sets it on
 * the server and then signs the user in with it. The constructor lays out the prompt, the two
 * masked fields and the OK button from top to bottom. The OK button and the hardware Enter key
 * share one listener that runs okPressed, and any Throwable from it restarts the controller with
 * the error. okPressed resets the PIN through the server connection, then authenticates through
 * the controller, and hands the user to userAuthenticated only when both steps return status
 * SUCCESS.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.controller.Controller;

import java.util.Hashtable;

import jp.co.velralio.dsdk.panel.LabelArea;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PinAssociationDialog extends BaseDialog {

  private static final long serialVersionUID = 1L;
  private static final Logger logger = Logger.getLogger(PinAssociationDialog.class);

  /**
   * Only _pin1Field is wired to the hardware keys; okPressed compares the text of both fields.
   */
  private TextField _pin1Field;
  private TextField _pin2Field;
  /**
   * Chooses the ID rather than the card wording and server calls; _cardNumber is the value sent
   * for both the reset and the authentication.
   */
  private boolean _isId;
  private String _cardNumber = "";

  private String getDisplayName() {
    return _isId 
        ? ClientConfig.getString("PinAssociationDialog.id") 
        : ClientConfig.getString("PinAssociationDialog.card");
  }

  
  public PinAssociationDialog(Window parent, String cardNumber, boolean isId) {

    super(parent, false);

    _isId = isId;
    _cardNumber = cardNumber;
    
    int width = super.getWidth();
    
    // The OK button and the hardware Enter key share this one listener, so both go through the
    // same checks and error handling.
    ActionListener okListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          okPressed();
        } catch (Throwable t) {
          // Any failure from the server or controller calls ends in a controller restart rather
          // than propagating out of the event handler.
          getController().restartDueToError("Error occurred processing get PIN. " + t.getMessage(), t);
        }
      }
    };
    
    addHardKeyEnterListener(okListener);

    addTitleBar(ClientConfig.getString("PinAssociationDialog.associate-pin") + " " + getDisplayName());
    addFooterBar();
    addExitButton();
    setExitButtonText(ClientConfig.getString("cancel"));
    
    int space = getSpace();
    int borderSpace = getBorderSpace();
    
    int fieldWidth     = width - 2*borderSpace;
    int buttonHeight   = getButtonHeight();
    int currentY       = getTitleBarHeight() + borderSpace;
    
    LabelArea longTextLabel = newLabelArea(null);
    // The message takes a quarter of the height left below the title, less 16; e.g. a height of
    // 480 with currentY 60 gives (480 - 60 - 16) / 4 = 101 pixels.
    longTextLabel.setBounds(borderSpace, currentY, fieldWidth, (getHeight() - currentY - 16) / 4);
    add(longTextLabel);
    
    longTextLabel.addText( ClientConfig.getString("PinAssociationDialog.associate-pin-with") + " " + getDisplayName() +".");
    currentY += longTextLabel.getHeight() + space;

    _pin1Field = newMaskedTextField(ClientConfig.getString("PinAssociationDialog.new-pin"));
    _pin1Field.layout(this, borderSpace, currentY, fieldWidth, buttonHeight);
    _pin1Field.acceptInputFromHardKeys();
    currentY += buttonHeight + space;

    _pin2Field = newMaskedTextField(ClientConfig.getString("PinAssociationDialog.confirm-pin"));
    _pin2Field.layout(this, borderSpace, currentY, fieldWidth, buttonHeight);
    currentY += buttonHeight + space;

    // The hardware reset key clears both entries so the user can start over.
    addHardKeyResetListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        _pin1Field.setText("");
        _pin2Field.setText("");
      }
    });

    int buttonWidth = 200;
    PanelButton okButton = newPrimaryButton(ClientConfig.getString("ok"));
    // The button is right-aligned; e.g. width 800 and borderSpace 10 give x = 800 - 200 - 10 =
    // 590.
    okButton.setBounds(width - buttonWidth - borderSpace, currentY, buttonWidth, buttonHeight);
    okButton.addActionListener(okListener);
    add(okButton);
  }

  protected void okPressed() {
    reportActivity("button: ok");
    String pin1 = _pin1Field.getText();
    String pin2 = _pin2Field.getText();

    // Blank covers null, empty and whitespace-only text; the dialog stays open with a message and
    // nothing is sent to the server.
    if (StringUtils.isBlank(pin1) || StringUtils.isBlank(pin2)) {
      MessageDialog md = new MessageDialog(this);
      md.showMessage(ClientConfig.getString("PinAssociationDialog.missing-pin"), ClientConfig.getString("PinAssociationDialog.pin-both"));
    } else if (!pin1.equals(pin2)) {
      MessageDialog md = new MessageDialog(this);
      md.showMessage(ClientConfig.getString("PinAssociationDialog.pin-mismatch"), ClientConfig.getString("PinAssociationDialog.pin-same"));
    } else {
      Controller controller = getController();

      // Associate the current card with the PIN on the server
      ServerConnection conn = controller.getConnection();
      Hashtable r = _isId 
          ? conn.resetUserIDPin(_cardNumber, pin1)
          : conn.resetUserCardPin(_cardNumber, pin1);
      
      String status = (String) r.get("status");
      String errorMsg = (String) r.get("statusMessage");
      // The fallback text is prepared here but is shown only when the status is not SUCCESS.
      if (StringUtils.isBlank(errorMsg)) {
    	 errorMsg = ClientConfig.getString("PinAssociationDialog.pin-unknown-error");
      }
      
      logger.debug("resetUserCardPin " + getDisplayName() + ": " + status);

      // Any status other than exactly SUCCESS, including a missing one, stops the flow before
      // authentication.
      if (!"SUCCESS".equals(status)) {
        MessageDialog md = new MessageDialog(this);
        md.showMessage(ClientConfig.getString("PinAssociationDialog.invalid-pin"), errorMsg);
      } else {
        
        if (logger.isDebugEnabled()) {
          logger.debug(ClientConfig.getString("PinAssociationDialog.pin-attempting") + " " + getDisplayName() + ": " + _cardNumber + ClientConfig.getString("PinAssociationDialog.pin-masked"));
        }
        
        // With the PIN now stored, the same number and PIN are used to sign the user in.
        r = _isId 
            ? controller.authenticateUserWithID(_cardNumber, pin1)
            : controller.authenticateUserWithCard(_cardNumber, pin1);
  
        status = (String) r.get("status");
        
        logger.debug("authenticateUserWithCard " + getDisplayName() + ": " + status);

        if (!"SUCCESS".equals(status)) {
          MessageDialog md = new MessageDialog(this);
          // No statusMessage is read on this path, so the raw status is appended to the message
          // instead.
          md.showMessage(ClientConfig.getString("PinAssociationDialog.pin-rejected"),
              ClientConfig.getString("PinAssociationDialog.pin-auth-fail") + "\n \n" + ClientConfig.getString("PinAssociationDialog.error") + " = " + status);
        } else {
          // Put us back in control
          String authUser = (String) r.get("userName");
          // Passes the user name from the reply, an empty second argument, the card or ID number,
          // and the auto-released job count taken from the same reply.
          getController().userAuthenticated(authUser, "", _cardNumber, Controller.getAutoReleasedJobCount(r));
        }
      }
    }
  }

  public boolean showAndStart() {

    if (logger.isDebugEnabled()) {
      logger.debug("Showing the card association username dialog");
    }
    
    show();
    getController().updateDeviceStatusSafe(false, false, "Awaiting user to select card association.");

    return true;
  }
}
