/*
 * Pages through held print jobs with one button per job row. showAndStart lays out a title with an
 * optional balance, a column header, a fixed number of job buttons and paging controls, plus
 * optional device-functions and print-all buttons, then shows page 0. redrawPage receives the
 * current page's item range, fills button labels via formatRow and records _startItemIndex, so
 * selectJob can map a pressed button to its job and open a confirm dialog. refreshJobList reloads
 * jobs from the server; if none remain, it returns the parent PrintReleaseDialog to its no-jobs
 * state and closes itself.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import java.util.List;
import java.util.Timer;

import jp.co.velralio.dsdk.panel.Color;
import jp.co.velralio.dsdk.panel.Label;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.log4j.Logger;

public class PrintReleaseJobsDialog extends PagedDialog {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(PrintReleaseJobsDialog.class);

    /**
     * There are five rows per page normally and three on a small device panel.
     */
    private final int JOBS_PER_PAGE = 5;
    private final int JOBS_PER_PAGE_SMALL = 3;

    private PrintReleaseDialog _printRelease;

    private List _printJobs;
    private String _balanceText;
    private PanelButton[] _jobButtons;

    /**
     * This is the index of the job on the first button of the current page. redrawPage sets it and
     * selectJob reads it.
     */
    private int _startItemIndex;

    /**
     * Column widths are in characters. They are computed in showAndStart before the header is
     * built, and formatRow depends on them being set.
     */
    private int _columnCount;
    private int _colPagesChars;
    private int _colCostChars;
    private int _colDocNameChars;

    /**
     * This timer drives the printer status checks and is cancelled in dispose.
     */
    private final Timer _snmpStatusUpdate = new Timer();

    /**
     * Constructor.
     * @param parent the window that created this window
     * @param jobs list of held print jobs
     * @param balanceText formatted balance to show in the title, or null
     */
    public PrintReleaseJobsDialog(
            PrintReleaseDialog parent, List jobs, String balanceText) {
        super(parent);
        _printRelease = parent;
        _printJobs = jobs;
        _balanceText = balanceText;
    }

    public boolean showAndStart() {
        ClientConfig conf = ClientConfig.getInstance();

        // When a balance is given, it is appended after five spaces and the balance caption.
        addTitleBar(ClientConfig.getString("PrintReleaseDialog.held-print-jobs")
                + (_balanceText != null ? "     "
                        + ClientConfig.getString("EnableMFPDialog.balance")
                        + " " + _balanceText : ""));

        PanelButton backButton = null;
        boolean homeScreenRequired = getController().isHomeScreenRequired();
        if (homeScreenRequired) {
            backButton = createBackButton();
        }
        addExitButton(backButton);
        addFooterBar();

        int space = getSpace();
        int borderSpace = getBorderSpace();
        int btnWidth, btnHeight;
        int currentY = getTitleBarHeight() + space;

        // Job buttons span from the left border to the paging control column.
        btnWidth = getWidth() - borderSpace - PAGING_CONTROL_WIDTH;

        // Determine column widths
        boolean showCost = ClientConfig.getInstance().isShowCost();
        // One character is reserved per delimiter, plus two for margin. If calcWidthInChars
        // returns 60 with cost shown, totalChars is 60-2-2 = 56, giving 10 for pages, 10 for cost
        // and 36 for the document name.
        _columnCount = showCost ? 3 : 2;
        int totalChars = calcWidthInChars(btnWidth)
            - (_columnCount - 1) /* one per column delimiter */
            - 2 /* margin */;

        _colPagesChars = 10;
        _colCostChars = showCost ? 10 : 0;
        _colDocNameChars = totalChars - (_colCostChars + _colPagesChars);

        // The gap between rows is half a space minus one; for example, a space of 10 gives 4.
        final int jobSpace = (space / 2) - 1;
        final boolean smallPanel = conf.isDevicePanelSmall();
        // The header is inset by the button border so its text lines up with the text inside the
        // job buttons.
        final int buttonBorderWidth = smallPanel ? 3 : 4;

        Label titleLabel = newLabel(" " + formatRow(
                ClientConfig.getString("PrintReleaseJobsDialog.document-name"),
                ClientConfig.getString("PrintReleaseJobsDialog.pages"),
                ClientConfig.getString("PrintReleaseJobsDialog.cost")));
        titleLabel.setBounds(borderSpace + buttonBorderWidth,
                currentY, btnWidth - (2 * buttonBorderWidth), 33);

        final Color bg = new Color(119, 119, 119);
        titleLabel.setAttributeColor(newAttributeColor(Color.WHITE, bg));
        add(titleLabel);

        // This is the lowest top edge for job rows: above the 16-pixel footer margin, one bottom
        // button row and two spaces.
        final int maxButtonY = (getHeight() - 16 - getButtonHeight()) - (space * 2);
        // On small panels the paging controls run from the header top to the footer; otherwise
        // they cover only the job rows.
        final int pageStartY = currentY + (smallPanel ? 0 : (titleLabel.getHeight() + jobSpace));
        final int pageEndY = smallPanel ? ((getHeight() - 16) - space) : maxButtonY;

        addPagingControls(pageStartY, pageEndY);

        currentY += titleLabel.getHeight() + jobSpace;

        final int jobsPerPage = smallPanel ? JOBS_PER_PAGE_SMALL : JOBS_PER_PAGE;
        // The remaining height, less the gaps, is shared among the rows. With maxButtonY 360,
        // currentY 100, five rows and jobSpace 4, each row is (260-16)/5 = 48 pixels after integer
        // division.
        btnHeight = (maxButtonY - currentY - ((jobsPerPage - 1) * jobSpace)) / jobsPerPage;
        _jobButtons = new PanelButton[jobsPerPage];
        for (int i = 0; i < _jobButtons.length; i++) {
            final int buttonNo = i;
            _jobButtons[i] = newButton("");
            _jobButtons[i].setBounds(borderSpace, currentY, btnWidth, btnHeight);
            _jobButtons[i].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    reportActivity("button: job");
                    selectJob(buttonNo);
                }
            });
            add(_jobButtons[i]);

            currentY += _jobButtons[i].getHeight() + jobSpace;
        }
        // After the loop, currentY is one jobSpace below the last row; this swaps that for a full
        // space before the bottom buttons.
        currentY += space - jobSpace;

        // The item count and page size must be set before displayPage; refreshJobList repeats the
        // same sequence.
        setItemCount(_printJobs.size());
        setItemsPerPage(_jobButtons.length);
        displayPage(0);

        // Print-all is right-aligned with the last job row's right edge.
        final PanelButton lastJobButton = _jobButtons[jobsPerPage - 1];

        if (conf.isShowingDeviceFunctions() && !homeScreenRequired) {
            PanelButton useDevice = newButton(
                ClientConfig.getString("SelectPrintOrCopyDialog.device-functions"));

            useDevice.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    reportActivity("button: to-device");
                    getController().accessNativeDeviceFunctions();
                }
            });
            // This button has a fixed width of 250 at the left border.
            useDevice.setBounds(borderSpace, currentY, 250, getButtonHeight());
            add(useDevice);
        }

        // Print-all appears only with at least one job, outside release-any mode, and when
        // releasing all is allowed.
        final boolean showPrintAll = _printJobs.size() > 0 && !conf.isReleaseAnyMode() && conf.isReleaseAllAllowed();

        if (showPrintAll) {
            PanelButton printAllButton = newPrimaryButton(ClientConfig.getString("PrintReleaseJobsDialog.print-all"));
            printAllButton.setBounds(lastJobButton.getX() + lastJobButton.getWidth() - 125,
                    currentY, 125, getButtonHeight());
            printAllButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    reportActivity("button: print-all");
                    getController().releaseAllJobs();
                }
            });

            add(printAllButton);
        }

        if (conf.isShowingPrinterErrors()) {
            RicohUtils.setupPrinterStatusChecks(_snmpStatusUpdate, this);
        }

        show();
        return true;
    }

    /**
     * endItemIndex is inclusive. Buttons whose jobIndex exceeds it are hidden. For example, with 7
     * jobs and 5 rows, page 1 has start 5 and end 6, so buttons 0 and 1 show jobs 5 and 6 and
     * buttons 2 to 4 are hidden.
     */
    protected void redrawPage(
            final int page, final int startItemIndex, final int endItemIndex) {

        _startItemIndex = startItemIndex;

        // Display appropriate buttons and fill labels
        for (int i = 0; i < _jobButtons.length; i++) {
            final PanelButton b = _jobButtons[i];
            final int jobIndex = startItemIndex + i;

            if (jobIndex <= endItemIndex) {
                b.setVisible(true);
                ServerConnection.HeldPrintJob job = (ServerConnection.HeldPrintJob) _printJobs.get(jobIndex);
                b.setLabel(formatRow(job.documentName, String.valueOf(job.pages),
                        job.formattedCost));
            } else {
                b.setVisible(false);
            }
            b.repaint();
        }
    }

    protected void refreshJobList() {
        final String userName = ClientGlobal.getInstance().getLoggedInUserName();

        // The whole list is replaced with a fresh server query for the logged-in user.
        _printJobs = getConnection().getUserReleaseStationJobs(userName, -1, -1);
        if (_printJobs.size() == 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("No print release station jobs");
            }
            // The parent shows its no-jobs label and schedules its retry, and then this window is
            // closed.
            _printRelease.displayNoJobsInfo();
            RicohUtils.closeAndCleanupWindow(this);
        } else {
            // The display always returns to the first page after a reload.
            setItemCount(_printJobs.size());
            setItemsPerPage(_jobButtons.length);
            displayPage(0);
        }
    }

    private PanelButton createBackButton() {
        PanelButton backButton = newButton(ClientConfig.getString("back"));
        backButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                getController().displayHome();
            }
        });
        return backButton;
    }

    /**
     * The name is abbreviated to two characters less than its column and then padded. Pages are
     * centred, and cost is added after a second '|' only when cost is shown. isShowCost is read
     * again here and must agree with the column count chosen in showAndStart.
     */
    private String formatRow(
            final String documentName, final String pages, final String cost) {

        // Build a string with the correct spacing and column delimiters ('|')
        final StringBuffer sb = new StringBuffer(
                _colDocNameChars + _colPagesChars + _colCostChars + _columnCount);

        sb.append(rightPad(abbreviate(documentName, _colDocNameChars - 2, true), _colDocNameChars));
        sb.append('|');

        sb.append(center(String.valueOf(pages), _colPagesChars));
        if (ClientConfig.getInstance().isShowCost()) {
            sb.append('|');
            sb.append(center(cost, _colCostChars));
        }

        return sb.toString();
    }

    private void selectJob(final int jobButtonNo) {
        // The job index is the page's first index plus the button position.
        ServerConnection.HeldPrintJob job = (ServerConnection.HeldPrintJob) _printJobs.get(_startItemIndex + jobButtonNo);
        PrintReleaseConfirmDialog d = new PrintReleaseConfirmDialog(this, job);
        d.showAndStart();
    }

    @Override
    public void dispose() {
        // This stops the printer status checks before the window is released.
        _snmpStatusUpdate.cancel();
        super.dispose();
    }
}
