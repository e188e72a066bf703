package biz.brarorex.ricohmfd.utils;

import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.gui.BaseDialog;
import biz.brarorex.ricohmfd.snmp.RicohSNMPReader;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.velralio.dsdk.auth.Credential;
import jp.co.velralio.dsdk.auth.ExtApplicationPermission;
import jp.co.velralio.dsdk.auth.FunctionPermission;
import jp.co.velralio.dsdk.panel.Buzzer;
import jp.co.velralio.dsdk.panel.Component;
import jp.co.velralio.dsdk.panel.Container;
import jp.co.velralio.dsdk.panel.Frame;
import jp.co.velralio.dsdk.panel.Label;
import jp.co.velralio.dsdk.panel.Language;
import jp.co.velralio.dsdk.panel.PanelMode;
import jp.co.velralio.dsdk.panel.SoftKeyboard;
import jp.co.velralio.dsdk.panel.SoftKeyboardOpenException;
import jp.co.velralio.dsdk.panel.Text;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.KeyAdapter;
import jp.co.velralio.dsdk.panel.event.KeyEvent;
import jp.co.velralio.dsdk.panel.event.KeyListener;
import jp.co.velralio.dsdk.system.LockMachineState;
import jp.co.velralio.dsdk.xlet.UnavailableContainerException;
import jp.co.velralio.dsdk.xlet.XletContext;
import jp.co.velralio.dsdk.xlet.XletStateChangeException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Static helpers for the panel and device. Features that exist only on some SDK versions are
 * reached by reflection, and their failures are logged rather than thrown, so the same code runs
 * on older devices.
 */
public class RicohUtils
{
    final static Logger logger = Logger.getLogger(RicohUtils.class);

    private RicohUtils()
    {
    }

    private static final LockMachineState _lockMachineState = LockMachineState.getInstance();
    private static final boolean RUNNING_IN_EMULATOR;

    /**
     * Both conditions are required: a Windows OS name and a non-blank emulator.home property. A
     * missing os.name gives false.
     */
    static
    {
        String osName = System.getProperty("os.name");
        RUNNING_IN_EMULATOR =
            (osName != null && osName.toLowerCase().indexOf("windows") >= 0 && StringUtils
                .isNotBlank(System.getProperty("emulator.home")));
    }

    /**
     * Every lock and unlock call passes this same key, so an unlock only releases what this class
     * locked. Changing it for one call would leave the matching lock held.
     */
    private static final String LOCK_STATE_KEY = RicohUtils.class.toString();

    /**
     * @return true if running in an emulator, false if not.
     */
    public static boolean runningInEmulator()
    {
        return RUNNING_IN_EMULATOR;
    }

    /**
     * Get the major version of the SDK.
     * 
     * @return an array of 2 integers. The first is the major version and the
     *         second is the minor version (1.1, 1.5, 2.0 etc). If unable to
     *         detect the SDK version it is assumed to be {1, 0}.
     */
    public static int[] getSDKVersion()
    {
        // A null property throws inside the try and gives {1, 0}. Examples: "2.0" gives {2, 0} and
        // "10" gives {10, 0}. Major is assigned before minor is parsed, so "12.a" or "10.1.2" give
        // {12, 0} and {10, 0}.
        String dsdkVer = System.getProperty("dsdk.dsdk.version");
        int majorVer = 1;
        int minorVer = 0;
        try
        {
            int dotIndex = dsdkVer.indexOf('.');
            if (dotIndex < 0)
            {
                majorVer = Integer.parseInt(dsdkVer);
            }
            else
            {
                majorVer = Integer.parseInt(dsdkVer.substring(0, dotIndex));
                minorVer = Integer.parseInt(dsdkVer.substring(dotIndex + 1, dsdkVer.length()));
            }
        }
        catch (Exception e)
        {
            logger.debug("Unable to parse SDK version '" + dsdkVer + "'");
        }

        logger.debug("Detected SDK version: " + majorVer + "." + minorVer);
        return new int[]{majorVer, minorVer};
    }

