/*
 * Holds what one compiled Rhino script run does to a print job: the script, its source text and
 * the hook points it defines are fixed at construction, while the action fields start at defaults
 * and are changed through setters, then read back through the getters. Three PropertyOperations
 * queues collect property set and increment requests for the user, printer and global scopes, and
 * each request records whether to keep it if the job is cancelled. The two charge setters clear
 * each other, so whichever is called last with an enabling value decides how the job is charged.
 * Only the personal account priority accessors are synchronized.
 */
package biz.brarorex.pcng.scripting.print;

import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.release.ReleaseMode;
import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.collect.Maps;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.mozilla.javascript.Script;

/**
 * Saves the current state of the script hook being executed. Variables here are
 * used to pass values back from the script to the print rip/system.
 * 
 */
@DefaultAnnotation(value = { Nonnull.class })
public class ScriptWorkflowState {

    private final ScriptJobState _jobState;

    private final Script _script;
    private final String _scriptSource;

    private final EnumSet<PrintHookPoints> _definedHooks;

    private String _actionAddComment;

    // Starts at -1, so getActionNewCost returns -1 until setActionNewCost is called.
    private double _actionNewCost = -1;

    private boolean _actionCancelled;
    private boolean _actionLogWhenCancelled;

    private String _actionSetWatermarkText;

    private String _actionRedirectServerName;
    private String _actionRedirectPrinterName;
    private boolean _actionRedirectRecalcCost;

    private ReleaseMode _actionReleaseMode;

    /* Set type actions */
    private boolean _convertToDuplex;
    private boolean _convertToGrayscale;
    // Null means no copy count change was requested, which is why the getter is marked
    // CheckForNull and the setter accepts null.
    private @CheckForNull
    Integer _changeCopies;

    private boolean _actionBypassPrintFilters;

    private boolean _actionDisableArchiving;

    private boolean _actionChargeToPersonalAccount;
    private List<AccountTypeEnum> _actionPersonalAccountPriority;

    // Zero is the value setActionChargeToPersonalAccount writes back when personal charging is
    // turned on, and it is also the starting value.
    private long _actionChargeToSharedAccountID;

    // Starts at 300 seconds unless setDefaultClientTimeoutSecs changes it.
    private int _defaultClientTimeoutSecs = 300;

    // Each queue is created once and handed out by getUserProps, getPrinterProps and
    // getGlobalProps, so callers add to these shared objects directly.
    private final PropertyOperations _userPropOps = new PropertyOperations();
    private final PropertyOperations _printerPropOps = new PropertyOperations();
    private final PropertyOperations _globalPropOps = new PropertyOperations();

    /**
     * Property set and increment operations.  Uses a map so that if set/increment is
     * called twice for the same key it only has one entry.  Last one wins.
     */
    public static class PropertyOperations {
        /**
         * Keyed by property name, so a second call with the same key replaces both the value and
         * the saveWhenCancelled flag. Set and increment requests sit in separate maps, so one key
         * can have both a pending set and a pending increment.
         */
        private final Map<String, Operation<Object>> _setOperations;
        private final Map<String, Operation<Double>> _incrementOperations;

        public PropertyOperations() {
            _setOperations = Maps.newHashMap();
            _incrementOperations = Maps.newHashMap();
        }

        public void addSetOperation(String key, Object value, boolean saveWhenCancelled) {
            _setOperations.put(key, new Operation<Object>(value, saveWhenCancelled));
        }

        public void addIncrementOperation(String key, Double value, boolean saveWhenCancelled) {
            _incrementOperations.put(key, new Operation<Double>(value, saveWhenCancelled));
        }

        /**
         * Empties both the set and the increment maps, after which hasOperations returns false.
         */
        public void clear() {
            _setOperations.clear();
            _incrementOperations.clear();
        }

        /**
         * Returns the internal map itself, so any change the caller makes to it changes this
         * queue.
         */
        public Map<String, Operation<Object>> getSetOpsMap() {
            return _setOperations;
        }

        public Map<String, Operation<Double>> getIncrOpsMap() {
            return _incrementOperations;
        }

        /**
         * True when at least one set or one increment request is queued.
         */
        public boolean hasOperations() {
            return _incrementOperations.size() > 0 || _setOperations.size() > 0;
        }


        /**
         * Immutable pair of a value and its cancel flag; the constructor is private, so only code
         * inside ScriptWorkflowState can create one.
         */
        public static class Operation<T> {
            private final T _value;
            private final boolean _saveWhenCancelled;

            private Operation(T value, boolean saveWhenCancelled) {
                _saveWhenCancelled = saveWhenCancelled;
                _value = value;
            }

            public boolean isSaveWhenCancelled() {
                return _saveWhenCancelled;
            }

            public T getValue() {
                return _value;
            }

            @Override
            public String toString() {
                return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
            }
        }
    }


    // EnumSet.copyOf gives this object its own copy of the hooks, so later changes to the caller's
    // set do not reach it. copyOf throws IllegalArgumentException for an empty collection that is
    // not already an EnumSet, so definedHooks must be non-empty in that case.
    public ScriptWorkflowState(ScriptJobState scriptJobState, Script script, Set<PrintHookPoints> definedHooks, String scriptSource) {
        _jobState = scriptJobState;
        _script = script;
        _definedHooks = EnumSet.copyOf(definedHooks);
        _scriptSource = scriptSource;
    }

    public final ScriptJobState getJobState() {
        return _jobState;
    }

    public Script getScript() {
        return _script;
    }

    // Returns the internal copy, not a new set, so changes made through it are seen by this
    // object.
    public EnumSet<PrintHookPoints> getDefinedHooks() {
        return _definedHooks;
    }

