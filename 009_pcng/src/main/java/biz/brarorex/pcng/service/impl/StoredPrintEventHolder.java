package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.service.ClientIdentity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds stored events in two indexes: by event ID and by client identity. Both must always hold
 * the same set of events, so every change to either happens under _storedEventAccessLock.
 */
public class StoredPrintEventHolder<T extends StoredPrintEventHolder.BaseStoredPrintEvent>
{
    private final static Log logger = LogFactory.getLog(StoredPrintEventHolder.class);

    /**
     * Idle limit of 60 * 60 * 1000 = 3,600,000 ms, and hard age limit of 240 * 60 * 60 * 1000 =
     * 864,000,000 ms. The sweep period is 3,600,000 / 12 = 300,000 ms, which is five minutes.
     */
    private final static long CLEANUP_TIME_MS = 60L * 60L * 1000L;  // 60 minutes
    private final static long MAX_TTL_MS = 240L * 60L * 60L * 1000L;// 240 hours
    
    // remove expired events from stored job data not more often than this
    private final static long CLEANUP_CHECK_PERIOD_MS = (CLEANUP_TIME_MS / 12);  
                 
    /**
     * Guards both the ID map and the identity store. Any read or write of either one must hold
     * this lock.
     */
    private Object _storedEventAccessLock = new Object();
    private Map<String, T> _printEventStoreByEventID = new HashMap<String, T>();
    private ClientIdentityStore<T> _printEventsStoredByClientIdentity = new ClientIdentityStore<T>();            
    
    // last time we checked if events had to be cleaned up
    private volatile long _lastCleanup = System.currentTimeMillis();

    // lookup event by event id
    public T getStoredEventByEventID(String eventID)    
    {           
        // The sweep runs at most once per five minutes, so an expired event can still be returned
        // for up to that long. A lookup does not refresh the event's access time.
        cleanupOldEvents();
        
        BaseStoredPrintEvent event;
        synchronized (_storedEventAccessLock)
        {
            event = _printEventStoreByEventID.get(eventID);
        }       
        
        @SuppressWarnings("unchecked")
        T t = (T) event;        
        return t;
    }

    // lookup ALL events from by client identity
    public List<T> getStoredEventsForClient(ClientIdentity clientIdentity, 
            boolean allowMatchOnUserOnly, 
            boolean allowMatchOnMachineOrIPOnly, 
            boolean allowMatchOnMachine,
            boolean allowMatchOnTruncatedNetbiosMachine)
    {
        cleanupOldEvents();

        List<T> l;
        synchronized (_storedEventAccessLock)
        {
            l = _printEventsStoredByClientIdentity.get(clientIdentity, allowMatchOnMachineOrIPOnly, allowMatchOnUserOnly, allowMatchOnMachine, allowMatchOnTruncatedNetbiosMachine);
        }
        
        return l;       
    }
    
    // add a new event to our store
    public T storeEvent(T event)
    {
        if (logger.isDebugEnabled())
        {
            // The event must carry a non-null PrintEvent. Its ID and client identity become the
            // keys in the two indexes.
            logger.debug("Adding new job to user printevent hash: " + event.getPrintEvent().getEventID());
        }       
        
        // check if we have to do any cleanup (only once every CLEANUP_CHECK_PERIOD_MS)
        cleanupOldEvents();         

        // Both indexes are updated inside one lock so a reader never sees the event in one and not
        // the other.
        synchronized (_storedEventAccessLock)
        {
            // store it in list by ID
            _printEventStoreByEventID.put(event.getPrintEvent().getEventID(), event);

            // store event in list by user/machine/ip address
            _printEventsStoredByClientIdentity.add(event.getPrintEvent().getClientIdentity(), event);
        }       
        
        return event;
    }

    // remove event from relevant lists
    public void removeEvent(T storedEvent)
    {
        // The event is taken out of both indexes under one lock, so the two indexes stay in step.
        synchronized(_storedEventAccessLock)
        {
            PrintEvent printEvent = storedEvent.getPrintEvent();
                        
            // remove from ID based list
            String removeEventID = printEvent.getEventID();
            _printEventStoreByEventID.remove(removeEventID);
            
            // remove from user based list
            _printEventsStoredByClientIdentity.deleteByValue(storedEvent);
        }           
    }
    
