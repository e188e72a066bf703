/*
 * Edits the net cost and ignore-list settings through a NetOptionsHolder. On the first render,
 * loadData copies config values and two text files into a new holder and clears old validation
 * messages; the form then edits that holder. On CANCEL, saveSettings reloads from config and
 * stops. If validation failed, it shows the first error and stops. Otherwise it writes every field
 * back, cleans the two ignore lists with sortAndUniquifyLines before saving them, and logs the
 * change with the user name. The data cost is always stored per megabyte and only shown per
 * gigabyte when the display flag is set.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.LocalizedEnum;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.TapestryMessageSelectionModel;
import biz.brarorex.pcng.web.util.TimeIntervalSelectionModel;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.ValidationDelegate;

/**
 * Provides ability to set net-related configurations. 
 */
public abstract class NetSettings extends BasePaperCutPage 
implements PageRenderListener 
{
	/**
	 * Used only for debug messages on cancel and save.
	 */
	private static final Log logger = LogFactory.getLog(NetSettings.class);
	
	public abstract ApplicationLogManager getApplicationLogManager();

		
	//*******************************************************************************
	//	NetOptionsHolder properties
	//*******************************************************************************	
	public abstract NetOptionsHolder getNetOptionsHolder();
	/**
	 * pageBeginRender loads data only while this is null, so once set, the holder being edited is
	 * not replaced by a render.
	 */
	public abstract void setNetOptionsHolder(NetOptionsHolder value);
	
	/** [r/w] The button selected when cancel or save is clicked. */
	public abstract String getSelectedButton();

	/**
	 * The holder being null marks a fresh visit; loading and clearing messages happen only then.
	 */
	public void pageBeginRender(PageEvent event)
	{
		if (getNetOptionsHolder() == null)
		{
			loadData();
			
			// get a list of messages from the delegate bean used to 
			// hold validation messages and clear them so
			// they don't reappear on different visits to the same page:
			ValidationDelegate delegate = (ValidationDelegate)getBeans().getBean("delegate");
			// The delegate holds validation messages, so it is cleared only on a fresh load and
			// not while a submitted form is being redisplayed.
			delegate.clear();
		}
	}
	
	@Override
	public AccessRightList getPageAccessRights() {
		return new AccessRightList(AccessRight.CanAccessInternetSection);
	}

	/**
	 * Loads up the net settings for editing. 
	 */
	private void loadData()
	{
		// A new holder each time, so a reload on cancel discards every edit.
		NetOptionsHolder holder = new NetOptionsHolder();							
		
		ConfigManager cm = getConfigManager();
		holder.setChargeForCachedData(cm.getBoolean("net.cost.charge-for-cached-data"));
		holder.setChargeForSentData(cm.getBoolean("net.cost.charge-for-sent-data"));
		holder.setCostPerTimeInterval(cm.getDouble("net.cost.per-interval"));
		holder.setTimeIntervalSeconds(cm.getInteger("net.cost.time-interval-seconds"));
        
        double costPerMb = cm.getDouble("net.cost.per-megabyte");
		// For example, 0.05 per MB with the gigabyte flag set is shown as 51.2 with "per-gb";
		// saveSettings divides by 1024 to get the same value back.
		if (cm.getBoolean("net.display-cost-per-gigabyte"))
		{
		    holder.setDataCost(costPerMb * 1024);
		    holder.setDataCostBy("per-gb");
		}
		else
		{
		    holder.setDataCost(costPerMb);
		    holder.setDataCostBy("per-mb");
		}
		
		// The stored boolean maps to exactly one of the two enum constants.
		holder.setNoCreditBehaviour(cm.getBoolean("net.allow-balances-to-go-negative") 
			? NoCreditBehaviourEnum.ALLOW_NEGATIVE : NoCreditBehaviourEnum.DONT_ALLOW_NEGATIVE);
		// The ignore lists are kept as whole multi-line strings, not as config keys.
		holder.setIgnoredUsers(cm.loadStringFromFile("net-ignored-users.txt"));
		holder.setIgnoredDomains(cm.loadStringFromFile("net-ignored-remote-hosts.txt"));
		
		setNetOptionsHolder(holder);
	}	
	
	
	/**
	 * Saves the net settings changes. 
	 */
	public void saveSettings(IRequestCycle cycle)
	{
		// if the cancel button was pressed, reload the saved settings:
		if ("CANCEL".equals(getSelectedButton()))
		{		
			// Cancel replaces the holder with the saved values and writes nothing.
			logger.debug("Cancel save");
			loadData();
			addStatusMessage(getMessages().getMessage("settings-not-saved"));
			return;
		}
		
		// if there were validation errors, pop one up, then don't do the save:
        ValidationDelegate delegate = (ValidationDelegate)getBeans().getBean("delegate");
        // Only the first validation error is shown, and nothing is saved while any error exists.
        if (delegate.getHasErrors())
        {
            addErrorMessage(delegate.getFirstError().toString());
            return;
        }			
		
		logger.debug("Saving net cost settings");
		
		NetOptionsHolder holder = getNetOptionsHolder();
		ConfigManager cm = getConfigManager();	
		
		cm.setBoolean("net.cost.charge-for-cached-data", holder.isChargeForCachedData());
		cm.setBoolean("net.cost.charge-for-sent-data", holder.isChargeForSentData());
		// Any value other than "per-mb" is treated as per gigabyte.
		if ("per-mb".equals(holder.getDataCostBy()))
		{
		    cm.setDouble("net.cost.per-megabyte", holder.getDataCost());
		    cm.setBoolean("net.display-cost-per-gigabyte", false);		    
		}
		else
		{
		    cm.setDouble("net.cost.per-megabyte", holder.getDataCost() / 1024.0);
		    cm.setBoolean("net.display-cost-per-gigabyte", true);
		}
		
		cm.setDouble("net.cost.per-interval", holder.getCostPerTimeInterval());
		cm.setInteger("net.cost.time-interval-seconds", holder.getTimeIntervalSeconds());
		// Compared by identity; any value other than ALLOW_NEGATIVE, including null, saves false.
		cm.setBoolean("net.allow-balances-to-go-negative", holder.getNoCreditBehaviour() == NoCreditBehaviourEnum.ALLOW_NEGATIVE);
		// The cleaned text is also put back into the holder, so the form shows the sorted lists
		// after saving.
		holder.setIgnoredUsers(sortAndUniquifyLines(holder.getIgnoredUsers()));
		holder.setIgnoredDomains(sortAndUniquifyLines(holder.getIgnoredDomains()));
		cm.saveStringToFile("net-ignored-users.txt", holder.getIgnoredUsers());
		cm.saveStringToFile("net-ignored-remote-hosts.txt", holder.getIgnoredDomains());		
		
		// The info log entry carries the current user's name as its argument.
		getApplicationLogManager().logInfo(getClass(), "NetSettings.CHANGE_SETTINGS", new String[] { getPaperCutVisit().getUserName() });
		
		// add status message:
		addStatusMessage(getMessages().getMessage("save-success"));
	}	
	
	/**
	 * Sorts the passed in multi-line string by alphabetical order, and removes duplicates 
	 */
	private String sortAndUniquifyLines(final String input)
	{
		// Lines are trimmed and blank lines are dropped. Duplicates are removed by exact,
		// case-sensitive match, and the rest are sorted ignoring case. Each line is ended with the
		// system line separator. For example, "b", " a", "B", "b", "" becomes a, b, B; the stable
		// sort keeps b ahead of B.
		BufferedReader reader = new BufferedReader(new StringReader(input));
		List<String> lines = new ArrayList<String>(100);
		
		try
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				line = StringUtils.trimToNull(line);
				if (line != null && !lines.contains(line))
					lines.add(line);					
			}			
			
			Collections.sort(lines, String.CASE_INSENSITIVE_ORDER);
			
			// The capacity starts at the input length, since the output is never longer than the
			// trimmed, de-duplicated text plus separators.
			StringBuilder sb = new StringBuilder(input.length());
			
			for (String l : lines)
				sb.append(l).append(SystemUtils.LINE_SEPARATOR);
			
			return sb.toString();
		}
		catch (Exception e)
		{
			// If reading fails, the text is returned unchanged so that nothing is lost.
			return input;	
		}
	}
	
	//*************************************************************************
	//	Service Status
	//*************************************************************************
	public String getServiceStatus()
	{
		String status = getConfigManager().getString("net.provider.status");
		// A blank or missing status shows the localized "never started" message instead.
		if (StringUtils.isBlank(status))
			status = getMessages().getMessage("service-never-started");

		return status;
	}
	
	public void setServiceStatus(String holdFileStatus) { }
	
	public String getServiceStatusLastUpdated()
	{
		long lastUpdatedTime = getConfigManager().getLong("net.provider.status-time");
		// A stored time of zero or less gives an empty string rather than a date.
		return lastUpdatedTime > 0 ? formatDateTime(new Date(lastUpdatedTime)) : "";
	}
	
	//*************************************************************************
	//	UI-related properties
	//*************************************************************************
	
	/** Returns the selection model for the time intervals */
	public IPropertySelectionModel getTimeIntervalsSelectionModel()
	{
		return new TimeIntervalSelectionModel(getLocale());
	}
	
	/** Returns the selection model for the no credit behaviour */
	public IPropertySelectionModel getNoCreditBehaviourModel()
	{
		return new LocalizedEnumPropertySelectionModel(NoCreditBehaviourEnum.getEnumList(), getLocale());
	}

    public IPropertySelectionModel getDataCostByModel()
    {
        // These two keys are the exact strings that loadData sets and saveSettings compares
        // against.
        String[] costBy = new String[] { "per-mb", "per-gb" };
        return new TapestryMessageSelectionModel(costBy, getPage().getMessages());
    }    
	
	//*************************************************************************
	//	NetOptionsHolder class
	//*************************************************************************
	/**
	 * Net settings options being edited.
	 */
	static class NetOptionsHolder {
		
		/**
		 * Amount in the unit named by _dataCostBy, either "per-mb" or "per-gb".
		 */
		private double _dataCost;
		private String _dataCostBy;

		private double _costPerTimeInterval;
		private int _timeIntervalSeconds;	
		
		private boolean _chargeForCachedData;
		private boolean _chargeForSentData;
		
		/**
		 * Multi-line text, one entry per line, read from and saved to its own file.
		 */
		private String _ignoredUsers;
		private String _ignoredDomains;
		private NoCreditBehaviourEnum _noCreditBehaviour;
		
		public NetOptionsHolder() {
			super();
		}
		
		public boolean isChargeForCachedData() {
			return _chargeForCachedData;
		}
		public void setChargeForCachedData(boolean chargeForCachedData) {
			_chargeForCachedData = chargeForCachedData;
		}
		public boolean isChargeForSentData() {
			return _chargeForSentData;
		}
		public void setChargeForSentData(boolean chargeForSentData) {
			_chargeForSentData = chargeForSentData;
		}
		public double getDataCost() {
			return _dataCost;
		}
		public void setDataCost(double dataCost) {
			_dataCost = dataCost;
		}
		public double getCostPerTimeInterval() {
			return _costPerTimeInterval;
		}
		public void setCostPerTimeInterval(double costPerTimeInterval) {
			_costPerTimeInterval = costPerTimeInterval;
		}
		public int getTimeIntervalSeconds() {
			return _timeIntervalSeconds;
		}
		public void setTimeIntervalSeconds(int timeIntervalSeconds) {
			_timeIntervalSeconds = timeIntervalSeconds;
		}
		public String getIgnoredDomains() {
			return _ignoredDomains;
		}
		public void setIgnoredDomains(String ignoredDomains) {
			_ignoredDomains = ignoredDomains;
		}
		public String getIgnoredUsers() {
			return _ignoredUsers;
		}
		public void setIgnoredUsers(String ignoredUsers) {
			_ignoredUsers = ignoredUsers;
		}
		public NoCreditBehaviourEnum getNoCreditBehaviour() {
			return _noCreditBehaviour;
		}
		public void setNoCreditBehaviour(NoCreditBehaviourEnum noCreditBehaviour) {
			_noCreditBehaviour = noCreditBehaviour;
		}

        public String getDataCostBy()
        {
            return _dataCostBy;
        }

        public void setDataCostBy(String dataCostBy)
        {
            _dataCostBy = dataCostBy;
        }
	}
	
	//*************************************************************************
	//	Enumeration classes
	//*************************************************************************
	public static class NoCreditBehaviourEnum
	extends LocalizedEnum
	{
		public NoCreditBehaviourEnum(String name)
		{
			super(name);
		}
		
		/**
		 * The two constants cover both states of the allow-negative-balances config flag.
		 */
		public static final NoCreditBehaviourEnum ALLOW_NEGATIVE = new NoCreditBehaviourEnum("ALLOW_NEGATIVE");
		public static final NoCreditBehaviourEnum DONT_ALLOW_NEGATIVE = new NoCreditBehaviourEnum("DONT_ALLOW_NEGATIVE");
		
		/**
		 * Supplies the list used by getNoCreditBehaviourModel for the selection.
		 */
		public static List<NoCreditBehaviourEnum> getEnumList()
		{
			return getEnumList(NoCreditBehaviourEnum.class);
		}
	}	
}
