/*
 * Hosts the network provider setup wizard as a frame that steps through five pages stacked in a
 * card layout, all sharing one SetupData that is seeded with any existing configuration. Next
 * validates the current page and then skips forward past pages whose displayPage is false.
 * Previous skips backward the same way without validating. The index of the shown page is the only
 * navigation state. Reaching the last page turns Next into Finish and disables Previous and
 * Cancel. Finish and a confirmed cancel both just hide and dispose the frame.
 */
package biz.brarorex.pcng.net.setup;

import biz.brarorex.pcng.net.NetProviderConfig;
import biz.brarorex.pcng.net.NetProviderService;
import biz.brarorex.pcng.net.setup.pages.ConnectionDetailsPage;
import biz.brarorex.pcng.net.setup.pages.LastPage;
import biz.brarorex.pcng.net.setup.pages.LogLocationPage;
import biz.brarorex.pcng.net.setup.pages.SecurityGroupPage;
import biz.brarorex.pcng.net.setup.pages.ServiceUserPasswordPage;
import biz.brarorex.pcng.net.setup.pages.WizardPage;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.swing.DialogBannerPanel;
import biz.brarorex.pcng.util.swing.DialogUtils;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.ButtonBarFactory;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class SetupWizardFrame extends JFrame {

    private DialogBannerPanel _banner;
    private JButton _prevButton;
    private JButton _nextButton;
    private JButton _cancelButton;

    private JPanel _cardPanel;
    private CardLayout _cardLayout;

    /**
     * Pages in wizard order. The list position is the page number used by navigation, and it
     * matches the card panel because addWizardPage fills both.
     */
    private List<WizardPage> _pages = new ArrayList<WizardPage>();
    /**
     * Index into _pages of the page on screen.
     */
    private int _selectedPage = 0;

    /**
     * One instance is handed to every page, so data entered on one page is visible to the others.
     */
    private SetupData _setupData = new SetupData();

    /** Creates new form SetupWizardFrame */
    public SetupWizardFrame() throws HeadlessException {

        initComponents();

    }

    private void initComponents() {

        // load config if available
        NetProviderConfig conf = NetProviderService.tryToLoadConfiguration(false);
        // Stored before any page is constructed with the shared SetupData.
        _setupData.setConfig(conf);

        final ImageIcon icon = new ImageIcon(getClass().getResource("images/icon-64.png"));
        setIconImage(icon.getImage());

        setTitle(ApplicationInfo.getInstance().getApplicationName()
                + ": "
                + format("net-setup-wizard"));

        // Closing the window goes through the same Yes/No confirmation as the Cancel button
        // instead of closing at once.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                confirmCancel();
            }
        });

        final int minWidth = 700;
        final int minHeight = 550;

        addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent e) {

                // Pushes any resize below the minimum back up in each dimension separately; for
                // example, 600x800 becomes 700x800.
                setSize(new Dimension(
                        Math.max(minWidth, getWidth()),
                        Math.max(minHeight, getHeight())
                        ));

            }

        });

        JPanel main = new JPanel(new BorderLayout());

        _cardLayout = new CardLayout();
        _cardPanel = new JPanel(_cardLayout);

        // The order of these calls sets the page numbers, and the page added last is the one that
        // turns Next into Finish.
        addWizardPage(new LogLocationPage(_setupData));
        addWizardPage(new SecurityGroupPage(_setupData));
        addWizardPage(new ConnectionDetailsPage(_setupData));
        addWizardPage(new ServiceUserPasswordPage(_setupData));
        addWizardPage(new LastPage(_setupData));

        _nextButton = new JButton(format("next") + " >");
        _nextButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                nextPressed();

            }
        });

        _prevButton = new JButton("< " + format("previous"));
        // Starts disabled because the wizard opens on the first page.
        _prevButton.setEnabled(false);
        _prevButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                previousPressed();

            }
        });

        _cancelButton = new JButton(format("cancel"));
        _cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                confirmCancel();

            }
        });

        JPanel buttons = ButtonBarFactory
                .buildRightAlignedBar(_prevButton, _nextButton, _cancelButton);
        buttons.setBorder(Borders.DIALOG_BORDER);

        _banner = new DialogBannerPanel(
                format("net-setup-wizard"),
                "",
                icon);

        main.add(_banner, BorderLayout.NORTH);
        main.add(_cardPanel, BorderLayout.CENTER);
        main.add(buttons, BorderLayout.SOUTH);

        setContentPane(main);

        // The first page is shown with the same flag value that Previous uses.
        doShowPage(_pages.get(_selectedPage), true);
        pack();

        // Overrides the packed size, so the window opens at exactly 700 by 550 whatever the page
        // contents.
        setSize(minWidth, minHeight);
        DialogUtils.centreFrame(this);

    }

    protected void confirmCancel() {

        if (JOptionPane.showConfirmDialog(
                this,
                format("confirm-cancel"),
                format("message"),
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {

            setVisible(false);
            dispose();

        }

    }

    protected void previousPressed() {

        int newPageNo = getPrevPageNo();

        if (newPageNo < 0) {

            return;

        }

        WizardPage newPage = _pages.get(newPageNo);

        doShowPage(newPage, true);

        _prevButton.setEnabled(!isFirstPage(newPageNo));

        if (!isLastPage(newPageNo)) {

            // Restores the Next label in case the last page had switched it to Finish.
            _nextButton.setText(format("next") + " >");

        }

        // Updated only after the new page is shown, so the lookups above still see the old index.
        _selectedPage = newPageNo;

    }

    protected void nextPressed() {

        // On the last page this button acts as Finish, which closes the wizard without validating
        // that page.
        if (isLastPage(_selectedPage)) {

            finishPressed();

            return;

        }

        WizardPage currentPage = _pages.get(_selectedPage);

        // A page that fails validation keeps the wizard where it is, with nothing changed.
        if (!currentPage.pageValidate()) {

            return;

        }

        int newPageNo = getNextPageNo();

        WizardPage newPage = _pages.get(newPageNo);

        doShowPage(newPage, false);

        _prevButton.setEnabled(!isFirstPage(newPageNo));

        // On the last page only Finish stays enabled, unless a page re-enables buttons through the
        // public methods below.
        if (isLastPage(newPageNo)) {

            _nextButton.setText(format("finish"));
            _prevButton.setEnabled(false);
            _cancelButton.setEnabled(false);

        } else {

            _nextButton.setText(format("next") + " >");

        }

        _selectedPage = newPageNo;

    }

    /**
     * Switches the visible card by the page's name, tells the page which direction it was reached
     * from, and then shows the page subtitle in the banner.
     */
    private void doShowPage(WizardPage page, boolean back) {

        _cardLayout.show(_cardPanel, page.getWizardPageName());
        page.pageDisplayed(back);

        _banner.setDescText(page.getPageSubtitle());

    }

    /**
     * Returns the first later page whose displayPage is true and never asks the last page, which
     * can always be reached. For example, from page 0 with pages 1 and 2 hidden and page 3 shown
     * it returns 3, and with pages 1 to 3 hidden it returns 4.
     */
    private int getNextPageNo() {

        if (isLastPage(_selectedPage)) {

            return _selectedPage;

        }

        int newPageNo = _selectedPage + 1;

        while (!isLastPage(newPageNo)) {

            WizardPage page = _pages.get(newPageNo);

            if (page.displayPage()) {

                return newPageNo;

            }

            newPageNo++;

        }

        // no intermediate page to display, so go to the last page
        return newPageNo;

    }

    /**
     * Works backward the way getNextPageNo works forward, falling back to page 0 without asking
     * it. For example, from page 3 with pages 1 and 2 hidden it returns 0.
     */
    private int getPrevPageNo() {

        if (isFirstPage(_selectedPage)) {

            return _selectedPage;

        }

        int newPageNo = _selectedPage - 1;

        while (!isFirstPage(newPageNo)) {

            WizardPage page = _pages.get(newPageNo);

            if (page.displayPage()) {

                return newPageNo;

            }

            newPageNo--;

        }

        // no intermediate page to display, so go to the first page
        return newPageNo;

    }

    /**
     * Only closes the frame and does nothing with SetupData here.
     */
    private void finishPressed() {

        setVisible(false);
        dispose();

    }

    private boolean isFirstPage(int pageNo) {

        return pageNo == 0;

    }

    /**
     * Depends on the list size, so it gives the right answer only once all pages are added.
     */
    private boolean isLastPage(int pageNo) {

        return pageNo == (_pages.size() - 1);

    }

    /**
     * Registers the page in the card layout under its wizard page name and gives it a reference to
     * this frame, so the page can reach the public button methods.
     */
    private void addWizardPage(WizardPage page) {

        _cardPanel.add(page, page.getWizardPageName());
        page.setSetupWizardFrame(this);
        _pages.add(page);

    }

    /**
     * Prefixes the key with SetupWizardFrame. and resolves it through Messages for this class,
     * passing along any args.
     */
    private String format(String key, String ... args) {

        String fullKey = "SetupWizardFrame." + key;

        return Messages.getString(this.getClass(), fullKey, args);

    }

    /**
     * Navigation never calls setEnabled on Next or Cancel, so once a page disables those buttons
     * here, they stay disabled until another call turns them back on.
     */
    public void enableNextPrevButtons(boolean enable) {

        _nextButton.setEnabled(enable);
        _prevButton.setEnabled(enable);

    }

    public void enableNextButton(boolean enable) {

        _nextButton.setEnabled(enable);

    }

    public void enableCancelButton(boolean enable) {

        _cancelButton.setEnabled(enable);

    }

}
