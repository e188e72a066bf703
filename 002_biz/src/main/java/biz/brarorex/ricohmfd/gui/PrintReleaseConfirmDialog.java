/*
 * Shows the details of one held print job and lets the logged-in user either release it to print
 * or cancel it. The constructor only stores the parent list dialog and the job, and showAndStart
 * builds every control, optionally starts printer status polling on a Timer, and shows the window.
 * Both print and cancel send the job ID with the logged-in user name to the server connection.
 * Cancel always closes this dialog and refreshes the parent's list, while release does so only on
 * SUCCESS and otherwise stays open with an error. dispose cancels the Timer, so the polling stops
 * with the window.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Timer;

import jp.co.velralio.dsdk.panel.Label;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PrintReleaseConfirmDialog extends BaseDialog {

  private static final long serialVersionUID = 1L;
  private static final Logger logger = Logger.getLogger(PrintReleaseConfirmDialog.class);

  /**
   * _parent is refreshed after a successful release or any cancel; the Timer is created for each
   * dialog, and its thread lives until dispose cancels it.
   */
  private ServerConnection.HeldPrintJob _job;
  private PrintReleaseJobsDialog _parent;
  private PanelButton _printButton;
  private final Timer _snmpStatusUpdate = new Timer();

  public PrintReleaseConfirmDialog(PrintReleaseJobsDialog parent, ServerConnection.HeldPrintJob job) {
    super(parent);
    _parent = parent;
    _job = job;
  }

  public boolean showAndStart() {
    
    if (logger.isDebugEnabled()) {
      logger.debug("Confirm release/cancel of job: " + _job);
    }
    
    addTitleBar(ClientConfig.getString("PrintReleaseConfirmDialog.confirm"));
    addFooterBar();

    PanelButton backButton = newButton(ClientConfig.getString("back"));
    backButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        reportActivity("button: back");
        // Back closes only this dialog; the job is left as it was on the server.
        RicohUtils.closeAndCleanupWindow(PrintReleaseConfirmDialog.this);
      }
    });
    addExitButton(backButton);
    
    int currentY = getTitleBarHeight() + getSpace();
    int labelWidth = super.getWidth() - 2 * getBorderSpace();
        
    Label label = newLabel(ClientConfig.getString("PrintReleaseConfirmDialog.print-job-details"));
    label.setBounds(getBorderSpace(), currentY, labelWidth, 22);
    add(label);
    
    currentY += label.getHeight() + getSpace();

    // Each detail name goes through rightPad with the same width of 15 before its value is
    // appended; the values come straight from the job's fields.
    int nameWidth = 15;
    int detailX = getBorderSpace() * 2;
    int detailSpace = getSpace() / 2;
    labelWidth = super.getWidth() - 3*getBorderSpace();
    label = newLabel(rightPad(ClientConfig.getString("PrintReleaseConfirmDialog.document"), nameWidth) + _job.documentName);
    label.setBounds(detailX, currentY, labelWidth, 22);
    add(label);
    
    currentY += label.getHeight() + detailSpace;

    ClientConfig conf = ClientConfig.getInstance();
    // The pattern gives a 12-hour time with no date, e.g. 2:05 PM.
    DateFormat df = new SimpleDateFormat("h:mm a");
    // Small panels pack the details into two columns of two rows; other panels list them one per
    // row.
    if (conf.isDevicePanelSmall()) {
      currentY += getSpace();  // extra space below here

      // e.g. width 640 and borderSpace 10 give labelWidth 610 and columnWidth 305, putting the
      // left column at x 20 and the right column at x 330.
      int columnWidth = labelWidth/2;
      int detailX2 = super.getWidth()/2 + getBorderSpace();

      label = newLabel(rightPad(ClientConfig.getString("PrintReleaseConfirmDialog.time"), nameWidth) + df.format(_job.time));
      label.setBounds(detailX, currentY, columnWidth, 22);
      add(label);
      
      label = newLabel(rightPad(ClientConfig.getString("EnableMFPDialog.pages"), nameWidth) + _job.pages);
      label.setBounds(detailX2, currentY, columnWidth, 22);
      add(label);

      currentY += label.getHeight() + detailSpace;
      
      // With cost shown, the second row holds cost and printed-by and the client machine is
      // omitted; without it, that row holds printed-by and client.
      if (conf.isShowCost()) {
        label = newLabel(rightPad(ClientConfig.getString("PrintReleaseConfirmDialog.cost"), nameWidth) + _job.formattedCost);
        label.setBounds(detailX, currentY, columnWidth, 22);
        add(label);

        label = newLabel(rightPad(ClientConfig.getString("PrintReleaseConfirmDialog.printed-by"), nameWidth) + _job.printedByUser);
        label.setBounds(detailX2, currentY, columnWidth, 22);
        add(label);
      } else {
        label = newLabel(rightPad(ClientConfig.getString("PrintReleaseConfirmDialog.printed-by"), nameWidth) + _job.printedByUser);
        label.setBounds(detailX, currentY, columnWidth, 22);
        add(label);
        
        label = newLabel(rightPad(ClientConfig.getString("PrintReleaseConfirmDialog.client"), nameWidth) + _job.clientMachine);
        label.setBounds(detailX2, currentY, columnWidth, 22);
        add(label);
      }

      currentY += label.getHeight() + 2*getSpace(); // extra space below here
    } else {
      label = newLabel(rightPad(ClientConfig.getString("PrintReleaseConfirmDialog.time"), nameWidth) + df.format(_job.time));
      label.setBounds(detailX, currentY, labelWidth, 22);
      add(label);
      currentY += label.getHeight() + detailSpace;

      label = newLabel(rightPad(ClientConfig.getString("EnableMFPDialog.pages"), nameWidth) + _job.pages);
      label.setBounds(detailX, currentY, labelWidth, 22);
      add(label);
      currentY += label.getHeight() + detailSpace;
      
      // The cost row is added only when enabled, and the rows below it shift down by one.
      if (conf.isShowCost()) {
        label = newLabel(rightPad(ClientConfig.getString("PrintReleaseConfirmDialog.cost"), nameWidth) + _job.formattedCost);
        label.setBounds(detailX, currentY, labelWidth, 22);
        add(label);
        currentY += label.getHeight() + detailSpace;
      }

      label = newLabel(rightPad(ClientConfig.getString("PrintReleaseConfirmDialog.printed-by"), nameWidth) + _job.printedByUser);
      label.setBounds(detailX, currentY, labelWidth, 22);
      add(label);
      currentY += label.getHeight() + detailSpace;
      
      label = newLabel(rightPad(ClientConfig.getString("PrintReleaseConfirmDialog.client"), nameWidth) + _job.clientMachine);
      label.setBounds(detailX, currentY, labelWidth, 22);
      add(label);
      currentY += label.getHeight() + 2*getSpace(); // extra space below here
    }

    _printButton = newPrimaryButton(ClientConfig.getString("PrintReleaseConfirmDialog.print"));
    // The print and cancel buttons are each 200 wide, side by side.
    _printButton.setBounds(getBorderSpace(), currentY, 200, getButtonHeight());
    _printButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        try {
          reportActivity("button: print");
          releasePrintJob();
        } catch (Throwable t) {
          getController().restartDueToError("Error releasing print job. " + t.getMessage(), t);
        }
      }
    });
    add(_printButton);

    PanelButton cancelButton = newNegativeButton(ClientConfig.getString("PrintReleaseConfirmDialog.cancel"));
    // Cancel starts getSpace() past the print button's right edge; e.g. borderSpace 10 and space 8
    // give x = 10 + 200 + 8 = 218.
    cancelButton.setBounds(_printButton.getX() + _printButton.getWidth() + getSpace(), currentY, 200, getButtonHeight());
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        try {
          reportActivity("button: cancel");
          cancelPrintJob();
        } catch (Throwable t) {
          getController().restartDueToError("Error cancelling print job. " + t.getMessage(), t);
        }
      }
    });
    add(cancelButton);
    
    currentY += cancelButton.getHeight() + getSpace();
    
    // Polling starts only when printer errors are configured to show; the Timer exists either way,
    // and dispose cancels it in both cases.
    if (conf.isShowingPrinterErrors()) {
      RicohUtils.setupPrinterStatusChecks(_snmpStatusUpdate, this);
    }    
    
    show();
    return true;
  }

  protected void cancelPrintJob() {
    if (logger.isDebugEnabled()) {
      logger.debug("Cancelling job: " + _job);
    }

    String userName = ClientGlobal.getInstance().getLoggedInUserName();
    // The reply is not inspected; the dialog closes and the parent list refreshes whatever the
    // server returned.
    getConnection().cancelReleaseStationJob(userName, _job.printJobId);

    RicohUtils.closeAndCleanupWindow(this);
    _parent.refreshJobList();
  }

  private void releasePrintJob() {
    if (logger.isDebugEnabled()) {
      logger.debug("Releasing job: " + _job);
    }
    
    // The label changes before the blocking server call, so the button shows that the request is
    // under way.
    _printButton.setLabel(ClientConfig.getString("PrintReleaseConfirmDialog.queueing"));
    _printButton.repaint();
    
    // Give the GUI a chance to repaint
    try {
      // The 250 ms pause lets the repaint appear before this thread blocks on the server; an
      // interrupt only ends the pause early.
      Thread.sleep(250);
    } catch (InterruptedException ignored) {}
    
    String userName = ClientGlobal.getInstance().getLoggedInUserName();
    Hashtable res = getConnection().releaseReleaseStationJob(userName, _job.printJobId);
    // A reply without a status yields null here, which fails the SUCCESS check and falls through
    // to the failure path.
    String status = (String) res.get("status");
    
    if ("SUCCESS".equals(status)) {
      // On success the parent list is refreshed first, and then this dialog closes.
      _parent.refreshJobList();
      RicohUtils.closeAndCleanupWindow(this);
    } else {
      // On failure the label is restored and the dialog stays open, so the user can try again or
      // cancel.
      _printButton.setLabel(ClientConfig.getString("PrintReleaseConfirmDialog.print"));
      _printButton.repaint();
      
      String msg;
      // NO_CREDIT always gets the configured credit message; other failures use the server's
      // statusMessage, or the generic text plus the raw status when that message is blank.
      if ("NO_CREDIT".equals(status)) {
        msg = ClientConfig.getString("PrintReleaseConfirmDialog.insufficient-credit");
      }
      else {
        msg = (String)res.get("statusMessage");
        if (StringUtils.isBlank(msg)) {
          msg = ClientConfig.getString("PrintReleaseConfirmDialog.misc-fail") + " " + status ;
        }        
      }
          
      MessageDialog md = new MessageDialog(this);
      md.showMessage( ClientConfig.getString("PrintReleaseConfirmDialog.cannot-print"), msg );
    }
  }

  public void dispose() {
    // Stops the status Timer's thread before the normal dispose; cancelling a Timer with nothing
    // scheduled is allowed.
    _snmpStatusUpdate.cancel();
    super.dispose();
  }
  
}
