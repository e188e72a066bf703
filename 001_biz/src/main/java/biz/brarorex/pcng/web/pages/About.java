package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ExternalUrlManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsConfig;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.PlatformInfo;

import java.util.Date;

import javax.annotation.Nullable;

import org.apache.commons.lang.SystemUtils;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class About extends BasePaperCutPage implements PageRenderListener {
	private static final Logger logger = LoggerFactory.getLogger(About.class);
	public static final String PAGE_NAME = "About";

	private static final String MAX_MEMORY_KB_RELATIVE_PATH = "Main/IncreaseMaxMemoryUsage";

	private static final int BYTES_PER_MB = 1024 * 1024;

	public abstract LicenseManager getLicenseManager();

	@Nullable
	public abstract LicenseManager.License getLicense();

	public abstract ExternalUrlManager getExternalUrlManager();

	public abstract void setLicense(LicenseManager.License licence);

	public abstract SubscriptionsConfig getSubscriptionsConfig();

	public void showAboutPage() {
		getRequestCycle().activate(this);
	}

	@Override
	public void pageBeginRender(PageEvent pageEvent) {
		logger.debug("pageBeginRender: About");
		if (getLicense() == null) {
			setLicense(getLicenseManager().getLicence());
		}
	}

	/**
	 * Fetches the licence once, stores it in the page property and reuses it. This covers getters
	 * called before pageBeginRender has filled it in.
	 */
	private LicenseManager.License getCachedLicense() {
		var license = getLicense();

		if (license == null) {
			license = getLicenseManager().getLicence();
			setLicense(license);
		}

		return license;
	}

	public String getNewsURL() {
		String scheme = getRequestCycle().getRequestContext().getRequest().getScheme();
		// The scheme is compared case-insensitively, and any scheme other than https asks for the
		// non-HTTPS news URL.
		boolean isHTTPS = "https".equalsIgnoreCase(scheme);

		return getExternalUrlManager().getUrl(ExternalUrlManager.URLType.News, isHTTPS, getCachedLicense());
	}

	public String getVersionCheckURL() {
		return ExternalLicenseURL.getURL(ExternalUrlManager.URLType.UpdateCheck);
	}

	public String getDBSizeUpdateDate() {
		long time = getConfigManager().getLong("db-stats.last-updated");
		// A zero or negative timestamp is shown as blank instead of being formatted as a date near
		// the epoch.
		if (time <= 0) {
			return "";
		}

		return formatDateTime(new Date(time));
	}

	public String getDBSizePrintLogRows() {
		int rows = getConfigManager().getInteger("db-stats.print-log-count");
		// Only negative counts become "?", and zero is shown as a real count.
		if (rows < 0) {
			return "?";
		}
		return formatInteger(rows);
	}

	public String getDBSizeAccountTxnLogRows() {
		int rows = getConfigManager().getInteger("db-stats.account-trans-count");
		if (rows < 0) {
			return "?";
		}
		return formatInteger(rows);
	}

	/**
	 * @return the server name.
	 */
	public String getServerName() {
		return NetworkUtils.getComputerName();
	}

	public String getServerOS() {
		// The macOS check comes first so that name wins over the generic platform OS name.
		if (SystemUtils.IS_OS_MAC_OSX) {
			return "macOS";
		}

		return PlatformInfo.getPlatformInfo().getOSName();
	}

	/**
	 * @return The number of available processors.
	 */
	public int getCpuCount() {
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * @return the maximum memory the JVM may use, in MB
	 */
	public String getMemoryStats() {
		// Multiplying by 1.0 forces floating-point division so fractions of a MB survive. For
		// example, 536870912 bytes gives 512.0 MB.
		double maxMemoryMB = 1.0 * Runtime.getRuntime().maxMemory() / BYTES_PER_MB;
		return Formatter.formatNumber(maxMemoryMB, 1, this.getLocale()) + " MB";
	}

	/**
	 * @return a string that names the database
	 */
	public String getDbType() {
		return ServerConfig.getInstance().getDatabaseType().getDisplayName();
	}

	/**
	 * @return a string that has the database version number
	 */
	public String getDbVersion() {
		return ServerConfig.getInstance().getDatabaseVersion();
	}

	/**
	 * @return a string that has the database driver version number
	 */
	public String getDbDriverVersion() {
		return ServerConfig.getInstance().getDatabaseDriverVersion();
	}

	/**
	 * @return the url address
	 */
	public String getMemoryUsageUrl() {
		// No separator is added, so the knowledge base URL must already end with one.
		return getApplicationInfo().getKnowledgeBaseURL() + MAX_MEMORY_KB_RELATIVE_PATH;
	}

	/**
	 * Whether or not to show the 'Check for updates' button.
	 * Enabled by default except for demo mode.
	 *
	 * @return true if the button should be displayed; false otherwise
	 */
	public boolean isShowUpdateCheck() {
		return !isDemoMode();
	}

	/**
	 * @return a UUID string.
	 */
	public String getServerUuid() {
		return getSubscriptionsConfig().getInstallId();
	}
}