    /**
     * @return true if the SDK major version is at least 10, else false.
     */
    public static boolean isAtLeastSdkVersion10()
    {
        // Parses the system property again on every call.
        return getSDKVersion()[0] >= 10;
    }
    
    public static void addKeyListener(KeyListener keyListener)
    {
        try
        {
            logger.debug("Add key listener");
            // OperationPanel is reached only by reflection so this class still loads on SDKs
            // without it. Exceptions from the lookup or the call are logged at info and dropped.
            Class panelClass = Class.forName("jp.co.velralio.dsdk.panel.OperationPanel");
            Method getInstance = panelClass.getMethod("getInstance", null);
            Object panel = getInstance.invoke(null, null);
            Method addKeyListener = panelClass.getMethod("addKeyListener", new Class[] {
                KeyListener.class
            });
            addKeyListener.invoke(panel, new Object[]
            {
                keyListener
            });
        }
        catch (Exception e)
        {
            logger.info("Unable to add key listener (pre-SDK 10?): " + e.getMessage());
        }
    }

    public static void removeKeyListener(KeyListener keyListener)
    {
        try
        {
            logger.debug("Remove key listener");
            Class panelClass = Class.forName("jp.co.velralio.dsdk.panel.OperationPanel");
            Method getInstance = panelClass.getMethod("getInstance", null);
            Object panel = getInstance.invoke(null, null);
            Method removeKeyListener = panelClass.getMethod("removeKeyListener", new Class[] {
                KeyListener.class
            });
            removeKeyListener.invoke(panel, new Object[]
            {
                keyListener
            });
        }
        catch (Exception e)
        {
            logger.info("Unable to remove key listener (pre-SDK 10?): " + e.getMessage());
        }
    }

    /**
     * Switches to the named bookmark. The SDK classes are accessed via
     * reflection.
     * 
     * @param bookmarkName the bookmark name, for example "COPY" or "FAX".
     */
    public static void switchToBookmark(String bookmarkName)
    {
        // The name comparison ignores case, and the first match switches and returns. With no
        // match, or a null bookmarkName, nothing happens beyond debug logging. A bookmark with a
        // null name throws inside the try and is logged.
        try
        {
            logger.debug("Switch to bookmark " + bookmarkName);
            XletContext context = ClientConfig.getInstance().getXletContext();

            Class xletUtilsClass = Class.forName("jp.co.velralio.dsdk.util.app.XletUtils");
            Method getBookmarks = xletUtilsClass.getMethod("getBookmarks", new Class[] {
                    XletContext.class
                });
            List bookmarks = (List) getBookmarks.invoke(null, new Object[]
            {
                context
            });

            Class urlInfoClass = Class.forName("jp.co.velralio.dsdk.util.app.UrlInfo");
            Method getName = urlInfoClass.getMethod("getName", null);

            logger.debug("bookmarks found: " + bookmarks.size());
            for (int index = 0; index < bookmarks.size(); index++)
            {
                Object bookmark = bookmarks.get(index);
                String name = (String) getName.invoke(bookmark, null);
                logger.debug("bookmark " + index + ": name=" + name);
                if (name.equalsIgnoreCase(bookmarkName))
                {
                    Class shortcutClass = Class.forName("jp.co.velralio.dsdk.util.app.Shortcut");
                    Object shortcut = shortcutClass.getConstructor(new Class[]
                    {
                        urlInfoClass
                    }).newInstance(new Object[]
                    {
                        bookmark
                    });
                    Method switchDisplay =
                        xletUtilsClass.getMethod("switchDisplay", new Class[]
                        {
                                XletContext.class,
                            shortcutClass
                        });
                    switchDisplay.invoke(null, new Object[]
                    {
                        context, shortcut
                    });
                    return;
                }
            }
        }
        catch (Exception e)
        {
            logger.info("Bookmark switch not possible (pre-SDK 11?): " + e.getMessage(), e);
        }
    }

