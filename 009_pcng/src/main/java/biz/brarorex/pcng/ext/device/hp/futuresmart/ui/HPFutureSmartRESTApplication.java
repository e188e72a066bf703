/*
 * Jersey resource configuration that registers the controller as its only resource class and adds
 * a Jackson JSON provider whose mapper leaves out null bean properties, so the controller's
 * Response entities are written as JSON.
 */
package biz.brarorex.pcng.ext.device.hp.futuresmart.ui;

import com.sun.jersey.api.core.ClassNamesResourceConfig;

import java.util.Set;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

public class HPFutureSmartRESTApplication extends ClassNamesResourceConfig {

	public HPFutureSmartRESTApplication() {
		super(HPFutureSmartController.class);
	}

	@Override
	public Set<Object> getSingletons() {
		Set<Object> r = super.getSingletons();

		ObjectMapper om = new ObjectMapper();
		om.configure(SerializationConfig.Feature.WRITE_NULL_PROPERTIES, false);
		r.add(new JacksonJsonProvider(om));

		return r;
	}

}
