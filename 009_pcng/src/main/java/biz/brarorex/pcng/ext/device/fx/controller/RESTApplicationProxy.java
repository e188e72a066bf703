/*
 * Serves the REST resources of an application class loaded by name. If that load fails, it serves
 * only Dummy.
 */
package biz.brarorex.pcng.ext.device.fx.controller;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class RESTApplicationProxy extends Application {
	
	private Application _delegate;
	
	public RESTApplicationProxy() {
		try {
			// Any failure, including a ClassCastException, leaves _delegate null and triggers the
			// fallback below.
			_delegate = (Application)Class.forName("biz.brarorex.pcng.ext.device.fx.controller.RESTApplication").newInstance();
		} catch (Exception ex) {
			_delegate = null;
		}
	}
	
    @Override
    public Set<Class<?>> getClasses() {
    	return _delegate != null ? _delegate.getClasses() :
    	   new HashSet<Class<?>>()
    	    {{
    	        add(Dummy.class);
    	    }};
    }
    
    @Override
    public Set<Object> getSingletons() {
    	return _delegate != null ? _delegate.getSingletons() :
    		super.getSingletons();
    }
}