    /**
     * Switch to an OOTB screen.
     * 
     * @param screen the OOTB screen name e.g. 'COPY'. The value of these
     *            strings can be found in {@link Screen}.
     * @throws Exception if the switch display call itself fails.
     */
    public static void switchToScreen(String screen) throws Exception
    {
        // screen must be the exact name of a public static field on AppType, as listed in Screen.
        // An unknown name, a missing class or an empty shortcut list is only logged at info and is
        // not thrown. Only the first shortcut returned is used.
        try
        {
            logger.debug("Switch to screen " + screen);
            XletContext context = ClientConfig.getInstance().getXletContext();

            Class xletUtilsClass = Class.forName("jp.co.velralio.dsdk.util.app.XletUtils");
            Class appTypeClass = Class.forName("jp.co.velralio.dsdk.util.app.AppType");
            Method getShortcuts = xletUtilsClass.getMethod("getShortcuts", new Class[]
            {
                    XletContext.class, appTypeClass
            });
            List shortcuts = (List) getShortcuts.invoke(null, new Object[]
            {
                    context, appTypeClass.getField(screen).get(null)
            });

            Class shortcutClass = Class.forName("jp.co.velralio.dsdk.util.app.Shortcut");
            Method switchDisplay =
                xletUtilsClass.getMethod("switchDisplay", new Class[]
                {
                        XletContext.class,
                        shortcutClass
                    });

            switchDisplay.invoke(null, new Object[]
            {
                    context, shortcuts.get(0)
            });
        }
        catch (InvocationTargetException e)
        {
            throw (Exception) e.getTargetException();
        }
        catch (Exception e)
        {
            logger.info("screen switch not possible (pre-SDK 10?): " + e.getMessage());
        }
    }

    public static void addBrowserPermission(Credential limit)
    {
        try
        {
            logger.debug("Add browser permission");
            Class browserPermissionClass =
                Class.forName("jp.co.velralio.dsdk.auth.BrowserPermission");

            // BrowserPermission is created by reflection because the class may be absent. A null
            // limit throws inside the try and is only logged.
            FunctionPermission browserPermission =
                (FunctionPermission) browserPermissionClass.getConstructor(
                    null).newInstance(null);
            
            limit.addFunctionPermissions(browserPermission);
        }
        catch (Exception e)
        {
            logger.debug("Unable to add browser permission (pre-SDK 10?): " + e);
        } 
    }
    
    /**
     * The method is looked up with an exact ArrayList parameter, so productIds must be passed as
     * an ArrayList. A failure only logs at debug.
     */
    public static void setProductIds(ExtApplicationPermission permission, ArrayList productIds)
    {
        try
        {
            logger.debug("Enable permission for applications " + productIds);
            Method setProductId = ExtApplicationPermission.class.getMethod("setProductId", new Class[]
            {
                    ArrayList.class
            });
            setProductId.invoke(permission, new Object[]
            {
                    productIds
            });
        }
        catch (Exception e)
        {
            logger.debug("Unable to set product ID permissions (pre-SDK 4?): " + e.getMessage());
        }
    }

    /**
     * Causes the device to immediately wake from sleep.
     */
    public static void wakeFromStandby()
    {
        try
        {
            logger.debug("Wake from standby");
            Class energyStatusClass = Class.forName("jp.co.velralio.dsdk.util.EnergyStatus");
            Method getInstance = energyStatusClass.getMethod("getInstance", null);
            Object energyStatus = getInstance.invoke(null, null);
            Method setStbyOpeOn = energyStatusClass.getMethod("setStbyOpeOn", null);
            setStbyOpeOn.invoke(energyStatus, null);
        }
        catch (Exception e)
        {
            logger.info("Wake up not possible (pre-SDK 10?): " + e.getMessage());
        }
    }

    /**
     * Locks the panel release.
     */
    public static void lockPanel()
    {
        try
        {
            logger.debug("Lock the panel");
            // The lock and unlock helpers catch Throwable, so a failed lock or unlock never
            // reaches the caller and is only logged at error.
            _lockMachineState.lockPanelRelease(LOCK_STATE_KEY);
        }
        catch (Throwable t)
        {
            logger.error("Unable to lock panel. " + t.getMessage(), t);
        }
    }

