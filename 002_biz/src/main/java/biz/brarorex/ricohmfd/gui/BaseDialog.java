/*
 * Provides a shared base for the device panel dialogs. Layout sizes are chosen on every call by
 * whether ClientConfig reports a small panel, and those sizes feed the title bar, footer, logout
 * button and the factories for styled buttons, labels, label areas and text fields. Text helpers
 * measure strings in single-width columns, counting CJK, fullwidth and Cyrillic characters as two,
 * and use that count to wrap, abbreviate, pad and center text for label areas. Hard-key listeners
 * forward panel key events to callers' action listeners, and accessors reach the Controller,
 * ClientConfig and ClientGlobal singletons.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;
import biz.brarorex.ricohmfd.controller.Controller;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.dsdk.panel.AttributeColor;
import jp.co.velralio.dsdk.panel.Button;
import jp.co.velralio.dsdk.panel.Color;
import jp.co.velralio.dsdk.panel.Component;
import jp.co.velralio.dsdk.panel.Dialog;
import jp.co.velralio.dsdk.panel.Font;
import jp.co.velralio.dsdk.panel.Frame;
import jp.co.velralio.dsdk.panel.HorizontalAlignment;
import jp.co.velralio.dsdk.panel.ImageAttribute;
import jp.co.velralio.dsdk.panel.ImageIcon;
import jp.co.velralio.dsdk.panel.Label;
import jp.co.velralio.dsdk.panel.LabelArea;
import jp.co.velralio.dsdk.panel.Pattern;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.WindowOpenException;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;
import jp.co.velralio.dsdk.panel.event.KeyEvent;
import jp.co.velralio.dsdk.panel.event.KeyListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class BaseDialog extends Dialog {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(BaseDialog.class);

	public static final int LABEL_HEIGHT = 22;
	/**
	 * Fixed once at class load from whether the code runs in the emulator: 22 there and 18 on the
	 * device.
	 */
	public static final int LABEL_AREA_LINE_HEIGHT = RicohUtils
			.runningInEmulator() ? 22 : 18;

	public static final int FOOTER_HEIGHT = 16;

	private static final int SPACE = 15;
	private static final int SPACE_SMALL = 10;

	private static final int BORDER_SPACE = 45;
	private static final int BORDER_SPACE_SMALL = 20;

	private static final int BUTTON_HEIGHT = 50;

	// For smaller buttons.
	protected static final int BUTTON_HEIGHT_SMALL = 34;

	/**
	 * Pixel widths assumed per text column. The value 8 drives calcWidthInChars, calcWidthInPixels
	 * and all wrapping; the value 6 drives calcWidthInSmallChars and the footer sizing.
	 */
	private static final int CHAR_WIDTH_LARGE = 8;
	private static final int CHAR_WIDTH_SMALL = 6;

	private static final int TITLE_BAR_HEIGHT = 80;
	private static final int TITLE_BAR_HEIGHT_SMALL = 48;

	/**
	 * Null until the first dialog is constructed. setWindowDefaults then sets it from the
	 * configured header font colour, and every later dialog shares that value, so config changes
	 * made after the first construction are not picked up. addTitleBar reads it.
	 */
	private static AttributeColor TITLE_TEXT_COLOR;

	protected static final Color TRANSPARENT = new Color(255, 0, 255);
	protected static final Color BACKGROUND_COLOR = new Color(239, 239, 239);

	/**
	 * Static fields initialise in source order, so TRANSPARENT above is already set when this
	 * colour is built.
	 */
	protected static final AttributeColor BUTTON_COLOR = newAttributeColor(
			Color.BLACK, TRANSPARENT);

	protected static final Button.Shape BUTTON_SHAPE_NONE = Button.Shape.BGW;

	// Transparent border
	protected static final Button.Shape BUTTON_SHAPE_NO_BORDER = Button.Shape.NONE;

	// Gray button shape
	protected static final Button.Shape BUTTON_SHAPE_GRAY = Button.Shape.COL_XB_C_01B;

	// Blue button shape
	protected static final Button.Shape BUTTON_SHAPE_BLUE = Button.Shape.COL_XB_C_02B;

	// Green button shape
	protected static final Button.Shape BUTTON_SHAPE_GREEN = Button.Shape.COL_XB_C_04B;

	// Red button shape
	protected static final Button.Shape BUTTON_SHAPE_RED = Button.Shape.COL_XB_C_03B;

	/**
	 * Its length of 3 is subtracted from the available columns wherever an ellipsis is added.
	 */
	private static final String ELLIPSIS = "...";

	/**
	 * Null until addExitButton runs; hideExitButton, showExitButton and setExitButtonText all
	 * check for null before using it.
	 */
	private PanelButton _exitBtn;
	private Label _footerStatus;

	/**
	 * Every constructor places the dialog at its parent's position and then makes sure the shared
	 * title colour exists.
	 */
	public BaseDialog(Window window) {
		super(window);
		RicohUtils.setToSamePosition(window, this);
		setWindowDefaults();
	}

	public BaseDialog(Frame frame) {
		super(frame);
		RicohUtils.setToSamePosition(frame, this);
		setWindowDefaults();
	}

	public BaseDialog(Window window, boolean modal) {
		super(window, modal);
		RicohUtils.setToSamePosition(window, this);
		setWindowDefaults();
	}

	public BaseDialog(Frame frame, boolean modal) {
		super(frame, modal);
		RicohUtils.setToSamePosition(frame, this);
		setWindowDefaults();
	}

	/**
	 * Locks on the class as well because the field it fills is static and shared by all instances;
	 * the null check makes the setup happen only once.
	 */
	private synchronized void setWindowDefaults() {
		synchronized (BaseDialog.class) {
			if (TITLE_TEXT_COLOR == null) {

				// Apply the config
				ClientConfig conf = ClientConfig.getInstance();

				Color bgColor = TRANSPARENT;

				Color fontColor = conf.getHeaderFontColor();
				TITLE_TEXT_COLOR = newAttributeColor(fontColor, bgColor);
			}
		}
	}

	/**
	 * Writes to standard output rather than the logger, and only when debug logging is enabled.
	 */
	static void debugDumpColor(String msg, Color c) {
		if (logger.isDebugEnabled()) {
			System.out
					.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			System.out.println(msg + ": " + c.getRed() + " " + c.getGreen()
					+ " " + c.getBlue());
			System.out
					.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		}
	}

	/**
	 * These getters read ClientConfig on every call, so each returned size follows the config as
	 * it stands at that moment.
	 */
	public static int getSpace() {
		return ClientConfig.getInstance().isDevicePanelSmall() ? SPACE_SMALL
				: SPACE;
	}

	public static int getBorderSpace() {
		return ClientConfig.getInstance().isDevicePanelSmall() ? BORDER_SPACE_SMALL
				: BORDER_SPACE;
	}

	public static int getButtonHeight() {
		return ClientConfig.getInstance().isDevicePanelSmall() ? BUTTON_HEIGHT_SMALL
				: BUTTON_HEIGHT;
	}

	public static int getTitleBarHeight() {
		return ClientConfig.getInstance().isDevicePanelSmall() ? TITLE_BAR_HEIGHT_SMALL
				: TITLE_BAR_HEIGHT;
	}

	/**
	 * Paints a full-size background pattern, the banner image at the top-left, then the title
	 * label. Example: on a large panel the label sits at (75, 36), is getWidth()-45-75 wide and
	 * 80/2+15 = 55 tall. On a small panel it sits at (40, 22), is getWidth()-20-40 wide and
	 * 48/2+10 = 34 tall.
	 */
	protected void addTitleBar(String title) {

		// Background pattern
		Pattern pattern = new Pattern(0, 0, getWidth(), getHeight(),
				Pattern.Type.ALL1);
		pattern.setAttributeColor(newAttributeColor(BACKGROUND_COLOR,
				BACKGROUND_COLOR));
		add(pattern);

		// Font and title location setup
		final Font font;
		final String iconFilename;
		final int labelButtonX;
		final int labelButtonY;

		if (ClientConfig.getInstance().isDevicePanelSmall()) {
			font = Font.F12;
			iconFilename = "header-small.jpg";
			labelButtonX = 40;
			labelButtonY = 22;
		} else {
			font = Font.F16;
			iconFilename = "header.jpg";
			labelButtonX = 75;
			labelButtonY = 36;
		}

		// Icon
		ImageIcon bannerLogo = loadIconFromFile(iconFilename);
		// A missing or unreadable banner makes loadIconFromFile return null; paintIcon then
		// returns false and the title label is still added.
		paintIcon(bannerLogo, this, 0, 0);

		// Title label
		int titleBarHeight = getTitleBarHeight();

		Label titleLabel = new Label(title);
		titleLabel.setBounds(labelButtonX, labelButtonY, getWidth()
				- getBorderSpace() - labelButtonX, (titleBarHeight / 2)
				+ getSpace());
		titleLabel.setFont(font);
		titleLabel.setAttributeColor(TITLE_TEXT_COLOR);
		add(titleLabel);

		if (RicohUtils.runningInEmulator()) {
			logger.debug("Screen size (W x H): " + getWidth() + " x "
					+ getHeight());
			logger.debug("Title bar size (W x H): " + getWidth() + " x "
					+ titleBarHeight);
			logger.debug("Remaining size (W x H): " + getWidth() + " x "
					+ (getHeight() - titleBarHeight));
		}

	}

	protected void addFooterBar() {
		addFooterBar(false);
	}

	/**
	 * Lays out the version text on the left, the centred red status label after it and,
	 * optionally, an admin login button at the bottom-right. getFooterStatus returns null until
	 * this has run.
	 */
	protected void addFooterBar(boolean showAdminLogin) {
		ClientConfig conf = ClientConfig.getInstance();
		logger.debug("Add footer");

		AttributeColor footerLabelColor = newAttributeColor(
				new Color(119, 119, 119), BACKGROUND_COLOR);
		Font footerFont = Font.F12;

		final int labelSize = FOOTER_HEIGHT;

		// A blank or null version becomes the empty string, which gives the version label a width
		// of zero.
		String appVersion = StringUtils.isBlank(conf.getAppVersion()) ? ""
				: conf.getAppVersion();

		// Example: "1.2.3" has 5 characters, so the label is 5*6 = 30 px wide.
		int versionLabelWidth = appVersion.length()
				* CHAR_WIDTH_SMALL;

		// App version label
		Label l = newLabel(appVersion);
		l.setFont(footerFont);
		l.setAttributeColor(footerLabelColor);
		l.setBounds(getSpace(), getHeight() - labelSize - 1,
				versionLabelWidth, labelSize);
		add(l);

		// Feedback area
		_footerStatus = new Label("");
		_footerStatus.setAttributeColor(getErrorColor());
		_footerStatus.setFont(footerFont);
		_footerStatus.setHorizontalAlignment(HorizontalAlignment.CENTER);
		// The status label starts just after the version label and is getWidth() - 2*space -
		// 2*versionWidth wide, which leaves a strip on the right as wide as the version label.
		_footerStatus.setBounds(l.getX() + versionLabelWidth, getHeight()
				- labelSize, getWidth() - 2 * getSpace()
				- (versionLabelWidth * 2), labelSize);
		add(_footerStatus);


		if (showAdminLogin) {
			logger.debug("Show admin login button");

			// Admin login button
			PanelButton adminLoginButton = newButton(ClientConfig
					.getString("admin-login"));
			adminLoginButton.setFont(footerFont);
			adminLoginButton.setShape(Button.Shape.NONE);
			adminLoginButton.setAttributeColor(footerLabelColor);

			// Example: an 11-character label gives (11+4)*6 = 90 px. The button is 20 px tall and
			// sits flush with the bottom-right corner.
			int buttonWidth = (adminLoginButton.getLabel().length() + 4)
					* CHAR_WIDTH_SMALL;
			int buttonHeight = 20;

			adminLoginButton.setBounds(getWidth() - buttonWidth, getHeight()
					- buttonHeight, buttonWidth, buttonHeight);
			adminLoginButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Presses are ignored while a card-reader login is running, so the two login
					// paths don't overlap.
					if (Controller.getInstance().isCardReaderLoginInProgress()) {
						logger.debug("Card login in progress, ignore press of 'Admin Login'");
						return;
					}
					reportActivity("button: admin login");
					Controller.getInstance().adminLoginForConfig();
				}
			});
			add(adminLoginButton);
		}
		logger.debug("Completed footer");
	}

	/**
	 * Loads icon from the given location. Return the image icon if successfully
	 * loaded, otherwise null.
	 */
	protected static ImageIcon loadIconFromFile(String loc) {
		ImageIcon iconLogo = null;
		try {
			String installDir = ClientConfig.getInstance()
					.getInstallDirectory();
			File f = new File(installDir, loc);

			logger.debug("Loading file from: " + f.getAbsolutePath());

			if (!f.exists()) {
				logger.debug("The icon logo '" + f.getAbsolutePath()
						+ "' could not be found/loaded.");
			} else {
				long start = System.currentTimeMillis();
				URL url = new URL("file:///" + f.getAbsolutePath());
				iconLogo = new ImageIcon(url);

				long stop = System.currentTimeMillis();
				logger.debug("Loaded image: " + loc + " Took: "
						+ (stop - start) + " ms");
			}

		} catch (Throwable e) {
			iconLogo = null;
			logger.debug("Error fetching icon logo: " + loc + "."
					+ e.getMessage(), e);
		}
		return iconLogo;
	}

	/** Helper to paint the icon, crops the icon if it exceeds the window size. */
	protected static boolean paintIcon(ImageIcon img, Component c, int x, int y) {
		if (img == null) {
			return false;
		}
		try {
			int imgWidth = img.getWidth();
			int imgHeight = img.getHeight();

			if (x + img.getWidth() > c.getWidth()) {
				imgWidth = c.getWidth() - x;
				logger.debug("Crop image width: " + imgWidth);
			}

			if (y + img.getHeight() > c.getHeight()) {
				imgHeight = c.getHeight() - y;
				logger.debug("Crop image height: " + imgHeight);
			}

			img.paintIcon(c, x, y, imgWidth, imgHeight, new ImageAttribute());

			return true;
		} catch (Throwable e) {
			logger.debug(
					"Error drawing icon logo. " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Defaults are wink on, F16, the gray shape and black text on TRANSPARENT. newPrimaryButton
	 * and newNegativeButton then replace only the shape, with green and red.
	 */
	public static PanelButton newButton(String label) {
		PanelButton b = new PanelButton(label);
		setButtonDefaultSettings(b);
		return b;
	}

	public static PanelButton newPrimaryButton(String label) {
		PanelButton b = new PanelButton(label);
		setButtonDefaultSettings(b);
		b.setShape(BUTTON_SHAPE_GREEN);
		return b;
	}

	public static PanelButton newNegativeButton(String label) {
		PanelButton b = new PanelButton(label);
		setButtonDefaultSettings(b);
		b.setShape(BUTTON_SHAPE_RED);
		return b;
	}

	private static void setButtonDefaultSettings(PanelButton button) {
		button.setWink(true);
		button.setFont(Font.F16);
		button.setShape(BUTTON_SHAPE_GRAY);
		button.setAttributeColor(BUTTON_COLOR);
	}

	/**
	 * Does not use the button defaults: it has an empty label, no border and both colours set to
	 * the background colour, so only the icon shows.
	 */
	protected static PanelButton newImageButton(ImageIcon icon) {
		PanelButton b = new PanelButton("", icon);
		b.setFont(Font.F16);
		b.setShape(BUTTON_SHAPE_NO_BORDER);
		b.setAttributeColor(newAttributeColor(BACKGROUND_COLOR,
				BACKGROUND_COLOR));
		return b;
	}

	protected static Label newLabel(String label) {
		Label l = new Label(label);
		l.setFont(Font.F16);
		l.setAttributeColor(newAttributeColor(Color.BLACK, TRANSPARENT));
		return l;
	}

	protected static LabelArea newLabelArea(String[] labels) {
		// A null array gives an empty LabelArea.
		LabelArea l = labels == null ? new LabelArea() : new LabelArea(labels);
		l.setFont(Font.F16);
		l.setAttributeColor(newAttributeColor(Color.BLACK, TRANSPARENT));
		return l;
	}

	/**
	 * Always unmasked and never forces the QWERTY soft keyboard, whatever the config says.
	 * newTextField instead reads isForceQwertySoftKeyboard from ClientConfig.
	 */
	protected TextField newLocalizedTextField(String label) {

		final boolean isMasked = false;
		final boolean isForceQwerty = false;
		return new TextField(this, label, isMasked, isForceQwerty);
	}

	protected TextField newMaskedTextField(String label) {

		final boolean isMasked = true;
		return newTextField(label, isMasked);
	}

	public TextField newTextField(String label) {
		final boolean isMasked = false;
		return newTextField(label, isMasked);
	}

	protected TextField newTextField(String label, boolean isMasked) {
		return new TextField(this, label, isMasked, ClientConfig.getInstance()
				.isForceQwertySoftKeyboard());
	}

	protected String[] splitTextForLabelArea(LabelArea labelArea, String s) {
		return splitTextForWidth(labelArea.getWidth(), s);
	}

	protected void splitAndAddTextToLabelArea(LabelArea labelArea, String s) {
		addTextToLabelArea(labelArea, splitTextForLabelArea(labelArea, s));
	}

	/**
	 * Integer division rounds down: 300 px / 8 = 37 columns.
	 */
	public static int calcWidthInChars(int widthPixels) {
		return widthPixels / CHAR_WIDTH_LARGE;
	}

	protected static int calcWidthInSmallChars(int widthPixels) {
		return widthPixels / CHAR_WIDTH_SMALL;
	}

	protected static int calcWidthInPixels(int widthChars) {
		return widthChars * CHAR_WIDTH_LARGE;
	}

	/**
	 * The string is split into lines. The lines are wrapped so each line is not
	 * longer than the width taken by the components. Note, this only works for
	 * small and large fonts.
	 */
	protected static String[] splitTextForWidth(int width, String s) {

		if (s == null) {
			return new String[] {};
		}

		int charsPerLine = calcWidthInChars(width);

		// Enforce a minimum line width.
		if (charsPerLine < 20)
			charsPerLine = 20;

		List l = new ArrayList();

		// Break the text at each new line, then wrap each of those lines to
		// fit within the width.
		String[] newLineSplit = StringUtils.splitPreserveAllTokens(s, '\n');
		for (int i = 0; i < newLineSplit.length; i++) {

			// Each piece is trimmed before it is measured, which drops leading indentation.
			String lineIn = StringUtils.trimToEmpty(newLineSplit[i]);

			if (getDisplayWidth(lineIn) <= charsPerLine) {
				// Already fit
				l.add(lineIn);
			} else {
				// Needs splitting into smaller lines
				String tmp = wrap(lineIn, charsPerLine);
				// wrap joins its pieces with '\n', so splitting on '\n' again gives one row per
				// wrapped line.
				String[] tmpSplit = StringUtils.splitPreserveAllTokens(tmp,
						'\n');
				for (int j = 0; j < tmpSplit.length; j++) {
					l.add(tmpSplit[j]);
				}
			}
		}

		String[] result = new String[l.size()];
		for (int i = 0; i < l.size(); i++) {
			result[i] = (String) l.get(i);
		}

		return result;
	}

	/**
	 * Separates the text into lines, wrapping if necessary. If the maximum
	 * number of lines is exceeded, the label area's last line will be the
	 * ellipsis prefix followed by as much of the remaining text that will fit.
	 */
	public static LabelArea newLabelArea(String text, int width,
			int maximumLines) {
		String[] wrappedLines = splitTextForWidth(width, text);
		if (wrappedLines.length > maximumLines && maximumLines > 0) {
			String[] abbreviatedWrappedLines = new String[maximumLines];
			System.arraycopy(wrappedLines, 0, abbreviatedWrappedLines, 0,
					maximumLines - 1);
			String lastLine = (wrappedLines[wrappedLines.length - 2] + wrappedLines[wrappedLines.length - 1])
					.trim();
			String abbreviatedLine = addEllipsisPrefixAndAbbreviateToFit(
					lastLine, width);
			abbreviatedWrappedLines[abbreviatedWrappedLines.length - 1] = abbreviatedLine;
			return newLabelArea(abbreviatedWrappedLines);
		} else {
			return newLabelArea(wrappedLines);
		}
	}

	/**
	 * Empty or null text is returned as it is, without an ellipsis.
	 */
	private static String addEllipsisPrefixAndAbbreviateToFit(String text,
			int widthPixels) {
		if (StringUtils.isEmpty(text)) {
			return text;
		}
		int displayWidth = getDisplayWidth(text);
		// The columns left for text are the width in 8-px columns minus 3 for the ellipsis.
		int maxDisplayWidth = calcWidthInChars(widthPixels) - ELLIPSIS.length();
		String abbreviatedText = text;
		if (displayWidth > maxDisplayWidth) {
			// Reversing the text makes getEndIndexForDisplayWidth count characters from the end,
			// so the returned index is how many trailing characters fit.
			int endIndex = getEndIndexForDisplayWidth(
					new StringBuffer(text).reverse().toString(), maxDisplayWidth);
			// Keeps the end of the text, taking as many trailing characters as fit, counted from
			// the end. Example: 160 px gives 20 columns, less 3 for the ellipsis is 17, so a
			// 30-character single-width line becomes "..." plus its last 17 characters.
			abbreviatedText = text.substring(text.length() - endIndex,
					text.length());
		}
		return ELLIPSIS + abbreviatedText;
	}

	/**
	 * A null or empty array does nothing; each string is appended as a new row.
	 */
	protected void addTextToLabelArea(LabelArea labelArea, String[] text) {
		if (text == null || text.length == 0) {
			return;
		}
		for (int i = 0; i < text.length; i++) {
			labelArea.addText(text[i]);
		}
	}

	protected void removeTextFromLabelArea(LabelArea labelArea) {
		// The row count is read once, because each removal of row 0 shrinks the area; removing row
		// 0 that many times empties it.
		int rows = labelArea.getRows();
		for (int i = 0; i < rows; i++) {
			labelArea.removeText(0);
		}
	}

	protected void addExitButton() {
		addExitButton(null, null);
	}

	protected void addExitButton(PanelButton additionalButton) {
		addExitButton(
				null,
				additionalButton == null ? null : new PanelButton[] { additionalButton });
	}

	protected void addExitButton(PanelButton[] additionalButtons) {
		addExitButton(null, additionalButtons);
	}

	/**
	 * Buttons are placed from right to left, and the logout button ends up left of every
	 * additional one. Example: on an 800 px large panel the first extra button is at x =
	 * 800-125-15 = 660 and the next at 530, so with two extras logout is at 400. All buttons sit
	 * at y = (80-50)/2 = 15, or (48-34)/2 = 7 on a small panel.
	 */
	protected void addExitButton(final ActionListener customListener,
			final PanelButton[] additionalButtons) {

		// last button starts from the left

		int buttonSpace = 5;
		int buttonWidth = 125;

		int buttonY = (getTitleBarHeight() - getButtonHeight()) / 2;

		int currentLeft = getWidth() - buttonWidth - getSpace();

		if (additionalButtons != null) {
			for (int i = 0; i < additionalButtons.length; i++) {
				PanelButton additionalBtn = additionalButtons[i];
				additionalBtn
						.setBounds(currentLeft, buttonY, buttonWidth, getButtonHeight());
				add(additionalBtn);

				currentLeft = currentLeft - buttonWidth - buttonSpace;
			}
		}

		_exitBtn = newNegativeButton(ClientConfig.getString("logout"));
		_exitBtn.setBounds(currentLeft, buttonY, buttonWidth, getButtonHeight());

		// The same listener serves both the button and the key release. A custom listener replaces
		// the default, which calls userRequestedExit.
		final ActionListener actionListener;
		if (customListener == null) {
			actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent actionevent) {
					logger.debug("Logout pressed");
					getController().userRequestedExit();
				}
			};
		} else {
			actionListener = customListener;
		}

		_exitBtn.addActionListener(actionListener);
		// Each call adds another key listener to the dialog, while _exitBtn only refers to the
		// button from the latest call.
		this.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent keyevent) {
				// DO nothing
			}

			public void keyReleased(KeyEvent keyevent) {
				// X key
				if (keyevent.getKeyCode() == 88) {
					// The event's source is the anonymous key listener, not the dialog.
					actionListener.actionPerformed(new ActionEvent(this));
				}
			}

			public void keyTyped(KeyEvent keyevent) {
				// DO nothing
			}
		});

		add(_exitBtn);

	}

	protected void hideExitButton() {
		if (_exitBtn != null) {
			_exitBtn.setVisible(false);
		}
	}

	protected void showExitButton() {
		if (_exitBtn != null) {
			_exitBtn.setVisible(true);
		} else {
			logger.warn("Unable to show exit button");
		}
	}

	public void setExitButtonText(String str) {
		if (_exitBtn != null) {
			// A null text becomes empty after trimming. The repaint makes the changed label show.
			_exitBtn.setLabel(StringUtils.trimToEmpty(str));
			_exitBtn.repaint();
		}
	}

	public void dispose() {
		super.dispose();
		logger.debug("Dispose complete: " + this);
	}

	/**
	 * Does nothing here; subclasses can override it.
	 */
	public void stopNow() {
	}

	public void show() throws WindowOpenException {
		super.show();
		logger.debug("Show complete: " + this);
	}

	/**
	 * Subclass callback where they should show their gui.
	 */
	public abstract boolean showAndStart();

	/**
	 * If the thread is interrupted, the exception is caught and the wait simply ends early.
	 */
	protected void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// DO nothing
		}
	}

	/**
	 * Example: a component at y=100 with height 22 on a large panel gives 100+22+15 = 137.
	 */
	protected int yPosBelow(Component c) {
		return c.getY() + c.getHeight() + getSpace();
	}

	public void reportActivity(String reason) {
		Controller c = getController();
		// With no Controller the activity is not reported.
		if (c != null) {
			getController().reportActivity(reason);
		}
	}

	public Controller getController() {
		return Controller.getInstance();
	}

	public ClientConfig getClientConfig() {
		return ClientConfig.getInstance();
	}

	public ServerConnection getConnection() {
		return getController().getConnection();
	}

	public ClientGlobal getClientGlobal() {
		return ClientGlobal.getInstance();
	}

	void logComponentPositions() {
		if (logger.isDebugEnabled()) {
			logger.debug("Component positions for: " + this);
			Component[] c = getComponents();
			for (int i = 0; i < c.length; i++) {
				Component comp = c[i];
				logger.debug(comp);
			}
		}
	}

	/**
	 * Unlike the reset, start and stop listeners, this one reacts on keyTyped. A null listener
	 * means nothing is registered.
	 */
	protected void addHardKeyEnterListener(final ActionListener actionListener) {
		if (actionListener == null) {
			return;
		}
		this.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent keyevent) {
				// DO nothing
			}

			public void keyReleased(KeyEvent keyevent) {
				// DO nothing
			}

			public void keyTyped(KeyEvent keyevent) {
				// Enter hard key
				if (keyevent.getKeyCode() == 11) {
					actionListener.actionPerformed(new ActionEvent(this));
				}
			}
		});
	}

	protected void addHardKeyResetListener(final ActionListener actionListener) {
		if (actionListener == null) {
			return;
		}
		this.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent keyevent) {
				// DO nothing
			}

			public void keyReleased(KeyEvent keyevent) {
				// Reset hard key
				if (keyevent.getKeyCode() == 12) {
					// Activity is reported and a beep played before the caller's listener runs, as
					// also happens in the start and stop listeners.
					reportActivity("reset key release");
					RicohUtils.keyPressBeep(BaseDialog.this);
					actionListener.actionPerformed(new ActionEvent(this));
				}
			}

			public void keyTyped(KeyEvent keyevent) {
				// DO nothing
			}
		});
	}

	public void addHardKeyStartListener(final ActionListener actionListener) {
		if (actionListener == null) {
			return;
		}

		this.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent keyevent) {
				// Start hard key
				if (keyevent.getKeyCode() == 14) {
					reportActivity("start key pressed");
					RicohUtils.keyPressBeep(BaseDialog.this);
					actionListener.actionPerformed(new ActionEvent(this));
				}
			}

			public void keyReleased(KeyEvent keyevent) {
				// DO nothing
			}

			public void keyTyped(KeyEvent keyevent) {
				// DO nothing
			}
		});
	}

	public void addHardKeyStopListener(final ActionListener actionListener) {
		if (actionListener == null) {
			return;
		}

		this.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent keyevent) {
				// Stop hard key
				if (keyevent.getKeyCode() == 34) {
					reportActivity("stop key press");
					RicohUtils.keyPressBeep(BaseDialog.this);
					actionListener.actionPerformed(new ActionEvent(this));
				}
			}

			public void keyReleased(KeyEvent keyevent) {
				// DO nothing
			}

			public void keyTyped(KeyEvent keyevent) {
				// DO nothing
			}
		});
	}

	/**
	 * Builds a new object on each call, so changing one caller's colour does not affect another's.
	 */
	protected static AttributeColor newAttributeColor(Color fg, Color bg) {
		AttributeColor ac = new AttributeColor();
		ac.setColor(AttributeColor.Attribute.FG, fg);
		ac.setColor(AttributeColor.Attribute.BG, bg);
		return ac;
	}

	/**
	 * A new red-on-background colour each time; the footer status label uses it.
	 */
	protected static AttributeColor getErrorColor() {
		return newAttributeColor(Color.RED, BACKGROUND_COLOR);
	}

	public Label getFooterStatus() {
		return _footerStatus;
	}

	public String toString() {
		String s = super.toString();
		final String PACKAGE = "biz.brarorex.ricohmfd.gui.";
		// When the inherited text starts with this package name, the name is removed, which keeps
		// the log lines that use it short.
		if (s.startsWith(PACKAGE)) {
			return s.substring(PACKAGE.length());
		} else {
			return s;
		}
	}

	/**
	 * Returns a string of the given width, and the greatest length that fits,
	 * abbreviating the string and optionally appending an ellipsis.
	 * 
	 * @param s
	 *            the string to abbreviate
	 * @param displayWidth
	 *            the number of single-width character positions the string will
	 *            occupy
	 * @param useEllipsis
	 *            append an ellipsis to the string if it has to be abbreviated
	 * @see #getDisplayWidth
	 */
	public static String abbreviate(String s, int displayWidth,
			boolean useEllipsis) {
		// Example: "Hello World" (11 columns) at displayWidth 8 with an ellipsis leaves 5 columns,
		// giving "Hello...". When the ellipsis leaves no columns, one leading character is kept.
		int width = getDisplayWidth(s);
		if (width <= displayWidth) {
			return s;
		}
		String ellipsis = useEllipsis ? ELLIPSIS : "";
		int available = displayWidth - ellipsis.length();
		int endIndex = 1;
		if (available > 0) {
			endIndex = getEndIndexForDisplayWidth(s, available);
		}
		return s.substring(0, endIndex) + ellipsis;
	}

	/**
	 * Returns a string of the given width with the string centered, padding
	 * with spaces.
	 * 
	 * @param s
	 *            the string to center horizontally
	 * @param displayWidth
	 *            the number of single-width character positions the string will
	 *            occupy
	 * @see #getDisplayWidth
	 */
	public static String center(String s, int displayWidth) {
		// Any odd padding column goes on the right: "abc" in 8 columns gets 2 spaces on the left
		// and 3 on the right. commons-lang repeat returns "" for a negative count, so text wider
		// than the target comes back unpadded.
		int width = getDisplayWidth(s);
		int padding = displayWidth - width;
		int leftPadding = padding / 2;
		int rightPadding = padding - leftPadding;
		return StringUtils.repeat(" ", leftPadding) + s
				+ StringUtils.repeat(" ", rightPadding);
	}

	public static void centerLines(LabelArea labelArea, int width) {
		// Each pass removes row 0 and appends its centred form at the end, so the row count stays
		// the same, and after getRows passes every row has been centred once, in its original
		// order.
		for (int i = 0; i < labelArea.getRows(); i++) {
			String centeredText = center(labelArea.getText(0).trim(),
					calcWidthInChars(width));
			labelArea.removeText(0);
			labelArea.addText(centeredText);
		}
	}

	/**
	 * Example: two double-width characters followed by one ASCII letter have a length of 3 and a
	 * width of 3+2 = 5.
	 */
	public static int getDisplayWidth(String s) {
		int width = s.length();
		for (int index = 0; index < s.length(); ++index) {
			if (isDoubleWidth(s.charAt(index))) {
				++width;
			}
		}
		return width;
	}

	/** Pads the string on the right to the given display width. */
	public static String rightPad(String s, int displayWidth) {
		// If the string is already wider than displayWidth, repeat gets a negative count and
		// nothing is appended.
		return s + StringUtils.repeat(" ", displayWidth - getDisplayWidth(s));
	}

	/**
	 * Returns the index of the first character that would push past displayWidth. Example: two
	 * ASCII letters then a double-width character with displayWidth 3 return 2, because the
	 * running width goes 1, 2, 4. Returns the full length if everything fits.
	 */
	private static int getEndIndexForDisplayWidth(String s, int displayWidth) {
		int width = 0;
		for (int index = 0; index < s.length(); ++index) {
			width += isDoubleWidth(s.charAt(index)) ? 2 : 1;
			if (width > displayWidth) {
				return index;
			}
		}
		return s.length();
	}

	/**
	 * Returns true if the character takes a double-width space.
	 */
	private static boolean isDoubleWidth(char c) {
		if (c >= 0x3000 && c <= 0x9fff) { // CJK Symbols and Punctuation,
			// Hiragana, Katakana, Bopomofo, Hangul Compatibility Jamo, Kanbun,
			// CJK Ideographs
			return true;
		}
		if (c >= 0xff01 && c <= 0xff60) { // Fullwidth Forms
			return true;
		}
		if (c >= 0xffe0 && c <= 0xffe6) { // Fullwidth signs
			return true;
		}
		if (c >= 0x0400 && c <= 0x04ff) { // Cyrillic
			return true;
		}
		return false;
	}

	/**
	 * A greedy wrap on whitespace, where every word is followed by a space that counts as one
	 * column. Example: "aaa bbb ccc" at width 7 builds "aaa " (4), then "aaa bbb " (4+3 = 7 fits,
	 * then 8 with the space); "ccc" would give 8+3 > 7, so a newline is added, giving "aaa bbb
	 * \nccc ".
	 */
	private static String wrap(String s, int displayWidth) {
		String[] words = StringUtils.split(s);
		StringBuffer wrappedLine = new StringBuffer(s.length() + 32);
		int lineDisplayWidth = 0;
		for (int index = 0; index < words.length; ++index) {
			String word = words[index];
			int wordDisplayWidth = getDisplayWidth(word);
			// A word that does not fit on an empty line is cut at displayWidth columns and the
			// rest carries on. Example: a 25-column word at width 20 puts 20 columns on one line
			// and 5 on the next.
			while (lineDisplayWidth + wordDisplayWidth > displayWidth) {
				if (lineDisplayWidth == 0) {
					int endIndex = getEndIndexForDisplayWidth(word,
							displayWidth);
					String part = word.substring(0, endIndex);
					wrappedLine.append(part);
					word = word.substring(endIndex);
					wordDisplayWidth = getDisplayWidth(word);
				}
				wrappedLine.append('\n');
				lineDisplayWidth = 0;
			}
			wrappedLine.append(word);
			lineDisplayWidth += wordDisplayWidth;
			if (index < words.length) {
				wrappedLine.append(' ');
				++lineDisplayWidth;
			}
		}
		return wrappedLine.toString();
	}

}
