/*
 * This is the macOS form of the user client frame: it puts an icon in the system tray with a popup
 * menu and changes how window close, keyboard shortcuts and menu building work. The popup hides
 * itself after a delay. When the pointer leaves the menu, or the icon gets a right press while
 * balance display is on, a TimerTask is scheduled to hide it after CLOSE_TIMEOUT ms, and
 * re-entering the menu cancels that task. _popupLastTask holds the one pending task and is changed
 * only inside synchronized methods. Once the popup is first armed, a global AWT listener also
 * hides it on other clicks and on certain window events.
 */
package biz.brarorex.pcng.client.uit;

import java.awt.AWTEvent;
import java.awt.Frame;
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
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;

public class UserMacClientFrame extends UserClientFrame {
	
    private static final Logger logger = Logger.getLogger(UserMacClientFrame.class);

	private JPopupMenu _macPopupMenu;
	private TrayIcon _macTrayIcon = null;
	private AWTEventListener _macPopupAWTEventListener = null;
	/**
	 * Runs the delayed hide tasks on its own thread, which java.util.Timer() creates as a
	 * non-daemon thread.
	 */
	Timer _popupTimer = new Timer();
	/**
	 * The single pending hide task, or null when none is pending.
	 */
	TimerTask _popupLastTask = null;
	/**
	 * Delay in milliseconds before a scheduled hide runs.
	 */
	private final static short CLOSE_TIMEOUT = 2000;
	private static final String WINDOW_CLOSE_KEY_EVENT = "window_close";
	private static final String WINDOW_QUIT_KEY_EVENT = "window_quit";
	