    /**
     * Unlocks the panel. Must be called if you called lockPanel.
     */
    public static void unlockPanel()
    {
        try
        {
            logger.debug("Unlock the panel");
            _lockMachineState.unlockPanelRelease(LOCK_STATE_KEY);
        }
        catch (Throwable t)
        {
            logger.error("Unable to unlock panel. " + t.getMessage(), t);
        }
    }

    /**
     * Temporarily locks the interrupt button. 
     * WARNING: This cannot be allowed to stay locked when
     * other applications become active!
     */
    public static void lockInterrupt()
    {
        try
        {
            logger.debug("Lock the interrupt button");
            _lockMachineState.lockIntShift(LOCK_STATE_KEY);
        }
        catch (Throwable t)
        {
            logger.error("Unable to lock interrupt button. " + t.getMessage(), t);
        }
    }

    /**
     * Unlocks the interrupt button.
     * 
     * @see #lockInterrupt()
     */
    public static void unlockInterrupt()
    {
        try
        {
            logger.debug("Unlock the interrupt button");
            _lockMachineState.unlockIntShift(LOCK_STATE_KEY);
        }
        catch (Throwable t)
        {
            logger.error("Unable to unlock interrupt button. " + t.getMessage(), t);
        }
    }

    /**
     * Locks the machine so that it cannot be powered off.
     * <p>
     * WARNING: This must be cleared using {@link #unlockPowerOff()} when all
     * Xlets using this class have exited or the machine will be upowerable.
     */
    public static void lockPowerOff()
    {
        try
        {
            logger.debug("Lock power-off");
            _lockMachineState.lockPowerOff(LOCK_STATE_KEY);
        }
        catch (Throwable t)
        {
            logger.error("Unable to lock power-off. " + t.getMessage(), t);
        }
    }

    /**
     * Unlocks power off.
     * 
     * @see #lockPowerOff()
     */
    public static void unlockPowerOff()
    {
        try
        {
            // The result is only logged; a false return is not reported to the caller.
            boolean unlocked = _lockMachineState.unlockPowerOff(LOCK_STATE_KEY);
            logger.debug("Unlock power-off: " + unlocked);
        }
        catch (Throwable t)
        {
            logger.error("Unable to unlock power-off. " + t.getMessage(), t);
        }
    }

    /**
     * Locks the machine so that the panel cannot be switched off.
     * <p>
     * WARNING: This must be cleared using {@link #unlockPanelOff()}.
     */
    public static void lockPanelOff()
    {
        try
        {
            logger.debug("Lock panel-off");
            _lockMachineState.lockPanelOff(LOCK_STATE_KEY);
        }
        catch (Throwable t)
        {
            logger.error("Unable to lock panel-off. " + t.getMessage(), t);
        }
    }

    /**
     * Unlocks panel off.
     * 
     * @see #lockPanelOff()
     */
    public static void unlockPanelOff()
    {
        try
        {
            boolean unlocked = _lockMachineState.unlockPanelOff(LOCK_STATE_KEY);
            logger.debug("Unlock panel-off: " + unlocked);
        }
        catch (Throwable t)
        {
            logger.error("Unable to unlock panel-off. " + t.getMessage(), t);
        }
    }

