/*
 * Collects the decisions a print script makes while handling a job, alongside the job state and
 * the set of hook points the script defines. The script records each requested action through a
 * setter, and code that reads this state afterwards uses the getters to apply them to the job.
 * Until set, references and the nullable Integer fields are null, booleans are false, the shared
 * account ID is zero and the new cost is -1.0. The two account setters each clear the other option
 * when they turn their own on, so shared and personal charging are never both active.
 */
package biz.brarorex.pcng.scripting.print;

import biz.brarorex.pcng.common.annotations.EverythingIsNonnullByDefault;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.release.ReleaseMode;
import biz.brarorex.pcng.scripting.AbstractScriptState;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.mozilla.javascript.Script;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EverythingIsNonnullByDefault
public class ScriptWorkflowState extends AbstractScriptState
{
    private final static Logger logger = LoggerFactory.getLogger(ScriptWorkflowState.class);
    private final ScriptJobState _jobState;
    private final EnumSet<PrintHookPoints> _definedHooks;
	
    // Action vars set by the script
    private String _actionAddComment;
    /**
     * Starts at -1.0 instead of zero, so a cost of zero set by the script can be told apart from
     * the untouched value.
     */
    private double _actionNewCost = -1.0;
    private boolean _actionCancelled;
    private boolean _actionLogWhenCancelled;
    private String _actionSetWatermarkText;
    private String _actionRedirectServerName;
    private String _actionRedirectPrinterName;
    private boolean _actionRedirectRecalcCost;
    private boolean _actionRedirectAllowHoldAtTarget;
    private ReleaseMode _actionReleaseMode;
    private boolean _convertToDuplex;
    private boolean _convertToGrayscale;
    @Nullable
    private Integer _changeCopies;
    private boolean _actionBypassPrintFilters;
    private boolean _actionDisableArchiving;
    private boolean _actionChargeToPersonalAccount;
    private List<AccountTypeEnum> _actionPersonalAccountPriority;
    private long _actionChargeToSharedAccountID;
	/**
	 * Defaults to 300 seconds until set; unlike the action fields it is a plain int and is never
	 * null.
	 */
	private int _defaultClientTimeoutSecs = 300;
	/**
	 * Null means the script never asked for a hold release timeout; setHoldReleaseTimeout boxes
	 * its int minutes into this field.
	 */
	@Nullable
	private Integer _actionSetHoldReleaseTimeout;
    
    public ScriptWorkflowState(ScriptJobState scriptJobState, Script script, Set<PrintHookPoints> definedHooks, String scriptSource)
    {
        super(script, scriptSource);
        _jobState = scriptJobState;
        // EnumSet.copyOf takes a snapshot, so later changes to the caller's set do not reach this
        // state; it throws IllegalArgumentException if given an empty set that is not itself an
        // EnumSet.
        _definedHooks = EnumSet.copyOf(definedHooks);
    }

    public final ScriptJobState getJobState()
    {
        return _jobState;
    }

	@Override
	public EnumSet<PrintHookPoints> getDefinedHooks() {
		// Returns the set this object holds, not a fresh copy.
		return _definedHooks;
	}
	
	public final String getActionAddComment()
    {
        return _actionAddComment;
    }

	/**
	 * Comment the script has asked to add.
	 */
	public final void setActionAddComment(String actionAddComment)
    {
        _actionAddComment = actionAddComment;
    }

    public final void setActionLogWhenCancelled(boolean actionLogWhenCancelled)
    {
        _actionLogWhenCancelled = actionLogWhenCancelled;
    }

    public final boolean getActionLogWhenCancelled()
    {
        return _actionLogWhenCancelled;
    }

    public final boolean getActionCancelled()
    {
        return _actionCancelled;
    }

    public final void setActionCancelled(boolean actionCancelled)
    {
        _actionCancelled = actionCancelled;
    }

    /**
     * "charge to shared account" action value
     */
    public long getActionChargeToSharedAccountID()
    {
        return _actionChargeToSharedAccountID;
    }

    /**
     * "charge to shared account" action value
     */
    public void setActionChargeToSharedAccountID(final long actionAutoChargeToSharedAccountID)
    {
        _actionChargeToSharedAccountID = actionAutoChargeToSharedAccountID;
        // Only a positive ID clears the personal flag. For example, with personal charging on,
        // passing 0 stores 0 and leaves personal charging on, while passing 42 turns it off.
        if(actionAutoChargeToSharedAccountID > 0)
            _actionChargeToPersonalAccount = false; // If we have specified a shared account - disable personal charge
    }

	/**
	 * "charge to personal account" action value.
	 */
	public boolean isActionChargeToPersonalAccount() {
		return _actionChargeToPersonalAccount;
	}