	/**
	 * Installs the global hide listener before passing the event on to the superclass, but only
	 * when the menu is not already visible; events that are not popup triggers are ignored here.
	 */
	class ArmPopupListener extends PopupListener {
		@Override
		void maybeShowPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				if (!_macPopupMenu.isVisible()) {
					armPopup();
				}
				super.maybeShowPopup(e);
			}
		}
	}
	
	/**
	 * Leaving the menu restarts the 2000 ms countdown and entering it cancels the countdown, so
	 * the menu stays open while the pointer is over it.
	 */
	class MacPopupMenuListener extends MouseAdapter {
		
		@Override
		public void mouseExited(MouseEvent e) {
			boolean cancelled = cancelLastTask();
			scheduleNewTask();
			if (logger.isDebugEnabled()) {
				logger.debug("Popup Mouse exited" + (!cancelled ? ", Unable to cancel last task." : "."));
			}
		}
		
		@Override
		public void mouseEntered(MouseEvent e) {
			boolean cancelled = cancelLastTask();
			if (logger.isDebugEnabled()) {
				logger.debug("Popup Mouse entered" + (!cancelled ? ", Unable to cancel last task." : "."));
			}
		}
	}
	
	/**
	 * Returns false only when a pending task exists and TimerTask.cancel reports it could not be
	 * stopped, because it already ran or was cancelled; with no pending task it returns true. The
	 * field is cleared in both cases.
	 */
	private synchronized boolean cancelLastTask() {
		if (_popupLastTask != null) {
			boolean cancelled = _popupLastTask.cancel();
			_popupLastTask = null;
			return cancelled;
		}
		return true;
	}
	
	/**
	 * Overwrites the pending reference without cancelling the old task, so each caller cancels
	 * first. If scheduling fails, the error is logged and no delayed hide will happen for this
	 * task.
	 */
	private synchronized void scheduleNewTask() {
		_popupLastTask = new TimerTask() {
			@Override
			public void run() {
				// The popup is hidden on the event dispatch thread, not on the timer thread.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						unshowPopup();
					}
				});
			}
		};
		try {
			_popupTimer.schedule(_popupLastTask, CLOSE_TIMEOUT);
		} catch (Throwable t) {
			logger.error("Unable to schedule close popup task", t);
		}
	}
	
	class TrayIconListener extends ArmPopupListener {
		@Override
		public void mousePressed(MouseEvent e) {
			handleTrayEvent(e);
			super.mousePressed(e);
		}
		
		/**
		 * Acts only when the config shows the balance: the left button opens the frame, the right
		 * button starts the hide countdown, and any other button does nothing.
		 */
		private void handleTrayEvent(MouseEvent e) {
			if (shouldMakeVisible()) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					makeVisible();
				} else if (e.getButton() == MouseEvent.BUTTON3) {
					cancelLastTask();
					scheduleNewTask();
				}
			}
		}

		private boolean shouldMakeVisible() {
			return _config != null && _config.getServerUserConfig().isShowBalance();
		}
	}

	/**
	 * Draws the hover highlight by hand from the look-and-feel selection colours; buildMenus makes
	 * every item opaque so the background colour is visible.
	 */
	class MenuItemListener extends MouseAdapter {
		@Override
		public void mouseExited(MouseEvent e) {
			JMenuItem jMenuItem = (JMenuItem) e.getSource();

			jMenuItem.setBackground(UIManager.getColor("MenuItem.background"));
			jMenuItem.setForeground(UIManager.getColor("MenuItem.foreground"));
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			JMenuItem jMenuItem = (JMenuItem) e.getSource();

			jMenuItem.setBackground(UIManager.getColor("MenuItem.selectionBackground"));
			jMenuItem.setForeground(UIManager.getColor("MenuItem.selectionForeground"));
		}

	}


	/**
	 * Adds the listener at most once, and only after the menu exists; the field is never cleared,
	 * so the listener stays registered for the life of the frame.
	 */
	private void armPopup() {
		if (_macPopupMenu != null && _macPopupAWTEventListener == null) {

			_macPopupAWTEventListener = new AWTEventListener() {
				@Override
				public void eventDispatched(AWTEvent event) {
					if (event instanceof MouseEvent) {

						MouseEvent mouseEvent = (MouseEvent) event;
						if (mouseEvent.getID() == MouseEvent.MOUSE_CLICKED) {
							// Right clicks are skipped because they are what opens the menu; any
							// other click the toolkit reports hides it.
							if (mouseEvent.getButton() != MouseEvent.BUTTON3) {
								unshowPopup();							
							}
						}
					}

					if (event instanceof WindowEvent) {
						WindowEvent windowEvent = (WindowEvent) event;
						// Any of these four window transitions hides the menu, for example when
						// another window gains focus.
						if (windowEvent.getID() == WindowEvent.WINDOW_DEACTIVATED ||
								windowEvent.getID() == WindowEvent.WINDOW_STATE_CHANGED ||
								windowEvent.getID() == WindowEvent.WINDOW_GAINED_FOCUS ||
								windowEvent.getID() == WindowEvent.WINDOW_LOST_FOCUS) {
							
							unshowPopup();
						}
					}
				}
			};

			Toolkit.getDefaultToolkit().addAWTEventListener(_macPopupAWTEventListener, AWTEvent.MOUSE_EVENT_MASK
					| AWTEvent.WINDOW_EVENT_MASK);
		}
	}

	@Override
	WindowListener getWindowListener() {
		return new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// With a tray icon the window is only hidden; without one it is minimised, so that
				// closing never leaves the app unreachable.
				if (hasTaskTray()) {
					setVisible(false);
				} else {
					setState(Frame.ICONIFIED);
				}
			}	
		};
	}
	
	@Override
	void addWindowKeyEvents() {
		getRootPane().getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_W,       
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), WINDOW_CLOSE_KEY_EVENT);
		getRootPane().getActionMap().put(WINDOW_CLOSE_KEY_EVENT, new AbstractAction() {
		    @Override
			public void actionPerformed(ActionEvent e) {
		    	// Sends a synthetic closing event straight to the first registered window
		    	// listener, so the menu-shortcut W key (Command on macOS) acts like the close
		    	// button.
		    	if (UserMacClientFrame.this.getWindowListeners()[0] != null) {
		    		UserMacClientFrame.this.getWindowListeners()[0].windowClosing(new WindowEvent(UserMacClientFrame.this, WindowEvent.WINDOW_CLOSING));
		    	}
		    }
		});
		getRootPane().getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Q,       
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), WINDOW_QUIT_KEY_EVENT);
		getRootPane().getActionMap().put(WINDOW_QUIT_KEY_EVENT, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Quit by shortcut goes through the same exitIfAllowed check as the menu's Exit
				// item.
				exitIfAllowed();
			}
		});
	}
	
	@Override
	void setupTaskTray() {
		// Returning here leaves _macTrayIcon null, so hasTaskTray is false and closing the window
		// minimises it instead.
		if (SystemTray.isSupported() == false) {
			logger.info("System tray is not supported in the environment that you use: " + SystemUtils.OS_NAME + " " + SystemUtils.OS_VERSION);
			return;
		}
		SystemTray tray;
		try {
			logger.debug("Setting up task tray");

			ImageIcon image = createImageIcon("images/client-mac-tray-icon-1024x1024.png");
			_macTrayIcon = new TrayIcon(image.getImage());
			_macTrayIcon.addMouseListener(new TrayIconListener());
			_macTrayIcon.setToolTip(getMessage("connecting"));

			tray = SystemTray.getSystemTray();
			tray.add(_macTrayIcon);
		} catch (Throwable t) {
			// Clearing the icon after any failure makes later tray calls treat the tray as absent.
			logger.error("Error setting up task tray", t);
			_macTrayIcon = null;
		}
	}


	@Override
	void buildMenus() {
		
		if (logger.isDebugEnabled()) {
			logger.debug("Building popup menu. Config: " + _config);
		}
		
		// The menu and its hover listener are created once and reused; each call rebuilds only the
		// items.
		if (_macPopupMenu == null) {
			_macPopupMenu = new JPopupMenu("Tray Icon Menu");
			_macPopupMenu.addMouseListener(new MacPopupMenuListener());
		}
		
		// Remove all menu items first
		_macPopupMenu.removeAll();

		// Open menu item
		JMenuItem openItem = new JMenuItem(getMessage("open"));
		openItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				makeVisible();
			}
		});

		openItem.addMouseListener(new MenuItemListener());
		openItem.setOpaque(true);
		
		// Open is offered under the same balance rule that the tray icon's left click uses.
		if (_config != null && _config.getServerUserConfig().isShowBalance()) {
			logger.debug("Show balance, add open item");
			_macPopupMenu.add(openItem);
		}
		
		JMenuItem logout = null;
		JMenuItem login = null;
		
		if (_config != null) {
			if (_config.isCurrentlyAuthenticated()) {
				logger.debug("Currently authenticated, add logout menu");
				logout = new JMenuItem(getMessage("logout"));
				logout.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent evt) {
						doLogout();
					}
				});
				logout.setOpaque(true);
				logout.addMouseListener(new MenuItemListener());
				_macPopupMenu.add(logout);
			}
			if (_config.getServerUserConfig().isUnauthenticatedUser()) {
				logger.debug("Unauthenticated, add login as menu");
				login = new JMenuItem(getMessage("login-as"));
				login.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent evt) {
						ClientConfigFile.deleteUserAuthCookie();
						doLogin();
					}
				});
				login.setOpaque(true);
				login.addMouseListener(new MenuItemListener());
				_macPopupMenu.add(login);
			}
		}

		// A separator is added only when some item comes before Exit; with a null config the menu
		// holds Exit alone.
		if (_macPopupMenu.getComponents().length > 0) {
			_macPopupMenu.addSeparator();
		}
		JMenuItem exitItem = new JMenuItem(getMessage("exit"));
		exitItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				logger.debug("User select 'Exit'");
				exitIfAllowed();
			}
		});
		exitItem.setOpaque(true);
		exitItem.addMouseListener(new MenuItemListener());
		_macPopupMenu.add(exitItem);
	}
	
	@Override
	JPopupMenu getPopupMenu() {
		return _macPopupMenu;
	}
	
	@Override
	public void setTaskTrayToolTip(String text) {
		if (_macTrayIcon != null) {
			_macTrayIcon.setToolTip(text);
		}
	}
	
	@Override
	boolean hasTaskTray() {
		return _macTrayIcon != null;
	}
	
	@Override
	void removeTaskTray() {
		// Nothing is removed when tray setup was skipped or failed.
		if (hasTaskTray()) {
			SystemTray systemTray = SystemTray.getSystemTray();
			systemTray.remove(_macTrayIcon);
		}
	}

	/**
	 * Runs on the event thread, to which the close task hands it. Purge drops cancelled tasks from
	 * the timer queue.
	 */
	private synchronized void unshowPopup() {
		// When the menu is already hidden, any pending task is left alone; otherwise hiding also
		// cancels it and purges the timer queue.
		if (_macPopupMenu.isShowing()) {
			_macPopupMenu.setVisible(false);
			cancelLastTask();
			_popupTimer.purge();
		}
	}	
}
