/*
 * Holds per-device state for an embedded device session. Device identity, addresses, credentials
 * and the last received documents are serialised. UI and login state is transient and is rebuilt
 * empty when the object is read back. createNewLoginSession assigns a rotating numeric id, records
 * the session both in an active list and in an id-keyed cache that drops entries after two hours
 * without access, and makes it the current login. Every accessor of the session itself locks the
 * instance, except getLoginSessionById, which relies on the cache's own thread safety.
 */
package biz.brarorex.pcng.ext.device.sharp;

import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import jp.sc.schemas.mfp.osa_1_1.ACLDOCTYPE;
import jp.sc.schemas.mfp.osa_1_1.CREDENTIALSTYPE;
import jp.sc.schemas.mfp.osa_1_1.LIMITSDOCTYPE;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SharpDeviceSession implements Serializable
{		
    private static final long serialVersionUID = 1L;
    
    /**
     * The potential print entries expire 7200 s after being written; login sessions expire 7200 s
     * after their last access.
     */
    private static final int POTENTIAL_USB_PRINT_MAX_LIFETIME_SECONDS = 7200;
    private static final int SESSION_MAX_LIFETIME_SECONDS = 7200;
    
    /**
     * Only the non-transient fields up to the ACL and limits documents are written by
     * serialisation.
     */
    private String _sharpDeviceId; //Sharp ID
	
	private boolean _isOSA3;
	private boolean _deviceOSA4OrNewer;
    private Long _systemDeviceId;
	private String _systemDeviceName;
	private String _endpointAddress; // Last Request IP addr
    private String _deviceIP;
    private String _ourHostname;
    
    private CREDENTIALSTYPE _credentials; //Credentials for subsequent requests
    private String _generic; //Any other data that needs to be transmitted during future requests
    private ACLDOCTYPE _acl; // Last received ACL
    private LIMITSDOCTYPE _limits; // Last received LIMITS
    
    
    /**
     * Transient fields come back as null, false or zero after deserialisation, except those that
     * initalizeSession sets.
     */
    private transient String _uiSessionId;
    private transient String _accountSearchText;
    private transient String _tentativeCardNo;
    private transient String _tentativeParentPin;

    private transient SharpLoginSession _currentLogin;
    /**
     * Holds every login created since initialisation, in creation order; cache expiry does not
     * remove entries from this list.
     */
    private transient ArrayList<SharpLoginSession> _activeLogins; //Active logins.
    /**
     * Indexed by each login's session id for getLoginSessionById.
     */
    private transient Cache<String, SharpLoginSession> _loginSessions;
    private transient boolean _online;
    private transient Object _messageReturnPage;
    private transient long _lastActivity;
    private transient boolean _showingStartScreen;
    
    private transient boolean _invalidLicense;
    private transient String _tentativeUsername;
    private transient String _tentativePin;
    private transient String _pinAssociationErrorMessage;

	private transient boolean _isIdNotCard; //used to determine whether reading ID card or the card reader
	private transient int _numberHeldJobsAtLogin;
    

    private transient boolean _cardLoginBackButtonPressed;
    private transient boolean _loginChoiceBackButtonPressed;
    /**
     * Values are user and shared-account pairs, read and written through the live map returned by
     * getPotentialOnDevicePrintJobs.
     */
    private transient Cache<String, LoginSessionParams> _potentialOnDevicePrintJobs;

    /** Screen dimensions; may be updated during the session. */
    private transient int _screenWidth;
    private transient int _screenHeight;
    
    /**
     * A new session starts at 1; a deserialised one starts at 0, because field initialisers of
     * this class do not run on deserialisation and initalizeSession does not reset this counter.
     */
    private transient int _nextSessionAccountId = 1;
    
	
	/**
	 * Login ids run from 1 to 1000, so PRINT_SESSION_ID (2000) can never equal an id from
	 * getNextSessionAccountId.
	 */
	private static final int MAX_SESSION_ID = 1000;
    public static final int PRINT_SESSION_ID = MAX_SESSION_ID * 2;
    
	
	/**
	 * Both fields are final, so instances can be shared between threads without locking.
	 */
	public static class LoginSessionParams
	{
        private final String _authenticatedUser;
        private final Long _selectedSharedAccountId;
	    
	    public LoginSessionParams (String authenticatedUser, Long selectedSharedAccountId)
	    {
	        _authenticatedUser = authenticatedUser;
	        _selectedSharedAccountId = selectedSharedAccountId;
	    } // ctor
	 
	    public String getAuthenticatedUser()
        {
            return _authenticatedUser;
        }

        public Long getSelectedSharedAccountId()
        {
            return _selectedSharedAccountId;
        }
        
        @Override
        public String toString()
        {
            return "[" + _authenticatedUser + ", " +  _selectedSharedAccountId + "]";
        } // toString
	   
	} // LoginSessionParams
    
    
	private static final Log logger = LogFactory.getLog(SharpDeviceSession.class);

	/**
	 * Protected, so only package code and subclasses create sessions; initalizeSession then
	 * creates the collections.
	 */
	protected SharpDeviceSession(String sharpDeviceId, String systemDeviceName, boolean isOSA3)
	{
	    _sharpDeviceId = sharpDeviceId;
        _systemDeviceName = systemDeviceName;
        _isOSA3 = isOSA3;
        
		initalizeSession();
	}
	
    /**
     * Used by both construction and deserialisation, so any new transient collection must be
     * created here or it will be null after readObject. It creates fresh caches and an empty list,
     * clears the current login, search text and return page, marks the session online and stamps
     * activity with the current time.
     */
    private synchronized void initalizeSession()
    {
        _activeLogins = new ArrayList<SharpLoginSession>();

        _loginSessions = CacheBuilder.newBuilder()
                .expireAfterAccess(SESSION_MAX_LIFETIME_SECONDS, TimeUnit.SECONDS).build();

        _currentLogin = null;
        _accountSearchText = null;
        _online = true;
        _messageReturnPage = null;
        _lastActivity = System.currentTimeMillis();

        _potentialOnDevicePrintJobs = CacheBuilder.newBuilder()
                .expireAfterWrite(POTENTIAL_USB_PRINT_MAX_LIFETIME_SECONDS, TimeUnit.SECONDS).build();
    }
    
    /**
     * Holding the monitor while writing keeps setters from changing fields during serialisation.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
    } // writeObject

    
    private synchronized void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException
    {
        // default serializable fields:
        in.defaultReadObject();

        // Logins, caches and the current login do not survive serialisation; this starts them
        // empty.
        initalizeSession();
    } // readObject
    
    /**
     * Creates a new login session for the authenticated user and makes it the
     * current login.
     */
    public synchronized void createNewLoginSession(final String authenticatedUser)
	{
		// The id is taken first; the call re-enters this object's monitor, which the thread
		// already holds.
		SharpLoginSession login = new SharpLoginSession(this, authenticatedUser, getNextSessionAccountId());
		
		// Also locking the list itself means code that iterates getActiveLogins under the list's
		// monitor never sees a partly made update.
		synchronized(_activeLogins)
		{
    		_activeLogins.add(login);
    		_loginSessions.put(login.getSessionId(), login);
    		_currentLogin = login;
    		updateActivity();
		}
		
		logger.debug("createNewLoginSession(" + authenticatedUser + ") - sessionId: " + login.getSessionId());
		
	} // createNewLoginSession
    
    /**
     * Trace: with the counter at 1000 the call returns "1000", the counter becomes 1001, which
     * exceeds MAX_SESSION_ID and is reset, so the next call returns "1"; ids repeat after 1000
     * logins.
     */
    public synchronized String getNextSessionAccountId()
    {
        // Create an ID for each job, rotating back to 1 after MAX_SESSION_ID.
        String sessionAccountID = String.valueOf(_nextSessionAccountId++);
        if (_nextSessionAccountId > MAX_SESSION_ID)
        {
            logger.debug("rotated session id");
            _nextSessionAccountId = 1;
        }
        
        return sessionAccountID;
    } // getNextSessionAccountId
    
		
	/**
	 * Stores the current wall-clock time in milliseconds; createNewLoginSession and
	 * initalizeSession also set it.
	 */
	public synchronized void updateActivity()
	{
		_lastActivity = System.currentTimeMillis();
		
	}
	
	public synchronized SharpLoginSession getCurrentLogin()
	{
		return _currentLogin;
	}
	
	public synchronized void setCurrentLogin(SharpLoginSession currentLogin)
	{
		_currentLogin = currentLogin;
	}
	
	public synchronized String getTentativeCardNo()
	{
		return _tentativeCardNo;
	}
	
	public synchronized void setTentativeCardNo(String cardNo)
	{
		_tentativeCardNo = cardNo;
	}
	
	public synchronized String getTentativeParentPin()
	{
		return _tentativeParentPin;
	}
	
	public synchronized void setTentativeParentPin(String parentPin)
	{
		_tentativeParentPin = parentPin;
	}
	
	/**
	 * Returns the live list, not a copy; to iterate it safely alongside createNewLoginSession,
	 * synchronise on the list.
	 */
	public synchronized List<SharpLoginSession> getActiveLogins()
	{
		return _activeLogins;
	}
	
	/**
	 * Not synchronised, since the cache handles concurrent use; a hit counts as access and
	 * restarts the two-hour expiry, and unknown or expired ids give null.
	 */
	public SharpLoginSession getLoginSessionById(String sessionId)
	{
		return _loginSessions.getIfPresent(sessionId);
	} // getLoginSessionById
	
	public synchronized String getSharpDeviceId()
	{
		return _sharpDeviceId;
	}
	
	public synchronized void setSharpDeviceId(String sharpDeviceId)
	{
		_sharpDeviceId = sharpDeviceId;
	}
		
	public synchronized String getEndpointAddress()
	{
		return _endpointAddress;
	}
		
	public synchronized void setEndpointAddress(String endpointAddress)
	{
		_endpointAddress = endpointAddress;
	}
		
	public synchronized CREDENTIALSTYPE getCredentials()
	{
		return _credentials;
	}
	
	public synchronized void setCredentials(CREDENTIALSTYPE credentials)
	{
		_credentials = credentials;
	}
	
	public synchronized String getGeneric()
	{
		return _generic;
	}
	
	public synchronized void setGeneric(String generic)
	{
		_generic = generic;
	}
	
    public synchronized String getOurHostname()
    {
        return _ourHostname;
    }
    
    public synchronized void setOurHostname(String ourHostname)
    {
        _ourHostname = ourHostname;
    }
	
	public synchronized Object getMessageReturnPage()
	{
		return _messageReturnPage;
	}
	
	public synchronized void setMessageReturnPage(Object messageReturnPage)
	{
		_messageReturnPage = messageReturnPage;
	}
	
	public synchronized String getAccountSearchText()
	{
		return _accountSearchText;
	}

	public synchronized void setAccountSearchText(String accountSearchText)
	{
		_accountSearchText = accountSearchText;
	}

	public synchronized ACLDOCTYPE getAcl()
	{
		return _acl;
	}

	public synchronized void setAcl(ACLDOCTYPE acl)
	{
		_acl = acl;
	}

	public synchronized LIMITSDOCTYPE getLimits()
	{
		return _limits;
	}

	public synchronized void setLimits(LIMITSDOCTYPE limits)
	{
		_limits = limits;
	}

	public synchronized boolean isOnline()
	{
		return _online;
	}

	public synchronized void setOnline(boolean online)
	{
		_online = online;
	}

    public synchronized String getDeviceIP()
    {
        return _deviceIP;
    }
    
    public synchronized void setDeviceIP(String deviceIP)
    {
        _deviceIP = deviceIP;
    }

    // Time of the last activity, in milliseconds.
    public synchronized long getLastActivity()
    {
        return _lastActivity;
    }

    public synchronized String getUiSessionId()
    {
        return _uiSessionId;
    }

    public synchronized void setUiSessionId(String uiSessionId)
    {
        _uiSessionId = uiSessionId;
    }

    public synchronized boolean isShowingStartScreen()
    {
        return _showingStartScreen;
    }

    public synchronized void setShowingStartScreen(boolean showingStartScreen)
    {
        _showingStartScreen = showingStartScreen;
    }
    
    /**
     * @return null if not set.
     */
    public synchronized Long getSystemDeviceId()
    {
        return _systemDeviceId;
    }

    public synchronized void setSystemDeviceId(Long systemDeviceId)
    {
        _systemDeviceId = systemDeviceId;
    }

    public synchronized String getSystemDeviceName()
    {
        return _systemDeviceName;
    }

    public synchronized void setSystemDeviceName(String systemDeviceName)
    {
        _systemDeviceName = systemDeviceName;
    }

    /**
     * Fixed at construction and serialised; there is no setter.
     */
    public synchronized boolean isOSA3()
    {
        return _isOSA3;
    }

    public synchronized boolean isInvalidLicense() 
    {
        return _invalidLicense;
    }

    /**
     * Unlike the flag above, this one is set after construction and is also serialised.
     */
    public synchronized void setDeviceIsOSA4OrNewer(boolean osa4OrNewer)
    {
        this._deviceOSA4OrNewer = osa4OrNewer;
    }

    public synchronized boolean isDeviceOSA4OrNewer()
    {
        return _deviceOSA4OrNewer;
    } // isDeviceOSA4OrNewer

    public synchronized void setInvalidLicense(boolean invalidLicense) 
    {
        this._invalidLicense = invalidLicense;
    }

    /**
     * The list and current login are copied under the monitor and rendered after it is released,
     * so the nested toString calls run without this lock; the list copy is shallow.
     */
    @Override
    public String toString()
    {
        ArrayList<SharpLoginSession> al;
        SharpLoginSession cl;
        
        ToStringBuilder tsb;
        
        synchronized(this)
        {
            al = (ArrayList<SharpLoginSession>) _activeLogins.clone();
            cl = _currentLogin;

            tsb = ObjectUtils.createToStringBuilder(this)
                    .append("sharp-device-id", _sharpDeviceId)
                    .append("sys-device-id", _systemDeviceId)
                    .append("sys-device-name", _systemDeviceName)
                    .append("device-ip", _deviceIP)
                    .append("osa4", _deviceOSA4OrNewer)
                    .append("online", _online)
                    .append("last-activity", new Date(_lastActivity));
        }
        
       return tsb.append("current-login", cl)
               .append("active-logins", al)
               .toString();
    } // toString

    public synchronized String getTentativeUsername()
    {
        return _tentativeUsername;
    }

    public synchronized void setTentativeUsername(String tentativeUsername)
    {
        this._tentativeUsername = tentativeUsername;
    }

    public synchronized String getTentativePin()
    {
        return _tentativePin;
    }

    public synchronized void setTentativePin(String tentativePin)
    {
        this._tentativePin = tentativePin;
    }

    public synchronized String getPinAssociationErrorMesssage()
    {
        return _pinAssociationErrorMessage;
    }

    public synchronized void setPinAssociationErrorMesssage(String pinAssociationErrorMessage)
    {
        this._pinAssociationErrorMessage = pinAssociationErrorMessage;
    }
    
    public synchronized boolean getIsIdNotCard()
    {
        return _isIdNotCard;
    }

    public synchronized void setIsIdNotCard(boolean isIdNotCard)
    {
        _isIdNotCard = isIdNotCard;
    }

    public synchronized int getNumberHeldJobsAtLogin()
    {
        return _numberHeldJobsAtLogin;
    }

    public synchronized void setNumberHeldJobsAtLogin(int numberHeldJobs)
    {
        _numberHeldJobsAtLogin = numberHeldJobs;
    }
    
    public synchronized boolean getCardLoginBackButtonPressed()
    {
        return _cardLoginBackButtonPressed;
    }

    public synchronized void setCardLoginBackButtonPressed(boolean cardLoginBackButtonPressed)
    {
        _cardLoginBackButtonPressed = cardLoginBackButtonPressed;
    }
    
    public synchronized boolean getLoginChoiceBackButtonPressed()
    {
        return _loginChoiceBackButtonPressed;
    }

    public synchronized void setLoginChoiceBackButtonPressed(boolean loginChoiceBackButtonPressed)
    {
        _loginChoiceBackButtonPressed = loginChoiceBackButtonPressed;
    }

    /**
     * The cache's live map view: puts and removes through it change the cache, and entries
     * disappear two hours after being written.
     */
    public synchronized ConcurrentMap<String, LoginSessionParams> getPotentialOnDevicePrintJobs()
    {
        return _potentialOnDevicePrintJobs.asMap();
    } // getPotentialOnDevicePrintJobs

    /**
     * Screen size stays zero until set, and being transient it is lost on deserialisation.
     */
    public synchronized void setScreenWidth (int screenWidth)
    {
        _screenWidth = screenWidth;
    } // setScreenWidth
    
    public synchronized int getScreenWidth()
    {
        return _screenWidth;
    } // getScreenWidth

    public synchronized void setScreenHeight (int screenHeight)
    {
        _screenHeight = screenHeight;
    } // setScreenHeight

    public synchronized int getScreenHeight()
    {
        return _screenHeight;
    } // getScreenHeight

} // SharpDeviceSession
