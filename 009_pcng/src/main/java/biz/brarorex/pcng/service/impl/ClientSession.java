/*
 * Holds the state a client keeps across its separate connections: queued messages, print jobs
 * awaiting account selection, the balance refresh timer, the login with optional expiry, and
 * custom dialog requests. Producers call the add and signal methods, which record state and run
 * the new-action notifier so that a waiting connection can wake. The connection side polls
 * hasPendingActions and then calls the getters that drain or mark that state. Every public method
 * locks the session, and most query methods also record client activity. Dialogs are keyed by
 * event ID and request unique ID joined with "!".
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.common.client.dialogrequest.ClientDialogRequest;
import biz.brarorex.pcng.common.client.dialogrequest.ClientDialogResponse;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.service.ClientIdentity;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A client connects to a server, and in certain cases, the server will hold open the connection until
 * there is something of interest to return to the client.
 * 
 * State associated with these client connections, across multiple connections, is stored in this object.
 * In between client connections, the server will save any messages, or other state information,
 * associated with the current with this client. 
 *
 */
public class ClientSession
{
	private static final Log logger = LogFactory.getLog(ClientSession.class);
	
	private final ClientIdentity _identity;
	
	/**
	 * Messages queued for the client; getAndClearPendingMessages drains them all at once, so each
	 * is delivered once.
	 */
	private final ArrayList<String> _messages = new ArrayList<String>(1);
	
	/**
	 * Event IDs in insertion order; adding an ID already present leaves a single entry.
	 */
	private final Set<String> _jobsRequiringAccountSelection = new LinkedHashSet<String>(1); 
	
	/**
	 * Absolute time in milliseconds after which requiresBalanceRefresh reports true;
	 * signalBalanceChange sets it to 0 so that the next check is true at once.
	 */
	private long _nextBalanceRefreshTime;
	private int _balanceRefreshMillis;
	
	private String _authenticatedUser = null;
	private boolean _authenticatedForSingleJobOnly = false;
	/**
	 * Checked lazily, only when isAuthenticated or isNotifyOfAuthenticationExpiry runs
	 * expireAuthIfRequired.
	 */
	private long _authenticationExpiry = -1; // -1 = indefinite.  Otherwise expiry timestamp
	private boolean _authenticationRequested = false;
	/**
	 * Set when a login expires or is cleared with notification, and it keeps hasPendingActions
	 * true until a caller resets it.
	 */
	private boolean _notifyOfAuthenticationExpiry = false;
	
	private final long _sessionOpenTime;
	private long _lastClientActivity;
	
	private boolean _closed;
	/**
	 * Created on the first showCustomDialog call, so every other dialog method must allow for
	 * null.
	 */
	private Map<String, DialogInfo> _clientDialogs;

	/**
	 * Run while this session's lock is held, whenever state changes that the client should hear
	 * about; null means nothing is notified.
	 */
	private Runnable _newActionNotifier;
	/**
	 * Starts at 0, so the first showCustomDialog call always sweeps timed-out dialogs.
	 */
	private long _nextDialogCleanupTime;
	
	/**
	 * The first balance refresh falls due initialBalanceRefreshMins after creation, and never
	 * sooner than one minute.
	 */
	ClientSession(ClientIdentity clientIdentity, int initialBalanceRefreshMins)
	{
		this._sessionOpenTime = System.currentTimeMillis();		
		
		this._identity = clientIdentity;
		this.resetBalanceRefreshTimer(initialBalanceRefreshMins);
		this.updateLastActivityTime();
	}

	/**
	 * Copies the queue and then empties it, so callers get a list that later additions do not
	 * change; an empty queue returns the shared empty list without recording activity.
	 */
	public synchronized List<String> getAndClearPendingMessages()
	{
		if (_messages.size() == 0)
			return Collections.emptyList();
		
		List<String> msgs = new ArrayList<String>(_messages);
		_messages.clear();
		
		this.updateLastActivityTime();
		return msgs;
	}
	
	/**
	 * A poll counts as client activity even when nothing is waiting.
	 */
	public synchronized boolean hasPendingMessages()
	{
		this.updateLastActivityTime();
		return _messages.size() > 0;
	}
	
	public synchronized void addMessage(String message)
	{
		_messages.add(message);
		
		this.signalNewAction();
	}

