package biz.brarorex.pcng.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

/**
 * Thread local holder for per-thread details, such as the current request etc.
 */
public final class ThreadDetails {
    private ThreadDetails() {
        // prevent creation
    }

    /**
     * Each thread sees its own map, created on its first setValue. Until then, getValue returns
     * null for every name.
     */
    private static ThreadLocal<Map<String, Object>> _detailsHolder = new ThreadLocal<Map<String, Object>>();

    /**
     * User details.
     */
    public static final String USER = "USER";

    /**
     * RPC remote address
     */
    public static final String RPC_REMOTE_ADDRESS = "RPC_REMOTE_ADDRESS";
    
    /**
     * RPC active thread count.
     */
    public static final String RPC_ACTIVE_THREAD_COUNT = "RPC_ACTIVE_THREAD_COUNT";

    /**
     * RPC continuation.
     */
    public static final String RPC_CONTINUATION = "RPC_CONTINUATION";

    public static final String USE_SECONDARY_DATASOURCE = "USE_SECONDARY_DATASOURCE";
    public static final String USE_DATASOURCE_KEY = "USE_DATASOURCE";

    @SuppressWarnings("unchecked")
    private static Map<String, Object> getDetailsMap() {
        return _detailsHolder.get();
    }

    @CheckForNull
    public static Object getValue(String name) {
        Map<String, Object> details = getDetailsMap();
        // A thread that never stored a value has no map, so the lookup returns null instead of
        // failing.
        if (details == null)
            return null;
        return details.get(name);
    }

    /**
     * @return the named value as the given type, or null if it is not set
     */
    @CheckForNull
    @SuppressWarnings("unchecked")
    public static <T> T getValue(String name, Class<T> type) {
        return (T) getValue(name);
    }

    /**
     * @return the named value, or the default if it is not set (or null)
     */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(String name, T defaultValue) {
        Object value = getValue(name);
        return value != null ? (T) value : defaultValue;
    }

    public static void setValue(String name, @Nullable Object value) {
        Map<String, Object> details = getDetailsMap();
        if (details == null) {
            // The map is created only on a write, so removeValue and clearAll on a fresh thread do
            // nothing.
            details = new HashMap<String, Object>();
            _detailsHolder.set(details);
        }
        // A null value is stored as a mapping, and getValue cannot tell it apart from an absent
        // name.
        details.put(name, value);
    }

    /**
     * Runs the task with the named value set, then puts back the value the name had before.
     */
    public static void runWithValue(String name, @Nullable Object value, Runnable task) {
        Map<String, Object> details = getDetailsMap();
        boolean hadValue = details != null && details.containsKey(name);
        Object previous = getValue(name);
        setValue(name, value);
        try {
            task.run();
        } finally {
            if (hadValue) {
                setValue(name, previous);
            } else {
                removeValue(name);
            }
        }
    }

    /**
     * @return the named value, first storing the one made by the function if there is none
     */
    public static <T> T computeIfAbsent(String name, Function<String, T> function, Class<T> type) {
        Object value = getValue(name);
        if (value == null) {
            value = function.apply(name);
            setValue(name, value);
        }
        return type.cast(value);
    }

    public static void removeValue(String name) {
        Map<String, Object> details = getDetailsMap();
        if (details != null)
            details.remove(name);
    }

    /**
     * Clear all thread local details for the calling thread. <p/> Note: this
     * should be called when the thread has completed its work, or at the least
     * before that thread is placed into a thread pool and used for some other
     * work. Otherwise, the stale details from prior use will persist, possibly
     * used by mistake.
     */
    public static void clearAll() {
        // The map is emptied but stays attached to the thread, so the next setValue reuses it.
        Map<String, Object> details = getDetailsMap();
        if (details != null)
            details.clear();
    }
}