    /**
     * Walks up from the xlet container to the enclosing frame.
     * 
     * @param ctx the xlet context
     * @return the root frame, or null if no frame was found.
     * @throws XletStateChangeException if the container is unavailable.
     */
    public static Frame getRootFrame(XletContext ctx) throws XletStateChangeException
    {
        logger.debug("getRootFrame() - start");
        Container container;
        try
        {
            container = ctx.getContainer();
        }
        catch (UnavailableContainerException e)
        {
            // Rethrown as the xlet state exception so the caller's xlet lifecycle method can pass
            // it on; only the message text is kept.
            throw new XletStateChangeException(e.toString());
        }

        // If the container is already a Frame, the loop does not run. Every container on the path
        // is cast to Component to step to its parent.
        while (!(container instanceof Frame))
        {
            container = ((Component) container).getParent();
            if (container == null)
            {
                logger.error("getRootFrame() - end - no parent found");

                return null;
            }
        }

        // on uWVGA panels the frame size is set explicitly
        if (PanelMode.getPanelMode().equals("uWVGA"))
        {
            ((Component) container).setBounds(0, 0, PanelMode.getDisplayWidth(), PanelMode
                .getDisplayHeight() - 16);
            logger.debug("Setting frame size for uWVGA. Width: "
                + ((Component) container).getWidth()
                + ", Height: " + ((Component) container).getHeight());
        }

        logger.debug("getRootFrame() - end");

        return (Frame) container;
    }

    /**
     * Add the component to the window, logging bound issues
     * 
     * @param window the window to add to
     * @param c the component
     */
    public static void addComponentWithLogging(Window window, Component c, int x, int y, int width,
        int height)
    {
        int parentWidth = ((Component) window).getWidth();
        int parentHeight = ((Component) window).getHeight();

        if (logger.isDebugEnabled())
        {
            logger.debug("x: " + x + ", y: " + y + ", w: " + width + ", h: " + height);
        }

        // The check only warns; the component is still added with the given bounds. The test uses
        // >=, so for example x=600 and width=200 in an 800-wide window is reported even though the
        // component ends exactly at the edge.
        if (x + width >= parentWidth)
        {
            logger.warn("!!!!! Width out of bounds: "
                + (x + width) + " >= " + parentWidth);
        }

        if (y + height >= parentHeight)
        {
            logger.warn("!!!!! Height out of bounds: "
                + (y + height) + " >= " + parentHeight);
        }

        c.setBounds(x, y, width, height);

        // add it
        ((Container) window).add(c);
    }

    /**
     * Logs debug information for the specified window and all its child windows
     * (recursively). This information is only logged if debug level logging is
     * enabled.
     * 
     * @param start the window to log information for.
     */
    public static void logAllOpenWindowsRecursive(Window start)
    {
        logger.debug(start);

        Window[] childWindows = start.getOwnedWindows();
        if (childWindows == null || childWindows.length == 0)
        {
            return;
        }

        for (int i = 0; i < childWindows.length; i++)
        {
            Window child = childWindows[i];
            logAllOpenWindowsRecursive(child);
        }
    }

    /**
     * Checks whether the specified window or any window it owns (recursively)
     * is of the given type.
     * 
     * @param start the window to start from.
     * @param clazz the type to look for.
     * @return true if a matching window was found.
     */
    public static boolean hasDisplayedDialogOfType(Window start, Class clazz)
    {
        // isAssignableFrom also matches subclasses of clazz. The start window is checked before
        // its owned windows, and the search stops at the first match.
        if (clazz.isAssignableFrom(start.getClass()))
        {
            return true;
        }

        Window[] childWindows = start.getOwnedWindows();
        if (childWindows == null || childWindows.length == 0)
        {
            return false;
        }

        for (int i = 0; i < childWindows.length; i++)
        {
            Window child = childWindows[i];
            if (hasDisplayedDialogOfType(child, clazz))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes all windows, owned by the specified window. This can be used when
     * a new window is opened to close all parent windows as well as to clean up
     * and leftover child windows. An exception is made for exceptWindow and its
     * children - if it owns the specified window or is the specified window, it
     * (and its children) will not be closed.
     * 
     * @param w the parent window.
     * @param exceptWindow a window to leave open. May be null.
     */
    public static void closeChildWindowsRecursive(Window w, Window exceptWindow)
    {
        // Kept false so the close traces below stay silent. Set it to true to trace which windows
        // are closed.
        final boolean debugCloseWindows = false;

        // If w is the except window, neither it nor any window it owns is touched.
        if (exceptWindow != null && exceptWindow == w)
        {
            if (debugCloseWindows)
            {
                logger.debug("Will not close w as it is the 'except' window: " + w);
            }
            return;
        }

        Window[] childWindows = w.getOwnedWindows();
        if (childWindows == null || childWindows.length == 0)
        {
            if (debugCloseWindows)
            {
                logger.debug("There are no child windows that need closing.");
            }

            return;
        }

        // The order is post-order: a child's own windows are closed before the child. The except
        // window is skipped together with everything it owns, and w itself is never closed, only
        // its descendants.
        for (int i = 0; i < childWindows.length; i++)
        {
            Window child = childWindows[i];

            if (exceptWindow == null || exceptWindow != child)
            {
                closeChildWindowsRecursive(child, exceptWindow);

                // now all the unwanted owned windows of the child have been
                // closed, we can close the unwanted child
                closeAndCleanupWindow(child);
            }
            else if (debugCloseWindows)
            {
                logger.debug("Will not close child as it is the 'except' window: " + child);
            }
        }

        if (debugCloseWindows)
        {
            logger.debug("Completed for " + w);
        }
    }

    /**
     * Closes the specified window.
     * 
     * @param w the window to close.
     */
    public static void closeAndCleanupWindow(Window w)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Closing and cleaning up window: " + w);
        }

        // cancel any time out task
        try
        {
            // A stopNow() failure is ignored so the window is still disposed afterwards.
            if (w instanceof BaseDialog)
            {
                ((BaseDialog) w).stopNow();
            }
        }
        catch (Throwable t)
        {
            // ignore
        }

        // close and clean up the window
        dispose(w);
    }

