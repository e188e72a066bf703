/*
 * Setup page where the user picks the group to import users from, shown only when group import was
 * chosen. Each render rebuilds the group list from the directory only when the source settings
 * have changed since the last build, and it caches those settings in page properties. A submit
 * requires a group before moving on.
 */
package biz.brarorex.pcng.web.setup;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.service.OptionsUserSourceType;
import biz.brarorex.pcng.service.UserDirectory;
import biz.brarorex.pcng.service.UserDirectoryFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.form.StringPropertySelectionModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SetupUserGroup extends BaseSetupPage {

	private static final Logger logger = LoggerFactory.getLogger(SetupUserGroup.class);

	public static final String NAME = "SetupUserGroup";

	public abstract String getSelectedButton();

	public abstract UserDirectoryFactory getUserDirectoryFactory();

	public abstract OptionsUserSourceType getCachedGroupSource();
	public abstract void setCachedGroupSource(OptionsUserSourceType value);

	public abstract String getCachedBaseDN();
	public abstract void setCachedBaseDN(String value);

	public abstract String getCachedSambaSettings();
	public abstract void setCachedSambaSettings(String value);

	public abstract IPropertySelectionModel getGroupModel();
	public abstract void setGroupModel(IPropertySelectionModel value);

	@Override
	protected boolean displayPage(final SetupData data) {
		return data.isImportFromGroup();
	}

	@SuppressWarnings({"UnusedDeclaration"})
	public void formSubmit(final IRequestCycle cycle) {
		setErrorMessage("");

		if ("previous".equals(getSelectedButton())) {
			gotoPreviousPage(SetupUserGroup.NAME, cycle);
			return;
		}

		// An empty group stops the submit with a message instead of a validation error.
		if (getSetupData().getUserSourceGroup().isEmpty()) {
			setErrorMessage(getMessage("select-a-group"));
			return;
		}

		gotoNextPage(SetupUserGroup.NAME, cycle);
	}

	/**
	 * The config's user source type is switched to the setup's type so the factory returns a
	 * directory for it, and the finally block restores the previous value even when listing fails.
	 * G Suite merges the groups of all primary instances. Any error gives an empty list plus an
	 * error message. The names are sorted, then duplicates removed, so [b, a, b] becomes [a, b].
	 */
	public IPropertySelectionModel buildGroupModel() {

		final String previousSource = getConfigManager().getString("user-source.type");
		final String setupType = getSetupData().getUserSourceType().getName();
		getConfigManager().setString("user-source.type", setupType);
		List<String> groupList = new ArrayList<>();

		try {

			if (OptionsUserSourceType.G_SUITE_LDAP.equals(OptionsUserSourceType.getEnum(getConfigManager().getString("user-source.type")))) {
				for (UserDirectory u : getUserDirectoryFactory().getPrimaryInstances()) {
					groupList.addAll(u.getAllGroupNames());
				}
			} else {
				UserDirectory u = getUserDirectoryFactory().getPrimaryInstance();
				groupList.addAll(u.getAllGroupNames());
			}
		} catch (Exception e) {
			groupList = new ArrayList<>();
			setErrorMessage(getMessage("error-listing-groups") + ": " + e.getMessage());
			logger.error("Error occurred fetching groups.", e);
		} finally {
			getConfigManager().setString("user-source.type", previousSource);
		}

		return new StringPropertySelectionModel(groupList.stream().sorted().distinct().toArray(String[]::new));
	}

	private String getLocalizedAllUsersText() {
		return Group.getAllUsersDisplayName(getLocale());
	}

	@Override
	public void pageBeginRender(final PageEvent event) {
		super.pageBeginRender(event);

		final SetupData data = getSetupData();
		// this is a little jaunty because its reusing the fields for samba (which is ok)
		final String sambaSettings = data.getUserSourceServer() + "|" + data.getUserSourceUserName() + "|" + data.getUserSourcePassword();

		// Rebuilds only when there is no model yet, or the source type, base DN or Samba fields
		// differ from the cached ones; the cache is then updated, so repeat renders don't query
		// the directory again.
		if (getGroupModel() == null || data.getUserSourceType() != getCachedGroupSource() || !StringUtils.equals(data.getUserSourceBaseDN(), getCachedBaseDN()) || !StringUtils.equals(sambaSettings, getCachedSambaSettings())) {
			setGroupModel(buildGroupModel());
			setCachedGroupSource(data.getUserSourceType());
			setCachedBaseDN(data.getUserSourceBaseDN());
			setCachedSambaSettings(sambaSettings);
		}
	}
}