    public int size()
    {
        int size;
        synchronized(_storedEventAccessLock)
        {
            size = _printEventStoreByEventID.size();
        }       
        return size;    
    }

    /**
     * Remove old events from saved job store.
     * 
     * Remove events that haven't been viewed in the last hour.
     * 
     * Remove events that are too old
     * 
     */
    @SuppressWarnings("unchecked")
    private void cleanupOldEvents()
    {
        // _lastCleanup is read and set outside the lock, so two threads may both pass this check.
        // The sweep itself is locked, and a second pass only finds less to remove.
        long currentTime = System.currentTimeMillis();

        // avoid doing a cleanup unless enough time has past between cleanups
        if (_lastCleanup + CLEANUP_CHECK_PERIOD_MS > currentTime)
        {
            return;
        }
        else
        {
            _lastCleanup = currentTime; 
        }
                
        synchronized (_storedEventAccessLock)
        {
            Iterator<T> iter = _printEventStoreByEventID.values().iterator();
            while (iter.hasNext())
            {
                T storedEvent = (T) iter.next();
                // Idle rule: an event last accessed at time t is removed by the first sweep after
                // t + 3,600,000 ms.
                if (currentTime > storedEvent.getLastAccessTime() + CLEANUP_TIME_MS)
                {
                    logger.debug("Cleaning up event: " + storedEvent.toString());
                    
                    // clean up from user job list first (so we don't try access a deleted object)
                    _printEventsStoredByClientIdentity.deleteByValue(storedEvent);                  
                    
                    // clean up from ID list
                    iter.remove();
                }
                else if (currentTime > storedEvent.getCreationTime() + MAX_TTL_MS)
                {
                    // stop memory leaks by regularly cleaning up very old objects even if they've somehow been continually viewed/printed
                    logger.debug("Deleting very old stored print event: " + storedEvent.toString());
                    
                    // clean up from user job list first (so we don't try access a deleted object)
                    _printEventsStoredByClientIdentity.deleteByValue(storedEvent);                  
                    
                    // clean up from ID list
                    iter.remove();
                }
            }
        }       
    }


    
	/**
	 * Base class for objects used to hold PrintEvents and store them for later 
	 * print time.  
	 * 
	 * Allows subclass to store additional data that may be useful
	 * during printing.
	 */
	public abstract static class BaseStoredPrintEvent
	{
	    private PrintEvent _printEvent;
	    
	    // last time event was accessed
	    private volatile long _lastAccessTime;
	    
	    // time event was created in this object
	    private long _creationTime;
	    
	    
	    /**
	     * Access time starts at creation time, so an event that is never touched is removed about
	     * an hour after it was created.
	     */
	    public BaseStoredPrintEvent(PrintEvent printEvent)
	    {
	        _printEvent = printEvent;
	        _creationTime = System.currentTimeMillis();
	        _lastAccessTime = _creationTime;
	    }       
	    
	    /**
	     * Callers must call this to keep an event alive past the idle limit. The field is volatile
	     * so the sweeping thread sees the latest value without taking the lock.
	     */
	    public void updateAccessTime()
	    {
	        _lastAccessTime = System.currentTimeMillis();
	    }
	    
	    protected long getLastAccessTime()
	    {
	        return _lastAccessTime;
	    }
	    
	    public long getCreationTime()
	    {
	        return _creationTime;
	    }
	    
	    public PrintEvent getPrintEvent()
	    {
	        return _printEvent;
	    }
	    
	    public void setPrintEvent(PrintEvent printEvent)
	    {
	        _printEvent = printEvent;
	    }
	    
	    @Override
	    public String toString()
	    {       
	        if (getPrintEvent() != null)
	        {
	            return "StoredPrintEvent for PrintEvent: " + getPrintEvent().toString();
	        }
	        else
	        {
	            return "Empty StoredPrintEvent";
	        }
	    }
	}   
	


}
