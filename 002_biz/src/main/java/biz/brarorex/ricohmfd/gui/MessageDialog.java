/*
 * Shows a titled message, either with an OK button or without one for wait screens, and rebuilds
 * its contents on each call, so one instance can be reused. The show method resets the dismissal
 * flag and can schedule a timer that dismisses the dialog automatically. It also closes whichever
 * wait dialog was last recorded in the shared static field. OK, the hardware Enter key and the
 * timeout all go through doOk, whose lock lets only the first of them dispose the dialog and call
 * the listener for each showing.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.velralio.dsdk.panel.LabelArea;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.log4j.Logger;

/**
 * Displays a message and an OK button.  Pressing OK disposes the dialog
 * and invokes an optional action listener callback.
 */
public class MessageDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;
	static final Logger logger = Logger.getLogger(MessageDialog.class);
    
    /**
     * The wait dialog currently shown, closed when the next dialog is shown.
     */
    private static MessageDialog _wait = null;
    
    private final ActionListener _listener; 
	/**
	 * Volatile because the timer thread and the panel thread both touch it; dispose cancels it and
	 * sets it to null, and show creates a new one.
	 */
	private volatile Timer _inactivityTimer;
	private final Object _okLock = new Object();
	/**
	 * Guarded by _okLock; it is true once this showing has been dismissed.
	 */
	private boolean _okDone = false;
	final long _inactivityTimeoutMs;  // ms to wait for user input before dismissing the dialog
    
    public MessageDialog(Window parent, ActionListener listener, boolean modal, long inactivityTimeout) {
        super(parent, modal);
        // Moves the dialog to the origin while keeping its inherited size.
        this.setBounds(0, 0, this.getWidth(), this.getHeight()); 
        _listener = listener;
        _inactivityTimeoutMs = inactivityTimeout;
        if (_inactivityTimeoutMs > 0) {
        	_inactivityTimer = new Timer();
        } else {
        	_inactivityTimer = null;
        }
     }
    
    public MessageDialog(Window parent, ActionListener listener, boolean modal) {
        this(parent, listener, modal, 0L);
    }
    
    public MessageDialog(Window parent, ActionListener listener) {
        this(parent, listener, true);
    }
    
    public MessageDialog(Window parent) {
        this(parent, null, true);
    }
    
    /**
     * Show a message dialog with an OK button.
     */
    public void showMessage(String title, String message) {
        // Clears any earlier content so a reused dialog does not stack old controls.
        this.removeAll();
        if (logger.isDebugEnabled()) {
            logger.debug("Message dialog: " + title + " - " + message + " - " + this); 
        }
        
        addTitleBar(title);
        
        int width = this.getWidth();
        int height = this.getHeight();
        
        final PanelButton okButton = newPrimaryButton(ClientConfig.getString("ok")); 
        // The OK button is 200 px wide and anchored to the bottom-right corner, inset by the
        // border space.
        okButton.setBounds(width - getBorderSpace() - 200, 
                height - getBorderSpace() - getButtonHeight(),
                200, getButtonHeight());      
        ActionListener listen = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                logger.debug("User pressed OK."); 
                doOk(okButton); 
            }        
        };
        okButton.addActionListener(listen);  
        addHardKeyEnterListener(listen);
        add(okButton);
        
        LabelArea labelArea = newLabelArea(null);
        // The text fills from under the title bar down to one space above OK; for example, a 480
        // px height, border 10, button 50, title 60 and space 10 give y 70 and height 340.
        labelArea.setBounds(getBorderSpace(), getTitleBarHeight() + getBorderSpace(),
                width - 2 *  getBorderSpace(), okButton.getY() - (getSpace() + getTitleBarHeight() + getBorderSpace()));
        addTextToLabelArea(labelArea, splitTextForLabelArea(labelArea, message));
        add(labelArea);                      
        show();
    }
    
    /**
     * Show a message dialog without an OK button
     */
    public void showMessageWithoutOKButton(String title, String message) {
        this.removeAll();
        if (logger.isDebugEnabled()) {
            logger.debug("Message dialog: " + title + " - " + message + " - " + this); 
        }
        
        addTitleBar(title);
        
        int width = this.getWidth();
        int height = this.getHeight();
        
        LabelArea labelArea = newLabelArea(null);
        // The bottom strip is still reserved as if a button were there, so the text area matches
        // the version that has OK.
        labelArea.setBounds(getBorderSpace(), getTitleBarHeight() + getBorderSpace(),
                width - 2 *  getBorderSpace(), (height - getButtonHeight()) - (getSpace() + getTitleBarHeight() + getBorderSpace()));
        addTextToLabelArea(labelArea, splitTextForLabelArea(labelArea, message));
        add(labelArea);                      
        show();
    }
    
    /**
     * Helper method to display a standard "please wait" message.
     */
    public void showWaitMessage(String messageKey) {
        showMessageWithoutOKButton(ClientConfig.getString("please-wait"), ClientConfig.getString(messageKey)); 
        // Recorded after showing, because show closes the previous wait dialog and would otherwise
        // see this one.
        _wait = this;
    }
    
    @Override
    public boolean showAndStart() {
        show();
        return true;
    }
    
    @Override 
    public void show() {
		synchronized (_okLock) {
			// Reset under the lock so a dialog that was shown again can be dismissed again, even
			// while the timer thread may be reading the flag.
			_okDone = false;
		}
		super.show();
		if (_inactivityTimeoutMs > 0) {
			// A cancelled java.util.Timer cannot take new tasks, so after a dispose a fresh one is
			// needed here.
			if (_inactivityTimer == null) {
				_inactivityTimer = new Timer();
			}
			_inactivityTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					logger.debug("Dialog timed out after " + MessageDialog.this._inactivityTimeoutMs + " ms.");
					// Runs on the timer thread; the task itself becomes the event source passed to
					// the listener.
					doOk(this);
				}		
			}, 
			_inactivityTimeoutMs);
		}
		if (_wait != null && _wait != this) {
		    logger.debug("Closing wait dialog.");
			RicohUtils.closeAndCleanupWindow(_wait);
			_wait = null;
		}
    }
    
    @Override
	public void dispose() {
    	// Cancelling stops the timer's background thread and any pending timeout before the window
    	// goes away.
    	if (_inactivityTimer != null) {
    		_inactivityTimer.cancel();
    		_inactivityTimer = null;
    	}
		super.dispose();
	}

	protected void invokeListener(Object source) {
        if (_listener != null) {
            try {
                _listener.actionPerformed(new ActionEvent(source)); 
            } catch (Throwable t) {
                // Listener failures are logged and swallowed, so they do not reach the timer or
                // panel thread.
                logger.error("Error occurred calling message dialog action listener: " + t.getMessage(), t);                
            }
        }    	
    }
    
    final void doOk(Object source) {
        synchronized (_okLock) {
            // The first caller wins; a timeout firing just after OK was pressed, or the reverse,
            // does nothing.
            if (_okDone) {
                return;
            }
            _okDone = true;
        }
        // Disposal happens outside the lock and before the listener, so the callback runs with the
        // dialog already closed.
        RicohUtils.dispose(this);
        invokeListener(source);
    }
}
