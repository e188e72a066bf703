/*
 * Backs the group details page for one group. editGroup loads the group by id, clears the shared
 * "delegate" validation bean and activates the page. On each render pass that is not a rewind,
 * pageBeginRender reloads the group from GroupManager and fills in the form properties from its
 * attributes. saveGroup validates the form, writes the values back into the group's attributes,
 * saves through GroupManager and logs the change. The bulk-action listeners open the
 * GroupMemberOperations page with an option and the group id. While the delegate holds errors,
 * getCustomSchedulePeriods reads the stored custom periods instead of the form input.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.GroupAttribute;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.SchedulePeriodEnum;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.GroupMemberFunctions;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.components.AccountSelectionMode;
import biz.brarorex.pcng.web.util.EnumPropertySelectionModel;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.PageRedirectException;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.IValidationDelegate;
import org.apache.tapestry.valid.ValidationConstraint;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GroupDetails extends BasePaperCutPage implements PageRenderListener {

	private static final Logger logger = LoggerFactory.getLogger(GroupDetails.class);

	/**
	 * Selection model for the period drop-down. It is built on first use and then kept for the
	 * life of this page instance.
	 */
	private IPropertySelectionModel _periodModel;

	public abstract Group getGroup();

	public abstract void setGroup(Group value);

	public abstract String getSelectedButton();

	public abstract GroupManager getGroupManager();

	public abstract AccountManager getAccountManager();

	public abstract GroupMemberFunctions getGroupMemberFunctions();

	public abstract ApplicationLogManager getApplicationLogManager();

	public abstract PrintAccountSelectionModeEnum getPrintAccountSelectionMode();

	public abstract void setPrintAccountSelectionMode(PrintAccountSelectionModeEnum mode);

	public abstract boolean getUseMaxAccumulationBalance();

	public abstract void setUseMaxAccumulationBalance(boolean value);

	public abstract SchedulePeriodEnum getSchedulePeriod();

	public abstract void setSchedulePeriod(SchedulePeriodEnum value);

	public abstract String getCustomSchedulePeriod();

	public abstract void setCustomSchedulePeriod(String value);

	public abstract boolean isUseGlobalOverdraft();

	public abstract void setUseGlobalOverdraft(boolean value);

	public abstract double getInitialOverdraft();

	public abstract void setInitialOverdraft(double value);

	public abstract void setAutoSharedAccountName(String name);

	public abstract String getAutoSharedAccountName();

	public abstract void setDefaultSharedAccountName(String name);

	public abstract String getDefaultSharedAccountName();

	@Override
	public AccessRightList getPageAccessRights() {
		return new AccessRightList(AccessRight.CanAccessGroupsSection);
	}

	@Override
	public void pageBeginRender(PageEvent event) {
		// Form properties are seeded only on the render pass, not while a submitted form is being
		// rewound.
		if (!event.getRequestCycle().isRewinding()) {
			if (getGroup() == null) {
				// With no group selected there is nothing to show, so the page redirects to the
				// group list.
				throw new PageRedirectException("GroupList");
			}

			// A fresh copy is loaded by id on every render, so the page shows the stored state of
			// the group.
			setGroup(getGroupManager().getGroupById(getGroup().getId()));

			// These two are filled from the group only when the page property is empty, so a value
			// the page already holds is kept.
			if (getSchedulePeriod() == null) {
				setSchedulePeriod(getGroup().getSchedulePeriod());
			}
			if (StringUtils.isBlank(getCustomSchedulePeriod())) {
				setCustomSchedulePeriod(getGroup().getAttributes().getString("quota-custom-periods", ""));
			}

			if (getSchedulePeriod().equals(SchedulePeriodEnum.CUSTOM)) {
				try {
					// Warns when no custom date lies in the future. Any exception from the check
					// is swallowed and no warning is shown.
					if (!DateTimeUtils.hasDateInFuture(getCustomSchedulePeriods())) {
						addWarningMessage(getMessage("custom-schedule-period-past"));
					}
				}
				catch (Exception e) {
					//ignore
				}
			}

			// A null mode marks the first render after a load or a successful save (saveGroup
			// nulls it). The mode and both shared account names are then reloaded together, with
			// -1 when an account id attribute is missing.
			if (getPrintAccountSelectionMode() == null) {
				PrintAccountSelectionModeEnum mode = getGroup().getAttributes().getEnum("initial-print-account-selection-mode", PrintAccountSelectionModeEnum.class,
					PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
				setPrintAccountSelectionMode(mode);
				setAutoSharedAccountName(AccountSelectionMode.loadSharedAccountName(getAccountManager(), getGroup().getAttributes().getLong("initial-auto-charge-shared-account-id", -1L)));
				setDefaultSharedAccountName(AccountSelectionMode.loadSharedAccountName(getAccountManager(), getGroup().getAttributes().getLong("initial-default-shared-account-id", -1L)));
			}

			// Unlike the values above, these three are read from the group on every render pass.
			// The overdraft defaults to global use and 0 when unset.
			setUseMaxAccumulationBalance(getGroup().hasMaxAccumulationBalance());


			boolean useGlobalOD = getGroup().getAttributes().getBoolean("initial-use-global-overdraft", true);
			setUseGlobalOverdraft(useGlobalOD);
			double initialOD = getGroup().getAttributes().getDouble("initial-overdraft", 0);
			setInitialOverdraft(initialOD);
		}
	}

	public void editGroup(long id) {
		logger.debug("Load group from DB: {}", id);
		setGroup(getGroupManager().getGroupById(id));

		IValidationDelegate delegate = (IValidationDelegate)getBeans().getBean("delegate");
		// Clears errors left by an earlier edit. Otherwise getCustomSchedulePeriods would keep
		// reading the stored attribute instead of the form input.
		delegate.clear();

		getRequestCycle().activate(this);
	}

	public int getGroupMemberCount() {
		return getGroupManager().getGroupMemberCount(getGroup());
	}

	public void showMembers(IRequestCycle cycle) {
		// The first service parameter is cast to String and passed to UserList.showGroupMembers.
		Object[] parameters = cycle.getServiceParameters();
		UserList ul = (UserList)cycle.getPage("UserList");
		ul.showGroupMembers((String)parameters[0]);
	}

	/**
	 * Each bulk action fetches the GroupMemberOperations page, sets the option for that action,
	 * then selects this group by id.
	 */
	public void actionResetCounts(IRequestCycle cycle) {
		GroupMemberOperations page = getGroupMemberOpPage(cycle);
		page.setResetCounts(true);
		page.selectGroup(getGroup().getId());
	}

	public void actionChangeRestriction(IRequestCycle cycle) {
		GroupMemberOperations page = getGroupMemberOpPage(cycle);
		page.setChangeRestriction(true);
		page.selectGroup(getGroup().getId());
	}

	public void actionSetCredit(IRequestCycle cycle) {
		actionCreditOption("SET", cycle);
	}

	public void actionAdjustCredit(IRequestCycle cycle) {
		actionCreditOption("ADJUST", cycle);
	}

	/**
	 * Called with "SET" or "ADJUST" by the two credit listeners.
	 */
	private void actionCreditOption(String option, IRequestCycle cycle) {
		GroupMemberOperations page = getGroupMemberOpPage(cycle);
		page.setCreditOption(option);
		page.selectGroup(getGroup().getId());
	}

	public void actionOtherBulk(IRequestCycle cycle) {
		GroupMemberOperations page = getGroupMemberOpPage(cycle);
		page.selectGroup(getGroup().getId());
	}

	private GroupMemberOperations getGroupMemberOpPage(IRequestCycle cycle) {
		return (GroupMemberOperations)cycle.getPage("GroupMemberOperations");
	}

	public void saveGroup(IRequestCycle cycle) {
		// CANCEL returns to the group list without touching the group.
		if ("CANCEL".equals(getSelectedButton())) {
			logger.debug("Cancel save");
			GroupList page = (GroupList)cycle.getPage("GroupList");
			cycle.activate(page);
		}
		else {
			ValidationDelegate delegate = (ValidationDelegate)getBeans().getBean("delegate");
			// Field validation errors stop the save before any attribute is changed.
			if (delegate.getHasErrors()) {
				addErrorMessage(delegate.getFirstError().toString());
				return;
			}

			logger.debug("Save group");

			Attributes<GroupAttribute> attribs = getGroup().getAttributes();

			// A custom period needs a non-blank list that parses to at least one date. Blank gives
			// the "required" error, while unparseable or empty gives the "bad" error. Both are
			// recorded against the customSchedulePeriod field so it is flagged, and that makes the
			// delegate hold errors on the next render.
			if (getSchedulePeriod().equals(SchedulePeriodEnum.CUSTOM)) {
				if (StringUtils.isBlank(getCustomSchedulePeriod())) {
					delegate.setFormComponent((IFormComponent)getComponent("customSchedulePeriod"));
					delegate.record(getMessage("custom-schedule-period-required"), ValidationConstraint.CONSISTENCY);
					addErrorMessage(delegate.getFirstError().toString());
					return;
				}
				else {
					SortedSet<Date> dates = getCustomSchedulePeriods();
					if (dates == null || dates.isEmpty()) {
						delegate.setFormComponent((IFormComponent)getComponent("customSchedulePeriod"));
						delegate.record(getMessage("custom-schedule-period-bad"), ValidationConstraint.CONSISTENCY);
						addErrorMessage(delegate.getFirstError().toString());
						return;
					}
				}

				// The list is stored only after it passes validation. Other periods leave the
				// stored list as it was.
				attribs.setString("quota-custom-periods", getCustomSchedulePeriod());
			}

			if (getPaperCutGlobal().hasPrintModule()) {
				if (getPrintAccountSelectionMode() == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT) {
					// For auto-charge, the typed shared account name must resolve. A negative id
					// signals a failed lookup, and its message is shown with nothing saved by this
					// call.
					AccountSelectionMode.SharedAccountLookupResponse r = AccountSelectionMode.getAutoSharedAccount(getAccountManager(), getAutoSharedAccountName());

					if (r.sharedAccountId < 0) {
						addErrorMessage(r.errorMessage);
						return;
					}

					attribs.setLong("initial-auto-charge-shared-account-id", r.sharedAccountId);
					// The name returned by the lookup replaces the typed name.
					setAutoSharedAccountName(r.sharedAccountName);
				}

				if (getPrintAccountSelectionMode() == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP ||
					getPrintAccountSelectionMode() == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {
					// A blank default account name removes the stored id instead of keeping an old
					// one.
					if (StringUtils.isNotBlank(getDefaultSharedAccountName())) {
						AccountSelectionMode.SharedAccountLookupResponse r = AccountSelectionMode.lookupSharedAccount(getAccountManager(), getDefaultSharedAccountName());

						if (r.sharedAccountId < 0) {
							addErrorMessage(r.errorMessage);
							return;
						}

						attribs.setLong("initial-default-shared-account-id", r.sharedAccountId);
						setDefaultSharedAccountName(r.sharedAccountName);
					}
					else {
						attribs.remove("initial-default-shared-account-id");
					}
				}
			}

			getGroup().setSchedulePeriod(getSchedulePeriod());

			attribs.setBoolean("initial-use-global-overdraft", isUseGlobalOverdraft());
			attribs.setDouble("initial-overdraft", getInitialOverdraft());

			// Turning the cap on with no positive cap uses the schedule amount, e.g. a schedule
			// amount of 10.0 and a cap of 0 gives a cap of 10.0. Turning it off stores 0.
			if (getUseMaxAccumulationBalance()) {
				if (getGroup().getMaxAccumulationBalance() <= 0) {
					logger.debug("Setting MaxAccumulationBalance to value of scheduled amount");
					getGroup().setMaxAccumulationBalance(getGroup().getScheduleAmount());
				}
			}
			else {
				getGroup().setMaxAccumulationBalance(0);
			}
			if (getPaperCutGlobal().hasPrintModule())
				attribs.setEnum("initial-print-account-selection-mode", getPrintAccountSelectionMode());
			// Nulling the mode makes the next pageBeginRender reload the mode and account names
			// from the saved attributes.
			setPrintAccountSelectionMode(null);

			getGroupManager().saveGroup(getGroup());

			addStatusMessage(getMessage("SAVED_SUCCESS"));

			getApplicationLogManager().log(getClass(), ApplicationLogLevelEnum.INFORMATION, "GroupDetails.CHANGE_GROUP", new String[]{getGroup().getGroupName(), ((Visit)getVisit()).getUserName()});

			// OK goes back to the group list. Any other non-cancel button stays on this page after
			// saving.
			if ("OK".equals(getSelectedButton())) {
				cycle.activate("GroupList");
			}
		}
	}

	public String formatGroupName(String groupName) {
		return Group.getDisplayName(groupName, getLocale());
	}

	public SortedSet<Date> getCustomSchedulePeriods() {
		String csvDates = getCustomSchedulePeriod();
		// While the delegate holds errors, the form text may be invalid, so the stored attribute
		// is parsed instead.
		if (((ValidationDelegate)getBeans().getBean("delegate")).getHasErrors()) {
			csvDates = getGroup().getAttributes().getString("quota-custom-periods", "");
		}
		if (StringUtils.isNotBlank(csvDates)) {
			try {
				// Returns null for blank text or text that fails to parse, so callers must handle
				// null.
				return DateTimeUtils.csvToSet(csvDates);
			}
			catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	public String getFutureCustomSchedulePeriods() {
		List<String> s = new ArrayList<>();
		SortedSet<Date> dates = getCustomSchedulePeriods();
		// The current time is read once. A date equal to it counts as future.
		long now = (new Date()).getTime();
		if (dates == null)
			return "";
		for (Date d : dates) {
			if (d.getTime() >= now) {
				s.add(formatDate(d));
			}
		}
		// Future dates are formatted and joined with "; ". The result is an empty string when
		// there are no future dates or the list cannot be read.
		return StringUtils.join(s.iterator(), "; ");
	}

	public IPropertySelectionModel getPeriodModel() {
		if (_periodModel == null) {
			// The options appear in this fixed order, with labels from the page messages.
			SchedulePeriodEnum[] enumArray = {SchedulePeriodEnum.NONE, SchedulePeriodEnum.DAILY, SchedulePeriodEnum.WEEKLY, SchedulePeriodEnum.MONTHLY, SchedulePeriodEnum.CUSTOM};
			_periodModel = new EnumPropertySelectionModel(enumArray, getPage().getMessages());
		}
		return _periodModel;
	}

}
