/*
 * Builds the body of the browser sign-in dialog: an instruction label, a gap, and then either the
 * lifetime combo prepared by initTtlComponents or a remember-identity checkbox, chosen once by
 * showTtlList. Components are created before layout because layoutComponents adds the ones
 * initComponents made.
 */
package biz.brarorex.pcng.client.uit;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UnifiedAuthPanel extends BaseAuthPanel {

  private final boolean showTtlList;

  /**
   * Left null when showTtlList is true, since only one of the two controls is created.
   */
  private JCheckBox _rememberIdentityCheck;

  public UnifiedAuthPanel(UserClientConfig clientConfig, boolean showTtlList) {
    super(clientConfig);
    this.showTtlList = showTtlList;
    initComponents();
    layoutComponents();
  }

  private void initComponents() {
    if (showTtlList) {
      initTtlComponents();
    } else {
      _rememberIdentityCheck = new JCheckBox(format("remember"));
    }
  }

  private void layoutComponents() {
    // Vertical layout
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

    // Instruction text
    JLabel instructionLabel = new JLabel(format("ClickOpenBrowser"));
    instructionLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
    add(instructionLabel);

    // Space before options
    add(Box.createVerticalStrut(15));

    if (showTtlList) {
      // Show ttlCombo (initialized by initTtlComponents)
      JPanel ttlPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
      ttlPanel.add(new JLabel(format("remember-for")));
      ttlPanel.add(ttlCombo);
      add(ttlPanel);
    } else {
      _rememberIdentityCheck.setAlignmentX(Component.CENTER_ALIGNMENT);
      add(_rememberIdentityCheck);
    }
  }

  public boolean isRememberIdentitySelected() {
    // The showTtlList test comes first, so the null checkbox is never read in lifetime mode, and
    // the answer there is always false.
    return !showTtlList && _rememberIdentityCheck.isSelected();
  }
}
