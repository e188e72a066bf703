/*
 * Holds per-session state shared across screens in one lazily created singleton. This covers the
 * logged-in user, password and login time, the selected shared account, the auto-release count and
 * message flag, the comment, the invoiced flag, and the copy, scan and fax permissions. loginUser
 * stores the user and resets the comment and invoiced flag; when GlobalScan SSO is enabled, it
 * also logs in to GlobalScanNX on a daemon thread. logoutUser clears the session and, if that
 * login succeeded, runs a forceLogout on another thread, while canLogout lets callers poll until
 * GlobalScanNX reports the logout done. The accessors synchronize on the instance, which the
 * background threads also lock when updating the GlobalScanNX flag.
 */
package biz.brarorex.ricohmfd;

import biz.brarorex.extdevice.client.ClientException;
import biz.brarorex.extdevice.client.ServerConnection.SharedAccount;
import biz.brarorex.extdevice.client.ServerConnection.UserDetails;
import biz.brarorex.extdevice.client.ToStringBuilder;
import biz.brarorex.ricohmfd.utils.GlobalScanNX;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Stores client state that is shared by all device screens & dialogs, e.g. 
 * the logged in user details.
 * 
 * A single instance is accessed via getInstance().
 */
public class ClientGlobal
{
	private static final Logger logger = Logger.getLogger (ClientGlobal.class);
	/**
	 * -1 means no one is logged in; the value is read only to log the session length.
	 */
	private long _loggedInTime = -1;
	
	/**
	 * Reset to empty on logout.
	 */
	private String _loggedInPassword = "";
	
	// For Global Scan NX logout purposes.
	private boolean _loggedInToGlobalScanNX = false;
	
	/**
	 * Null when logged out; the name, email and card getters then return "" and isUserLoggedIn
	 * returns false.
	 */
	private UserDetails _loggedInUserDetails;
	
	// The account selected by the user:
	private SharedAccount _selectedSharedAccount;
	
	// The number of jobs to auto-release (-1 when auto-release is disabled):
	private int _autoReleasedJobs;
	
	// A flag indicating if the auto-release message has been displayed to the user.
	private boolean autoReleaseMessageDisplayed;
	
	private String _comment;
	/**
	 * Boxed, so null is a third state, which each login restores.
	 */
	private Boolean _invoiced;
	
	/**
	 * The permission flags default to false and change only through their setters; logoutUser does
	 * not clear them.
	 */
	private boolean _isCopyingPermitted;
	private boolean _isScanningPermitted;
	private boolean _isFaxingPermitted;
	
	// The singleton reference
	private static ClientGlobal _instance;
	
	private ClientGlobal()
	{
	}
	
	/**
	 * Creation happens under the class lock, so concurrent first calls get the same instance.
	 */
	public static synchronized ClientGlobal getInstance()
	{
		if (_instance == null)
		{
			_instance = new ClientGlobal();
		}
		return _instance;
	}
	
	public final synchronized String getLoggedInUserName()
	{
		UserDetails ud = getLoggedInUserDetails();
		return (ud == null ? "" : ud.userName);
	}
	
	public final synchronized String getLoggedInPassword()
	{
		return _loggedInPassword;
	}
	
	public final synchronized String getLoggedInEmailAddress()
	{
		UserDetails ud = getLoggedInUserDetails();
		return (ud == null ? "" : ud.emailAddress);
	}
	
	public final synchronized String getLoggedInCardNumber()
	{
		UserDetails ud = getLoggedInUserDetails();
		return (ud == null ? "" : ud.cardNumber);
	}
	
