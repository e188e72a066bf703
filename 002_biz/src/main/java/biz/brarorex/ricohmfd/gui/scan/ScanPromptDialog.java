/*
 * Shows the prompt that appears once scanning has stopped. It displays a page count, a question,
 * and cancel, resume and send buttons, and the texts change when the job was interrupted. The
 * constructor decides whether there is an inactivity timeout. showAndStart lays out the controls
 * and schedules an InactivityTimeoutTask, and dispose cancels its Timer. The send listener, the
 * resume listener and the timeout task share the jobAddressed flag, so only the first of them acts
 * on the job. If resuming fails, the flag is released again.
 */
package biz.brarorex.ricohmfd.gui.scan;

import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.controller.scan.ScannerController;
import biz.brarorex.ricohmfd.gui.BaseDialog;
import biz.brarorex.ricohmfd.gui.PanelButton;
import biz.brarorex.ricohmfd.utils.AtomicBoolean;

import java.util.Timer;

import jp.co.velralio.dsdk.panel.Label;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.log4j.Logger;

/**
 * A page of scanning has just been completed.  Ask the user if they
 * wish to keep scanning more pages or send the current document
 */
public class ScanPromptDialog extends BaseDialog implements LogoutPendingUIHandler {
    private static final long serialVersionUID = 1L;
    final static Logger logger = Logger.getLogger(ScanPromptDialog.class);
    /**
     * This is null when the timeout is disabled, and every use checks for null first.
     */
    private final Timer inactivityTimer;
    /**
     * Package-visible so that InactivityTimeoutTask can log it.
     */
    final long inactivityTimeoutMillis;
    final AtomicBoolean jobAddressed = new AtomicBoolean(false);  // Ensures job is cancelled, resumed or sent once.

    private final boolean jobInterrupted;
    private final int pageCount;

    public ScanPromptDialog(Window dialogWindow, boolean jobInterrupted, int pageCount) {
        super(dialogWindow);

        // An interrupted job gets 0, so no Timer is created and the prompt waits for the user. A
        // configured value of 0 or less disables the timeout in the same way. For example, 60000
        // schedules the task one minute after the prompt is shown.
        long timeout = jobInterrupted ? 0l : ClientConfig.getInstance().getScanPromptTimeoutMillis();
        if (timeout > 0) {
            inactivityTimer = new Timer();
        } else {
            inactivityTimer = null;
        }
        inactivityTimeoutMillis = timeout;
        this.jobInterrupted = jobInterrupted;
        this.pageCount = pageCount;
    }

    public boolean showAndStart() {
        addTitleBar(jobInterrupted ? ClientConfig.getString("ScanPromptDialog.job-interrupted-title") : "");

        // Rows start three border spaces below the title bar. Each row then advances by the fixed
        // 22-pixel label height that setLabelPosition uses, plus the spacing.
        int y = getTitleBarHeight() + 3 * getBorderSpace();
        Label pageCountLabel = createPageCountLabel(y);
        add(pageCountLabel);

        y += 22 + getSpace();
        Label questionLabel = createQuestionLabel(y);
        add(questionLabel);

        addActionButtons();
        addFooterBar();

        // The task is scheduled once, so the countdown starts when the prompt appears and is not
        // reset by later activity.
        beginTimeout();
        show();
        return true;
    }

    public void dispose() {
        super.dispose();
        // Cancelling the Timer discards a task that has not yet run, so the timeout cannot send
        // the job after the dialog is gone.
        stopTimeout();
    }

    /**
     * A logout that starts while this prompt is visible cancels an interrupted job and sends any
     * other stopped job.
     */
    public void displayLogoutPending() {
        if (jobInterrupted) {
            logger.debug("Cancelling the interrupted job as logout initiated while displaying this dialog");
            getScannerController().cancelScan();
        } else {
            logger.debug("Finalising and sending the job as logout initiated while displaying this dialog");
            getScannerController().finaliseAndSendStoppedJob();
        }
    }

