package biz.brarorex.pcng.util.swing;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General swing utilities.
 * 
 */
public final class SwingUtils {
  private final static Logger logger = LoggerFactory
      .getLogger(SwingUtils.class);

  private SwingUtils() {}

  /**
   * Only the language is checked, ignoring country, so every Chinese, Japanese and Korean locale
   * matches.
   */
  public static boolean isLocaleThatHasFontDisplayProblems() {
    final String langCode =
        Locale.getDefault().getLanguage().toLowerCase();
    return "zh".equals(langCode) || "ja".equals(langCode)
        || "ko".equals(langCode);
  }

  /**
   * Runs on the EDT and waits for completion. WinLAF is used only on Windows in non-CJK locales;
   * otherwise the system look and feel is used. If both fail, the current look and feel stays.
   */
  public static void setupSystemLookAndFeel() {
    runOnEventThread(new Runnable() {
      @Override
      public void run() {
        boolean winLAFEnabled = false;
        if (SystemUtils.IS_OS_WINDOWS && !isLocaleThatHasFontDisplayProblems()) {
          try {
            UIManager
                .setLookAndFeel("net.java.plaf.windows.WindowsLookAndFeel");
            winLAFEnabled = true;
          } catch (Throwable t) {
            logger.debug("Could not enable WinLAF, falling back to system LAF.");
          }

        }

        if (!winLAFEnabled) {
          try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
          } catch (Throwable t) {
            logger.debug("Could not enable system LAF, using default LAF.");
          }
        }
      }
    }, true);

  }

  public static void addEscapeKeyHandler(JComponent component,
      final ActionListener actionListener) {

    KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

    Action escapeAction = new AbstractAction("escape") {

      private static final long serialVersionUID = 4995949603013461434L;

      @Override
      public void actionPerformed(ActionEvent e) {
        actionListener.actionPerformed(e);
      }
    };

    // WHEN_IN_FOCUSED_WINDOW makes Escape fire whenever any component in the window has focus. The
    // action name "escape" links both maps, so a second call on the same component replaces the
    // first handler.
    component
        .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            stroke, escapeAction.getValue(Action.NAME));
    component.getActionMap().put(escapeAction.getValue(Action.NAME),
        escapeAction);
  }

  public static void changeDefaultFontSizes(final double scale) {
    runOnEventThread(new Runnable() {

      @Override
      public void run() {
        UIDefaults defaults = UIManager.getDefaults();
        for (Object key : Collections.list(defaults.keys())) {
          try {
            Object value = defaults.get(key);
            if (value instanceof Font) {
              // Clearing the override first makes the scale apply to the look-and-feel's base
              // font, so repeated calls do not compound. For example, two calls with 1.5 leave a
              // 12pt font at 18pt, not 27pt.
              UIManager.put(key, null);
              Font font = UIManager.getFont(key);
              if (font != null) {
                float size = font.getSize2D();
                // A FontUIResource lets a later look-and-feel change replace the font.
                UIManager.put(key, new FontUIResource(font
                    .deriveFont((float) (size * scale))));
              }
            }
          } catch (Exception e) {
            // A failing key is logged and skipped, and the remaining keys are still scaled.
            logger.warn("Could not scale font for UI key: {}", key, e);
          }
        }
      }
    }, true);

  }

  /**
   * Get a clone of the supplied colour, but with the specified alpha.
   * 
   * @param baseColor
   *          Base for the new Color
   * @param alpha
   *          The alpha value for the new Color.
   * @return The Color.
   */
  public static Color getColorWithAlpha(Color baseColor, float alpha) {
    // Components are floats from 0 to 1, so alpha must also be within 0..1 or the Color
    // constructor throws.
    float[] rgb = baseColor.getRGBComponents(null);
    return new Color(rgb[0], rgb[1], rgb[2], alpha);
  }

  /**
   * Creates a JDialog whose contents is a JOptionPane and ensures that, like
   * JOptionPane, it is always on top.
   * 
   * 
   * @param title
   *          The title of the dialog to apper
   * @param message
   *          The message.
   * @param messageType
   *          The JOptionPane message type.
   * @return A JDialog wrapping a JOptionPane
   */
  public static JDialog createAlwaysOnTopOkDialog(final String title,
      final String message, final int messageType) {
    final JOptionPane pane =
        new JOptionPane(message, messageType);
    // With a null parent the dialog gets a default frame and is centred on screen. The caller must
    // make it visible.
    final JDialog dialog = pane.createDialog(null, title);
    dialog.setAlwaysOnTop(true);
    return dialog;
  }

  /**
   * Attempts to the set the alpha translucency for a Window. This uses
   * com.sun.awt.AWTUtilities.setWindowOpacity(window, alpha) if possible, and
   * on Mac falls back to the "Window.alpha" client property of a JFrame.
   * 
   * If this fails, it will degrade gracefully by doing nothing.
   * 
   * @param win
   *          The window to set
   * @param alpha
   *          The alpha opacity, 0.0f for invisible, 1.0f for completely
   *          opaque.
   * @return true if it succeeded, otherwise false.
   */
  public static boolean setWindowAlpha(Window win, float alpha) {
    boolean success = false;
    // first try com.sun.awt.AWTUtilities method
    try {
      // Looked up by reflection so this runs on JVMs without that class. Any failure falls through
      // to the Mac attempt.
      Class<?> awtutil = Class.forName("com.sun.awt.AWTUtilities");
      Method setWindowOpaque = awtutil.getMethod("setWindowOpacity",
          new Class<?>[] { Window.class, float.class });
      setWindowOpaque.invoke(null, new Object[] { win, alpha });
      success = true;
    } catch (Exception ignore) {}

    // The Mac fallback only applies to a JFrame; any other window type returns false.
    if (!success && SystemUtils.IS_OS_MAC) {
      // try run on mac method
      try {
        if (win instanceof JFrame) {
          ((JFrame) win).getRootPane().putClientProperty("Window.alpha", alpha);
          success = true;
        }
      } catch (Exception ignore) {}
    }
    return success;
  }

  /**
   * Ensure the supplied image uses the same colour model as the default screen
   * device.
   * 
   * @param image
   * @return The supplied image if already compatible, otherwise a compatible
   *         copy.
   */
  public static BufferedImage toCompatibleImage(BufferedImage image) {
    GraphicsConfiguration graphicsConfig = GraphicsEnvironment
        .getLocalGraphicsEnvironment().getDefaultScreenDevice()
        .getDefaultConfiguration();
    
    // A compatible image is returned as the same instance, so callers must not assume they have a
    // copy.
    if (image.getColorModel().equals(graphicsConfig.getColorModel()))
    {
      return image;
    }
    
    // Translucent is the fallback when the image's own transparency cannot be read.
    int transparency = Transparency.TRANSLUCENT;
    try {
      transparency = image.getTransparency();
    } catch (Throwable ignore) {}
    BufferedImage compatibleImage = graphicsConfig.createCompatibleImage(image
        .getWidth(), image.getHeight(), transparency);
    Graphics g = compatibleImage.getGraphics();
    g.drawImage(image, 0, 0, null);
    g.dispose();
    return compatibleImage;
  }

  /**
   * Determines if the supplied JButton should be opaque, based on windows
   * theming. If themes are active, it should not be opaque, but without themes
   * is should. If the current L&F is not a Windows L&F, the button is left
   * unchanged.
   * <p>
   * Runs on the EDT.
   * 
   * @param button
   *          The button to be tested.
   */
  public static void setOpaqueIfRequired(final JButton button) {
    runOnEventThread(new Runnable() {
      @Override
      public void run() {
        // Only on windows is opaque taken into account
        // needs to be accessed with reflection to avoid
        // classloading this class on other platforms
        try {
          Class<?> windowsLookAndFeel =
              Class.forName("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
          LookAndFeel laf = UIManager.getLookAndFeel();
          if (windowsLookAndFeel.isInstance(laf)) {
            // we are on windows, now need to know if the user has
            // theming active...
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            // A missing or false themeActive property makes the button opaque; only an explicit
            // true makes it non-opaque.
            button.setOpaque(!Boolean.TRUE.equals(toolkit
                .getDesktopProperty("win.xpstyle.themeActive")));
          }
        } catch (Exception e) {
          logger
              .debug("Unable to determine graphics environment. Defaulting to non-opaque button.");
          button.setOpaque(false);
        }
      }
    }, true);

  }

  /**
   * Execute the supplied runnable on the AWT event thread, either immediately
   * if call is already on the EDT, otherwise either using
   * {@link SwingUtilities#invokeAndWait(Runnable)} or
   * {@link SwingUtilities#invokeLater(Runnable)}.
   * 
   * This method will not throw exceptions, as failure to execute the runnable
   * is not suitable to be handled externally by users.
   * 
   * @param runnable
   *          The runnable to be run.
   * @param andWait
   *          If true, this method will not return until the runnable has
   *          completed. If false, this method will return immediately after
   *          being placed on the EDT queue.
   */
  public static void runOnEventThread(Runnable runnable, boolean andWait) {
    // On the EDT the runnable runs inline before returning, even when andWait is false.
    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
    } else {
      try {
        if (andWait) {
          SwingUtilities.invokeAndWait(runnable);
        } else {
          SwingUtilities.invokeLater(runnable);
        }
      } catch (InterruptedException ie) {
        // Really can't be handled, and any cascading code to deal with error
        // from here would be very noisey
        Thread.currentThread().interrupt();
      } catch (InvocationTargetException ite) {
        // If we are executing code that throws an exception to here, we really
        // can't do anything intelligent about it.
        logger.error(ite.getMessage(), ite);
      }
    }
  }

}
