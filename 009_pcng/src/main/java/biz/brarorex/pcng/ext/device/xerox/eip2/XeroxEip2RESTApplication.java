/*
 * Jersey resource configuration listing the two controller classes, with an added Jackson JSON
 * provider whose mapper leaves out properties that are null.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import com.sun.jersey.api.core.ClassNamesResourceConfig;

import java.util.Set;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

public class XeroxEip2RESTApplication extends ClassNamesResourceConfig {

    /** Creates a new instance of XeroxEip2RESTApplication */
    public XeroxEip2RESTApplication() {
        super(PrintReleaseController.class, AccountSelectionController.class);
    }

    @Override
    public Set<Object> getSingletons() {
        Set<Object> r = super.getSingletons();
        ObjectMapper om = new ObjectMapper();
        // With this off, null fields are dropped from the JSON output instead of being written as
        // null.
        om.configure(SerializationConfig.Feature.WRITE_NULL_PROPERTIES, false);
        r.add(new JacksonJsonProvider(om));
        return r;
    }
}
