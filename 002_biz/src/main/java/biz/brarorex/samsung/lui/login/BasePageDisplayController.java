/*
 * Builds the data map that a page template renders. prepareContentsData logs the command at debug
 * level, then prepareContentsAndView calls the overridable myPrepareContentsData for page-specific
 * entries. It then adds application branding, the Base64-encoded logged-in username and screen
 * geometry, and copies everything into the HashMap type the framework expects. Each service is
 * looked up through the bundle context set by setBundleContext and released in a finally block.
 * ScreenInfo gives templates helpers for placing elements relative to the bottom and right edges
 * and for choosing values by screen size.
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.samsung.ApplicationInstance;
import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;

import com.springsource.json.writer.JSONObject;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import net.xoaframework.ui.local.definition.controller.PageDisplayController;
import net.xoaframework.ui.local.definition.templatemanager.screenproperty.ScreenProperty;
import net.xoaframework.ui.local.definition.templatemanager.screenproperty.UIType;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.springframework.osgi.context.BundleContextAware;

public class BasePageDisplayController extends PageDisplayController implements BundleContextAware {

	private static final Logger logger = Logger.getLogger(BasePageDisplayController.class);
		
	
	/**
	 * Declared final so subclasses customize the page only through myPrepareContentsData.
	 */
	@Override
    protected final HashMap<Object, Object> prepareContentsData(JSONObject jsonCommand) {
    	
        if (logger.isDebugEnabled()) {
        	logger.debug("prepareContentsData - " + getClass().getSimpleName());
	
            logger.debug("-- json=" + jsonCommand);
        	
            Object valueContainer = getValueContainer() == null ? null : getValueContainer().getValueMap();
            logger.debug("-- value container=" + valueContainer);
        }
    	
	    final Map<String, Object> map = prepareContentsAndView(jsonCommand);
        
        // The copy is needed because the framework's signature requires HashMap<Object, Object>.
        return new HashMap<Object, Object>(map.size()) {{ putAll(map); }};
	}
	
	
	final Map<String, Object> prepareContentsAndView(JSONObject jsonCommand) {

        // The returned map must be mutable, because the steps below add entries to it.
        Map<String, Object> map = myPrepareContentsData(jsonCommand);
        
		Resources serviceGroup = new Resources();
        // Any failure here, such as a missing ApplicationInstance, is swallowed, so branding keys
        // may be absent while entries put before the failure remain.
        try {
        	ApplicationInstance applicationInstance = serviceGroup.add(new OsgiResource<ApplicationInstance>(_bundleContext, ApplicationInstance.class));
	    	
        	map.put("appName", applicationInstance.getApplicationName());
	    	map.put("headerColor", applicationInstance.getHeaderColor());
	    	map.put("headerTextColor", applicationInstance.getHeaderTextColor());
	    	// footerUsername is set only when both a recent session and its username exist; for
	    	// example, the name "ab" becomes "YWI=".
	    	if (applicationInstance.getMostRecentDeviceSession() != null) {
	    		if (applicationInstance.getMostRecentDeviceSession().getLoggedInUsername() != null) {
			    	map.put("footerUsername", DatatypeConverter.printBase64Binary(applicationInstance.getMostRecentDeviceSession().getLoggedInUsername().getBytes("UTF-8")));
	    		}
	    	}
	    	
		} catch(Exception e) {
    	// Do nothing.
    	}
		finally {
			serviceGroup.release();
		}

        // Unlike the block above, a missing ScreenProperty service makes getScreenInfo throw, so
        // page preparation fails instead of rendering without geometry.
        ScreenInfo screenInfo = getScreenInfo();
        logger.debug(screenInfo);
        map.put("screenInfo", screenInfo);
        
        return map;
	}
	
	
	/**
	 * If DeviceSession is missing, the exception is logged and the map may lack "ok" and
	 * "lookAndFeel". Each call that succeeds resets the logout timer.
	 */
	synchronized Map<String, Object> myPrepareContentsData(final JSONObject jsonCommand) {
        // The entries are filled in an instance initializer, where getValueContainer and
        // _bundleContext resolve to the enclosing controller; "values" is added only when a value
        // container exists.
        return new HashMap<String, Object>() {{
        	Resources serviceGroup = new Resources();
        	try {
	        	DeviceSession deviceSession = serviceGroup.add(new OsgiResource<DeviceSession>(_bundleContext, DeviceSession.class));
	
	    		put("ok", true);
	    		put("lookAndFeel", deviceSession.getLookAndFeel());
	    		deviceSession.resetLogoutTimer();
	            if (getValueContainer() != null) {
	            	put("values", getValueContainer().getValueMap());
	            }

        	} 
        	catch(Exception e) {
        		logger.warn("Error obtaining DeviceSession service: " + e.getMessage(), e);
			}
        	finally {
        		serviceGroup.release();
			}
        }};
    }
	
	
	BundleContext _bundleContext;
	public synchronized void setBundleContext(BundleContext _bundleContext) {
		this._bundleContext = _bundleContext;
	}
	
	public synchronized ScreenInfo getScreenInfo() {
		Resources serviceGroup = new Resources();
    	try {
        	ScreenProperty screenProperty = serviceGroup.add(new OsgiResource<ScreenProperty>(_bundleContext, ScreenProperty.class));
        	// Each call builds a fresh snapshot from the current ScreenProperty values.
        	return new ScreenInfo(screenProperty.getUIType(), screenProperty.getScreenWidth(), screenProperty.getScreenHeight(), screenProperty.getStatusHeight());
    	}
    	catch (Exception e) {
    		logger.error("Error obtaining ScreenProperty service: " + e.getMessage(), e);
    		throw new RuntimeException("Error obtaining ScreenProperty service: " + e.getMessage(), e);
    	}
    	finally {
			serviceGroup.release();
		}
	}	
	
	/**
	 * Immutable snapshot of screen geometry that templates read directly or through the helper
	 * methods.
	 */
	public static class ScreenInfo {
	    
		public final UIType uiType; 
		
	    public final int screenWidth;
	    public final int screenHeight;
	    public final int statusHeight;
	    
	    public ScreenInfo(UIType uiType, int screenWidth, int screenHeight, int statusHeight) {
	    	super();
	    	
	    	this.uiType = uiType;
	    	
			this.screenWidth = screenWidth;
			this.screenHeight = screenHeight;
			this.statusHeight = statusHeight;
		}
		
	    /**
	     * Counts y back from the screen height minus the status height; for example, height 768,
	     * status 48 and y 100 give 620.
	     */
	    public int fromBottomInt(int y) { return screenHeight - statusHeight - y; }
	    /**
	     * For example, width 1024 and x 200 give 824.
	     */
	    public int fromRightInt(int x) { return screenWidth - x; }
	    /**
	     * Returns the first argument on small screens and the second otherwise.
	     */
	    public int ifSmallInt(int x, int y) { return isSmallScreen() ? x : y; }
	    
		/**
		 * These String forms return the same numbers as the int helpers for direct insertion into
		 * templates.
		 */
		public String fromBottom(int y) { return String.valueOf(fromBottomInt(y)); }
	    public String fromRight(int x) { return String.valueOf(fromRightInt(x)); }
	    public String ifSmall(int x, int y) { return String.valueOf(ifSmallInt(x, y)); }
	    
	    public boolean isSmallScreen() {
	    	// Heights below 600 count as small: 480 gives true and 600 gives false.
	    	if (screenHeight < 600) {
	    		return true;
	    	}
	    	
	    	return false;
	    }
	    
	    @Override
	    public String toString() {
	    	return "ScreenInfo[" +
	    			"uiType=" + uiType +
	    			", width=" + screenWidth +
	    			", height=" + screenHeight +
	    			", statusHeight=" + statusHeight + "]";
	    }
	}
	
	
}
