package biz.brarorex.pcng.util.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A banner panel to be used at the top of dialog boxes. The banner contains a
 * title and description. Optionally, a box displays a [link], that when
 * selected opens a URL in the default browser.
 * <p/>
 * e.g.
 *
 * <pre>
 *   +---------------------------------------------+
 *   |   +------+                           [link] |
 *   |   | icon |                [dialog]          |
 *   |   +------+                                  |
 *   |                                             |
 *   |   Description goes here...                  |
 *   +---------------------------------------------+
 * </pre>
 */
public class DialogBannerPanel extends JPanel {

    private JLabel _bannerDescLabel;

    private JLabel _bannerTitleLabel;

    private BrowserLinkLabel _linkLabel;

    private JLabel _logoImage;

    /**
     * Creates a DialogBannerPanel without link functionality. To pass a link,
     * use one of the other constructors.
     * 
     * @param title
     *            the title of the banner.
     * @param description
     *            longer explanatory text.
     * @param image
     *            an image for the top left. If null, no image is added
     *            (blank).
     */
    public DialogBannerPanel(String title, String description, ImageIcon image) {
        this(title, description, image, false, null, null);
    }

    /**
     * Constructs the DialogBannerPanel without link functionality. To pass a
     * link, use one of the other constructors.
     * 
     * @param title
     *            the title of the banner.
     * @param description
     *            longer explanatory text.
     */
    public DialogBannerPanel(String title, String description) {
        this(title, description, null);
    }

    /**
     * Main constructor; the other two pass showLink false with no link text or URL.
     */
    public DialogBannerPanel(String title, String description, ImageIcon image, boolean showLink, String linkURL,
            String linkText) {
        GridBagConstraints constraintDescLabel = new GridBagConstraints();
        constraintDescLabel.gridx = 1;
        // Row 1 spans columns 1 and 2, so the description runs under both the title and the link.
        constraintDescLabel.gridwidth = 2;
        constraintDescLabel.gridheight = 1;
        constraintDescLabel.anchor = GridBagConstraints.WEST;
        constraintDescLabel.insets = new Insets(0, 20, 0, 5);
        constraintDescLabel.gridy = 1;
        _bannerDescLabel = new JLabel();
        _bannerDescLabel.setText(description);
        _bannerDescLabel.setFont(new Font("Dialog", Font.PLAIN, 13));

        GridBagConstraints constraintTitleLabel = new GridBagConstraints();
        constraintTitleLabel.gridx = 1;
        // Only the title column takes extra width, which pushes the link in column 2 to the right
        // edge.
        constraintTitleLabel.weightx = 1.0D;
        constraintTitleLabel.insets = new Insets(10, 10, 0, 0);
        constraintTitleLabel.anchor = GridBagConstraints.WEST;
        constraintTitleLabel.gridy = 0;
        _bannerTitleLabel = new JLabel();
        _bannerTitleLabel.setText(title);
        _bannerTitleLabel.setFont(new Font("Dialog", Font.BOLD, 12));

        GridBagConstraints constraintLinkLabel = new GridBagConstraints();
        constraintLinkLabel.gridx = 2;
        constraintLinkLabel.fill = GridBagConstraints.NONE;
        constraintLinkLabel.anchor = GridBagConstraints.NORTHEAST;
        constraintLinkLabel.weightx = 0.0D;
        constraintLinkLabel.insets = new Insets(5, 0, 0, 5);
        constraintLinkLabel.gridy = 0;
        _linkLabel = new BrowserLinkLabel();
        // Placeholder text and URL. When showLink is true, both are replaced below.
        _linkLabel.setText("[link goes here]");
        _linkLabel.setForeground(Color.gray);
        _linkLabel.setLinkURL("http://www.vendor.example");

        GridBagConstraints constraintLogoImage = new GridBagConstraints();
        constraintLogoImage.gridx = 0;
        constraintLogoImage.insets = new Insets(5, 5, 5, 0);
        // The logo spans both rows in column 0, left of the title and the description.
        constraintLogoImage.gridheight = 2;
        constraintLogoImage.gridy = 0;
        _logoImage = new JLabel();
        // Empty text keeps the cell blank when no image is given.
        _logoImage.setText("");
        if (image != null) {
            // Any image is scaled to 48x48 whatever its proportions, to fit the 74-pixel-high
            // banner.
            Image scaledImage = image.getImage().getScaledInstance(48, 48, Image.SCALE_SMOOTH);
            _logoImage.setIcon(new ImageIcon(scaledImage));
        }

        setLayout(new GridBagLayout());
        setBackground(Color.white);
        add(_logoImage, constraintLogoImage);
        add(_linkLabel, constraintLinkLabel);
        add(_bannerTitleLabel, constraintTitleLabel);
        add(_bannerDescLabel, constraintDescLabel);
        // Fixed preferred size; longer text is clipped by the layout rather than growing the
        // banner.
        setPreferredSize(new Dimension(441, 74));

        // Removing the label leaves row 0, column 2 empty. The other cells keep their explicit
        // positions.
        if (showLink) {
            // linkText and linkURL are used exactly as passed.
            _linkLabel.setText(linkText);
            _linkLabel.setLinkURL(linkURL);
        } else {
            remove(_linkLabel);
        }
    }

    public void setTitleText(String title) {
        _bannerTitleLabel.setText(title);
    }

    public void setDescText(String desc) {
        _bannerDescLabel.setText(desc);
    }

    /**
     * Standalone preview of the banner, built on the event dispatch thread.
     */
    public static void main(String args[]) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {

            public void run() {
                try {
                    // If the system look and feel cannot be set, the default one stays in place.
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } catch (Exception e) {
                    // do nothing
                }
                JFrame frame = new JFrame();
                frame.setTitle("Banner Test");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                JPanel contentPanel = new JPanel();
                contentPanel.setLayout(new BorderLayout());
                DialogBannerPanel panel = new DialogBannerPanel("Authentication",
                        "Your login credentials are required for printer access.", null, false, null, null);
                contentPanel.add(panel, BorderLayout.NORTH);
                contentPanel.add(new JPanel(), BorderLayout.SOUTH);
                frame.getContentPane().add(contentPanel);
                frame.setPreferredSize(new Dimension(441, 300));
                frame.pack();
                frame.setVisible(true);
            }
        });
    }

}