    /**
     * Emits a 'warning'/'error' beep.
     * 
     * @param w the window to send the beep to.
     */
    public static void errorBeep(Window w)
    {
        try
        {
            // The beep is best effort; any failure is ignored.
            Buzzer b = new Buzzer(w, Buzzer.Beep.WARNING_OPEN);
            b.play();
        }
        catch (Throwable e)
        {
            // ignore
        }
    }

    /**
     * Emits a 'key press' beep
     * 
     * @param w the window to send the beep to.
     */
    public static void keyPressBeep(Window w)
    {
        try
        {
            Buzzer b = new Buzzer(w, Buzzer.Beep.KEY_ACCEPT);
            b.play();
        }
        catch (Throwable e)
        {
            // ignore
        }
    }

    public interface SoftKeyboardResultListener
    {
        /**
         * Received after the user has completed soft keyboard entry.
         * 
         * @param value the text the user entered.
         */
        public void result(String value);
    }

    /**
     * Displays the soft keyboard, setting the prompt to the specified prompt.
     * 
     * @param parent the parent window
     * @param prompt the prompt text to show.
     * @param masked pass in true if this is an input for a password or other
     *            masked entry.
     * @param listener the listener to receive the soft keyboard result.
     * @throws SoftKeyboardOpenException if the soft keyboard could not be
     *             displayed.
     */
    public static void displaySoftKeyboard(final Window parent, final String prompt, String text,
        int maxLen, boolean masked, boolean forceQwerty, final SoftKeyboardResultListener listener)
        throws SoftKeyboardOpenException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Display soft keyboard. Prompt: " + prompt);
        }

        // The open time is taken before the keyboard is built and is compared with the last cancel
        // time. Only keyboards opened strictly earlier than the last cancelActiveSoftKeyboards()
        // call are ignored. Both values are in milliseconds, so a cancel in the same millisecond
        // as the open does not silence this keyboard, and a keyboard opened after a cancel is
        // never affected.
        final long keyboardOpenedTime = System.currentTimeMillis();

        final SoftKeyboard skb =
            createSoftKeyboard(parent, prompt, text, maxLen, masked, forceQwerty);
        skb.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent keyEvent)
            {
                // Locks the same monitor as the static synchronized cancelActiveSoftKeyboards(),
                // so this read sees the latest cancel time written from any thread.
                synchronized (RicohUtils.class)
                {
                    if (keyboardOpenedTime < _softKeyboardCancelledTime)
                    {
                        // this keyboard was opened before the last cancel
                        // request, so its result is ignored.
                        logger
                            .debug("Soft keyboard closed, but had already been requested to "
                                + "close. Ignore it.");
                        return;
                    }
                }

                // Activity is reported even when listener is null. In that case the entered text
                // is discarded.
                if (parent instanceof BaseDialog)
                {
                    // report the activity to the dialog
                    ((BaseDialog) parent).reportActivity("keyboard - " + prompt);
                }
                if (listener != null)
                {
                    // The text is read from the keyboard that raised the event.
                    SoftKeyboard keyboard = (SoftKeyboard) keyEvent.getSource();
                    String strData = keyboard.getStrdata();
                    listener.result(strData);
                }

                logger.debug("Completed keyboard handling - " + prompt);
            }
        });
        skb.show();
    }

    /**
     * Create a soft keyboard. If forceQwerty is set, the lower-case alphabet
     * tab is tried first, falling back to the default keyboard.
     */
    private static SoftKeyboard createSoftKeyboard(Window parent, String prompt, String text,
        int maxLength, boolean masked, boolean forceQwerty)
    {
        // Without forceQwerty the plain constructor with Language.auto is used. With it, the
        // lower-case alphabet subset is tried through the seven-argument constructor using
        // Language.ja. Any failure falls back to the plain keyboard.
        Text promptText = new Text(prompt);

        if (!forceQwerty)
        {
            return new SoftKeyboard(parent, promptText, text, maxLength, Language.auto, masked);
        }

        logger.debug("Attempting to set soft keyboard initial tab to lower-case alphabet");

        try
        {
            Class subsetClass = Class.forName("jp.co.velralio.dsdk.panel.SoftKeyboard$Subset");
            Object subset = subsetClass.getField("EXP_ALPHABET_LC").get(null);

            Class softKeyboardClass = Class.forName("jp.co.velralio.dsdk.panel.SoftKeyboard");
            Constructor softKeyboardConstructor = softKeyboardClass.getConstructor(new Class[]
            {
                    Window.class,
                    Text.class,
                    String.class,
                    Integer.TYPE, Language.class,
                    Boolean.TYPE, subsetClass
            });

            // Primitive arguments are boxed because reflective construction takes only objects.
            return (SoftKeyboard) softKeyboardConstructor.newInstance(new Object[]
            {
                    parent, promptText, text, new Integer(maxLength), Language.ja,
                    new Boolean(masked), subset
            });
        }
        catch (Exception e)
        {
            logger.debug("Failed to set soft keyboard initial tab to lower-case alphabet: "
                + e.getMessage());
        }

        return new SoftKeyboard(parent, promptText, text, maxLength, Language.auto, masked);
    }

    /** Time of last soft keyboard cancel. */
    static long _softKeyboardCancelledTime = 0;

    /**
     * This method should be called by higher order components when they want to
     * prevent soft keyboards associated with other windows from responding when
     * their keys are pressed. The soft keyboard listener compares its display
     * time with the last invocation of this method, and if it is less the key
     * press is ignored.
     */
    public static synchronized void cancelActiveSoftKeyboards()
    {
        // Only keyboards opened strictly before this moment ignore their later key presses.
        _softKeyboardCancelledTime = System.currentTimeMillis();
    }

    /**
     * Removes the window from its parent, or disposes it if it has no parent.
     * 
     * @param w the window to dispose.
     */
    public static void dispose(Window w)
    {
        try
        {
            // A window with a parent is removed from it instead of being disposed. Any failure is
            // ignored.
            Container p = ((Component) w).getParent();
            if (p != null)
            {
                p.remove(w);
            }
            else
            {
                w.dispose();
            }
        }
        catch (Throwable t)
        {
            // ignore
        }
    }

    /**
     * Simple utility to set location, width and height of me to the current
     * values of parent.
     */
    public static void setToSamePosition(Window parent, Window me)
    {
        ((Component) me).setBounds(((Component) parent).getX(), ((Component) parent)
            .getY(), ((Component) parent).getWidth(), ((Component) parent).getHeight());
    }

    /**
     * Polls the device's printer error state over SNMP with the configured IP and community and
     * shows a translated message in the dialog's footer.
     */
    public static void setupPrinterStatusChecks(final Timer timer, final BaseDialog dialog)
    {
        try
        {
            // The first poll runs after 1000 ms, then every 4000 ms. Each non-blank status
            // schedules its own clear 2800 ms later. For example, an error seen at 1000 ms is
            // cleared at 3800 ms and shown again at the 5000 ms poll, so a lasting error is
            // visible about 2.8 s out of every 4 s.
            long statusUpdateTime = 4000;
            ClientConfig config = ClientConfig.getInstance();
            final RicohSNMPReader snmpReader =
                new RicohSNMPReader(config.getDeviceIP(), config.getSnmpCommunity());

            timer.schedule(new TimerTask()
            {
                public void run()
                {
                    try
                    {
                        // poll the printer error state and show it in the footer
                        String errorState = snmpReader.getPrinterErrorState();

                        String labelText = "";

                        if (StringUtils.isNotBlank(errorState))
                        {
                            logger.debug("Printer error status: " + errorState);
                            labelText =
                                ClientConfig.getString("PrinterError." + errorState);
                            // A translation that both starts and ends with '!' is treated as
                            // having no entry and is shown as blank. A blank error state also
                            // leaves labelText empty, so every poll without an error clears the
                            // footer.
                            if (labelText.startsWith("!") && labelText.endsWith("!"))
                            {
                                logger.warn("No translation for error: " + errorState);
                                labelText = "";
                            }
                        }

                        logger.debug("Set footer status: " + labelText);
                        Label statusLabel = dialog.getFooterStatus();
                        statusLabel.setText(labelText);
                        statusLabel.repaint();

                        if (StringUtils.isNotBlank(labelText))
                        {
                            // for each status displayed, we schedule a clearing of the status
                            // after a set time. If there is another status in the meantime 
                            // it might display for less than the usual amount of time.
                            long keepStatusVisibleFor = 2800;

                            timer.schedule(new TimerTask()
                            {
                                public void run()
                                {
                                    logger.debug("Clear footer status");
                                    Label footerLabel = dialog.getFooterStatus();
                                    footerLabel.setText("");
                                    footerLabel.repaint();
                                }
                            }, keepStatusVisibleFor);
                        }
                    }
                    catch (Throwable t)
                    {
                        logger.error("Failed getting snmp status: " + t.getMessage(), t);

                        // stop getting updates after a failure
                        Label statusLabel = dialog.getFooterStatus();
                        statusLabel.setText("");
                        statusLabel.repaint();

                        // Cancels only this polling task. The timer and any pending clear task
                        // keep running. The footer is blanked first so a stale error is not left
                        // on screen.
                        cancel();
                    }
                }
            }, 1000, statusUpdateTime);
        }
        catch (Throwable e)
        {
            // If setup fails, for example while building the SNMP reader, nothing is scheduled and
            // the footer is never updated.
            logger.error("Unable to setup printer status check. " + e.getMessage(), e);
        }
    }

    /**
     * This function will replace the backslash characters in a string.
     * 
     * If the string is a path, it will change it to have forward slash
     * characters.
     * 
     * @param string the string to replace backslash characters in.
     * @return the string with backslash characters replaced by forward slash.
     */
    public static String replaceBackslash(String string)
    {
        // A null string is returned as null by StringUtils.replace. For example, "C:\dir\f"
        // becomes "C:/dir/f".
        return StringUtils.replace(string, "\\", "/");
    }

    /**
     * These values are looked up by reflection as AppType field names in switchToScreen(), so they
     * must match those names exactly.
     */
    public static class Screen
    {
        public static final String BROWSER = "BROWSER";
        public static final String COPY = "COPY";
        public static final String DOCUMENT = "DOCUMENT";
        public static final String FAX = "FAX";
        public static final String PRINT = "PRINT";
        public static final String SCAN = "SCAN";
    }
}
