/*
 * Base for modal print dialogs built as a template. Subclasses override hooks for the main panel,
 * buttons, default button, window-close handling and sizing, and initializeBase puts them
 * together. The constructor builds no UI, and the hooks run inside initializeBase, so a subclass
 * calls it only once its own fields are ready. The layout stacks an optional banner, an optional
 * job-details panel, the main panel and an optional button panel.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.common.ClientPrintJob;
import biz.brarorex.pcng.util.swing.DialogBannerPanel;
import biz.brarorex.pcng.util.swing.DialogUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class BasePrintDialog extends JDialog {

    /**
     * ShowNone hides the job details. ShowBasicOnly keeps them but removes pages and cost. ShowAll
     * shows them unchanged.
     */
    public enum ShowPrintJobOptions {
        ShowNone,
        ShowAll,
        ShowBasicOnly
    }

    private PrintJobDetailsPanel _printJobDetailsPanel;
    private DialogBannerPanel _dialogBannerPanel;

    protected final UserClientConfig _clientConfig;

    protected BasePrintDialog(final JFrame owner, final UserClientConfig config) {
        super(owner, true);
        _clientConfig = config;
    }

    public final void initializeBase(final String title, final String description, final boolean displayBanner, final ShowPrintJobOptions showJobOptions) {
        setTitle(title);
        DialogUtils.setAlwaysOnTop(this, true);
        toFront();

        // Created before layoutDialog places it; displayJobDetails uses it, so it works only after
        // initializeBase.
        _printJobDetailsPanel = new PrintJobDetailsPanel();

        _dialogBannerPanel = UserClientUtils.getStandardDialogBanner(title, description, _clientConfig.getServerGlobalConfig());

        layoutDialog(displayBanner, showJobOptions);

        JButton defaultButton = getDefaultButton();
        if (defaultButton != null) {
            getRootPane().setDefaultButton(defaultButton);
        }

        // Because of DO_NOTHING_ON_CLOSE, the window's close control hides the dialog only when
        // handleWindowClosing returns true, and the default returns false.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                if (handleWindowClosing(e)) {
                    setVisible(false);
                }
            }
        });

        doLayout();
        pack();

        // The packed size goes to calculateMinSize, and the result is the floor the resize
        // listener enforces on each axis.
        Dimension minSize = calculateMinSize((int) getSize().getWidth(), (int) getSize().getHeight());
        addComponentListener(new ComponentAdapter() {

            public void componentResized(ComponentEvent e) {
                setSize(Math.max((int) minSize.getWidth(), getWidth()),
                        Math.max((int) minSize.getHeight(), getHeight()));
            }
        });

        // The initial size is derived from the minimum, not the packed size; a subclass may return
        // something larger.
        Dimension initialSize = calculateInitialSize((int) minSize.getWidth(), (int) minSize.getHeight());
        setSize(initialSize);

        setLocationRelativeTo(null); // centered on screen
        MSWindowsUtils.addWindowListenerToBringWindowToFrontOnOpen(this);
        
        DialogUtils.forceRepaintAfterOpened(this);
    }

    public void displayJobDetails(final ClientPrintJob job) {
        _printJobDetailsPanel.displayJobDetails(job);
    }

    /**
     * Override and return true to let the close control hide the dialog.
     */
    protected boolean handleWindowClosing(final WindowEvent e) {
        return false;
    }

    private void layoutDialog(final boolean displayBanner, final ShowPrintJobOptions showJobOptions) {
        JPanel mainPanel = constructMainPanel();
        JPanel buttonPanel = constructButtonPanel();

        JPanel inner = new JPanel(new BorderLayout());
        if (showJobOptions == ShowPrintJobOptions.ShowBasicOnly) {
            _printJobDetailsPanel.removePagesAndCostDetails();
        }
        if (showJobOptions != ShowPrintJobOptions.ShowNone) {
            inner.add(_printJobDetailsPanel, BorderLayout.NORTH);
        }
        inner.add(mainPanel, BorderLayout.CENTER);
        // If constructButtonPanel returns null, nothing is added at the bottom.
        if (buttonPanel != null) {
            inner.add(buttonPanel, BorderLayout.SOUTH);
        }
        
        if (displayBanner) {
            JPanel contentPanel = new JPanel(new BorderLayout());
            contentPanel.add(_dialogBannerPanel, BorderLayout.NORTH);
            contentPanel.add(inner, BorderLayout.CENTER);
            setContentPane(contentPanel);
        } else {
            setContentPane(inner);
        }
    }

    protected Dimension calculateInitialSize(final int minWidth, final int minHeight) {
        return new Dimension(minWidth, minHeight);
    }

    protected Dimension calculateMinSize(final int width, final int height) {
        return new Dimension(width, height);
    }

    protected JPanel constructMainPanel() {
        return new JPanel();
    }

    /**
     * Returning null means no button row.
     */
    protected JPanel constructButtonPanel() {
        return null;
    }

    /**
     * Returning null means no default button is set.
     */
    protected JButton getDefaultButton() {
        return null;
    }
}