    private Label createQuestionLabel(int y) {
        String labelText = jobInterrupted ?
                ClientConfig.getString("ScanPromptDialog.job-interrupted-question") :
                ClientConfig.getString("ScanPromptDialog.job-build-question");
        Label questionLabel = BaseDialog.newLabel(labelText);
        setLabelPosition(questionLabel, y);
        return questionLabel;
    }

    /**
     * CancelScanButton positions itself, and its width and y are reused so all three buttons share
     * one row. Resume is centred and send is right-aligned. For example, an 800-wide dialog with
     * 200-wide buttons puts resume at x=300.
     */
    private void addActionButtons() {
        CancelScanButton cancelScanButton = new CancelScanButton(this);
        cancelScanButton.add();

        int buttonWidth = cancelScanButton.getWidth();
        int y = cancelScanButton.getY();

        int x = (getWidth() - buttonWidth) / 2;
        PanelButton resumeScanningButton = createResumeButton(x, y, buttonWidth);
        add(resumeScanningButton);

        x = getWidth() - BaseDialog.getBorderSpace() - buttonWidth;
        PanelButton sendButton = createSendButton(x, y, buttonWidth);
        add(sendButton);
    }

    private PanelButton createResumeButton(int x, int y, int width) {
        String buttonText = jobInterrupted ?
                ClientConfig.getString("ScanPromptDialog.resume-job") :
                ClientConfig.getString("ScanPromptDialog.scan-next-page");
        PanelButton resumeButton = BaseDialog.newButton(buttonText);
        addResumeButtonActionListener(resumeButton);
        resumeButton.setBounds(x, y, width, BaseDialog.getButtonHeight());
        return resumeButton;
    }

    private PanelButton createSendButton(int x, int y, int width) {
        PanelButton sendButton = BaseDialog.newButton(ClientConfig.getString("ScanPromptDialog.send"));
        sendButton.setBounds(x, y, width, BaseDialog.getButtonHeight());
        addSendButtonActionListener(sendButton);
        return sendButton;
    }

    private void addSendButtonActionListener(PanelButton sendButton) {
        sendButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                // If the timeout or another button has already claimed the flag, the click is
                // ignored.
                if (jobAddressed.compareAndSet(false, true)) {
                    reportActivity("button: send-scan");
                    getScannerController().finaliseAndSendStoppedJob();
                }
            }
        });
    }

    private void addResumeButtonActionListener(PanelButton resumeButton) {
        resumeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                if (jobAddressed.compareAndSet(false, true)) {
                    reportActivity("button: resume");
                    // When resuming fails, the flag is released so that send, resume or a pending
                    // timeout can still act.
                    if (!getScannerController().resumeScanning()) {
                        jobAddressed.set(false);
                    }
                }
            }
        });
    }

    private Label createPageCountLabel(int y) {
        Label pageCountLabel = BaseDialog.newLabel(new StringBuffer()
                .append(ClientConfig.getString("ScanProgressDialog.pages-completed"))
                .append(" ").append(this.pageCount).toString());
        setLabelPosition(pageCountLabel, y);
        return pageCountLabel;
    }

    /**
     * The text's character width is converted to pixels, and the label is centred. For example, a
     * 300-pixel label in an 800-wide dialog gets x=250.
     */
    private void setLabelPosition(Label label, int y) {
        int labelWidthChars = getDisplayWidth(label.getText());
        int labelWidthPixels = calcWidthInPixels(labelWidthChars);
        int x = (getWidth() - labelWidthPixels) / 2;
        label.setBounds(x, y, labelWidthPixels, 22);
    }

    private void beginTimeout() {
        if (inactivityTimer != null) {
            inactivityTimer.schedule(new InactivityTimeoutTask(this), inactivityTimeoutMillis);
        }
    }

    private void stopTimeout() {
        if (inactivityTimer != null) {
            logger.debug("stopping timeout");
            inactivityTimer.cancel();
        }
    }

    /**
     * Package-visible so that InactivityTimeoutTask can reach the controller.
     */
    final ScannerController getScannerController() {
        return getController().getScannerController();
    }
}