    public String getScriptSource() {
        return _scriptSource;
    }

    public final String getActionAddComment() {
        return _actionAddComment;
    }

    public final void setActionAddComment(String actionAddComment) {
        _actionAddComment = actionAddComment;
    }

    public final void setActionLogWhenCancelled(boolean actionLogWhenCancelled) {
        _actionLogWhenCancelled = actionLogWhenCancelled;
    }

    public final boolean getActionLogWhenCancelled() {
        return _actionLogWhenCancelled;
    }

    public final boolean getActionCancelled() {
        return _actionCancelled;
    }

    public final void setActionCancelled(boolean actionCancelled) {
        _actionCancelled = actionCancelled;
    }

    public long getActionChargeToSharedAccountID() {
        return _actionChargeToSharedAccountID;
    }

    /**
     * Warning, calling this method will override the 'setActionChargeToPersonalAccount'
     * option.
     * 
     * @param actionAutoChargeToSharedAccountID
     */
    public void setActionChargeToSharedAccountID(long actionAutoChargeToSharedAccountID) {
        _actionChargeToSharedAccountID = actionAutoChargeToSharedAccountID;
        // Only a positive ID switches personal charging off; passing 0 stores 0 and leaves the
        // personal flag as it was.
        if (actionAutoChargeToSharedAccountID > 0) {
            _actionChargeToPersonalAccount = false;
        }
    }

    public boolean isActionChargeToPersonalAccount() {
        return _actionChargeToPersonalAccount;
    }

    /**
     * Warning, calling this method will override the 'setActionChargeToSharedAccountID'
     * option.
     * 
     * @param actionChargeToPersonalAccount
     */
    public void setActionChargeToPersonalAccount(boolean actionChargeToPersonalAccount) {
        _actionChargeToPersonalAccount = actionChargeToPersonalAccount;
        // Only true clears the shared account ID back to 0; passing false leaves any ID already
        // set in place.
        if (actionChargeToPersonalAccount) {
            _actionChargeToSharedAccountID = 0;
        }
    }

    // The list is stored and returned as given, with no copy made.
    public synchronized List<AccountTypeEnum> getActionPersonalAccountPriority() {
        return _actionPersonalAccountPriority;
    }

    /**
     * @param actionPersonalAccountPriority the priority in which to charge to personal accounts
     */
    public synchronized void setActionPersonalAccountPriority(List<AccountTypeEnum> actionPersonalAccountPriority) {
        _actionPersonalAccountPriority = actionPersonalAccountPriority;
    }

    // All three redirect values are replaced together, so a later call with a null printer name
    // clears an earlier target.
    public void setActionRedirect(String serverName, String printerName, boolean recalcCost) {
        _actionRedirectServerName = serverName;
        _actionRedirectPrinterName = printerName;
        _actionRedirectRecalcCost = recalcCost;
    }

    public String getActionRedirectServerName() {
        return _actionRedirectServerName;
    }

    public String getActionRedirectPrinterName() {
        return _actionRedirectPrinterName;
    }

    public boolean isActionRedirectRecalcCost() {
        return _actionRedirectRecalcCost;
    }

    public void setActionHoldReleaseMode(ReleaseMode releaseMode) {
        _actionReleaseMode = releaseMode;
    }

    public ReleaseMode getActionReleaseMode() {
        return _actionReleaseMode;
    }

    public boolean isConvertToDuplex() {
        return _convertToDuplex;
    }

    public void setConvertToDuplex(boolean convertToDuplex) {
        _convertToDuplex = convertToDuplex;
    }

    public boolean isConvertToGrayscale() {
        return _convertToGrayscale;
    }

    public void setConvertToGrayscale(boolean convertToGrayscale) {
        _convertToGrayscale = convertToGrayscale;
    }

    @CheckForNull
    public Integer getChangeCopies() {
        return _changeCopies;
    }

    public void setChangeCopies(@Nullable Integer changeCopies) {
        _changeCopies = changeCopies;
    }

    // Sets the bypass flag with no way to turn it off again for this state object.
    public void setActionDisablePrintFilters() {
        _actionBypassPrintFilters = true;
    }

    public boolean isActionBypassPrintFilters() {
        return _actionBypassPrintFilters;
    }

    public boolean isActionDisableArchiving() {
        return _actionDisableArchiving;
    }

    // Like setActionDisablePrintFilters, this can only switch archiving off; nothing resets the
    // flag.
    public void setActionDisableArchiving() {
        _actionDisableArchiving = true;
    }

    public final int getDefaultClientTimeoutSecs() {
        return _defaultClientTimeoutSecs;
    }

    public final void setDefaultClientTimeoutSecs(int defaultClientTimeoutSecs) {
        _defaultClientTimeoutSecs = defaultClientTimeoutSecs;
    }

    public String getActionSetWatermarkText() {
        return _actionSetWatermarkText;
    }

    public void setActionSetWatermarkText(String actionSetWatermarkText) {
        _actionSetWatermarkText = actionSetWatermarkText;
    }

    public double getActionNewCost() {
        return _actionNewCost;
    }

    public void setActionNewCost(double actionNewCost) {
        _actionNewCost = actionNewCost;
    }

    @Override
    public String toString() {
        // Lists every field by reflection, including the three property queues and the script
        // source.
        return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
    }

    public PropertyOperations getUserProps() {
        return _userPropOps;
    }

    public PropertyOperations getPrinterProps() {
        return _printerPropOps;
    }

    public PropertyOperations getGlobalProps() {
        return _globalPropOps;
    }

}
