/*
 * Shows held print jobs as a grid. rebuild empties a GridBagLayout panel and refills it with a
 * bold header row, then one row of labels per job followed by a ReleaseCancelPanel whose release,
 * cancel and denied actions call back into the jobs panel with that row's job; with no jobs it
 * shows one placeholder row instead. The grid sits at the top of a holder inside a borderless,
 * transparent scroll pane. setJobList and clear store a private copy of the list and rebuild, and
 * getJobList hands out another copy, so callers never share the stored list.
 */
package biz.brarorex.pcng.release;

import biz.brarorex.pcng.common.release.ReleaseStationJob;
import biz.brarorex.pcng.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.apache.commons.lang.StringUtils;

/**
 * The held jobs list of the release station's jobs panel: one row per job with its user, document,
 * printer, time, pages and cost, and release/cancel links that call back into the jobs panel.
 * Must be used on the event thread.
 */
public class PrintJobTablePanel extends JPanel
{
    /**
     * The order sets both the header message keys (PrintJobTablePanel.column-<name>) and the grid
     * columns. Index 1 (document) is the only column that takes spare width, and indexes 4 and 5
     * are right-aligned. The action panel goes in column COLUMNS.length, so adding a name here
     * also moves the actions one column right.
     */
    private static final String[] COLUMNS = {"user", "document", "printer", "time", "pages", "cost"};

    private final ReleaseStationJobsPanel _jobsPanel;
    private final ReleaseStationConfig _config;
    /**
     * Holds the headers, job rows and action panels; emptied and refilled on every rebuild.
     */
    private final JPanel _rows = new JPanel(new GridBagLayout());
    private final JScrollPane _scrollPane;

    /**
     * Starts empty so the rebuild from the constructor shows the no-jobs row; replaced only
     * through setJobList.
     */
    private List<ReleaseStationJob> _jobs = Collections.emptyList();

    public PrintJobTablePanel(ReleaseStationJobsPanel jobsPanel, ReleaseStationConfig config)
    {
        super(new BorderLayout());
        _jobsPanel = jobsPanel;
        _config = config;
        setOpaque(false);
        _rows.setOpaque(false);

        // With the grid at NORTH of a BorderLayout holder, rows keep their preferred height
        // instead of being stretched to fill the viewport.
        final JPanel holder = new JPanel(new BorderLayout());
        holder.setOpaque(false);
        holder.add(_rows, BorderLayout.NORTH);
        _scrollPane = new JScrollPane(holder);
        _scrollPane.setOpaque(false);
        _scrollPane.getViewport().setOpaque(false);
        _scrollPane.setBorder(BorderFactory.createEmptyBorder());
        // Each wheel or arrow step moves 16 pixels.
        _scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        add(_scrollPane, BorderLayout.CENTER);
        rebuild();
    }

    /**
     * @return a copy of the jobs shown
     */
    public List<ReleaseStationJob> getJobList()
    {
        return new ArrayList<ReleaseStationJob>(_jobs);
    }

    public void setJobList(List<ReleaseStationJob> jobs)
    {
        // The copy keeps later changes to the caller's list from reaching the screen until the
        // next setJobList; a null list throws NullPointerException here.
        _jobs = new ArrayList<ReleaseStationJob>(jobs);
        rebuild();
    }

    public void clear()
    {
        setJobList(Collections.<ReleaseStationJob>emptyList());
    }

    /**
     * Scrolls back to the first job.
     */
    public void resetTableLayout()
    {
        // Only the scroll position and layout are refreshed; the rows are not rebuilt.
        _scrollPane.getVerticalScrollBar().setValue(0);
        revalidate();
        repaint();
    }

    private void rebuild()
    {
        // Every row is recreated from scratch, so the labels and action panels built for the
        // previous list are dropped.
        _rows.removeAll();
        final Color fg = _config.getFontColor();
        for (int c = 0; c < COLUMNS.length; c++)
        {
            final JLabel header = new JLabel(format("column-" + COLUMNS[c]));
            header.setForeground(fg);
            header.setFont(header.getFont().deriveFont(java.awt.Font.BOLD));
            _rows.add(header, cell(c, 0, c == 1));
        }

        // Short, locale-dependent time without a date; a null print time becomes an empty cell.
        final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        int row = 1;
        for (final ReleaseStationJob job : _jobs)
        {
            // A redirecting job shows the printer it is redirected to instead of its own printer.
            // The trimToEmpty below turns any null value into an empty label.
            final String[] values = {
                    job.getUserName(),
                    job.getDocumentName(),
                    job.isRedirecting() ? job.getRedirectingToDisplayName() : job.getPrinterName(),
                    job.getPrintTime() == null ? "" : timeFormat.format(job.getPrintTime()),
                    String.valueOf(job.getTotalPages()),
                    job.getFormattedCost()};
            for (int c = 0; c < values.length; c++)
            {
                final JLabel label = new JLabel(StringUtils.trimToEmpty(values[c]));
                label.setForeground(fg);
                // Pages and cost (indexes 4 and 5) are right-aligned so the numbers line up.
                if (c >= 4)
                {
                    label.setHorizontalAlignment(SwingConstants.RIGHT);
                }
                _rows.add(label, cell(c, row, c == 1));
            }

            // Each lambda captures this row's job, so a click reports the job shown on that row.
            final ReleaseCancelPanel actions = new ReleaseCancelPanel(
                    e -> _jobsPanel.releaseJobClicked(job),
                    e -> _jobsPanel.cancelJobClicked(job),
                    e -> _jobsPanel.deniedJobClicked(job),
                    _config.getReleaseCancelGuiStyle());
            actions.setOpaque(false);
            actions.allowRelease(job.isCanRelease());
            actions.allowCancel(job.isCanCancel());
            // The denied link is shown only when the job cannot be released and a non-blank reason
            // is present.
            actions.showDeniedLink(!job.isCanRelease() && StringUtils.isNotBlank(job.getDeniedReason()),
                    job.getDeniedReason());
            _rows.add(actions, cell(COLUMNS.length, row, false));
            row++;
        }

        // With no jobs, one message in row 1 spans every data column plus the action column, under
        // the headers.
        if (_jobs.isEmpty())
        {
            final JLabel none = new JLabel(format("no-jobs"));
            none.setForeground(fg);
            final GridBagConstraints gbc = cell(0, 1, false);
            gbc.gridwidth = COLUMNS.length + 1;
            _rows.add(none, gbc);
        }
        // Needed because the components were added after the panel had been laid out.
        _rows.revalidate();
        _rows.repaint();
    }

    /**
     * Every cell fills its column horizontally, anchored left, with 4 px above and below and 6 px
     * at each side; grow gives weight 1 so that column alone takes spare width.
     */
    private static GridBagConstraints cell(int x, int y, boolean grow)
    {
        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.weightx = grow ? 1d : 0d;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(4, 6, 4, 6);
        return gbc;
    }

    /**
     * Prefixes the class name, e.g. format("no-jobs") reads the message
     * PrintJobTablePanel.no-jobs.
     */
    private static String format(String key)
    {
        return Messages.getString(PrintJobTablePanel.class, "PrintJobTablePanel." + key);
    }
}
