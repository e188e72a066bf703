/*
 * Prompts for an unlock code while the server cannot be reached. The code to match is supplied to
 * the constructor. A masked field takes input from the device's hardware keys, and the Reset key
 * clears it. Two buttons check the entered text against that code and differ only in the
 * lockOnLogout flag passed to the controller. A wrong code shows an error message and leaves this
 * dialog open for another try.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.ClientConfig;

import jp.co.velralio.dsdk.panel.Label;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.log4j.Logger;

/**
 * Prompt for offline unlock code.
 */
public class OfflineUnlockDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;
	static private final Logger logger = Logger.getLogger(OfflineUnlockDialog.class);
    /**
     * Kept as a field so the Reset listener and codeEntered can read and clear it after
     * construction.
     */
    private TextField _codeField;
    private String _unlockCode;
    
    public OfflineUnlockDialog(final Window parent, String unlockCode) {
        super(parent);
        
        _unlockCode = unlockCode;
        addTitleBar(getString("unlock"));   
        addFooterBar(true);
        
        int borderSpace = getBorderSpace();
        int space = getSpace();
        int width = getWidth(); 
        int h = getButtonHeight();
        int lw = width - borderSpace * 2;
        int y = getTitleBarHeight() + borderSpace;
        
        Label offline = newLabel(getString("server-unavailable"));
        offline.setBounds(getBorderSpace(), y, lw, 22);
        offline.setAttributeColor(getErrorColor());
        add(offline); 
        y += 22 + space; 
        
        Label prompt = newLabel(getString("prompt"));   
        prompt.setBounds(borderSpace, y, lw, 22);
        add(prompt); 
        y += 22 + space; 
        
        _codeField = newMaskedTextField(getString("code")); 
        _codeField.layout(this, borderSpace, y, lw, h);
        _codeField.acceptInputFromHardKeys(); 
        // The hardware Reset key only clears the typed code; the dialog stays open.
        addHardKeyResetListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                _codeField.setText(""); 
            }            
        });
        
        final boolean smallPanel = ClientConfig.getInstance().isDevicePanelSmall();
        // On larger panels both buttons move 100 px inwards; for example, a width of 800 and a
        // border of 10 put Unlock one at x 110 and Unlock all at 800 − 200 − 110 = 490.
        int indent = borderSpace + (smallPanel ? 0 : 100); 
        int buttonWidth = 200; 
        y += h + 2 * space;
        
        final ActionListener unlockOne = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                reportActivity("button: unlock one"); 
                // Unlock one passes true for lockOnLogout, while Unlock all passes false.
                codeEntered(true);
            }            
        };
        PanelButton unlockOneButton = newButton(getString("unlock-one")); 
        unlockOneButton.setBounds(indent, y, buttonWidth, h);
        unlockOneButton.addActionListener(unlockOne);
        add(unlockOneButton);  
        
        final ActionListener unlockAll = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                reportActivity("button: unlock all"); 
                codeEntered(false);
            }
        };
        PanelButton unlockAllButton = newButton(getString("unlock-all"));
        unlockAllButton.setBounds(width - buttonWidth - indent, y, buttonWidth, h); 
        unlockAllButton.addActionListener(unlockAll);
        add(unlockAllButton);  
        
    }
    
    @Override
    public boolean showAndStart() {
        logger.debug("Showing the offline unlock dialog"); 
        show();
        return true;
    }
    
    private void codeEntered(boolean lockOnLogout) {
        // An exact, case-sensitive match of the field text against the code given at construction.
        if (_unlockCode.equals(_codeField.getText())) {
            getController().offlineUnlocked(lockOnLogout); 
        } else {
            // A plain MessageDialog has no listener, so pressing OK only closes the error and the
            // user can retry.
            MessageDialog dialog = new MessageDialog(this); 
            dialog.showMessage(getString("unlock"), getString("invalid")); 
        }
    }
    
    /**
     * Prefixes each key with the dialog's own resource namespace.
     */
    private static String getString(String key) {
        return ClientConfig.getString("OfflineUnlockDialog." + key);
    }
}