	public final synchronized void loginUser (final UserDetails userDetails, final String password)
	{
		// A null user is rejected with ClientException; the password is stored as given.
		if (userDetails == null) throw new ClientException ("User details is null");
		_loggedInUserDetails = userDetails;
		_loggedInPassword = password;
		_loggedInTime = System.currentTimeMillis();
		// Captured in a final local so the background thread uses this login's name even if the
		// stored details change later.
		final String userName = userDetails.userName;
		
		if (logger.isDebugEnabled())
		{
			logger.debug ("User: " + userName + " logged in");
		}
		
		// Reset comment:
		_comment = "";
		_invoiced = null;
		
		// Check if we need to login to GlobalScan NX.
		final ClientConfig config = ClientConfig.getInstance();
		if (config.isEnableGlobalScanSSO() == true)
		{
			// Log in to GlobalScan NX asynchronously
			Thread t = new Thread (new Runnable() 
			{
				public void run() 
				{
					// The flag is cleared under the instance lock before trying, so it becomes
					// true only after this login completes.
					synchronized(ClientGlobal.this)
					{
						_loggedInToGlobalScanNX = false;
					}
					
					try
					{
						// If GlobalScanNX is not running, the thread ends and the flag stays
						// false.
						if (GlobalScanNX.isGlobalScanRunning() == false) return;
						
						String homeDir = "";
						if (StringUtils.isNotBlank(config.getGlobalScanSSOHomeDirTemplate()))
						{
							String template = config.getGlobalScanSSOHomeDirTemplate();
							logger.debug("Template: " + template);
							
							// Every %username% is replaced; for example, template
							// "/home/%username%" with user "u1" gives "/home/u1".
							homeDir = StringUtils.replace(template, "%username%", userName);
							logger.debug("Homedir: " + homeDir);
						}
						
						// Any existing GlobalScanNX session is forced out before the new login.
						GlobalScanNX.forceLogout();
						GlobalScanNX.login (userName, password, userDetails.emailAddress, 
								config.getGlobalScanSSODomain(), homeDir);
						
						synchronized(ClientGlobal.this)
						{
							_loggedInToGlobalScanNX = true;
						}
					}
					catch (Throwable t)
					{
						// Failures are only logged and leave the flag false.
						logger.error ("Failed to login to global scan NX. " + t.getMessage(), t);
					}
				}
			}, "gsnx-login-" + userName + "-" + System.currentTimeMillis());
			t.setDaemon (true);
			t.start();
		}
		else
		{
			logger.debug("Global Scan SSO disabled by config.");
		}
	}
	
	public final synchronized boolean isUserLoggedIn()
	{
		return _loggedInUserDetails != null;
	}
	
	/**
	 * Logs out the current user.  Any Global Scan NX logout is done 
	 * asynchronously in a separate thread.
	 */
	public synchronized void logoutUser()
	{
		UserDetails ud = getLoggedInUserDetails();
		// Does nothing when no one is logged in.
		if (ud == null) return;
		if (logger.isDebugEnabled())
		{
			// Seconds are truncated; for example, 90500 ms logs as 90.
			long millis = System.currentTimeMillis() - _loggedInTime;
			logger.debug ("User: " + ud.userName + " logged out after " + 
					(millis / (long)1000) + " secs.");
		}
		
		// Check if we must logout to GlobalScanNX asynchronously in a 
		// different thread, so the caller can release the screen lock 
		// immediately.
		if (_loggedInToGlobalScanNX)
		{
			Thread t = new Thread (new Runnable() 
			{
				public void run() 
				{
					try
					{
						GlobalScanNX.forceLogout();
						synchronized(ClientGlobal.this)
						{
							_loggedInToGlobalScanNX = false;
						}
					}
					catch (Throwable t) 
					{
						logger.error ("Failed call to Global Scan NX forceLogout. " + 
								t.getMessage(), t);
					}
				}
			}, "gsnx-logout-" + ud.userName + "-" + System.currentTimeMillis());
			t.setDaemon (true);
			t.start();
		}
		
		// Session fields are cleared immediately without waiting for the logout thread.
		_loggedInPassword = "";
		_loggedInUserDetails = null;
		_selectedSharedAccount = null;
		_loggedInTime = -1;
		
		// Only the message flag is reset here; the auto-release count keeps its value.
		autoReleaseMessageDisplayed = false;
	}
	
	/**
	 * Checks whether it is safe to continue with the log out process.
	 * 
	 * @return true if not logged in to Global Scan NX, if its logout is done, 
	 *         or if the logout call failed.
	 */
	public synchronized boolean canLogout()
	{
		if (_loggedInToGlobalScanNX == false) return true;
		try
		{
			// Only the exact result "LOGOUT_DONE" counts as finished, and any other reply returns
			// false so the caller can retry. An IOException counts as done so logout is never
			// blocked.
			return "LOGOUT_DONE".equals(GlobalScanNX.logout());
		}
		catch (IOException e)
		{
			logger.error("Failed call to Global Scan NX logout. " + e.getMessage(), e);
			return true;
		}
	}

