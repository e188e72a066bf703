package biz.brarorex.pcng.net.setup;

import biz.brarorex.pcng.util.swing.SwingUtils;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * GUI based Setup wizard for the Internet Control Module. 
 *
 */
public class NetProviderSetupUI {

    private static final Log logger = LogFactory.getLog(NetProviderSetupUI.class);
    
    public NetProviderSetupUI() {
        super();
    }

    public static void main(String[] args) {
        try {
            // Pass all runtime exceptions to this handler
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread t, Throwable e) {
                    logger.error("Exception in thread \"" + t.getName() + 
                            "\". " + e.getMessage(), e);
                }
            });
            
            // Set the Swing look & feel to the system default
            SwingUtils.setupSystemLookAndFeel();
            
            // Display the setup wizard
            final SetupWizardFrame frame = new SetupWizardFrame();
            // Shows the frame on the event dispatch thread. Main blocks until setVisible returns,
            // and failures inside arrive wrapped and are logged below.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    frame.setVisible(true);
                }
            });   
            
        } catch (Exception e) {
            logger.error("Unexpected error occurred: " + e.getMessage(), e);
        }
    }

}