	/**
	 * Returns a snapshot copy in insertion order; entries stay in the session until
	 * removeJobRequiringAccountSelection is called.
	 */
	public synchronized List<String> getJobsRequiringAccountSelection()
	{
		List<String> jobIds = null;
		
		if (_jobsRequiringAccountSelection.size() == 0)
			jobIds = Collections.emptyList();
		else
		{
			jobIds = new ArrayList<String>(_jobsRequiringAccountSelection.size());
			
			for (String id : _jobsRequiringAccountSelection)
			{
				jobIds.add(id);
			}
		}
		
		this.updateLastActivityTime();
		return jobIds;
	}
	
	public synchronized void addJobRequiringAccountSelection(String eventId)
	{
		if (logger.isDebugEnabled()) logger.debug("Adding event id: " + eventId + " to session.");
		_jobsRequiringAccountSelection.add(eventId);
		
		this.signalNewAction();
	}
	
	/**
	 * Does not run the notifier, because a removal only takes work away.
	 */
	public synchronized void removeJobRequiringAccountSelection(String eventId)
	{
		if (logger.isDebugEnabled()) logger.debug("Removing event id: " + eventId + " from session.");		
		_jobsRequiringAccountSelection.remove(eventId);
	}
	
	public synchronized boolean hasJobRequiringAccountSelection()
	{
		this.updateLastActivityTime();		
		return _jobsRequiringAccountSelection.size() > 0;		
	}

	/**
	 * Unlike closeSession, this can flag the client for notification and wakes any waiting
	 * connection.
	 */
	public synchronized void clearAuthentication(boolean notifyClient)
	{
		if (logger.isDebugEnabled()) logger.debug("Clear authentication for: " + this + " Notify: " + notifyClient);		
		
		_authenticatedUser = null;
		_authenticatedForSingleJobOnly = false;
		_authenticationExpiry = -1;
		_notifyOfAuthenticationExpiry = notifyClient;
		_authenticationRequested = false;
		
		this.signalNewAction();
	}
	
	/**
	 * Callers already hold the lock, which Java monitors allow to be taken again; because the
	 * notifier runs under the lock, it must not wait on another thread that needs this session.
	 */
	private synchronized void signalNewAction()
	{
		if (_newActionNotifier != null)
		{
			_newActionNotifier.run();
		}
	}
	
	public synchronized void setNewActionNotifier(Runnable notifier)
	{
		this._newActionNotifier = notifier;
	}


	/**
	 * Any current time is greater than 0, so requiresBalanceRefresh becomes true immediately.
	 */
	public synchronized void signalBalanceChange()
	{
		if (logger.isDebugEnabled()) logger.debug("Notify balance changed for: " + this);
		_nextBalanceRefreshTime = 0;
		
		this.signalNewAction();
	}

	public synchronized void signalAuthenticationRequested()
	{
		if (logger.isDebugEnabled()) logger.debug("Requesting authentication for: " + this);
		
		this.setAuthenticationRequested(true);

		this.signalNewAction();
	}
	
	/**
	 * Checks each source in turn and returns at the first hit; isNotifyOfAuthenticationExpiry can
	 * expire the login as a side effect, setting the flag and running the notifier.
	 */
	public synchronized boolean hasPendingActions()
	{
		this.updateLastActivityTime();
		
		if (this.requiresBalanceRefresh())
			return true;
		
		if (_messages.size() > 0)
			return true;
		
		if (_jobsRequiringAccountSelection.size() > 0)
			return true;
		
		if (_authenticationRequested)
			return true;
		
		if (this.isNotifyOfAuthenticationExpiry())
			return true;
		
		if (this.hasPendingDialogRequests())
			return true;
		
		return false;
	}
	
	public synchronized boolean requiresBalanceRefresh()
	{
		this.updateLastActivityTime();
		
		// Strictly greater, so the refresh is due only after the scheduled instant has passed.
		return System.currentTimeMillis() > _nextBalanceRefreshTime;
	}

	/**
	 * Non-positive minutes become 1. For example, 5 gives 300000 ms, and the refresh falls due
	 * five minutes from now.
	 */
	public synchronized void resetBalanceRefreshTimer(int balanceRefreshMins)
	{
		this.updateLastActivityTime();
		
		if (balanceRefreshMins <= 0)
			balanceRefreshMins = 1;
		
		_balanceRefreshMillis = balanceRefreshMins * 60 * 1000;
		_nextBalanceRefreshTime = System.currentTimeMillis() + _balanceRefreshMillis;		
	}
	
	public synchronized void updateLastActivityTime()
	{
		_lastClientActivity = System.currentTimeMillis();
	}
	
	public synchronized long getLastClientActivityTime()
	{
		return _lastClientActivity;
	}
	