	public final synchronized UserDetails getLoggedInUserDetails()
	{
		return _loggedInUserDetails;
	}
	
	/**
	 * Not synchronized, and the password is left out of the text.
	 */
	public String toString()
	{
		return new ToStringBuilder ("ClientGlobal")
			.append ("loggedInTime", _loggedInTime)
			.append ("loggedInUserDetails", _loggedInUserDetails)
			.append ("selectedSharedAccount", _selectedSharedAccount).toString();
	}

	public final synchronized SharedAccount getSelectedSharedAccount()
	{
		return _selectedSharedAccount;
	}

	public final synchronized void setSelectedSharedAccount
		(SharedAccount sharedAccount)
	{
		_selectedSharedAccount = sharedAccount;
	}
	
	public synchronized String getSelectedAccountId()
	{
		// An empty string means the personal account is being charged.
		return (_selectedSharedAccount != null ? _selectedSharedAccount.sharedAccountId : "");
	}

	public final synchronized boolean isChargingToSharedAccount()
	{
		return _selectedSharedAccount != null;
	}

	public final synchronized String getSelectedAccountDescription()
	{
		if (_selectedSharedAccount == null)
		{
			return ClientConfig.getString ("ClientGlobal.personal-account");
		}
		else
		{
			return _selectedSharedAccount.getFullAccountName();
		}
	}

	public synchronized int getAutoReleasedJobs()
	{
		return _autoReleasedJobs;
	}

	public synchronized void setAutoReleasedJobs(int autoReleasedJobs)
	{
		_autoReleasedJobs = autoReleasedJobs;
	}

	public synchronized boolean isAutoReleaseEnabled()
	{
		// -1 marks auto-release as disabled; any other value, including 0, counts as enabled.
		return _autoReleasedJobs != -1;
	}

	public synchronized void setAutoReleaseMessageDisplayed(boolean typeMessage)
	{
		this.autoReleaseMessageDisplayed = typeMessage;
	}

	public synchronized boolean isAutoReleaseMessageDisplayed()
	{
		return autoReleaseMessageDisplayed;
	}

	public synchronized String getComment()
	{
		return _comment;
	}

	public synchronized void setComment(String comment)
	{
		_comment = comment;
	}

	public synchronized Boolean getInvoiced()
	{
		return _invoiced;
	}

	public synchronized void setInvoiced(Boolean invoiced)
	{
		_invoiced = invoiced;
	}

	public synchronized boolean isCopyingPermitted()
	{
		return _isCopyingPermitted;
	}

	public synchronized void setCopyingPermitted(boolean permitted)
	{
		_isCopyingPermitted = permitted;
	}

	public synchronized boolean isScanningPermitted()
	{
		return _isScanningPermitted;
	}

	public synchronized void setScanningPermitted(boolean permitted)
	{
		_isScanningPermitted = permitted;
	}

	public synchronized boolean isFaxingPermitted()
	{
		return _isFaxingPermitted;
	}

	public synchronized void setFaxingPermitted(boolean permitted)
	{
		_isFaxingPermitted = permitted;
	}

	public synchronized List getPermittedScreens()
	{
		// A new list is built on each call in a fixed order; for example, with only scanning
		// permitted the result is SCAN, PRINT, BROWSER.
		List screens = new ArrayList<String>();

		// Copy & document server screens:
		if (_isCopyingPermitted)
		{
			screens.add ("COPY");
			screens.add ("DOCUMENT");
		}

		if (_isScanningPermitted)
			screens.add ("SCAN");

		if (_isFaxingPermitted)
			screens.add ("FAX");

		// printing is always permitted:
		screens.add ("PRINT");

		screens.add ("BROWSER");

		return screens;
	}

	public synchronized boolean isScanActionsAvailable()
	{
		// The short-circuit keeps the details from being read when no user is logged in.
		return isUserLoggedIn() && _loggedInUserDetails.hasScanActions;
	}
}
