/*
 * Holds the state of one script run: the compiled Script and its source, plus three queues of
 * pending property changes (user, printer and global). Script actions fill these queues during a
 * hook, and ScriptPropertiesService later applies them and clears them. Each queue keeps at most
 * one set and one increment per key. Subclasses fix the hook enum type and report which hooks are
 * defined.
 */
package biz.brarorex.pcng.scripting;

import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.collect.Maps;

import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.mozilla.javascript.Script;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractScriptState<T extends Enum<T>> {

    private static final Logger logger = LoggerFactory.getLogger(AbstractScriptState.class);

    private final PropertyOperations _userPropOps;
    private final PropertyOperations _printerPropOps;
    private final PropertyOperations _globalPropOps;
    private final Script _script;
    private final String _scriptSource;

    public AbstractScriptState(Script script, String scriptSource) {
        _script = script;
        _scriptSource = scriptSource;
        _userPropOps = new PropertyOperations();
        _printerPropOps = new PropertyOperations();
        _globalPropOps = new PropertyOperations();
    }

    public abstract EnumSet<T> getDefinedHooks();

    /**
     * @return the userPropOps
     */
    public PropertyOperations getUserProps() {
        return _userPropOps;
    }

    /**
     * @return the printerPropOps
     */
    public PropertyOperations getPrinterProps() {
        return _printerPropOps;
    }

    /**
     * @return the globalPropOps
     */
    public PropertyOperations getGlobalProps() {
        return _globalPropOps;
    }

    /**
     * @return the script
     */
    public Script getScript() {
        return _script;
    }

    /**
     * Returns the javascript source
     *
     * @return the script
     */
    public String getScriptSource() {
        return _scriptSource;
    }

    public static class PropertyOperations {

        /**
         * Both maps are keyed by the full prefixed property name. A repeated key replaces the
         * earlier operation rather than adding to it: increments of 1 and then 2 on the same key
         * leave only 2. Iteration order is unspecified.
         */
        private final Map<String, Operation<Object>> _setOperations;
        private final Map<String, Operation<Double>> _incrementOperations;

        public PropertyOperations() {
            _setOperations = Maps.newHashMap();
            _incrementOperations = Maps.newHashMap();
        }

        /**
         * A null value is stored as an empty string, so the later toString call made when applying
         * sets never sees null.
         */
        public void addSetOperation(final String key, final Object value, final boolean saveWhenCancelled) {
            _setOperations.put(key, new Operation<>(Optional.ofNullable(value).orElseGet(() -> {
                logger.debug("Value for the key: {} is null so setting it to empty string", key);
                return "";
            }), saveWhenCancelled));
        }

        /**
         * A null increment becomes 0.0, which adds nothing when applied.
         */
        public void addIncrementOperation(final String key, final Double value, final boolean saveWhenCancelled) {
            _incrementOperations.put(key, new Operation<>(Optional.ofNullable(value).orElseGet(() -> {
                logger.debug("Value for the key: {} is null so setting it to 0.00", key);
                return 0.00;
            }), saveWhenCancelled));
        }

        /**
         * Called after the properties are saved, so the same operations are not applied a second
         * time if this state is saved again.
         */
        public void clear() {
            _setOperations.clear();
            _incrementOperations.clear();
        }

        /**
         * @return the setOperations
         */
        public Map<String, Operation<Object>> getSetOpsMap() {
            return _setOperations;
        }

        /**
         * @return the incrementOperations
         */
        public Map<String, Operation<Double>> getIncrOpsMap() {
            return _incrementOperations;
        }

        /**
         * True if either the set map or the increment map holds at least one entry.
         */
        public boolean hasOperations() {
            return (!_incrementOperations.isEmpty() || !_setOperations.isEmpty());
        }

        /**
         * Immutable pair of a value and its saveWhenCancelled flag. Its constructor is private, so
         * only PropertyOperations can create one.
         */
        public static class Operation<T> {

            private final T _value;
            private final boolean _saveWhenCancelled;

            private Operation(T value, boolean saveWhenCancelled) {
                _saveWhenCancelled = saveWhenCancelled;
                _value = value;
            }

            /**
             * @return the saveWhenCancelled
             */
            public boolean isSaveWhenCancelled() {
                return _saveWhenCancelled;
            }

            /**
             * @return the value
             */
            public T getValue() {
                return _value;
            }

            @Override
            public String toString() {
                return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
            }
        }
    }
}
