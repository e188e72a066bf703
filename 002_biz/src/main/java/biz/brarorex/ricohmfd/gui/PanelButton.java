package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.controller.Controller;

import jp.co.velralio.dsdk.panel.Button;
import jp.co.velralio.dsdk.panel.Font;
import jp.co.velralio.dsdk.panel.ImageIcon;
import jp.co.velralio.dsdk.panel.Text;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.log4j.Logger;

/**
 * This class extends the standard Button class and overrides the setLabel() method
 * to prevent the label from being larger than the button.
 */
public class PanelButton extends Button {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(PanelButton.class);

	/**
	 * Two character widths are left unused inside the button edges.
	 */
	private static final int PADDING_CHARS = 2;

	/** The label that is to be assigned (if it is of correct size) */
	private String _intendedLabel;

	public PanelButton(String text) {
		super(text);
		// The full text is kept so a later resize re-fits from the original text, not an already
		// abbreviated one.
		_intendedLabel = text;
	}

	public PanelButton(String text, ImageIcon iconImage) {
		super(text, iconImage);
		_intendedLabel = text;
	}

	/**
	 * If the intendedLabel is of a suitable length, this method
	 * will return the same String that is passed in. Otherwise
	 * it returns an abbreviated String based on the intended
	 * label's length and the button width.
	 * @return an abbreviated form of intendedLabel if it is
	 * too long, otherwise intendedLabel is returned.
	 */
	protected String truncateLabelIfRequired(String intendedLabel) {
		// F16 text is measured in normal character widths, any other font in small character
		// widths.
		int widthInChars =
			getFont().equals(Font.F16) ?
			BaseDialog.calcWidthInChars(getWidth()) - PADDING_CHARS :
			BaseDialog.calcWidthInSmallChars(getWidth()) - PADDING_CHARS;

		String label = intendedLabel;
		if (BaseDialog.getDisplayWidth(intendedLabel) > widthInChars) {
			label = BaseDialog.abbreviate(intendedLabel, widthInChars, (widthInChars>6));
			logger.debug("Label too large (Max: " + widthInChars
				+ "). Truncating: " + "'" + intendedLabel + "'"
				+ " to: " + "'" + label + "'."
				+ "  Width: " + getWidth());
		}
		return label;
	}

	/**
	 * Automatically fits the label to the width of the button.
	 */
	private void fitLabel() {
		String label = truncateLabelIfRequired(_intendedLabel);
		super.setLabel(label);
	}

	/**
	 * Sets the label for this button by abbreviating the
	 * string if required.
	 */
	public void setLabel(String text) {
		// Stores the full text first, so any later size change abbreviates from it again.
		_intendedLabel = text;
		fitLabel();
	}

	/**
	 * This method is not supported; use setLabel(String) instead.
	 */
	public void setLabel(Text label) {
		// Text labels would bypass the width fitting, so only String labels are accepted.
		throw new UnsupportedOperationException();
	}

	/**
	 * Overrides to automatically compensate for the new size.
	 */
	public void setSize(int width, int height) {
		super.setSize(width, height);
		// A width change can make the current abbreviation too long or needlessly short, so the
		// label is fitted again.
		fitLabel();
	}

	/**
	 * This method is not supported; use setBounds() instead.
	 */
	public void setCentringBounds(int x, int y, int width, int height) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Overrides to automatically compensate for the new size.
	 */
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		fitLabel();
	}

	/**
	 * Overrides to catch throwables from the action callback.
	 */
	public void addActionListener(final ActionListener listener) {
		// A Throwable from the listener restarts the client through the Controller instead of
		// escaping the panel callback.
		super.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					listener.actionPerformed(e);
				} catch (Throwable t) {
					Controller.getInstance().restartDueToError(t.getMessage(), t);
				}
			}
		});
	}

	/** @return the actual pixel width of the label (if the button were to be placed in a Panel) */
	public int getLabelPixelWidthIncludingPadding() {
		// Counts the two padding characters as well as the displayed label text.
		return BaseDialog.calcWidthInPixels(
			BaseDialog.getDisplayWidth(getLabel()) + PADDING_CHARS);
	}
}
