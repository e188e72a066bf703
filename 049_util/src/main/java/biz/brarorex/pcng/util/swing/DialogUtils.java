/*
 * Shows Swing message and yes/no dialogs and adjusts label fonts and window painting. Each dialog
 * is built from a JOptionPane, titled through prefixAppName, and centred on screen. setVisible
 * then blocks until the modal dialog closes, after which it is disposed. showYesNoDialog turns the
 * pane's chosen value into an option index via getOptionPaneReturnValue.
 */
package biz.brarorex.pcng.util.swing;

import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.concurrent.Threads;

import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.annotation.Nullable;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DialogUtils {

	private static final Logger logger = LoggerFactory.getLogger(DialogUtils.class);

	private DialogUtils() {
	}

	public static void showInformationMessageDialog(@Nullable Component parentComponent, String title, String message) {
		logger.debug("Show info msg: {}", message);

		// Only the information dialog skips blank messages; the warning and error variants always
		// show.
		if (StringUtils.isBlank(message)) {
			return;
		}

		JOptionPane pane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE);
		JDialog frame = pane.createDialog(parentComponent, prefixAppName(title));
		frame.setAlwaysOnTop(true);
		centreFrame(frame);
		frame.setVisible(true);
		frame.dispose();
		logger.debug("completed show message");
	}

	public static void showWarningMessageDialog(@Nullable Component parentComponent, String title, String message) {
		logger.debug("Show warn msg: {}", message);

		JOptionPane pane = new JOptionPane(message, JOptionPane.WARNING_MESSAGE);
		JDialog frame = pane.createDialog(parentComponent, prefixAppName(title));
		frame.setAlwaysOnTop(true);
		centreFrame(frame);
		frame.setVisible(true);
		frame.dispose();
		logger.debug("completed show message");
	}

	public static void showErrorMessageDialog(@Nullable Component parentComponent, String title, String message) {
		logger.debug("Show error msg: {}", message);

		JOptionPane pane = new JOptionPane(message, JOptionPane.ERROR_MESSAGE);
		JDialog frame = pane.createDialog(parentComponent, prefixAppName(title));
		centreFrame(frame);
		frame.setAlwaysOnTop(true);
		frame.setVisible(true);
		frame.dispose();
		logger.debug("completed show message");
	}

	/**
	 * A blank title gives just the application name; otherwise the result is e.g. "App -
	 * Settings". Any exception from ApplicationInfo falls back to the bare title.
	 */
	private static String prefixAppName(String title) {

		try {
			String appName = ApplicationInfo.getInstance().getApplicationName();
			if (StringUtils.isBlank(title)) {
				return appName;
			}

			return appName + " - " + title;
		} catch (Exception e) {
			return title;
		}
	}

	/**
	 * @return the index of the selected option, or JOptionPane.CLOSED_OPTION
	 */
	public static int showYesNoDialog(Component parent, String title, String message) {

		// modal dialog - do not return until user responds
		JOptionPane pane = new JOptionPane(message, JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION);
		// Unlike the message dialogs, the title is used as given, without the application name
		// prefix.
		JDialog frame = pane.createDialog(parent, title);
		centreFrame(frame);
		frame.setVisible(true);
		frame.dispose();

		return getOptionPaneReturnValue(pane);
	}

	/**
	 * A null value means the window was closed without choosing. When no custom options are set,
	 * as with YES_NO_OPTION, the value is the Integer for the pressed button. Otherwise the result
	 * is the index of the matching option.
	 */
	private static int getOptionPaneReturnValue(JOptionPane pane) {

		Object selectedValue = pane.getValue();
		if (selectedValue == null) {
			return JOptionPane.CLOSED_OPTION;
		}

		Object[] options = pane.getOptions();
		if (options == null) {
			if (selectedValue instanceof Integer) {
				return ((Integer) selectedValue).intValue();
			}

			return JOptionPane.CLOSED_OPTION;
		}

		int maxCounter = options.length;
		for (int counter = 0; counter < maxCounter; counter++) {
			if (options[counter].equals(selectedValue)) {
				return counter;
			}
		}

		return JOptionPane.CLOSED_OPTION;
	}

	public static void centreFrame(Window frame) {
		// Passing null to setLocationRelativeTo centres the window on the screen.
		frame.setLocationRelativeTo(null);
	}

	public static void setTextHandlingFontDisplayProblems(JLabel label, String text) {
		Font currentFont = label.getFont();
		// The font is replaced only if it is not already SansSerif, and its style and size are
		// kept.
		if (!currentFont.getName().equalsIgnoreCase("SansSerif")
				&& (containsNonLatinChars(text) || SwingUtils.isLocaleThatHasFontDisplayProblems())) {
			logger.debug("Problem Font detected. Setting to SansSerif");
			label.setFont(new Font("SansSerif", currentFont.getStyle(), currentFont.getSize()));
		}
		label.setText(text);
	}

	/**
	 * Scans each char index and returns true for the first code point above 255 other than 8364.
	 * So "café" gives false, while any Cyrillic or CJK character gives true.
	 */
	private static boolean containsNonLatinChars(String s) {

		for (int i = 0; i < s.length(); i++) {
			int codePoint = s.codePointAt(i);
			if (codePoint < 0) {
				return true;
			}
			if (codePoint > 255 && codePoint != 8364) { // Euro
				return true;
			}
		}
		return false;
	}

	/**
	 * Once the window has opened, waits briefly and then widens it by one pixel
	 * to force a repaint.
	 */
	public static void forceRepaintAfterOpened(final Window window) {
		// The delay runs on a separate thread so the event thread is not blocked. An interrupted
		// sleep still goes on to resize. The resize runs on the event thread, and each open makes
		// the window one pixel wider.
		window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {

				final String windowId = window.getClass().getSimpleName();
				final long delay = 500;
				
				logger.debug("{} opened, force repaint in {}ms", windowId, delay);
				Threads.start("force-repaint-"+windowId, () -> {
					
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e1) {
					}
					logger.debug("Force repaint");
					SwingUtilities.invokeLater(() -> window.setSize(window.getWidth() + 1, window.getHeight()));
				});
			}
		});
	}

}
