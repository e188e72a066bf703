/*
 * Receives batches of dialog requests tied to print jobs and shows each one as a dialog on the
 * Swing event thread. newDialogRequests hands the whole list to processDialogRequests through
 * invokeAndWait, so the calling thread blocks until the batch has been handled. The runtime type
 * of each request picks the dialog class. Each dialog is disposed once its setVisible(true) call
 * returns. The frame's popup-displayed flag is true for the whole batch and is cleared in finally,
 * even if showing a dialog throws.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.common.ClientPrintJob;
import biz.brarorex.pcng.common.client.dialogrequest.ChoiceDialogRequest;
import biz.brarorex.pcng.common.client.dialogrequest.ClientDialogRequest;
import biz.brarorex.pcng.common.client.dialogrequest.ClientDialogRequestWithJobInfo;
import biz.brarorex.pcng.common.client.dialogrequest.HTMLFormDialogRequest;
import biz.brarorex.pcng.common.client.dialogrequest.MessageDialogRequest;
import biz.brarorex.pcng.common.client.dialogrequest.TextDialogRequest;
import biz.brarorex.pcng.util.swing.DialogUtils;

import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DialogRequestHandler implements ClientController.DialogRequestListener
{
    private static final Log logger = LogFactory.getLog(DialogRequestHandler.class);
    private ServerConnection _serverConnection;
    private UserClientConfig _config;
    private UserClientFrame _userClientFrame;

    public DialogRequestHandler(UserClientFrame userClientFrame, ServerConnection serverConnection, UserClientConfig clientConfig)
    {
        _serverConnection = serverConnection;
        _config = clientConfig;
        _userClientFrame = userClientFrame;
    }

    @Override
    public void newDialogRequests(final List<ClientDialogRequestWithJobInfo> dialogRequests) {
        // invokeAndWait throws an Error if called on the event dispatch thread itself. An
        // interruption while waiting lands in the catch below, which only logs it.
        try {
            // Ensure popup dialogs are constructed on the UI thread
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    processDialogRequests(dialogRequests);
                }
            });
        } catch (Exception e) {
            logger.error("Unable to process new print jobs: " + e.getMessage(), e);
        }
    }

    private void processDialogRequests(List<ClientDialogRequestWithJobInfo> dialogRequests)
    {
        try
        {
            // The flag is set once before the loop rather than per dialog, so it stays true
            // between consecutive dialogs in the same batch.
            _userClientFrame.setPopupDialogIsDisplayed(true);
            for (ClientDialogRequestWithJobInfo t : dialogRequests) {
                ClientPrintJob job = t.getJob();
                ClientDialogRequest request = t.getRequest();
                if (logger.isDebugEnabled()) {
                    logger.debug("Dialog request: " + request + ", Job: " + job);
                }

                JDialog dialog = null;
                // The first matching instanceof branch wins, so if one request type extends
                // another, the more specific test must stay above the general one;
                // MessageDialogRequest is tested last.
                if (request instanceof TextDialogRequest) {
                    TextDialogRequest tdr = (TextDialogRequest)request;
                    dialog = CustomTextPrintDialog.construct(_userClientFrame, tdr, job, _serverConnection, _config);
                }
                else if (request instanceof ChoiceDialogRequest) 
                {
                    ChoiceDialogRequest tdr = (ChoiceDialogRequest)request;
                    dialog = CustomChoicePrintDialog.construct(_userClientFrame, tdr, job, _serverConnection, _config);
                }
                else if (request instanceof HTMLFormDialogRequest) 
                {
                    HTMLFormDialogRequest hfdr = (HTMLFormDialogRequest)request;
                    dialog = CustomHTMLFormPrintDialog.construct(_userClientFrame, hfdr, job, _serverConnection, _config);
                }
                else if (request instanceof MessageDialogRequest) 
                {
                    MessageDialogRequest bdr = (MessageDialogRequest)request;
                    dialog = CustomMessagePrintDialog.construct(_userClientFrame, bdr, job, _serverConnection, _config);
                }
                else {
                    // For an unrecognised type, dialog stays null, so nothing is shown or disposed
                    // and the loop moves on to the next request.
                    DialogUtils.showErrorMessageDialog(_userClientFrame, "Error",  "Unsupported dialog type: " + request);
                }

                if (dialog != null) {
                    // dispose runs only after setVisible(true) returns, freeing the dialog's
                    // native resources before the next request is handled.
                    dialog.setVisible(true);
                    dialog.dispose();
                }
            }
        }
        catch (Throwable t)
        {
            // Because the try wraps the whole loop, a failure on one request skips every request
            // after it in the batch.
            logger.error("Error displaying dialog requests. " + t.getMessage(), t);
        }
        finally
        {
            _userClientFrame.setPopupDialogIsDisplayed(false);
        }
    }
}