	public synchronized ClientIdentity getIdentity()
	{
		return _identity;
	}
	
	public synchronized boolean isClosed()
	{
		return _closed;
	}
	
	/**
	 * Clears messages, jobs and login state and marks the session closed; dialogs, the notifier
	 * and the balance timer are left as they are, and no notification is sent.
	 */
	public synchronized void closeSession()
	{
		_jobsRequiringAccountSelection.clear();
		_authenticationRequested = false;
		_authenticatedUser = null;
		_authenticatedForSingleJobOnly = false;
		_authenticationExpiry = -1;
		_messages.clear();
		
		_closed = true;
	}

	/**
	 * Expiry is evaluated here: a login set with a 60000 ms expiry reads false on the first call
	 * made at or after that time.
	 */
	public synchronized boolean isAuthenticated()
	{
		this.expireAuthIfRequired();
		
		return _authenticatedUser != null;
	}

	public synchronized boolean isAuthenticatedForSingleJob()
	{
		// isAuthenticated runs first, so an expired single-job login reads false.
		return this.isAuthenticated() && _authenticatedForSingleJobOnly;
	}	
	
	/**
	 * Not synchronized itself; it is only called from synchronized methods, which already hold the
	 * lock. An expiry equal to the current time counts as expired.
	 */
	private void expireAuthIfRequired()
	{
		if (_authenticationExpiry >= 0 && _authenticationExpiry <= System.currentTimeMillis())
		{
			if (logger.isDebugEnabled()) logger.debug("Expiring authentication for user '" + _authenticatedUser + "' for: " + this);
			
			_authenticatedUser = null;
			_authenticatedForSingleJobOnly = false;
			_authenticationExpiry = -1;
			_notifyOfAuthenticationExpiry = true;
	
			this.signalNewAction();
		}
	}
	
	public synchronized String getAuthenticatedUser()
	{
		return _authenticatedUser;
	}

	/**
	 * expiryMillis is a duration from now, and a negative value means indefinite; 0 expires the
	 * login on the next check. A blank or null name throws IllegalArgumentException. A successful
	 * login clears both the request flag and the expiry-notice flag.
	 */
	public synchronized void setAuthenticatedUser(String userName, long expiryMillis, boolean forSingleJobOnly)
	{
		if (StringUtils.isBlank(userName))
		{
			throw new IllegalArgumentException("authenticated username cannot be null");
		}
		else
		{
			if (logger.isDebugEnabled()) logger.debug("Authenticated as user '" + userName + "' for: " + this + ". ExpiryMS: " + expiryMillis + " Single job only: " + forSingleJobOnly);
		}
		
		this.updateLastActivityTime();
		
		_authenticatedUser = UserUtils.normaliseUsername(userName);
		_authenticatedForSingleJobOnly = forSingleJobOnly;
		if (expiryMillis < 0)
			_authenticationExpiry = -1;
		else
			_authenticationExpiry = System.currentTimeMillis() + expiryMillis;
		
		_notifyOfAuthenticationExpiry = false;
		_authenticationRequested = false;
	}
	
	public synchronized boolean isAuthenticationRequested()
	{
		return _authenticationRequested;
	}

	/**
	 * Only stores the flag; signalAuthenticationRequested also wakes the waiting connection.
	 */
	public synchronized void setAuthenticationRequested(boolean authenticationRequested)
	{
		this._authenticationRequested = authenticationRequested;
	}

	/**
	 * May expire the login first, which sets the flag to true before it is returned.
	 */
	public synchronized boolean isNotifyOfAuthenticationExpiry()
	{
		this.updateLastActivityTime();
		this.expireAuthIfRequired();

		return _notifyOfAuthenticationExpiry;
	}

	public synchronized void setNotifyOfAuthenticationExpiry(boolean notifyOfAuthenticationExpiry)
	{
		this._notifyOfAuthenticationExpiry = notifyOfAuthenticationExpiry;
	}

