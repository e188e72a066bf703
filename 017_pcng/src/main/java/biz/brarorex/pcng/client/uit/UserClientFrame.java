package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.common.ClientGlobalConfigFromServer;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.BrowserLinkUtils;
import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.util.swing.BrowserLinkLabel;
import biz.brarorex.pcng.util.swing.DialogUtils;
import biz.brarorex.pcng.util.swing.FadeImage;
import biz.brarorex.pcng.util.swing.SwingUtils;
import biz.brarorex.pcng.util.swing.SwingWorker;

import com.google.common.util.concurrent.Uninterruptibles;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;
import org.jdesktop.jdic.tray.SystemTray;
import org.jdesktop.jdic.tray.TrayIcon;

/**
 * Balance window of the user client. It is built in two stages: preConnectionInit before the
 * server connection exists, then completeInitialisation once config and connection are available.
 * It receives balance and message updates from the controller.
 */
public class UserClientFrame extends JFrame implements ClientController.BalanceUpdateListener,
		ClientController.MessageListener {

	private final static Logger logger = Logger.getLogger(UserClientFrame.class);

	private final static int DEFAULT_CREDIT_LABLE_SIZE = 28;
	private final static int SMALL_CREDIT_LABLE_SIZE = 18;
	
	private final static float WINDOW_IN_FOCUS_ALPHA = 0.9f;
    private final static float WINDOW_OUT_FOCUS_ALPHA = 0.8f;
    
    // Default client text (foreground) colour - dark green
    //
    private final static Color DEFAULT_TEXT_COLOR;
    
    // Default link colour
    //
    private final static Color DEFAULT_LINK_COLOR;
    
    // Default link colour when hovered
    //
    private final static Color DEFAULT_LINK_HOVER_COLOR;
    
    // The opacity of the logo image
    //
    private final static float DEFAULT_LOGO_ALPHA = 0.8f;
	
    private ServerConnection _serverConnection;
	
	private boolean _checkingBalance = false;
	
	// True once the GUI has finished initialisation
	//
	private boolean _initialisationComplete = false;
	
	UserClientConfig _config;
	
	// If a popup is being displayed then we don't
    // try to make the dialog visible.
    //
    private boolean _popupDialogIsDisplayed = false;

    // Logo image, faded in when the window is shown
    //
    private JComponent _logoImage;
    
    // The credit label.
    //
    private JLabel _creditLabel;
    
    // Link to user details page
    //
    private BrowserLinkLabel _userPageLink;
    
    // Optional link to some other such web page
    //
	private BrowserLinkLabel _linkLabel;
    
    private JLabel _refreshImage;

    // Tray icon menu
    //
    private JPopupMenu _popupMenu;
    
    // Task tray icon
    //
    private TrayIcon _trayIcon = null;
    
    // Incremented on each balance display, so only the latest animation updates the label
    //
    private volatile int _creditAnimationGeneration = 0;
	
    /**
     * Helper for getting colours from ui-defaults.propeties.
     */
    static {
	
		String TEXT_COLOR = "text-color";
		String LINK_COLOR = "link-color";
		String LINK_HOVER_COLOR = "link-hover-color";
		
		Properties uiDefaults = new Properties();
		InputStream in = null;
		try {
			in = UserClientFrame.class.getResourceAsStream("ui-defaults.properties");
			uiDefaults.load(in);
		} catch (IOException e) {
			logger.debug("Unable to load ui-defaults.properties. " + e.getMessage(), e);
		} finally {
			IOUtils.closeQuietly(in);
		}
		
		DEFAULT_TEXT_COLOR = parseRGBColor(uiDefaults.getProperty(TEXT_COLOR), new Color(0x2a7e4e));
		DEFAULT_LINK_COLOR = parseRGBColor(uiDefaults.getProperty(LINK_COLOR), new Color(0x0aad59)); 
		DEFAULT_LINK_HOVER_COLOR =  parseRGBColor(uiDefaults.getProperty(LINK_HOVER_COLOR), new Color(0x055d31));
    }
    
    /**
     * {@link MouseAdapter} for popup context menu.
     */
	class PopupListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}
		
		@Override
		public void mouseReleased(MouseEvent e) {
		    maybeShowPopup(e);
		}
		
		void maybeShowPopup(MouseEvent e) {
		    // Checked on both press and release because platforms differ on which event is the
		    // popup trigger.
		    if (e.isPopupTrigger() && !getPopupMenu().isVisible()) {
		    	getPopupMenu().show(e.getComponent(), e.getX(), e.getY());
		    }
		}
	}
	
	/**
     * Returns a {@link WindowListener} instance to handle events of the main window. 
     * @return the window listener
     */
    WindowListener getWindowListener() {
    	return new WindowAdapter() {
    		@Override
    		public void windowClosing(WindowEvent e) {
                // We do not close, when the user clicks the (x) button etc - we minimize,
    			// and also hide if there is a task tray.
    			//
    			if (hasTaskTray()) {
    				
    				// Hide the window in minimized state.
			        //
    				setState(Frame.ICONIFIED);
			        setVisible(false);
    				
    			} else {
    				setState(Frame.ICONIFIED);
    			}    			
    		}
    	};
    }
	
    /**
     * Pre connection stage initialization of UI
     */
    public void preConnectionInit(UserClientConfig config) {
    	
    	logger.debug("Pre-connect initialization");
    	
    	this.setIconImage(this.createImageIcon("images/client-icon-64.png").getImage());
    	
    	buildMenus();
		
		if (!config.isDisableTaskTray()) {
			setupTaskTray();
		}

		// Added to the label too, because mouse events over a child component don't reach the
		// content pane.
		getContentPane().addMouseListener(new PopupListener());
        _creditLabel = new JLabel();
        _refreshImage = new JLabel();
        _creditLabel.addMouseListener(new PopupListener());
        logger.debug("Setting Swing layout");
        // With no layout manager, every component is placed by the fixed setBounds calls that
        // follow.
        getContentPane().setLayout(null);
        // Closing is handled entirely by the window listener, which iconifies or hides the frame
        // instead of disposing it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(getWindowListener());
		addWindowKeyEvents();

		Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
        setCursor(defaultCursor);
        
        setResizable(false);
        // Initialise primary GUI components
        
        URL logoURL = this.getClass().getResource("images/client-icon-64.png");

        File customLogoFile = UserClientUtils.getCustomIconImage();
        if (customLogoFile != null) {
        	logger.debug("Using custom icon image: " + customLogoFile.getAbsolutePath());
    		try {
				logoURL = customLogoFile.toURL();
			} catch (MalformedURLException e) {
				logger.error("Unable to load custom image)", e);
			}
        }
        
        if (SystemUtils.IS_JAVA_1_4) {
        // 1.4 doesn't have the translucent ability, so instead 
        // fall back to just a regular image display
        //
        	_logoImage = new JLabel(new ImageIcon(logoURL));
        } else {
        	// Starts fully transparent and is faded in by completeInitialisation or makeVisible.
        	_logoImage = new FadeImage(logoURL, 0.0f);
        }
        
        getContentPane().add(_logoImage);
        _logoImage.setBounds(5, 5, 64, 64);
        
        _refreshImage.setIcon(createImageIcon("images/refresh.png"));
        
        _refreshImage.setToolTipText(getMessage("refresh-balance"));
        
        _refreshImage.addMouseListener(new MouseAdapter() {
            @Override
			public void mouseClicked(MouseEvent evt) {
                refreshImageMouseClicked(evt);
            }
        });
        
        getContentPane().add(_refreshImage);
        _refreshImage.setBounds(195, 5, 20, 20);

        logger.debug("Pre-connect initialization complete");
    }
    
    /**
     * Hook for subclasses, called once during pre-connection setup. It does nothing here.
     */
    void addWindowKeyEvents() {
    	// none base implementation
    }

    /**
     * Post connection completion of initialisation.
     * @param connection
     * @param config
     */
    public void completeInitialisation(ServerConnection connection, UserClientConfig config) {
    	
    	logger.debug("Completing initialisation");
    	
    	_config = config;
    	
    	_serverConnection = connection;
    	
		setWindowTitle();

		// Set config values
		//
		if (_config.getBackgroundColor() >= 0) {
			getContentPane().setBackground(new Color(_config.getBackgroundColor()));
		}
		
		Color textColor = DEFAULT_TEXT_COLOR;
		if (_config.getTextColor() >= 0) {
			textColor = new Color(_config.getTextColor());
		}
		
		Color linkColor = DEFAULT_LINK_COLOR;
		Color linkHoverColor = DEFAULT_LINK_HOVER_COLOR;
		
		if (_config.getLinkColor() >= 0) {
			linkColor = new Color(_config.getLinkColor());
		}
		if (_config.getLinkHoverColor() >= 0) {
			linkHoverColor = new Color(_config.getLinkHoverColor());
		}
		
		ClientGlobalConfigFromServer serverConf = _config.getServerGlobalConfig();
		
		// Set Link (only if configured on the server)
		//
		if (serverConf.isShowLink() && StringUtils.isNotBlank(serverConf.getLinkURL()) 
				&& StringUtils.isNotBlank(serverConf.getLinkText())) {
			
			_linkLabel = new BrowserLinkLabel(serverConf.getLinkText(), serverConf.getLinkURL());
			
			
			_linkLabel.setForeground(linkColor);
			_linkLabel.setHighlightedColor(linkHoverColor);
			_linkLabel.setHorizontalAlignment(SwingConstants.TRAILING);
			getContentPane().add(_linkLabel);
			_linkLabel.setBounds(70, 5, 120, 20);
		}

		// Set user details URL label.
		//
		if (serverConf.isShowDetailsLink() && 
				StringUtils.isNotBlank(_config.getUserPageURL())) {
			
			_userPageLink = new BrowserLinkLabel(getMessage("user-details"));
			setUserDetailsURLLink();
			
			
			_userPageLink.setForeground(linkColor);
			_userPageLink.setHighlightedColor(linkHoverColor);
			_userPageLink.setHorizontalAlignment(SwingConstants.TRAILING);
			getContentPane().add(_userPageLink);
			
			_userPageLink.setBounds(90, 57, 120, 15);
		}
        

        // Style 0 is plain.
        _creditLabel.setFont(new java.awt.Font(_creditLabel.getFont().getName(), 0,
        		DEFAULT_CREDIT_LABLE_SIZE));
        _creditLabel.setHorizontalAlignment(SwingConstants.LEFT);
        
        // Wait for initial balance check thread to complete before 
        // we display value.
        _creditLabel.setText("");
        
        getContentPane().add(_creditLabel);
        _creditLabel.setForeground(textColor);
        _creditLabel.setBounds(75, 15, 140, 50);
        
        if (_config.getBackgroundColor() < 0) {
            JLabel backgroundImage = new JLabel();
                    
            backgroundImage.setIcon(createImageIcon("images/client-background.png"));
            getContentPane().add(backgroundImage);
            backgroundImage.setBounds(0, 0, 267, 117);
        }
        
        setWindowPositionFromConfig(_config);
        
        // Retrieve initial balance.
        //
        doBalanceRefresh();
        
        // Rebuilt now that _config is set. The call in preConnectionInit ran with no config and
        // produced only the Exit item.
        buildMenus();
        
        // Make the window slightly translucent, more so when it loses focus.
        //
        if (! _config.isDisableGUIEffects()) {
        	
        	addWindowFocusListener(new WindowFocusListener() {
        		public void windowGainedFocus(WindowEvent e) {
        			if (isVisible()) {
        				SwingUtils.setWindowAlpha(UserClientFrame.this, WINDOW_IN_FOCUS_ALPHA);
        			}
        		}
        		
        		public void windowLostFocus(WindowEvent e) {
        			if (isVisible()) {
        				SwingUtils.setWindowAlpha(UserClientFrame.this, WINDOW_OUT_FOCUS_ALPHA);
        			}
        		}
        	});
        }
        
        if (_config.isStartMinimised() || 
        		_config.getServerGlobalConfig().isStartMinimized() ||
        		!_config.getServerUserConfig().isShowBalance()) {
        	// hide this gui
            if (hasTaskTray()) {
                setVisible(false);
            } else {
            	
            	// We can't use setState or we get WindowStateEvents fired.
            	//
            	int state = getExtendedState();
            	// Adds the iconified bit and keeps any other state bits already set.
            	state = state |= Frame.ICONIFIED;
            	setVisible(true);
            	setExtendedState(state);
            }
        } else {
        	setVisible(true);
        	toFront();
        }
        
        // Fade the logo image if it's not already transparent.
        //
        if (_logoImage instanceof FadeImage) {
        	FadeImage logoImage = (FadeImage) _logoImage;
        
        	if (_config.isDisableGUIEffects()) {
        		logoImage.setAlpha(DEFAULT_LOGO_ALPHA);
        	} else {
        		logoImage.fadeToAlpha(DEFAULT_LOGO_ALPHA, 750);
        	}
        }
        
        // Force a repaint once the window has been opened.
        //
        DialogUtils.forceRepaintAfterOpened(this);
        
        // Set last. makeVisible and exitIfAllowed behave differently until the window is fully
        // built.
        _initialisationComplete = true;
    }
    
    private void setWindowPositionFromConfig(UserClientConfig config) {
        // Default widht/height 
		//
		int width = 224;
		int height = 105;
		
        try {
        	// Allow extra height for the title bar on high DPI Windows displays.
        	//
        	if (SystemUtils.IS_OS_WINDOWS) {
        		// At 120 dpi and above the title bar is taller, so the height becomes 117 instead
        		// of 105. Any toolkit failure keeps the default height.
        		if (Toolkit.getDefaultToolkit().getScreenResolution() >= 120) {
        			height += 12;
        		}
        	}
		} catch (Exception e) {
		}
        
        Dimension screenSize =  Toolkit.getDefaultToolkit().getScreenSize();
		
		String reqWindowPos = StringUtils.trimToNull(config.getWindowPosition());
		
		if (reqWindowPos == null) {
			reqWindowPos = "top-right"; 
		}
		
		int xIn = 0;
		int yIn = 0;
		
		boolean usingCoords = false;
		
		// Accepts "XY<x>,<y>" with optional spaces around the comma, e.g. "XY100, 200" gives x 100
		// and y 200. A value that fails to parse falls through to the named positions and ends up
		// at the top-right default.
		if (reqWindowPos.startsWith("XY") && reqWindowPos.indexOf(',') > 0) {
									
			String[] coords = reqWindowPos.split("\\s*,\\s*");
			
			if (coords.length > 1) {
				
				try {
					xIn = Integer.parseInt(coords[0].substring(2));
					yIn = Integer.parseInt(coords[1]);
					
					usingCoords = true;
				} catch (NumberFormatException nfe) {
					xIn = 0;
					yIn = 0;
				}				
			}
		}
		
		if (! usingCoords) {
			if (reqWindowPos.equalsIgnoreCase("top-left")) {
				xIn = 40;
				yIn = 40;
				
			} else if (reqWindowPos.equalsIgnoreCase("top-right")) {
				xIn = -40;
				yIn = 40;
				
			} else if (reqWindowPos.equalsIgnoreCase("bottom-left")) {
				xIn = 40;
				yIn = -40;
				
			} else if (reqWindowPos.equalsIgnoreCase("bottom-right")) {
				xIn = -40;
				yIn = -40;
				
			} else {
				// use top-right default
				xIn = -40;
				yIn = 40;
			}
		}
		
		// Negative values are considered values from the right
		// (negative sign is stripped)
		//
		int x = (xIn > 0) ? xIn : screenSize.width - width - (-xIn);
		int y = (yIn > 0) ? yIn : screenSize.height - height - (-yIn);
		
		
		setBounds(x, y, width, height);
    }
    
	/** 
	 * Update title, displayed balance, etc.	 
	 */
	public void updateDisplay(){
		
		// Queued on the event thread, so this may be called from any thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setWindowTitle();
				setUserDetailsURLLink();
				doBalanceRefresh();
				buildMenus();
			}
		});
	}
        
    private void setWindowTitle() {
    	// Set user name and prefix with 'Balance for: '
		//
		if (StringUtils.isBlank(_config.getWindowTitle())) {
			setTitle(format("balance-for", _config.getDisplayUserName()));
		} else {
			// Use custom title and allow inject of the username.
			//
			setTitle(MessageFormat.format(_config.getWindowTitle(), _config.getDisplayUserName()));
		}
    }

    
    private void setUserDetailsURLLink() {
    	if (_userPageLink == null) {
    		return;
    	}
    	String pageURL = getUserDetailsURLLink();
    	_userPageLink.setLinkURL(pageURL);
    }
    
    /**
     * The display name is URL-encoded as UTF-8, e.g. "jo smith" becomes "?username=jo+smith".
     */
    String getUserDetailsURLLink() {
		String pageURL = _config.getUserPageURL();
		
		String usernameEncoded = null;
		try {
			usernameEncoded = URLEncoder.encode(_config.getDisplayUserName(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Won't ever happen
			usernameEncoded = _config.getDisplayUserName(); 
		}

		pageURL = pageURL + "?username=" + usernameEncoded;
		
		return pageURL;
	}

    void setupTaskTray() {
    	
    	if (!SystemUtils.IS_OS_WINDOWS) {
    		logger.debug("Not on Windows, do not try to initialise the task tray.");
    		return;
    		
    	}
    	
        // Try to initialise the native tray icon.
        //
        try {

			logger.debug("Setting up task tray");

			// Setup Task tray icon
			//
			ImageIcon image = createImageIcon("images/client-icon-64.png");

			_trayIcon = new TrayIcon(image);
			_trayIcon.setPopupMenu(getPopupMenu());

			// Replaced by the balance tooltip once setCreditText runs.
			_trayIcon.setToolTip(getMessage("connecting"));

			_trayIcon.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					// _config is null until completeInitialisation, so tray clicks before then, or
					// for users without balance display, do nothing.
					if ((_config != null)
							&& _config.getServerUserConfig().isShowBalance()) {
						makeVisible();
					}
				}
			});

			SystemTray tray = SystemTray.getDefaultSystemTray();
			tray.addTrayIcon(_trayIcon);
			
		} catch (Throwable t) {
			logger.error("Error setting up task tray", t);
			_trayIcon = null;
		}
    }
    
    /**
     * Clears and rebuilds the whole menu, so it can be called again whenever login state or config
     * changes.
     */
    void buildMenus() {

    	if (logger.isDebugEnabled()) {
    		logger.debug("Building popup menu. Config: " + _config);
    	}

		if (getPopupMenu() == null) {
    		
			_popupMenu = new JPopupMenu("Tray Icon Menu");
		}
		
		getPopupMenu().removeAll();

		// Build task tray menu: Open, Login/Logout, links, Exit
		//
		JMenuItem openItem = new JMenuItem(getMessage("open"));
		openItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				makeVisible();
			}
		});
		openItem.setOpaque(true);

		// Add open item only if the user /client is
		// allowed to access balance information
		//
		if ((_config != null) && _config.getServerUserConfig().isShowBalance()) {
			logger.debug("Show balance, add open item");
			getPopupMenu().add(openItem);
		}

		JMenuItem logout = null;
		JMenuItem login = null;

		if (_config != null) {

			// Add logout item (only if authenicated user)
			//
			if (_config.isCurrentlyAuthenticated()) {
				logger.debug("Currently authenticated, add logout menu");
				logout = new JMenuItem(getMessage("logout"));
				logout.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						UserClientFrame.this.doLogout();
					}
				});
				logout.setOpaque(true);
				getPopupMenu().add(logout);
			}

			// Add login as item only if unauthenicated
			if (_config.getServerUserConfig().isUnauthenticatedUser()) {
				logger.debug("Unauthenticated, add login as menu");
				login = new JMenuItem(getMessage("login-as"));
				login.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						
						// The stored cookie is removed first, so the new login does not reuse the
						// old identity.
						ClientConfigFile.deleteUserAuthCookie();
						
						UserClientFrame.this.doLogin();
					}
				});
				login.setOpaque(true);
				getPopupMenu().add(login);
			}

			// Show the user details URL link.
			if (_config.getServerGlobalConfig().isShowDetailsLink()
					&& StringUtils.isNotBlank(_config.getUserPageURL())) {

				JMenuItem userDetailsItem = new JMenuItem(
						getMessage("user-details"));
				userDetailsItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						BrowserLinkUtils
								.openBrowser(getUserDetailsURLLink());
					}
				});
				userDetailsItem.setOpaque(true);
				getPopupMenu().add(userDetailsItem);
			}

			// Show custom link if required
			//
			if (_config.getServerGlobalConfig().isShowLink()
					&& StringUtils.isNotBlank(_config.getServerGlobalConfig()
							.getLinkURL())
					&& StringUtils.isNotBlank(_config.getServerGlobalConfig()
							.getLinkText())) {

				JMenuItem linkItem = new JMenuItem(_config
						.getServerGlobalConfig().getLinkText());
				linkItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						BrowserLinkUtils.openBrowser(_config
								.getServerGlobalConfig().getLinkURL());
					}
				});
				linkItem.setOpaque(true);
				getPopupMenu().add(linkItem);
			}
		}

		// Separates Exit from the items above, and only when there are any.
		if (getPopupMenu().getComponents().length > 0) {
			getPopupMenu().addSeparator();
		}

		// Always add the exit menu
		JMenuItem exitItem = new JMenuItem(getMessage("exit"));
		exitItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {

				logger.debug("User select 'Exit'");

				exitIfAllowed();
			}
		});
		exitItem.setOpaque(true);
		getPopupMenu().add(exitItem);
    }

    /**
     * Authentication is cleared on the connection, the config and the cookie before the display
     * refresh, so the rebuilt menu and balance reflect the logged-out state.
     */
    public void doLogout() {
    	logger.debug("clearing authentication");
		_serverConnection.clearAuthentication();
		_config.logoutUser();
		ClientConfigFile.deleteUserAuthCookie();
		updateDisplay();
    }

        
    void doLogin() {
		AuthHandler handler = new AuthHandler(this, _serverConnection, _config);
		handler.doAuthRequest();
	}
        
    /** 
	 * Make the gui visible
	 */
	void makeVisible() {

		// Does nothing before initialisation completes or while a popup dialog is shown. The logo
		// is reset to transparent only when the window was hidden, so each re-show fades it in
		// again.
		if (_initialisationComplete && !_popupDialogIsDisplayed) {
	
			if ((_logoImage instanceof FadeImage) && !isVisible()) {
				
				FadeImage logoImage = (FadeImage) _logoImage;
				// Fade the logo image
        		//
        		if (_config.isDisableGUIEffects()) {
        			logoImage.setAlpha(DEFAULT_LOGO_ALPHA);
        		} else {
        			logoImage.setAlpha(0.0f);
        			logoImage.fadeToAlpha(DEFAULT_LOGO_ALPHA, 750);
        		}
			}
			
			setState(Frame.NORMAL);
			setVisible(true);
			toFront();
		}
	}
    
    boolean hasTaskTray() {
    	return _trayIcon != null;
    }
    
    public void setTaskTrayToolTip(String text) {
    	if (_trayIcon != null) {
    		_trayIcon.setToolTip(text);
    	}
    }
    
    /**
     * @see biz.brarorex.pcng.client.uit.ClientController.MessageListener#newMessages(java.util.List, UserClientConfig)
     */
    public void newMessages(final List<String> messages, final UserClientConfig config) {
    	// Blocks the caller until the messages have been handled on the event thread. It must not
    	// be called from the event thread: invokeAndWait throws an Error there, and this catch
    	// only covers Exceptions.
    	invokeAndWait(new Runnable() {
    		public void run() {
    			displayMessages(messages, config);
    		}
    	});
    }
    
    /**
     * @see biz.brarorex.pcng.client.uit.ClientController.BalanceUpdateListener#newBalance(java.lang.String)
     */
    public void newBalance(final String balance) {
    	invokeAndWait(new Runnable() {
    		public void run() {
    			setCreditText(balance);
    		}
    	});
    }
    
	/**
	 * Failures inside the runnable are logged and not passed back to the caller.
	 */
	private void invokeAndWait(Runnable doRun) {
        try {
            SwingUtilities.invokeAndWait(doRun);
        } catch (Exception e) {
        	logger.error("Error occurred: " + e.getMessage(), e);
        }
    }
	
	private void displayMessages(final List<String> msgs, UserClientConfig config) {
    	for (String msg : msgs) {

    		// Attempt to send Windows 8 alert if one is available.
    		//
    		if (MSWindowsUtils.isWindows8OrHigher()) {
    			MSWindowsUtils.sendWindows8Message(msg);
    		}

    		// The Windows 8 alert is sent in addition to the tray, Growl or dialog display. Tray
    		// balloons are never used on Mac, and a failed Growl call falls back to the dialog.
    		if (hasTaskTray() && !SystemUtils.IS_OS_MAC_OSX
    				&& !config.isDisableTaskTrayBalloonTips()) {
    			logger.debug("Display message using task tray.");
    			displayTrayMessage(msg);
    		} else if (SystemUtils.IS_OS_MAC_OSX && MacUtils.growlNotify(msg)) {
                // If we dont't have a normal popup to display the message and
                // we are on a Mac then try to display the message using Growl.
                //
            	logger.debug("Message successfully displayed using growl.");
			} else {
				logger.debug("Display message via popup dialog");

				// Set alwaysOnTop to be true so that the message is displayed on
				// top of any other window.
				//
				DialogUtils.setAlwaysOnTop(this, true);
				DialogUtils.showInformationMessageDialog(this, getMessage("message"), msg);
				DialogUtils.setAlwaysOnTop(this, false);
				
				logger.debug("Display message via popup dialog completed");
			}
		}
    }
	
	void displayTrayMessage(String msg) {
		_trayIcon.displayMessage(getMessage("message"), msg, 0);
    }
    
    protected void refreshImageMouseClicked(MouseEvent evt) {
        doBalanceRefresh();
    }
        
    /**
     * Refreshes the displayed credit value.
     */
    private void doBalanceRefresh() {
    	
    	// Don't bother doing a refresh if this user does not have billing enabled.
    	//
    	if (!_config.getServerUserConfig().isShowBalance()){
    		// An empty value sends setCreditText to its "-----" branch.
    		setCreditText("");
    		return;
    	}
    	
    	// The flag is tested and set under the lock, so at most one balance request runs at once.
    	// A refresh requested during a check is dropped, not queued. finished() clears the flag in
    	// a finally block, so an error cannot leave refreshes blocked.
    	synchronized (this) {
    		// If already checking then don't bother checking again
    		//
			if (_checkingBalance) {
    			return;
    		}
    		_checkingBalance = true;
    	}
    	
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        
        SwingWorker<Object> worker = new SwingWorker<Object>() {
        	private String _creditValue;
            private boolean _errorOccurred = false;
            
            @Override
            public Object construct() {
            	try {
            		_creditValue = getServerConnection().getUserBalance(_config.getDisplayUserName());
					
					// A blank reply counts as an error, and the label keeps its previous text.
					if (StringUtils.isBlank(_creditValue)) {
						_errorOccurred = true;
					}
				} catch (Exception e) {
					_errorOccurred = true;
					logger.error("Error getting balance", e);
				}
                return null;
            }
            
            public void finished() {
            	try {
	            	setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	                if (!_errorOccurred && _creditValue!=null) {
	                
	                	setCreditText(_creditValue);
	                	_creditValue = null;
	                	
	                }
                } finally {
                	synchronized (UserClientFrame.this) {
                		_checkingBalance = false;	
					}
                }
            }
        };
        worker.start();
    }
    
    /**
     * Requires _config, which is set by completeInitialisation. The smaller font is chosen when
     * the text at the standard size is wider than the label (140 pixels wide from its bounds).
     * Each size switch happens only from the other size, so repeated calls don't recreate the
     * font.
     */
    private void setCreditText(String creditValue) {
    	
    	if (_config.getServerUserConfig().isShowBalance()) {
    	
    		String currentValue = _creditLabel.getText();
    		
    		// Size label according to string length
    		//
    		Font currentFont = _creditLabel.getFont();
    		logger.debug("Balance label font: " + currentFont.getFontName());
    	
    		// Set the alignment of the balance label. 
    		// Currencies with up to 3 chars align to center, beyond that left.
    		//
    		int alignment = creditValue.length() <= 3 ? SwingConstants.CENTER : SwingConstants.LEFT;
    		_creditLabel.setHorizontalAlignment(alignment);
    		
    		// Attempt to ensure display of balance does not have font display
    		// problems e.g. display the actual char values
    		//
    		DialogUtils.setTextHandlingFontDisplayProblems(_creditLabel, creditValue);
    		
    		// The label already holds the final value here. The animation thread then overwrites
    		// it with intermediate values and ends on this same text.
    		_creditLabel.setText(creditValue);
    		
    		Font standardFont = new java.awt.Font(_creditLabel.getFont().getName(), 0,
    	    		DEFAULT_CREDIT_LABLE_SIZE);
    		
    		FontMetrics standardMetrics = _creditLabel.getFontMetrics(standardFont);
            if (standardMetrics.stringWidth(creditValue) > _creditLabel.getWidth()) {
                                
            	if (_creditLabel.getFont().getSize() == DEFAULT_CREDIT_LABLE_SIZE) {
            		
            		 _creditLabel.setFont(new java.awt.Font(_creditLabel.getFont().getName(), 0,
                             SMALL_CREDIT_LABLE_SIZE));
            	}
             
            } else {
                if (_creditLabel.getFont().getSize() == SMALL_CREDIT_LABLE_SIZE) {
                	_creditLabel.setFont(new java.awt.Font(_creditLabel.getFont().getName(), 0,
                             DEFAULT_CREDIT_LABLE_SIZE));
                }
             }

            // Set the tooltip to show the full credit value.
            //
            _creditLabel.setToolTipText(creditValue);
        
            // Animate from old to new value.
            //
            animateCreditChange(currentValue, creditValue);
            
    	} else {
    		logger.debug("User is not configured to display balance, " +
    				"so display '-----'. User may not be allowed to charge " +
    				"to a personal balance or balance display is disabled.");
    		_creditLabel.setText("-----");
    		_creditLabel.setHorizontalAlignment(SwingConstants.CENTER);
    	}
    	
    	// The tray tooltip is the application name and user on two lines, followed by ":
    	// <balance>" only when the balance is shown.
    	String toolTipText = ApplicationInfo.getInstance().getApplicationName() + 
    				"\n" +  _config.getDisplayUserName();
    	
    	if (_config.getServerUserConfig().isShowBalance()) {
    		toolTipText += ": " + creditValue;
    	}
    	
    	setTaskTrayToolTip(toolTipText);
    }
    
    /**
     * Animate a change in the balance would be nice but this does not need to happen.
     * 
     * Don't animate if either value cannot be parsed as a number.
     * 
     * @param from The old value e.g. $1,233.64
     * @param to The new value with the same format e.g. $1,245.01
     */
    private void animateCreditChange(String from, String to) {
    	
    	final int generation = ++_creditAnimationGeneration;
    	double fromNumber = 0.0;
    	double toNumber = 0.0;
    	String toNumberPortion = "";
    	
    	try {
    		// Matches digits, commas, spaces or minus signs followed by a dot and two digits.
    		// "$1,233.64" yields "1,233.64", which is parsed with the default locale's number
    		// format. Any value without this shape has no number portion and is shown without
    		// animation.
    		Pattern p = Pattern.compile("[\\-\\d,\\s]+[\\.]\\d\\d");
    		
    		Matcher fromMatcher = p.matcher(StringUtils.trimToEmpty(from));
    		Matcher toMatcher = p.matcher(StringUtils.trimToEmpty(to));
    		
    		if (toMatcher.find()) {
    			toNumberPortion = toMatcher.group();
	    		NumberFormat nf = NumberFormat.getInstance();
	    		toNumber = nf.parse(toMatcher.group()).doubleValue();
	    		
	    		if (fromMatcher.find()) {
	    			fromNumber = nf.parse(fromMatcher.group()).doubleValue();
	    		}
    		}
    		
    	} catch (Exception e) {
    		// Values that cannot be parsed are left as they are
    	}
    	
		// If the change is small then don't bother animating
		//
    	if (_config.isDisableGUIEffects() || StringUtils.isBlank(toNumberPortion)
    			|| (Math.abs(toNumber - fromNumber) <= 0.01)) {
    		logger.debug("Update balance without animation.");
    		_creditLabel.setText(to);
    		return;
    	}
    	
    	final double toNumberFinal = toNumber;
    	final double fromNumberFinal = fromNumber;
    	final String toStringFinal = to;
    	final String toNumberPortionFinal = toNumberPortion;

    	Thread t = new Thread(new Runnable() {
    		public void run() {
	    		try {
	    			logger.debug("Animating balance change from: " + fromNumberFinal + " to " + toNumberFinal);
	    			
	    			NumberFormat currencyFormat = NumberFormat.getInstance();
	    			currencyFormat.setMaximumFractionDigits(2);
					currencyFormat.setMinimumFractionDigits(2);
					
	    			int steps = 10;
	        		
	        		final int maxDelay = 150;
	    			final int minDelay = 50;
	    			
	    			// Animate
	    			for (int i = 0; i < steps; i ++) {
	    				if (generation != _creditAnimationGeneration) {
	    					break;
	    				}
	    				
	    				// The loop shows values from the old amount up to 90% of the change; the
	    				// exact new text is written in the finally block. From 10.00 to 20.00 it
	    				// shows 10.00, 11.00, ... 19.00 and then the final string.
	    				double value = ((toNumberFinal - fromNumberFinal) * i / steps) + fromNumberFinal; 
	    				
	    				// For changes over 10 the intermediate values are whole numbers, so the
	    				// cents don't flicker. Changes of 10 or less keep two decimals.
	    				if (Math.abs(toNumberFinal - fromNumberFinal) > 10.0) {
			            	value = Math.round(value);
			            }
			            
	    				String  valueFormatted = currencyFormat.format(value);
	    				// Only the matched number is replaced, so any currency symbol and
	    				// surrounding text stay as in the new value.
	    				String output = toStringFinal.replace(toNumberPortionFinal, valueFormatted);
	    						    				
	    				// Update the credit label, ensure event thread.
	    				//
	    				updateCreditLabelIfCurrent(generation, output);
	    				
	    				// Integer arithmetic gives -10 ms per step. With 10 steps the delays are
	    				// 150, 140, ... 60 ms, so each change slows to start and quickens toward
	    				// the end, about 1.05 s in all.
	    				int delay = ((maxDelay - minDelay) * -i / steps) + maxDelay;
	    				
	    				Thread.sleep(delay);
	    			}
	    			
	    		} catch (InterruptedException e) {
	    			// Animation interrupted, the final value is set below
	    			
	    		} catch (Exception e) {
	    			logger.error("Error animating balance change to: " + toNumberFinal + " - " + e.getMessage(), e);
	    			
	    		} finally {
	    			// Runs on normal completion, interruption and error, so the label ends on
	    			// the exact new balance unless a newer balance has replaced it.
	    			updateCreditLabelIfCurrent(generation, toStringFinal);
	    		}
	    		logger.debug("Completed balance change animation");
    		}
    	});
    	// Daemon, so an animation in progress never keeps the JVM from exiting.
    	t.setDaemon(true);
    	t.start();
    }
    
	private void updateCreditLabelIfCurrent(final int generation, final String value) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (generation == _creditAnimationGeneration) {
					_creditLabel.setText(value);
				}
			}
		});
	}
    
    /**
     * Keys are prefixed with "UserClientFrame." and looked up against UserClient's messages.
     */
    private static String format(String key, String... args) {
		String fullKey = "UserClientFrame." + key;
		return Messages.getString(UserClient.class, fullKey, args);
    }
    
    static String getMessage(String key) {
		String fullKey = "UserClientFrame." + key;
		return Messages.getString(UserClient.class, fullKey, (String[]) null);
	}
    
    /** 
     * Returns an ImageIcon, or null if the path was invalid. 
     */
    ImageIcon createImageIcon(String path) {
        // Callers must handle the null returned for a missing resource.
        URL imgURL = this.getClass().getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } else {
            logger.debug("Unable to load image: " + path);
            return null;
        }
    }
    
    private ServerConnection getServerConnection() {
    	return _serverConnection;
    }
    
    
	/**
	 * Hides and disposes the window, clears server authentication, then removes the tray icon.
	 * Failures in the last two are logged so that the process still exits.
	 */
	public void shutdown() {
		logger.debug("Shutdown");
		
		setVisible(false);
		
		dispose();
		
		if (_serverConnection != null) {
			try {
				_serverConnection.clearAuthentication();
			} catch (Exception e) {
				logger.error("Unable to clear authentication on shutdown.", e);
			}
		}

		// Cleanup task tray
		//
		if (hasTaskTray()) {
			try {
				// Attempt to remove the task tray
				//
				removeTaskTray();
				
			} catch (Throwable t) {
				logger.error("Error shutting down task tray: " + t.getMessage(), t);
			}
		}

		System.exit(0);
	}
	
	/**
	 * Waits a full second, ignoring interrupts, so the icon is gone before System.exit ends the
	 * process.
	 */
	void removeTaskTray() {

		if (hasTaskTray()) {
			SystemTray tray = SystemTray.getDefaultSystemTray();
			tray.removeTrayIcon(_trayIcon);
			
			// Wait for the try tray icon to be removed before completing
			//
			Uninterruptibles.sleepUninterruptibly(1000, TimeUnit.MILLISECONDS);
		}
	}	
	
	/**
	 * Takes the frame back to its state before preConnectionInit, so that the wake-up watcher
	 * can run the start sequence again on the same frame: removes the tray icon, the components
	 * and the window and mouse listeners that preConnectionInit and completeInitialisation added.
	 */
	void removeAllComponents() {
		logger.debug("Removing all components");
		removeTaskTray();
		_trayIcon = null;
		for (WindowListener l : getWindowListeners()) {
			removeWindowListener(l);
		}
		for (WindowFocusListener l : getWindowFocusListeners()) {
			removeWindowFocusListener(l);
		}
		for (java.awt.event.MouseListener l : getContentPane().getMouseListeners()) {
			getContentPane().removeMouseListener(l);
		}
		getContentPane().removeAll();
		_initialisationComplete = false;
	}

	public void exitIfAllowed() {
		
		// Exit is blocked by config only after initialisation. Before that, Exit always shuts
		// down.
		if (_initialisationComplete && 
				((_config.getServerUserConfig().isClientRequiredToPrint()) 
						|| _config.isDisallowExit())) {

			DialogUtils.showInformationMessageDialog(this, getMessage("warning"), 
							getMessage("close-warning"));
			
		} else {
			shutdown();
		}
	}
	
	public boolean isPopupDialogIsDisplayed() {
		return _popupDialogIsDisplayed;
	}

	/**
	 * Called with true before a dialog opens and false after it closes. makeVisible is called
	 * before _popupDialogIsDisplayed is set to true, because makeVisible does nothing while that
	 * flag is true. Reversing the order would leave a hidden window hidden behind the dialog.
	 */
	public void setPopupDialogIsDisplayed(boolean popupIsDisplayed) {
		
		if (popupIsDisplayed) {
			
			int state = getExtendedState();
			if (SystemUtils.IS_OS_MAC_OSX && (state & Frame.ICONIFIED) != 0) {
				
				// On mac os make the iconified window visible.
				makeVisible();
			} else if (!DialogUtils.hasSetAlwaysOnTop() && !isVisible()) {
				// For the client, always ensure the client balance display is visible on
				// any dialog popup.
				//
				makeVisible();
			}
		}
		
		DialogUtils.setAlwaysOnTop(this, popupIsDisplayed);
		_popupDialogIsDisplayed = popupIsDisplayed;
	}
	
	/** 
	 * Parse an rrggbb hex value to create the color.
	 * @param rgbHexString the hex value
	 * @param defaultColor the color used when the value cannot be parsed or is out of range
	 * @return the parsed color or the default color
	 */
    private static Color parseRGBColor(String rgbHexString, Color defaultColor) {
    	
    	// Returns defaultColor for null, non-hex or out-of-range input. "2a7e4e" gives 0x2a7e4e,
    	// while "-1" or "1000000" fall back to the default.
    	final Color color;
    	
    	int parsed = 0;
    	try {
    		parsed = Integer.parseInt(rgbHexString, 16);
			
		} catch (Exception e) {
			logger.debug("Could not parse RGB color value: " + rgbHexString, e);
			return defaultColor;
		}
    	
    	if (parsed < 0x000000 || parsed > 0xffffff) {
			logger.debug("Could not parse RGB color value.  Outside valid range: " + rgbHexString);
			color = defaultColor;
		} else {
			color = new Color(parsed);
		}
    	
    	return color;
    }

	JPopupMenu getPopupMenu() {
		return _popupMenu;
	}
}
