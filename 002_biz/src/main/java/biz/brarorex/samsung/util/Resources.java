package biz.brarorex.samsung.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A group of resources released together, last obtained first released.
 */
public class Resources {

    private static final Logger logger = Logger.getLogger(Resources.class);

    private final List<Resource<?>> _resources = new ArrayList<Resource<?>>();

    /**
     * Obtains the resource and keeps it for {@link #release()}.
     *
     * @return the obtained value
     */
    public synchronized <T, Ex extends Exception> T add(Resource<T> resource) throws InterruptedException, Ex {
        T value = resource.<Ex>obtain();
        _resources.add(resource);
        return value;
    }

    /** Releases every resource; an error releasing one is logged and the rest are still released. */
    public synchronized void release() {
        for (int i = _resources.size() - 1; i >= 0; i--) {
            Resource<?> resource = _resources.get(i);
            try {
                resource.release();
            } catch (Throwable t) {
                logger.error("Error releasing " + resource + ": " + t, t);
            }
        }
        _resources.clear();
    }
}