	/**
	 * The caller polls this repeatedly. The first call registers the dialog, wakes the client and
	 * returns null. Later calls return null until setClientDialogResponse stores a response, which
	 * is then returned once and removed. A repeat call for a pending key does not reset its
	 * timeout.
	 */
	public synchronized ClientDialogResponse showCustomDialog(
			PrintEvent printEvent, ClientDialogRequest request, int timeoutSecs)
	{
		if (this._clientDialogs == null)
			this._clientDialogs = new LinkedHashMap<String, DialogInfo>(1);
		
		String key = printEvent.getEventID() + "!" + request.getUniqueID();
		
		// Sweeps at most once every five minutes, removing timed-out dialogs whether or not they
		// were sent.
		if (System.currentTimeMillis() > this._nextDialogCleanupTime)
		{
			for (Iterator<DialogInfo> iterator = this._clientDialogs.values().iterator(); iterator.hasNext();)
			{
				DialogInfo di = iterator.next();
				if (di.isTimedOut())
				{
					logger.debug("Removing timed out dialog request: " + di);
					iterator.remove();
				}
			}
			
			// The 1L forces long arithmetic, giving 300000 ms.
			this._nextDialogCleanupTime = System.currentTimeMillis() + (1L * 5 * 60 * 1000); // Every 5 mins			
		}
		
		DialogInfo di = this._clientDialogs.get(key);
		
		if (di == null)
		{
			this._clientDialogs.put(key, new DialogInfo(printEvent, request, timeoutSecs));
			this.signalNewAction();
			
			return null;
		}
		else
		{
			ClientDialogResponse r = di.getResponse();
			if (r != null)
			{
				logger.debug("Got client result: " + r);
				this._clientDialogs.remove(key);
			}
			
			return r;
		}
	}

	/**
	 * Returns false when no dialog matches, such as after a cancel or a sweep. The request parses
	 * the raw data, and the result is stored for the next showCustomDialog poll; no notifier runs.
	 */
	public synchronized boolean setClientDialogResponse(String printEventID, String uniqueID, Hashtable<String, Object> responseData)
	{
		if (logger.isDebugEnabled()) logger.debug("Got dialog response: " + responseData + ", for Event: " + printEventID + ", UniqueID: " + uniqueID);
		
		if (this._clientDialogs == null || this._clientDialogs.size() == 0)
		{
			logger.debug("No client dialogs pending");
			return false;
		}
		
		String key = printEventID + "!" + uniqueID;
		
		DialogInfo di = this._clientDialogs.get(key);
		if (di == null)
		{
			if (logger.isDebugEnabled()) logger.debug("Cannot find dialog request.  Pending Requests: " + this._clientDialogs);
			return false;
		}
		
		ClientDialogResponse response = di.getRequest().parseResponse(responseData);
		di.setResponse(response);
		
		return true;
	}

	/**
	 * True from registration until showCustomDialog collects the response or the dialog is
	 * cancelled or swept, including after it has been sent.
	 */
	public synchronized boolean hasRequestedCustomDialog(String printEventID, String uniqueID)
	{
		if (this._clientDialogs == null || this._clientDialogs.size() == 0)
			return false;
		
		String key = printEventID + "!" + uniqueID;
		return this._clientDialogs.containsKey(key);
	}
	
	/**
	 * Does nothing when the key is absent.
	 */
	public synchronized void cancelCustomDialog(String printEventID, String uniqueID)
	{
		if (this._clientDialogs == null)
			return;
		
		String key = printEventID + "!" + uniqueID;
		DialogInfo v = this._clientDialogs.remove(key);
		if (logger.isDebugEnabled() && v != null)
			logger.debug("Cancelled dialog: " + v);
	}

