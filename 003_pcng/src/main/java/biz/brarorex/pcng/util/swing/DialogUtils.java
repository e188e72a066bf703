package biz.brarorex.pcng.util.swing;

import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.concurrent.Threads;

import java.awt.Component;
import java.awt.Font;
import java.awt.Toolkit;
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

/**
 * Utility methods for dialog based construct handling.
 * 
 */
public final class DialogUtils {
  private final static Logger logger = LoggerFactory.getLogger(DialogUtils.class);

  private DialogUtils() {}

  /**
   * Show an info message dialog, with the application name as the title
   * prefix. Blank messages are not shown.
   * 
   * @param parentComponent
   * @param title
   * @param message
   */
  public static void showInformationMessageDialog(
      @Nullable Component parentComponent, String title, String message) {
    logger.debug("Show info msg: {}", message);
    // Only the info dialog skips blank messages; warning and error dialogs are shown regardless.
    // The message is logged before this check, so skipped messages still appear in the log.
    if (StringUtils.isBlank(message)) { return; }
    JOptionPane pane =
        new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE);
    // createDialog returns a modal dialog, so setVisible below blocks until the user dismisses it.
    JDialog frame = pane.createDialog(parentComponent, prefixAppName(title));
    frame.setAlwaysOnTop(true);
    // Centring on screen replaces the position relative to the parent that createDialog applied.
    centreFrame(frame);
    frame.setVisible(true);
    frame.dispose();
    logger.debug("completed show message");
  }

  /**
   * Show a warning message dialog, with the application name as the title
   * prefix.
   * 
   * @param parentComponent
   * @param title
   * @param message
   */
  public static void showWarningMessageDialog(
      @Nullable Component parentComponent, String title, String message) {

    logger.debug("Show warn msg: {}", message);

    JOptionPane pane = new JOptionPane(message, JOptionPane.WARNING_MESSAGE);
    JDialog frame = pane.createDialog(parentComponent, prefixAppName(title));
    frame.setAlwaysOnTop(true);
    centreFrame(frame);
    frame.setVisible(true);
    frame.dispose();
    logger.debug("completed show message");
  }

  /**
   * Show an error message dialog, with the application name as the title
   * prefix.
   * 
   * @param parentComponent
   * @param title
   * @param message
   */
  public static void showErrorMessageDialog(
      @Nullable Component parentComponent, String title, String message) {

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
   * A blank title gives just the application name. Otherwise the result is, for example, "AppName
   * - Login". If the name cannot be obtained, the raw title is returned, possibly blank.
   */
  private static String prefixAppName(String title) {
    try {
      final String appName =
          ApplicationInfo.getInstance().getApplicationName();
      if (StringUtils.isBlank(title)) {
        return appName;
      } else {
        return appName + " - " + title;
      }
    } catch (Exception e) {
      return title;
    }
  }

  /**
   * Display a yes/no option dialog to the user.
   * 
   * @param parent
   * @param title
   *          The title to display for the dialog.
   * @param message
   *          The question to display.
   * @return JOptionPane.YES_OPTION or JOptionPane.NO_OPTION depending on the
   *         result, or JOptionPane.CLOSED_OPTION if the dialog was closed.
   */
  public static int showYesNoDialog(Component parent, String title,
      String message) {
    // Unlike the message dialogs, the title gets no app-name prefix and the dialog is not set
    // always-on-top.
    JOptionPane pane =
        new JOptionPane(message, JOptionPane.WARNING_MESSAGE,
            JOptionPane.YES_NO_OPTION);
    JDialog frame = pane.createDialog(parent, title);
    centreFrame(frame);
    frame.setVisible(true);
    frame.dispose();
    // Read only after the modal dialog has closed, when the pane holds the user's choice.
    return getOptionPaneReturnValue(pane);
  }

  /*
   * Based on JOptionPane.optionDialog method.
   * 
   * @param pane
   * 
   * @return
   */
  private static int getOptionPaneReturnValue(JOptionPane pane) {
    Object selectedValue = pane.getValue();

    // No value means the dialog was closed without pressing a button.
    if (selectedValue == null)
      return JOptionPane.CLOSED_OPTION;
    Object options[] = pane.getOptions();
    // With the default YES/NO buttons there is no options array, and the value is already the
    // Integer option code.
    if (options == null) {
      if (selectedValue instanceof Integer)
        return ((Integer) selectedValue).intValue();
      return JOptionPane.CLOSED_OPTION;
    }
    int maxCounter = options.length;
    // With custom options, the result is the index of the chosen option.
    for (int counter = 0; counter < maxCounter; counter++) {
      if (options[counter].equals(selectedValue))
        return counter;
    }
    return JOptionPane.CLOSED_OPTION;
  }

  /**
   * Lays out a window to be centered on the primary monitor.
   * 
   * @param frame
   *          The window to center
   */
  public static void centreFrame(Window frame) {
    frame.setLocationRelativeTo(null);
  }

  /**
   * Set label text explicitly handling some font display problems on Asian
   * languages under windows.
   * 
   * The Chinese, Japanese, and Korean languages have a problem with displaying
   * some bracket and quote symbols in text. This avoids the problem by changing
   * the font to one that does not have this problem. This needs to be tested to
   * be confirmed for as many dialogs as possible.
   * 
   * @param label
   * @param text
   */
  public static void setTextHandlingFontDisplayProblems(final JLabel label,
      final String text) {
    final Font currentFont = label.getFont();
    // The font is swapped at most once; a label already in SansSerif, compared case-insensitively,
    // is left alone.
    if (!("SansSerif".equalsIgnoreCase(currentFont.getName()))) {
      if (containsNonLatinChars(text)
          || SwingUtils.isLocaleThatHasFontDisplayProblems()) {
        logger.debug("Problem Font detected. Setting to SansSerif");
        label.setFont(new Font("SansSerif", currentFont.getStyle(),
            currentFont.getSize()));
      }
    }
    label.setText(text);
  }

  /**
   * Any code point above 255 except 8364 counts as non-Latin. For example, 233 (é) passes, while
   * 20013 (a CJK ideograph) returns true.
   */
  private static boolean containsNonLatinChars(String s) {
    for (int i = 0; i < s.length(); i++) {
      int codePoint = s.codePointAt(i);
      if (codePoint < 0) {
        return true;
      }
      if (codePoint > 255 && codePoint != 8364) {
        // 8364 is the euro sign. (A valid char for win1252 char set.)
        return true;
      }
    }
    return false;
  }

  /**
   * Keeps the window above all others, or releases it. Where the platform cannot keep a window
   * on top, asking for it brings the window to the front instead, and releasing it does nothing.
   * 
   * @param window
   * @param alwaysOnTop
   */
  public static void setAlwaysOnTop(Window window, boolean alwaysOnTop) {
    if (hasSetAlwaysOnTop()) {
      window.setAlwaysOnTop(alwaysOnTop);
    } else if (alwaysOnTop) {
      // No 'always on top'... just get in-focus
      window.toFront();
    }
  }

  /**
   * @return true if the platform can keep a window on top of all others.
   */
  public static boolean hasSetAlwaysOnTop() {
    return Toolkit.getDefaultToolkit().isAlwaysOnTopSupported();
  }

  /**
   * Force the repaint of the supplied window once it is opened, by growing
   * its width by one pixel after a short delay.
   * 
   * @param window
   */
  public static void forceRepaintAfterOpened(final Window window) {
    window.addWindowListener(new WindowAdapter() {
      @Override
      public void windowOpened(WindowEvent e) {
        final String windowId = window.getClass().getSimpleName();
        // After a 500ms delay the width grows by one pixel. This happens every time the window
        // fires windowOpened.
        final long delay = 500l;
        logger.debug("{} opened, force repaint in {}ms", windowId, delay);
        Threads.start("force-repaint-" + windowId, new Runnable() {
          @Override
          public void run() {
            try {
              Thread.sleep(delay);
            } catch (InterruptedException e1) {}
            logger.debug("Force repaint");
            SwingUtilities.invokeLater(new Runnable() {
              @Override
              public void run() {
                window.setSize(window.getWidth() + 1, window.getHeight());
              }
            });
          }
        });

      }
    });
  }

}
