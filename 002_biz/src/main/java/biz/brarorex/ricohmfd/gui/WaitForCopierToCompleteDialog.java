package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.ClientConfig;

import jp.co.velralio.dsdk.panel.LabelArea;
import jp.co.velralio.dsdk.panel.Window;

import org.apache.log4j.Logger;

/**
 * A dialog that displays status messages to the user while waiting for the
 * copier to complete.
 */
public class WaitForCopierToCompleteDialog extends BaseDialog {

  private static final Logger logger =
      Logger.getLogger(WaitForCopierToCompleteDialog.class);

  private LabelArea _statusLabel;

  /**
   * Constructor. Lays out the title bar, footer bar and status label area.
   */
  public WaitForCopierToCompleteDialog(Window parent) {
    super(parent, false);
    addTitleBar(
        ClientConfig.getString("WaitForCopierToCompleteDialog.please-wait"));
    addFooterBar();

    _statusLabel = newLabelArea(null);

    // The status area starts one border gap below the title bar and spans the width between the
    // two side borders.
    int yPos = getTitleBarHeight() + getBorderSpace();

    _statusLabel = newLabelArea(null);
    // Give the remaining form height to the status label area.
    _statusLabel.setBounds(
        getBorderSpace(),
        yPos,
        getWidth() - 2 * getBorderSpace(),
        (getHeight() - yPos) - getSpace() - getButtonHeight() - getBorderSpace());
    add(_statusLabel);
  }

  /*
   * (non-Javadoc)
   *
   * @see biz.brarorex.ricohmfd.gui.BaseDialog#showAndStart()
   */
  public boolean showAndStart() {
    show();
    return true;
  }

  /**
   * Updates the status text to be displayed.
   *
   * @param text Some message to set as the status text. May be null to clear
   *             the text out.
   */
  public synchronized void updateStatusText(String text) {
    // Synchronized on the dialog, so two callers cannot interleave the clear and refill steps and
    // leave mixed text.
    logger.debug("Update status: " + text);
    if (_statusLabel != null) {
      // A null message clears the area instead of adding text.
      if (text == null) {
        text = "";
      }
      // The row count is read once, then row 0 is removed that many times, which empties the area
      // before new text is added.
      for (int i = 0, count = _statusLabel.getRows(); i < count; i++) {
        _statusLabel.removeText(0);
      }
      splitAndAddTextToLabelArea(_statusLabel, text);
      repaint();
    }
  }
}
