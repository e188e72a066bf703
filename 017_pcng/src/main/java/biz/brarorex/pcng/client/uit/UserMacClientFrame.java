/*
 * Shows a tray icon and a popup menu built from the current configuration. The icon's mouse
 * listener arms an application-wide AWT listener and hands the event on to the inherited popup
 * logic. The popup closes on a click or window event that listener sees, or two seconds after the
 * pointer leaves it, through a timer task that is run on the event dispatch thread. The pending
 * task and the popup are shared state, guarded by the frame's monitor. buildMenus must have
 * created the popup before any tray mouse event reaches ArmPopupListener, since that listener
 * reads the popup without a null check.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.util.BrowserLinkUtils;

import java.awt.AWTEvent;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;

public class UserMacClientFrame extends UserClientFrame {
    private static final Logger logger = Logger.getLogger(UserMacClientFrame.class);
    private JPopupMenu _macPopupMenu;
    private TrayIcon _macTrayIcon = null;
    private AWTEventListener _macPopupAWTEventListener = null;
    /**
     * One timer runs every close task for this frame, and only the latest task is tracked in
     * _popupLastTask.
     */
    Timer _popupTimer = new Timer ();
    TimerTask _popupLastTask = null;
    /**
     * Delay in milliseconds passed to Timer.schedule: 2000 means the popup closes two seconds
     * after the countdown starts.
     */
    private final static short CLOSE_TIMEOUT = 2000;
    private static final String WINDOW_CLOSE_KEY_EVENT = "window_close";
    private static final String WINDOW_QUIT_KEY_EVENT = "window_quit";

    /**
     * Registers the global close listener just before the popup opens, and only if it is not
     * already visible; armPopup itself adds the listener at most once.
     */
    class ArmPopupListener extends PopupListener {
        void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                if (!_macPopupMenu.isVisible()) {
                    UserMacClientFrame.this.armPopup();
                }
                super.maybeShowPopup(e);
            }
        }
    }
    
    /**
     * Leaving the popup restarts the countdown and entering cancels it. A pointer that leaves at
     * t=0 and returns at t=1.5s keeps the popup open; one that stays out closes it at t=2s.
     */
    class MacPopupMenuListener extends MouseAdapter {
        public void mouseExited(MouseEvent e) {
            boolean b = cancelLastTask();
            scheduleNewTask();
            if (logger.isDebugEnabled()) {
                logger.debug("Popup Mouse exited" + (!b ? ", Unable to cancel last task." : "."));
            }
        }

        public void mouseEntered(MouseEvent e){
            boolean b = cancelLastTask();
            if (logger.isDebugEnabled()) {
                logger.debug("Popup Mouse entered" + (!b ? ", Unable to cancel last task." : "."));
            }
        }
    }

    /**
     * Returns true when nothing is pending, otherwise the TimerTask.cancel result, which is false
     * if the task already ran or was cancelled. The field is cleared either way.
     */
    private synchronized boolean cancelLastTask(){
        if (_popupLastTask != null) {
            boolean b = _popupLastTask.cancel();
            _popupLastTask = null;
            return b;
        }
        return true;
    }

    /**
     * Overwrites _popupLastTask without cancelling it, so callers run cancelLastTask first to keep
     * a single live task.
     */
    private synchronized void scheduleNewTask(){
        _popupLastTask = new TimerTask () {
            public void run(){
                // The popup is hidden on the event dispatch thread, not on the timer thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        unshowPopup();
                    }
                });
            }
        };

        // Timer.schedule throws IllegalStateException if the timer was cancelled; the error is
        // logged instead of reaching the mouse handler.
        try {
            _popupTimer.schedule(_popupLastTask, CLOSE_TIMEOUT);
        } catch (Throwable t) {
            logger.error("Unable to schedule close popup task", t);
        }
    }

    class TrayIconListener extends ArmPopupListener {

        public void mousePressed(MouseEvent e) {
            this.handleTrayEvent(e);

            super.mousePressed(e);
        }

        /**
         * Acts only when the balance is shown. A left press opens the frame. A right press, which
         * usually opens the popup, starts the countdown so an untouched popup closes after two
         * seconds.
         */
        private void handleTrayEvent(MouseEvent e) {
            if (shouldMakeVisible()) {
                if (e.getButton() == MouseEvent.BUTTON1) {
                    UserMacClientFrame.this.makeVisible();
                } else if (e.getButton() == MouseEvent.BUTTON3) {
                    // Close the popup again after the timeout
                    cancelLastTask();
                    scheduleNewTask();
                }
            }
        }

        /**
         * _config can be null, and then neither the frame nor the countdown is triggered from the
         * tray.
         */
        private boolean shouldMakeVisible() {
            return _config != null && _config.getServerUserConfig().isShowBalance();
        }
    }

    /**
     * Paints hover colours by hand using look-and-feel keys; each item is made opaque so the
     * background colour actually shows.
     */
    class MenuItemListener extends MouseAdapter {
        public void mouseExited(MouseEvent e) {
            JMenuItem jMenuItem = (JMenuItem) e.getSource();
            jMenuItem.setBackground(UIManager.getColor("MenuItem.background"));
            jMenuItem.setForeground(UIManager.getColor("MenuItem.foreground"));
        }

        public void mouseEntered(MouseEvent e){
            JMenuItem jMenuItem = (JMenuItem) e.getSource();
            jMenuItem.setBackground(UIManager.getColor("MenuItem.selectionBackground"));
            jMenuItem.setForeground(UIManager.getColor("MenuItem.selectionForeground"));
        }
    }
    
    /**
     * Watches mouse and window events across the whole application. Right clicks are ignored
     * because they are what opens the popup. Any other click, or a window deactivation, state
     * change or focus change, closes it.
     */
    private void armPopup() {
        if ((_macPopupMenu != null) && (_macPopupAWTEventListener == null)) {
            _macPopupAWTEventListener = new AWTEventListener() {
                @Override
                public void eventDispatched(AWTEvent event) {
                    if (event instanceof MouseEvent) {
                        MouseEvent m = (MouseEvent) event;

                        if (m.getID() == MouseEvent.MOUSE_CLICKED) {                            
                            if (m.getButton() != MouseEvent.BUTTON3) {
                                // A click with any button but the right one
                                // closes the popup
                                unshowPopup();
                            }
                        }
                    }
                    if (event instanceof WindowEvent) {
                        WindowEvent we = (WindowEvent) event;
                        if (we.getID() == WindowEvent.WINDOW_DEACTIVATED ||
                                we.getID() == WindowEvent.WINDOW_STATE_CHANGED ||
                                we.getID() == WindowEvent.WINDOW_GAINED_FOCUS ||
                                we.getID() == WindowEvent.WINDOW_LOST_FOCUS) {
                            unshowPopup();
                        }
                    }
                }  
            };
            // The masks restrict delivery to mouse and window events, so key and motion events
            // never reach this listener.
            Toolkit.getDefaultToolkit().addAWTEventListener(_macPopupAWTEventListener, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK);
        }
    }

    /**
     * With a tray icon the window is only hidden and can be reopened from the tray. Without one it
     * is minimised instead, since hiding would leave no way back.
     */
    WindowListener getWindowListener(){
        return new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                if (UserMacClientFrame.this.hasTaskTray()) {
                    UserMacClientFrame.this.setVisible(false);
                } else {
                    UserMacClientFrame.this.setState(JFrame.ICONIFIED);
                }
            }
        };
    }

    @Override
    void addWindowKeyEvents() {
        // The menu shortcut key (Command on macOS) plus W is bound to the close action.
        getRootPane().getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), WINDOW_CLOSE_KEY_EVENT);
        getRootPane().getActionMap().put(WINDOW_CLOSE_KEY_EVENT, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Sends a synthetic closing event to the first window listener, so the shortcut
                // behaves like the title bar close button; getWindowListeners()[0] assumes at
                // least one listener is registered.
                if (getWindowListeners()[0] != null) {
                    getWindowListeners()[0].windowClosing(new WindowEvent(UserMacClientFrame.this, WindowEvent.WINDOW_CLOSING));
                }
            }
        });
        // Menu shortcut plus Q goes through exitIfAllowed, the same path as the Exit menu item.
        getRootPane().getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Q, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), WINDOW_QUIT_KEY_EVENT);
        getRootPane().getActionMap().put(WINDOW_QUIT_KEY_EVENT, new AbstractAction() {
            public void actionPerformed(ActionEvent e){
                exitIfAllowed();
            }
        });
    }

    /**
     * Returns early when the platform has no system tray, leaving _macTrayIcon null so hasTaskTray
     * is false and closing falls back to minimising.
     */
    void setupTaskTray() {
        if (!SystemTray.isSupported()) {
            logger.info("System tray is not supported in the environment that you use: " + SystemUtils.OS_NAME + " " + SystemUtils.OS_VERSION);
            return;
        }

        try {
            logger.debug("Setting up task tray");
            ImageIcon image = createImageIcon("images/client-mac-tray-icon-1024x1024.png");

            _macTrayIcon = new TrayIcon(image.getImage());
            _macTrayIcon.addMouseListener(new TrayIconListener());
            // The tooltip starts as the connecting message; setTaskTrayToolTip replaces it later.
            _macTrayIcon.setToolTip(getMessage("connecting"));

            SystemTray tray = SystemTray.getSystemTray();
            tray.add(_macTrayIcon);
        } catch (Throwable t) {
            // Any failure, such as a missing image or a rejected tray.add, resets the icon to null
            // so the frame behaves as though there were no tray.
            logger.error("Error setting up task tray", t);
            _macTrayIcon = null;
        }
    }

    /**
     * Can be called repeatedly: the popup and its listener are created once and the items are
     * rebuilt each time from _config. For example, an authenticated user with the balance shown
     * and no links gets Open, Logout, separator, Exit; a null _config gives Exit alone.
     */
    void buildMenus() {
        if (logger.isDebugEnabled()) {
            logger.debug("Building popup menu. Config: " + _config);
        }

        // Creating the popup only when null keeps exactly one MacPopupMenuListener attached across
        // rebuilds.
        if (getPopupMenu() == null) {
            _macPopupMenu = new JPopupMenu("Tray Icon Menu");
            getPopupMenu().addMouseListener(new MacPopupMenuListener());
        }
        getPopupMenu().removeAll();

        JMenuItem openItem = new JMenuItem(getMessage("open"));
        openItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                UserMacClientFrame.this.makeVisible();
            }
        });
        openItem.addMouseListener(new MenuItemListener());
        openItem.setOpaque(true);
        if (_config != null && _config.getServerUserConfig().isShowBalance()) {
            logger.debug("Show balance, add open item");
            getPopupMenu().add(openItem);
        }

        JMenuItem logout = null;
        JMenuItem login = null;        
        if (_config != null) {
            if (_config.isCurrentlyAuthenticated()) {
                logger.debug("Currently authenticated, add logout menu");
                logout = new JMenuItem(getMessage("logout"));
                logout.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        UserMacClientFrame.this.doLogout();
                    }
                });
                logout.setOpaque(true);
                logout.addMouseListener(new MenuItemListener());
                getPopupMenu().add(logout);
            }

            if (_config.getServerUserConfig().isUnauthenticatedUser()) {
                logger.debug("Unauthenticated, add login as menu");
                login = new JMenuItem(getMessage("login-as"));
                login.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        // Deletes the stored user auth cookie before doLogin runs.
                        ClientConfigFile.deleteUserAuthCookie();
                        UserMacClientFrame.this.doLogin();
                    }
                });
                login.setOpaque(true);
                login.addMouseListener(new MenuItemListener());
                getPopupMenu().add(login);
            }
            
            if (_config.getServerGlobalConfig().isShowDetailsLink()) {
                // The details item needs both the server flag and a non-blank user page URL.
                if (StringUtils.isNotBlank(_config.getUserPageURL())) {
                    JMenuItem userDetailsItem = new JMenuItem(getMessage("user-details"));
                    userDetailsItem.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                            BrowserLinkUtils.openBrowser(getUserDetailsURLLink());
                        }
                    });
                    userDetailsItem.setOpaque(true);
                    userDetailsItem.addMouseListener(new MenuItemListener());
                    getPopupMenu().add(userDetailsItem);
                }
            }
            
            // The custom link is added only when it is enabled and both its URL and its text are
            // non-blank.
            if (_config.getServerGlobalConfig().isShowLink()
                    && StringUtils.isNotBlank(_config.getServerGlobalConfig().getLinkURL())
                    && StringUtils.isNotBlank(_config.getServerGlobalConfig().getLinkText())) {
                JMenuItem linkItem = new JMenuItem(_config.getServerGlobalConfig().getLinkText());
                linkItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        BrowserLinkUtils.openBrowser(_config.getServerGlobalConfig().getLinkURL());
                    }
                });
                linkItem.setOpaque(true);
                linkItem.addMouseListener(new MenuItemListener());
                getPopupMenu().add(linkItem);
            }
        }

        // The separator is added only when some item precedes Exit, so a popup holding only Exit
        // has none.
        if (getPopupMenu().getComponents().length > 0) {
            getPopupMenu().addSeparator();
        }

        JMenuItem exitItem = new JMenuItem(getMessage("exit"));
        exitItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                logger.debug("User select 'Exit'");

                UserMacClientFrame.this.exitIfAllowed();
            }
        });
        exitItem.setOpaque(true);
        exitItem.addMouseListener(new MenuItemListener());
        getPopupMenu().add(exitItem);        
    }

    JPopupMenu getPopupMenu() {
        return _macPopupMenu;
    }


    public void setTaskTrayToolTip(String text) {
        if (_macTrayIcon != null) {
            _macTrayIcon.setToolTip(text);
        }
    }

    boolean hasTaskTray() {
        return _macTrayIcon != null;
    }

    void removeTaskTray() {
        if (hasTaskTray()) {
            SystemTray systemTray = SystemTray.getSystemTray();
            systemTray.remove(_macTrayIcon);
        }
    }

    /**
     * Runs on the event dispatch thread, to which the close task hands it; it shares the frame's
     * lock with cancelLastTask and scheduleNewTask. It only acts while the popup is showing, so
     * repeated calls do nothing.
     */
    private synchronized void unshowPopup() {
        // Acts only while the popup is on screen. Item colours are reset so an item highlighted by
        // MenuItemListener does not reopen still highlighted.
        if (_macPopupMenu.isShowing()) {
            MenuElement[] mes = _macPopupMenu.getSubElements();
            if (mes!=null) {
                for (MenuElement me : mes) {
                    me.getComponent().setBackground(UIManager.getColor("MenuItem.background"));
                    me.getComponent().setForeground(UIManager.getColor("MenuItem.foreground"));
                }
            }
            _macPopupMenu.setVisible(false);
            // Cancels any pending close task, then purge drops cancelled tasks from the timer's
            // queue.
            cancelLastTask();
            _popupTimer.purge();
        }
    }
}
