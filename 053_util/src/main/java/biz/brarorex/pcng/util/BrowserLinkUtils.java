/*
 * Opens a URL in the system browser, first through java.awt.Desktop and then through a platform
 * fallback. The fallback is the BrowserLauncher library on non-Windows systems and on Windows 95,
 * 98 and ME, and rundll32 with url.dll on other Windows versions. Desktop is reached through
 * reflection, so this class still loads and falls back on runtimes that lack it. Both fallbacks
 * start a new thread to launch the browser, so openBrowser returns without waiting, and errors
 * there are logged, not thrown.
 */
package biz.brarorex.pcng.util;

import edu.stanford.ejalbert.BrowserLauncher;
import edu.stanford.ejalbert.BrowserLauncherRunner;
import edu.stanford.ejalbert.exceptionhandler.BrowserLauncherErrorHandler;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;

import net.sf.wraplog.AbstractLogger;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Opens URLs in the system web browser.
 */
public final class BrowserLinkUtils {
  
  /**
   * Also used by the anonymous classes below, including the adapter that forwards
   * BrowserLauncher's own log messages.
   */
  private static final Log logger = LogFactory.getLog(BrowserLinkUtils.class);
  
  
  private BrowserLinkUtils() {}

  
  public static void openBrowser(String url) {
    logger.debug("Open browser: " + url);
    // Returns only when the browse call ran without error; every other outcome falls through to a
    // platform fallback.
    if (tryOpenBrowserWithJavaDesktop(url)) {
      return;
    }
    if (!SystemUtils.IS_OS_WINDOWS) {
      openBrowserUsingBL2(url);
    } else {
      if (SystemUtils.IS_OS_WINDOWS_ME || SystemUtils.IS_OS_WINDOWS_98 || SystemUtils.IS_OS_WINDOWS_95) {
        openBrowserUsingBL2(url);
      } else {
        openBrowserUsingUrlDLL(url);
      }
    }
  }
  
  
  /**
   * The first try covers finding Desktop and its methods, and the second covers parsing the URI
   * and browsing. Either failure returns false, so a URL that is not a valid URI also reaches a
   * fallback.
   */
  private static boolean tryOpenBrowserWithJavaDesktop(String url) {
    
    Object desktop = null;
    Method browseMethod = null;
    try {
      Class<?> desktopClass = Class.forName("java.awt.Desktop");
      Method isSupportedMethod = desktopClass.getMethod("isDesktopSupported");
      // Static methods are invoked with a null target, and the Boolean result is unboxed for the
      // test.
      if (!(Boolean) isSupportedMethod.invoke(null, (Object[]) null)) {
        logger.debug("Java 'desktop' not supported.");
        return false;
      }
      Method getDesktopMethod = desktopClass.getMethod("getDesktop");
      desktop = getDesktopMethod.invoke(null, (Object[]) null);
      browseMethod = desktopClass.getMethod("browse", URI.class);
    } catch (Exception e) {
      logger.debug("Java 'desktop' support not available.", e);
      return false;
    }
    
    try {
      URI uri = new URI(url);
      browseMethod.invoke(desktop, uri);
      return true;
    } catch (Exception e) {
      logger.debug("Cannot open URL with Java 'desktop': " + e.getMessage(), e);
      return false;
    }
  }
  
  
  private static void openBrowserUsingBL2(String url) {
    try {
      logger.debug("Try opening with link with BrowserLauncher");
      BrowserLauncher launcher = new BrowserLauncher(new AbstractLogger() {
        // Levels: 3 = error, 2 = warn, 1 = info, below = debug
        protected void reallyLog(int aLevel, String aMessage, Throwable aT) throws Exception {
          aMessage = "BrowserLauncher: " + aMessage;
          if (aLevel >= 3) {
            logger.error(aMessage, aT);
          } else if (aLevel >= 2) {
            logger.warn(aMessage, aT);
          } else if (aLevel >= 1) {
            logger.info(aMessage, aT);
          } else {
            logger.debug(aMessage, aT);
          }
        }
      });
      // The runner does the launch on the thread started below and reports failures only to this
      // handler, which logs them.
      BrowserLauncherRunner runner = new BrowserLauncherRunner(launcher, url, new BrowserLauncherErrorHandler() {
        public void handleException(Exception e) {
          logger.error("Error launching browser: " + e.getMessage(), e);
        }
      });
      Thread launcherThread = new Thread(runner);
      launcherThread.start();
    } catch (Exception e) {
      logger.error("Error initializing BrowserLauncher: " + e.getMessage(), e);
    }
  }
  
  
  private static void openBrowserUsingUrlDLL(String url) {
    Runnable runnable = new Runnable() {
      public void run() {
        try {
          logger.debug("Try opening URL with rundll32: " + url);
          // exec(String) splits the command on whitespace, so the URL reaches rundll32 as one
          // argument only if it has no spaces.
          Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
        } catch (IOException e) {
          logger.error("Error opening URL with rundll32: " + e.getMessage(), e);
        }
      }
    };
    Thread launcherThread = new Thread(runnable);
    launcherThread.start();
  }

}