	/**
	 * Only dialogs that are neither sent nor timed out count as pending.
	 */
	public synchronized boolean hasPendingDialogRequests()
	{
		if (this._clientDialogs == null || this._clientDialogs.size() == 0)
			return false;
		
		for (DialogInfo di : this._clientDialogs.values())
		{
			if (di.isSent())
				continue;
			
			if (di.isTimedOut())
				continue;
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Marks each returned dialog as sent so that it is not handed out again. The limit is checked
	 * after each add, so with maxDialogs 2 and three unsent dialogs, two are returned and the
	 * third waits for the next call; a limit of 0 still returns one.
	 */
	public synchronized List<DialogRequestWithPrintEvent> getPendingClientDialogs(int maxDialogs)
	{
		if (this._clientDialogs == null || this._clientDialogs.size() == 0)
			return Collections.emptyList();
		
		List<DialogRequestWithPrintEvent> r = new ArrayList<DialogRequestWithPrintEvent>(this._clientDialogs.size());
		
		for (DialogInfo di : this._clientDialogs.values())
		{
			if (di.isSent())
				continue;
			
			// Timed-out dialogs are skipped but stay in the map until the next sweep.
			if (di.isTimedOut())
			{
				logger.debug("Not sending dialog as it has timed out: " + di);
				continue;
			}
			
			r.add(new DialogRequestWithPrintEvent(di.getRequest(), di.getPrintEvent()));
			di.setSent(true);
			
			if (r.size() >= maxDialogs)
				break;
		}
		
		if (logger.isDebugEnabled()) logger.debug("Got dialogs: " + r + ". Total: " + this._clientDialogs.size());
		return r;
	}
	
	/**
	 * Marks every unsent dialog as sent without delivering it, so hasPendingDialogRequests turns
	 * false.
	 */
	public synchronized void flagPendingDialogRequestsAsSent()
	{
		if (this._clientDialogs == null)
			return;
		
		for (DialogInfo di : this._clientDialogs.values())
		{
			if (di.isSent())
				continue;
			
			if (logger.isDebugEnabled()) logger.debug("Flagging dialog request as sent to handle compatibility with old client: " + di);
			
			di.setSent(true);
		}
	}

	
	/**
	 * The pair of request and event handed to the connection side; both fields are final.
	 */
	public static class DialogRequestWithPrintEvent
	{
		public final ClientDialogRequest _request;
		public final PrintEvent _printEvent;
		
		private DialogRequestWithPrintEvent(ClientDialogRequest request, PrintEvent printEvent)
		{
			this._request = request;
			this._printEvent = printEvent;
		}
		
		public final ClientDialogRequest getRequest()
		{
			return this._request;
		}
		
		public final PrintEvent getPrintEvent()
		{
			return this._printEvent;
		}
		
		@Override
		public String toString()
		{
			return ObjectUtils.createToStringBuilder(this)
				.append(this._request)
				.append(this._printEvent)
				.toString();
		}
	}
	
	/**
	 * Tracks one dialog's timeout, delivery flag and response; its accessors lock on the dialog
	 * itself.
	 */
	private static class DialogInfo
	{
		public final Date _timeoutTime;
		public final ClientDialogRequest _request;
		public final PrintEvent _printEvent;
		public boolean _sent;
		
		public ClientDialogResponse _response;
		
		/**
		 * A timeout of zero or less means the dialog never times out; multiplying by 1000L keeps
		 * the arithmetic in long.
		 */
		private DialogInfo(PrintEvent printEvent, ClientDialogRequest request, int timeoutSecs)
		{
			if (timeoutSecs > 0)
				this._timeoutTime = new Date(System.currentTimeMillis() + timeoutSecs * 1000L);
			else
				this._timeoutTime = null;
			
			this._printEvent = printEvent;
			this._request = request;
			this._sent = false;
		}

		public synchronized boolean isSent()
		{
			return _sent;
		}

		public synchronized void setSent(boolean sent)
		{
			this._sent = sent;
		}

		public synchronized ClientDialogResponse getResponse()
		{
			return _response;
		}

		public synchronized void setResponse(ClientDialogResponse response)
		{
			this._response = response;
		}

		public synchronized ClientDialogRequest getRequest()
		{
			return _request;
		}

		public synchronized PrintEvent getPrintEvent()
		{
			return _printEvent;
		}
		
		public synchronized boolean isTimedOut()
		{
			if (this._timeoutTime == null)
				return false;
			
			// Timed out only once the current time is strictly past the deadline.
			return System.currentTimeMillis() > this._timeoutTime.getTime();
		}
		
		@Override
		public synchronized String toString()
		{
			ToStringBuilder tsb = ObjectUtils.createToStringBuilder(this);
			
			tsb.append("dialogRequest", this._request);
			tsb.append("sent", this._sent);
			tsb.append("timeoutTime", this._timeoutTime);
			
			if (this._response != null)
				tsb.append("response", this._response);
			
			return tsb.toString();
		}
	}
	
	/**
	 * Login details appear only while a user name is set; the expiry prints as a Date or
	 * "indefinite". Expiry is not checked here, so a lapsed login can still show.
	 */
	@Override
	public synchronized String toString()
	{
		ToStringBuilder tsb = ObjectUtils.createToStringBuilder(this)
			.append("client", this._identity)
			.append("created", this._sessionOpenTime)
			.append("lastActivity", this._lastClientActivity);
		
		if (StringUtils.isNotBlank(this._authenticatedUser))
		{
			tsb.append("authUser", this._authenticatedUser);
			tsb.append("authExp", this._authenticationExpiry < 0 ? "indefinite" : (Object) new Date(this._authenticationExpiry));
			
			if (this._authenticatedForSingleJobOnly)
				tsb.append("authSingleJob", this._authenticatedForSingleJobOnly);
		}
		
		return tsb.toString();
	}

}
