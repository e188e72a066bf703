/*
 * Builds the prompt shown for an unrecognised server certificate, laid out top to bottom with a
 * running y offset. It shows the host and port being contacted, the certificate fingerprint, a
 * trust question, and three buttons. Details opens a CertificateDialog over this one. Accept and
 * Cancel are wrapped so that pressing either one reports the press, disposes this dialog and then
 * runs the caller's listener. Any error thrown there makes the controller restart.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import java.security.Principal;
import java.util.Date;

import jp.co.velralio.dsdk.panel.AbstractLabel;
import jp.co.velralio.dsdk.panel.Label;
import jp.co.velralio.dsdk.panel.LabelArea;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.log4j.Logger;

/**
 * Dialog is shown when an unrecognized host is authenticated, and accepting
 * the certificate has not been configured.
 */
public class ManageConnectionDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(ManageConnectionDialog.class);
	
    public ManageConnectionDialog(Window parent, final Principal subject, final Principal issuer, 
            final Date validFrom, final Date validTo, final String fingerprint, 
            ActionListener acceptListener, ActionListener cancelListener) {
        super(parent);
        
        addTitleBar(ClientConfig.getString("ManageConnectionDialog.title")); 
        addFooterBar(); 
            
        final ClientConfig config = ClientConfig.getInstance();
        boolean smallPanel = config.isDevicePanelSmall();
        int space = getSpace();
        int borderSpace = getBorderSpace();
        int width = getParent().getWidth(); 
        // Column where the fingerprint value starts: a third of the width on small panels and a
        // quarter otherwise, so an 800 px panel gives 200.
        int indentX = width / (smallPanel ? 3 : 4);
        int labelWidth = width - 2 * borderSpace;
        // Gap after the fingerprint and prompt rows: half of space on small panels and three times
        // it otherwise, truncated by the cast, so space 5 gives 2 or 15.
        int fixedSpace = (int) (space * (smallPanel ? 0.5 : 3.0));
        int y = getTitleBarHeight() + borderSpace;
        
        String connection = config.getServerHostname() + ":" + config.getServerPort(); 
        
        LabelArea context = newLabelArea(null);
        context.setBounds(borderSpace, y, labelWidth, 44);
        splitAndAddTextToLabelArea(context, ClientConfig.getString("ManageConnectionDialog.context", connection));
        add(context); 
        // The compound assignment narrows the double sum back to int, so a half space of 2.5 on a
        // y of 100 with a 44 px area yields 146.
        y += context.getHeight() + space * 0.5;   // leave some space after labels
        
        String fingerprintString = ClientConfig.getString("fingerprint"); 
        AbstractLabel fpLabel, fpValue;
        // Small panels use two-line, 44 px label areas so that long text can wrap, while larger
        // panels fit each value on one 22 px line.
        int height = ! smallPanel ? 22 : 44;
        
        // On small panels these start as empty label areas and get their text from
        // splitAndAddTextToLabelArea below; on larger panels plain labels take the text directly.
        fpLabel = smallPanel ? (AbstractLabel) newLabelArea(null) : (AbstractLabel) newLabel(fingerprintString);
        fpValue = smallPanel ? (AbstractLabel) newLabelArea(null) : (AbstractLabel) newLabel(fingerprint); 
        
        fpLabel.setBounds(borderSpace, y, indentX - borderSpace, height);
        fpValue.setBounds(indentX, y, width - (indentX + borderSpace), height); 
     
        if (smallPanel) {
        	splitAndAddTextToLabelArea((LabelArea) fpLabel, fingerprintString);
        	splitAndAddTextToLabelArea((LabelArea) fpValue, fingerprint);
        }
        
        add(fpLabel); 
        add(fpValue);
        y += height + fixedSpace;
        
        Label trust = newLabel(ClientConfig.getString("ManageConnectionDialog.prompt"));  
        trust.setBounds(borderSpace, y, labelWidth, 22);
        add(trust); 
        y += 22 + fixedSpace;
        
        String acceptKey = ClientConfig.getString("ManageConnectionDialog.accept"); 
        String cancelKey = ClientConfig.getString("cancel"); 
        ActionListener acceptListenerWrap = newButtonListener(acceptKey, acceptListener);
        ActionListener cancelListenerWrap = newButtonListener(cancelKey, cancelListener); 
        // The hardware Enter key maps to Cancel, not Accept, so the certificate is only trusted by
        // pressing the on-screen button.
        addHardKeyEnterListener(cancelListenerWrap);
        
        final int buttonWidth = smallPanel ? 128 : 200;
        final int buttonHeight = getButtonHeight();
        
        PanelButton viewCert = newButton(ClientConfig.getString("ManageConnectionDialog.details")); 
        viewCert.setBounds(borderSpace, y, buttonWidth, buttonHeight);
        viewCert.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent ev) {
        		// The certificate dialog is parented to this dialog, which stays open underneath
        		// it.
        		CertificateDialog dialog = new CertificateDialog(ManageConnectionDialog.this, subject, issuer, validFrom, validTo, fingerprint);
        		dialog.showAndStart();
        	}
        });
        this.add(viewCert); 
        
        PanelButton accept = newPrimaryButton(acceptKey);
        // Accept is centred, Details is left-aligned and Cancel is right-aligned, all on the same
        // row.
        accept.setBounds((width - buttonWidth) / 2, y, buttonWidth, buttonHeight); 
        accept.addActionListener(acceptListenerWrap);
        add(accept);
        
        PanelButton cancel = newNegativeButton(cancelKey);  
        cancel.setBounds(width - buttonWidth - borderSpace, y, buttonWidth, buttonHeight);
        cancel.addActionListener(cancelListenerWrap);
        add(cancel);
    }
    
    @Override
    public boolean showAndStart() {
        logger.info("Showing manage connection dialog");        
        show();
        return true;
    }
    
    /**
     * Wraps a caller listener so that the activity report, the disposal and the error handling
     * happen the same way for both buttons.
     */
    private ActionListener newButtonListener(final String id, final ActionListener listener) {
        return new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                try {
                    reportActivity("button: " + id);
                    // The dialog is disposed before the callback runs, so the caller acts once the
                    // prompt is gone; a null listener means the press only closes it.
                    RicohUtils.dispose(ManageConnectionDialog.this);
                    if (listener != null) {
                        listener.actionPerformed(ev);
                    }
                } catch (final Throwable t) {
                    getController().restartDueToError(
                            "Error occurred pressing '" + id + "' in manage connection dialog: " + t.getMessage(), t);
                }
            }
        };
    }
}
