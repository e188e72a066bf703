/*
 * Builds a white header panel on a GridBagLayout. The logo sits in column 0 and spans both rows.
 * The bold title goes in row 0, column 1, with an optional link at row 0, column 2. The
 * description goes in row 1 and spans columns 1 and 2. The two shorter constructors delegate to
 * the full one, passing no image and no link. setTitleText and setDescText change the label text
 * after construction. main opens a frame with a sample banner for a visual check.
 */
package biz.brarorex.pcng.util.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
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
 * A panel for displaying a title and description within a dialog. Used in the
 * header of setup dialogs.
 * <p>
 * Example use:
 * 
 * <pre>
 * dialog.setLayout(new BorderLayout());
 * dialog.add(new DialogBannerPanel(Messages
 *     .getString(&quot;Login.authentication&quot;), Messages
 *     .getString(&quot;Login.requiredLogin&quot;)), BorderLayout.NORTH);
 * </pre>
 * 
 */
@SuppressWarnings("serial")
public class DialogBannerPanel extends JPanel {
  private final JLabel _bannerDescLabel;
  private final JLabel _bannerTitleLabel;
  private final BrowserLinkLabel _linkLabel;
  private final JLabel _logoImage;

  public DialogBannerPanel(String title, String description, ImageIcon image) {
    this(title, description, image, false, null, null);
  }

  public DialogBannerPanel(String title, String description) {
    this(title, description, null);
  }

  public DialogBannerPanel(String title, String description, ImageIcon image,
      boolean showLink, String linkURL, String linkText) {

    // DESCRIPTION
    GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
    gridBagConstraints9.gridx = 1;
    gridBagConstraints9.gridwidth = 2;
    gridBagConstraints9.gridheight = 1;
    gridBagConstraints9.anchor = GridBagConstraints.WEST;
    // The left inset of 20 against the title's 10 indents the description under the title.
    gridBagConstraints9.insets = new Insets(0, 20, 0, 5);
    gridBagConstraints9.gridy = 1;

    _bannerDescLabel = new JLabel();
    _bannerDescLabel.setText(description);
    _bannerDescLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN,
        13));

    // TITLE
    GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
    gridBagConstraints10.gridx = 1;
    // Only the title cell has horizontal weight, so it takes all spare width and pushes the link
    // cell to the right edge.
    gridBagConstraints10.weightx = 1.0;
    gridBagConstraints10.insets = new Insets(10, 10, 0, 0);
    gridBagConstraints10.anchor = GridBagConstraints.WEST;
    gridBagConstraints10.gridy = 0;

    _bannerTitleLabel = new JLabel();
    _bannerTitleLabel.setText(title);
    _bannerTitleLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD,
        12));

    // LINK
    GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints2.gridx = 2;
    gridBagConstraints2.fill = GridBagConstraints.NONE;
    gridBagConstraints2.anchor = GridBagConstraints.NORTHEAST;
    gridBagConstraints2.weightx = 0;
    gridBagConstraints2.insets = new Insets(5, 0, 0, 5);
    gridBagConstraints2.gridy = 0;

    _linkLabel = new BrowserLinkLabel();
    // This placeholder text and URL are overwritten when showLink is true. Otherwise the label is
    // removed again, so they never show.
    _linkLabel.setText("[link goes here]");
    _linkLabel.setForeground(java.awt.Color.gray);
    _linkLabel.setLinkURL("http://www.vendor.example");

    // LOGO
    GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
    gridBagConstraints11.gridx = 0;
    gridBagConstraints11.insets = new Insets(5, 5, 5, 0);
    gridBagConstraints11.gridheight = 2;
    gridBagConstraints11.gridy = 0;
    _logoImage = new JLabel();
    _logoImage.setText("");
    if (image != null) {
      // The image is scaled to 48x48 so the logo fits within the 74-pixel banner height less its
      // 5-pixel top and bottom insets.
      final Image scaledImage = image.getImage().getScaledInstance(48, 48,
          Image.SCALE_SMOOTH);
      _logoImage.setIcon(new ImageIcon(scaledImage));
    }

    // SELF
    setLayout(new GridBagLayout());
    setBackground(java.awt.Color.white);
    // The link label is always added and is taken out afterwards when it is not wanted. Its
    // GridBag cell then disappears, and the title stretches to the edge.
    this.add(_logoImage, gridBagConstraints11);
    this.add(_linkLabel, gridBagConstraints2);
    this.add(_bannerTitleLabel, gridBagConstraints10);
    this.add(_bannerDescLabel, gridBagConstraints9);

    // A fixed preferred height of 74 keeps the banner compact when it is placed in a BorderLayout
    // NORTH slot, as in the class example.
    setPreferredSize(new Dimension(441, 74));
    if (showLink) {
      // Use it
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

  // just for gui checking
  static void main(String[] args) throws Exception {
    // Invoking and waiting builds the frame on the event dispatch thread before main returns.
    SwingUtilities.invokeAndWait(new Runnable() {
      @Override
      public void run() {
        try {
          // If the system look and feel cannot be set, the default one stays.
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }
        final JFrame frame = new JFrame();
        frame.setTitle("Banner Test");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        final JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        final DialogBannerPanel panel = new DialogBannerPanel(
            "Authentication",
            "Your login credentials are required for printer access.", null,
            false, null, null);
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
