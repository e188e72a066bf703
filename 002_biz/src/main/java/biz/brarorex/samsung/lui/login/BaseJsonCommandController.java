/*
 * Runs JSON commands off the caller's thread and reports their results to the client as events.
 * processCommand queues each command on one background thread shared by every subclass. That
 * thread tidies the command's values, calls the subclass's myPrepareContentsData through
 * processCommandSync, and, when the result is non-empty, Base64-encodes its JSON text and
 * dispatches it through the EventManager service. The event is named "on" plus the simple class
 * name. The caller only ever gets {"ok": true} back at once. setBundleContext must have run before
 * a command executes, because the EventManager lookup uses that context.
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;

import com.springsource.json.writer.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.bind.DatatypeConverter;

import net.xoaframework.ui.local.definition.controller.JsonCommandController;
import net.xoaframework.ui.local.definition.eventmanager.EventManager;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.springframework.osgi.context.BundleContextAware;

abstract class BaseJsonCommandController extends JsonCommandController implements BundleContextAware {
	
	private static final Logger logger = Logger.getLogger(BaseJsonCommandController.class);

	/**
	 * Subclass hook that builds the event payload; returning an empty object means no event is
	 * sent.
	 */
	abstract JSONObject myPrepareContentsData(final JSONObject jsonCommand);
	

	/**
	 * The synchronized lock covers only queuing the task, so the returned object says nothing
	 * about the outcome, and the task modifies jsonCommand after this method has returned.
	 */
	@Override
    protected synchronized JSONObject processCommand(final JSONObject jsonCommand) {
	
        // Strip a trailing "?action=submit" from the first value that carries one
        
        final String callback = "on" + getClass().getSimpleName();
    	
    	executorService.execute(new Runnable() {
    		public void run() {
				// The Iterable wrapper lets for-each walk the raw keys() iterator; because of the
				// break, only the first matching value is changed and later ones keep the suffix.
				for (String key : new Iterable<String>() {
					@SuppressWarnings("unchecked")
					public java.util.Iterator<String> iterator() { return (Iterator<String>) jsonCommand.keys(); }
				}) {
					String value = jsonCommand.getString(key);
					if (value.endsWith("?action=submit")) {
						// replace removes every occurrence in the value, e.g. "page?action=submit"
						// becomes "page".
						value = value.replace("?action=submit", "");
						jsonCommand.put(key, value);
						break;
					}
				}
	        	
				// Drop the entry keyed "undefined" before processing.
				jsonCommand.remove("undefined");
        	
				JSONObject result = processCommandSync(jsonCommand);
				// An empty result skips encoding and dispatch entirely, so the client receives
				// nothing for this command.
				if (result.length() == 0) {
					return;  // no events from handler
				}
		    	
				// Collects acquired services so the finally block releases them even when lookup
				// or dispatch throws.
				Resources serviceGroup = new Resources();

    			// encode with base64
    			String resultStr;
    			try {
					// For example, the text {"ok":true} encodes as "eyJvayI6dHJ1ZX0=".
					resultStr = DatatypeConverter.printBase64Binary(result.toString().getBytes("UTF-8"));
				} catch (UnsupportedEncodingException e) {
					resultStr = DatatypeConverter.printBase64Binary(result.toString().getBytes());  // use default platform encoding
				}
    			
    			logger.debug("Base64 encode for '" + callback + "' event: " + resultStr);

				try {

					EventManager eventManager = serviceGroup.add(new OsgiResource<EventManager>(_bundleContext, EventManager.class));
	    			
	            	// A false return only produces a warning; the event is not retried.
	            	if (eventManager.getEventProcessor().processEvent("loginProvider", callback, resultStr)) {
	        			logger.debug("Dispatched '" + callback + "' event to client");
	            	}
	            	else {
	            		logger.warn("*** Could not dispatch '" + callback + "' event to client");
	            	}
	            	
	        	} catch (Exception e) {
	        		// Every failure here, including a missing EventManager service, is logged only
	        		// at debug level.
	        		logger.debug(e, e);
				} finally {
					serviceGroup.release();
				}    	
    		}    		
    	});

    	// Always return a non-null result; the actual work is done asynchronously above.
    	return new JSONObject() {{ put("ok", true); }};
    }
	
	
	/**
	 * Processes the processCommand action synchronously.
	 * 
	 * @param jsonCommand the command to process
	 * @return the result produced by myPrepareContentsData
	 */
    protected synchronized JSONObject processCommandSync(final JSONObject jsonCommand) {
        if (logger.isDebugEnabled()) {
        	logger.debug("processCommand  - " + getClass().getSimpleName());
	
            if (jsonCommand.has("password")) {
            	// mask password value
                JSONObject jsonObject = new JSONObject(jsonCommand.toString());
                jsonObject.put("password", "[hidden]");
                logger.debug("-- json=" + jsonObject);
            }
            else {
                logger.debug("-- json=" + jsonCommand);
            }
        	
            Object valueContainer = getValueContainer() == null ? null : getValueContainer().getValueMap();
            logger.debug("-- value container=" + valueContainer);
        }
        
        JSONObject result = myPrepareContentsData(jsonCommand);

        if (logger.isDebugEnabled()) {
            logger.debug("-- result (" + getClass().getSimpleName() + "): " + result);
        }
        
        return result;
            
    }
    
	/**
	 * Package-visible so subclasses can use it for their own service lookups; the Spring OSGi
	 * container supplies it through BundleContextAware.
	 */
	BundleContext _bundleContext;
	public synchronized void setBundleContext(BundleContext _bundleContext) {
		this._bundleContext = _bundleContext;
	}
	
	
	/**
	 * A single thread for the whole class hierarchy runs commands from all controllers one at a
	 * time in submission order, so a slow dispatch delays later commands.
	 */
	private static final ExecutorService executorService = Executors.newSingleThreadExecutor();
}
