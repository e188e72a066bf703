package biz.brarorex.samsung.util;

import org.osgi.framework.ServiceReference;

public class Utils {

    /**
     * Chooses among several registered services of one class.
     */
    public interface ServiceFilter {
        boolean allow(ServiceReference ref);
    }
}