	/**
	 * User's script has set "charge to personal account".
	 */
	public void setActionChargeToPersonalAccount(final boolean actionChargeToPersonalAccount) {
		this._actionChargeToPersonalAccount = actionChargeToPersonalAccount;
		// Only true resets the shared ID to zero; passing false leaves a previously chosen shared
		// account in place.
		if(actionChargeToPersonalAccount)
		    _actionChargeToSharedAccountID = 0L; // If we have specified a personal account - disable shared charge
	}

    /**
     * These two accessors are the only synchronized members of the class, and they lock on this
     * instance.
     */
    public synchronized List<AccountTypeEnum> getActionPersonalAccountPriority()
    {
        return _actionPersonalAccountPriority;
    }

    public synchronized void setActionPersonalAccountPriority(final List<AccountTypeEnum> actionPersonalAccountPriority)
    {
        _actionPersonalAccountPriority = actionPersonalAccountPriority;
    }
    
    /**
     * 
     * @param serverName server of the new printer
     * @param printerName new printer
     * @param recalcCost boolean to have the new cost be calculated with printer settings
     * @param allowHoldAtTarget whether the job may be held at the target printer
     */
    public void setActionRedirect(String serverName, String printerName, boolean recalcCost, boolean allowHoldAtTarget)
    {
    	// All four redirect values are replaced together. Until this is called, the server and
    	// printer names read back as null and both flags as false.
    	_actionRedirectServerName = serverName;
    	_actionRedirectPrinterName = printerName;
    	_actionRedirectRecalcCost = recalcCost;
    	_actionRedirectAllowHoldAtTarget = allowHoldAtTarget;
    }
    
    public String getActionRedirectServerName()
    {
    	return _actionRedirectServerName;
    }

    public String getActionRedirectPrinterName()
    {
    	return _actionRedirectPrinterName;
    }

    public boolean isActionRedirectRecalcCost()
    {
    	return _actionRedirectRecalcCost;
    }

    public boolean isActionRedirectAllowHoldAtTarget()
    {
    	return _actionRedirectAllowHoldAtTarget;
    }

    public void setActionHoldReleaseMode(ReleaseMode releaseMode)
    {
    	this._actionReleaseMode = releaseMode;
    }
    
    @Nullable
    public ReleaseMode getActionReleaseMode()
    {
    	return this._actionReleaseMode;
    }

	public boolean isConvertToDuplex() {
		return _convertToDuplex;
	}

	public void setConvertToDuplex(boolean convertToDuplex) {
		this._convertToDuplex = convertToDuplex;
	}

	public boolean isConvertToGrayscale() {
		return _convertToGrayscale;
	}

	public void setConvertToGrayscale(boolean convertToGrayscale) {
		this._convertToGrayscale = convertToGrayscale;
	}

	@Nullable
	public Integer getChangeCopies() {
		return _changeCopies;
	}

	public void setChangeCopies(@Nullable Integer changeCopies) {
		this._changeCopies = changeCopies;
	}
	
	/**
	 * Nothing in this class clears the flag again, so once a script calls this, bypass stays true
	 * for the life of this state.
	 */
	public void setActionDisablePrintFilters()
	{
		this._actionBypassPrintFilters = true;
	}

	public boolean isActionBypassPrintFilters()
	{
		return _actionBypassPrintFilters;
	}

	public boolean isActionDisableArchiving()
	{
		return _actionDisableArchiving;
	}

	public void setActionDisableArchiving()
	{
		// Like the print filter flag, this only ever moves from false to true.
		this._actionDisableArchiving = true;
	}

	public final int getDefaultClientTimeoutSecs() {
		return _defaultClientTimeoutSecs;
	}

	public final void setDefaultClientTimeoutSecs(int defaultClientTimeoutSecs) {
		this._defaultClientTimeoutSecs = defaultClientTimeoutSecs;
	}

	public String getActionSetWatermarkText() {
		return _actionSetWatermarkText;
	}

	public void setActionSetWatermarkText(String actionSetWatermarkText) {
		this._actionSetWatermarkText = actionSetWatermarkText;
	}


	public double getActionNewCost() {
		return _actionNewCost;
	}


	public void setActionNewCost(double actionNewCost) {
		this._actionNewCost = actionNewCost;
	}

	public void setHoldReleaseTimeout(int timeoutMins) {
		// The int is autoboxed into an Integer, so after any call the getter returns a non-null
		// value, even for zero.
		this._actionSetHoldReleaseTimeout = timeoutMins;
	}

	@Nullable
	public Integer getHoldReleaseTimeout() {
		return this._actionSetHoldReleaseTimeout;
	}

	@Override
	public String toString() {
		// Reflection lists every field, including the nested job state and the hook set, in the
		// style taken from ObjectUtils.
		return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
	}
    
}
