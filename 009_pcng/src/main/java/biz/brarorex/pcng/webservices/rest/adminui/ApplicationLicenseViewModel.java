/*
 * Gathers application, licence, configuration, server and platform details into one object when it
 * is constructed; the getters only return the stored values and do no lookups of their own. The
 * constructor reads each source once. It picks the standard or premium support email based on the
 * licence's support expiry, and turns the licensed modules into their names.
 */
package biz.brarorex.pcng.webservices.rest.adminui;

import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.PlatformInfo;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.util.Collection;
import java.util.Date;

public class ApplicationLicenseViewModel {
	private final String applicationName;
	private final String applicationFullVersion;
	private int supportInformationId;
	private final String supportInformationHost;
	private final int users;
	private final int usersUsed;
	private final int releaseStations;
	private final String orgName;
	private final String orgType;
	private final String installDate;
	private final Date supportExpiryDate;
	private final String supportId;
	private final Collection<String> modules;
	private final String databaseType;
	private final String platformInfo;
	private final String supportEmail;

	public ApplicationLicenseViewModel(ApplicationInfo appInfo, LicenseManager.License license,
			ConfigManager configManager, ServerConfig serverConfig, PlatformInfo platformInformation) {
		this.applicationFullVersion = appInfo.getDisplayVersion();
		this.applicationName = appInfo.getApplicationName();
		this.users = license.getNumberOfLicensedUsers();
		this.usersUsed = license.getCurrentNumberOfUsers();
		this.releaseStations = license.getLicensedReleaseStations();
		this.orgName = license.getOrganizationName();
		// The organization type is optional. When it is absent the view holds an empty string
		// instead of null, so the value is either an enum name or "".
		this.orgType = license.getOrganizationType() != null ? license.getOrganizationType().name() : "";
		// The install date and support ID both come from the install date held in configuration,
		// which is passed to the licence for formatting and derivation.
		this.installDate = license.getFormattedInstallDate(configManager.getInstallDate());
		this.supportExpiryDate = license.getSupportExpiryDate();
		this.supportId = license.getSupportId(configManager.getInstallDate());

		// The null check runs first, so hasSupportExpired is never consulted for a licence with no
		// expiry date. The premium address is used only when an expiry date exists and has not yet
		// passed.
		if (license.getSupportExpiryDate() == null || license.hasSupportExpired()) {
			this.supportEmail = appInfo.getSupportEmail();
		} else {
			this.supportEmail = appInfo.getPremiumSupportEmail();
		}

		// Guava's Collections2.transform returns a live view, not a copy. Each module name is read
		// from the licence's collection whenever the view is iterated, and later changes to that
		// collection show through.
		this.modules = Collections2.transform(license.getLicensedModules(), new Function<ApplicationModuleEnum, String>() {
			@Override
			public String apply(ApplicationModuleEnum input) {
				return input.getName();
			}
		});
		// The database type and platform details are kept as their toString text, so the view
		// holds display strings rather than the objects.
		this.databaseType = serverConfig.getDatabaseType().toString();
		this.platformInfo = platformInformation.toString();
		// Config settings take precedence when present. Otherwise the host comes from the
		// application info. The license no longer carries a support information ID, so without
		// the override it is 0.
		this.supportInformationHost = configManager.getString("support.information.host", appInfo.getSupportInformationHost());
		this.supportInformationId = configManager.getInteger("support.information.id-override", 0);
	}

	public String getApplicationName() {
		return applicationName;
	}

	public String getApplicationFullVersion() {
		return applicationFullVersion;
	}

	public int getSupportInformationId() {
		return supportInformationId;
	}

	public int getUsers() {
		return users;
	}

	public int getUsersUsed() {
		return usersUsed;
	}

	public int getReleaseStations() {
		return releaseStations;
	}

	public String getOrgName() {
		return orgName;
	}

	public String getOrgType() {
		return orgType;
	}

	public String getInstallDate() {
		return installDate;
	}

	public Date getSupportExpiryDate() {
		return supportExpiryDate;
	}

	public Collection<String> getModules() {
		return modules;
	}

	public String getDatabaseType() {
		return databaseType;
	}

	public String getPlatformInfo() {
		return platformInfo;
	}

	public String getSupportEmail() {
		return supportEmail;
	}

	public String getSupportId() {
		return supportId;
	}

	public String getSupportInformationHost() {
		return supportInformationHost;
	}
}
