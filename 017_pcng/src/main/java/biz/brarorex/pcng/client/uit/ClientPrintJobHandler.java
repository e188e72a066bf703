package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.common.ClientPrintJob;
import biz.brarorex.pcng.common.ClientPrintPopupConfig;

import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ClientPrintJobHandler is a listener that receives new PrintJob events.  Upon
 * receipt of a PrintJob it checks the popup config and then presents the correct
 * UI to the user.
 * 
 * Note: NewPrintJobs will be received on a worker thread, not the 
 * AWT-EventQueue. Hence it needs to be invoked on the AWT-EventQueue for swing
 * to work correctly.
 */

public class ClientPrintJobHandler 
implements ClientController.PrintJobListener {
    
    static private final Log logger =
        LogFactory.getLog(ClientPrintJobHandler.class);

    private ServerConnection _serverConnection;
    private UserClientConfig _config;
    private UserClientFrame _userClientFrame;

    public ClientPrintJobHandler(UserClientFrame userClientFrame,
                                 ServerConnection serverConnection, 
                                 UserClientConfig clientConfig) {
        _serverConnection = serverConnection;
        _config = clientConfig;
        _userClientFrame = userClientFrame;
    }
    
    /**
     * invokeAndWait blocks the calling polling thread until every dialog in the batch is closed,
     * so no new actions are fetched meanwhile.
     */
    @Override
    public void newPrintJobs(final List<ClientPrintJob> printJobs) {

        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    processPrintJobs(printJobs);
                }
            });
        } catch (Exception e) {
            // Errors are logged only; the jobs are not retried.
            logger.error("Unable to process new print jobs: " + e.getMessage(), e);
        }
    }

    private void processPrintJobs(List<ClientPrintJob> printJobs) {
        
        try {
            // Marked for the whole batch and reset in finally, even if a dialog throws.
            _userClientFrame.setPopupDialogIsDisplayed(true);

            for (final ClientPrintJob job : printJobs) {
                ClientPrintPopupConfig printJobConfig;

                // Get popup config from the server
                try {
                    // If the config can't be fetched, a default ClientPrintPopupConfig is used so
                    // the user still gets a popup.
                    printJobConfig =
                        _serverConnection.getPrintJobPopupConfig(job);
                } catch (Exception e) {
                    logger.error("Unable to fetch print job config. "
                        + "Using defaults. " + e.getMessage(), e);
                    printJobConfig = new ClientPrintPopupConfig();
                }

                if (logger.isDebugEnabled()) { 
                    logger.debug("Displaying print popup for job: " + job
                        + " Popup config:" +  printJobConfig);
                }

                /* set to true if e.g. the same account has been selected
                 * for all the pending print jobs; no further jobs are
                 * then processed.
                 */
                boolean appliedToAllJobs = false;

                // Based on popup-type, display dialog
                switch (printJobConfig.getPopupType()) {
                case Manager:
                    ManagerModeDialog m = new ManagerModeDialog(
                        _userClientFrame, _config, _serverConnection, job);
                    m.setVisible(true);
                    // The choice is read before dispose() releases the dialog.
                    appliedToAllJobs = m.selectionAppliedToAllJobs();
                    m.dispose();
                    m = null;
                    break;
                case Advanced:
                    AdvancedAccountDialog  d = new AdvancedAccountDialog(
                            _userClientFrame, _config, _serverConnection, job, printJobConfig);
                    d.setVisible(true);
                    appliedToAllJobs = d.selectionAppliedToAllJobs();
                    d.dispose();
                    d = null;
                    break;
                case Standard:
                case Confirmation:
                    // If standard or confirmation mode
                    SelectAccountDialog s = new SelectAccountDialog(
                        _userClientFrame, _config, _serverConnection, job,
                        printJobConfig);
                    s.setVisible(true);
                    appliedToAllJobs = s.selectionAppliedToAllJobs();
                    s.dispose();
                    s = null;
                    break;
                // Unlisted popup types show no dialog, and the loop moves on to the next job.
                default:
                    break;
                }//switch
                 
                // This break leaves the for loop, skipping the remaining jobs in this batch.
                if (appliedToAllJobs) {
                    logger.debug("Selection was applied to all, don't "
                             + "process any more events.");
                    break;
                }
            }//for
        } catch (Throwable t) {
            logger.error("Error displaying SelectAccountDialog. " 
                + t.getMessage(), t);
        } finally {
            _userClientFrame.setPopupDialogIsDisplayed(false);
        }
    }
}
