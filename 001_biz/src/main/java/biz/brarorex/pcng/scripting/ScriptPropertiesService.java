/*
 * Applies the queued property operations from a script state to the user's attributes, the
 * printer's attributes and the global config, then empties all three queues. A set stores the
 * value's toString. An increment adds to the current double value, which is read with a default of
 * 0.0. The shouldApplyProps flag decides whether every operation is applied or only those marked
 * saveWhenCancelled.
 */
package biz.brarorex.pcng.scripting;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.service.ConfigManager;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("scriptPropertiesService")
public class ScriptPropertiesService {

    private static final Logger logger = LoggerFactory.getLogger(ScriptPropertiesService.class);

    private final ConfigManager configManager;

    public ScriptPropertiesService(ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Handles saving any props set by the script (if this has been requested).
     * Certain operations to the properties may always need to be saved even if the script is terminated, in such cases the shouldApplyProps param is set to false
     *
     * @param scriptState holder containing script props to be saved
     * @param user        the user object
     * @param printer     the printer obj
     * @param shouldApplyProps if false, only property operations setup to "saveWhenCancelled" will be applied
     */
    public void saveScriptProperties(final AbstractScriptState<?> scriptState, final User user, final Printer printer, final boolean shouldApplyProps) {
        // The user and printer are only dereferenced when their queue has operations, so a null
        // user or printer is tolerated when nothing is queued for it. Global operations are always
        // processed.
        if (scriptState.getUserProps().hasOperations()) {
            applyScriptProps(scriptState.getUserProps().getSetOpsMap(), shouldApplyProps, (name, op) -> {
                logger.debug("setting user property, key= {}, value= {}", name, op.getValue());
                user.getAttributes().setLongString(name, op.getValue().toString(), 1000);
            });
            applyScriptProps(scriptState.getUserProps().getIncrOpsMap(), shouldApplyProps, (name, op) -> {
                logger.debug("incrementing user property, key= {}, value= {}, existing value= {}", name, op.getValue(), user.getAttributes().getDouble(name, 0.00));
                // For example, a stored 2.5 plus an increment of 0.25 gives 2.75. A missing
                // attribute counts as 0.0, giving 0.25.
                double incrValue = op.getValue() + user.getAttributes().getDouble(name, 0.00);
                user.getAttributes().setDouble(name, incrValue);
            });
        }
        if (scriptState.getPrinterProps().hasOperations()) {
            applyScriptProps(scriptState.getPrinterProps().getSetOpsMap(), shouldApplyProps, (name, op) -> {
                logger.debug("setting printer property, key= {}, value= {}", name, op.getValue());
                printer.getAttributes().setLongString(name, op.getValue().toString(), 1000);
            });
            applyScriptProps(scriptState.getPrinterProps().getIncrOpsMap(), shouldApplyProps, (name, op) -> {
                logger.debug("incrementing printer property, key= {}, value= {}, existing value= {}", name, op.getValue(), printer.getAttributes().getDouble(name, 0.00));
                double incrValue = op.getValue() + printer.getAttributes().getDouble(name, 0.00);
                printer.getAttributes().setDouble(name, incrValue);
            });
        }
        applyScriptProps(scriptState.getGlobalProps().getSetOpsMap(), shouldApplyProps, (name, op) -> {
            logger.debug("setting global property, key= {}, value= {}", name, op.getValue());
            configManager.setLongString(name, op.getValue().toString());
        });
        applyScriptProps(scriptState.getGlobalProps().getIncrOpsMap(), shouldApplyProps, (name, op) -> {
            logger.debug("incrementing global property, key= {}, value= {}, existing value= {}", name, op, configManager.getDouble(name, 0.00));
            // This works the same way as the attribute increments, but reads from and writes to
            // the global config.
            double incrValue = op.getValue() + configManager.getDouble(name, 0.00);
            configManager.setDouble(name, incrValue);
        });
        // The queues are cleared even when shouldApplyProps is false, so skipped operations are
        // discarded, not kept for later.
        scriptState.getUserProps().clear();
        scriptState.getPrinterProps().clear();
        scriptState.getGlobalProps().clear();
    }

    /**
     * When shouldApplyProps is true, every operation is applied. When it is false, only operations
     * flagged saveWhenCancelled are applied and the rest are skipped.
     */
    private <T> void applyScriptProps(final Map<String, AbstractScriptState.PropertyOperations.Operation<T>> operations, final boolean shouldApplyProps, final ApplyProp<T> apply) {
        for (final Map.Entry<String, AbstractScriptState.PropertyOperations.Operation<T>> entry : operations.entrySet()) {
            final String name = entry.getKey();
            final AbstractScriptState.PropertyOperations.Operation<T> op = entry.getValue();
            if (!shouldApplyProps && !op.isSaveWhenCancelled()) {
                continue;
            }
            apply.apply(name, op);
        }
    }

    /**
     * Callback that writes one named operation to its target store.
     */
    private interface ApplyProp<T> {
        void apply(String name, AbstractScriptState.PropertyOperations.Operation<T> op);
    }
}
