/*
 * Overrides the inherited navigator's hooks with this device's page paths, endpoint paths and
 * form-field identifiers. Each endpoint getter returns its own n2 path when
 * options.isEnableN2Browser() is true and otherwise defers to the superclass value. The same flag
 * also picks the browser select-box value in both settings methods, so page settings and endpoints
 * stay matched. disableIcCardImpl is the only method here that loads a page itself: it opens the
 * account page, clears one checkbox and submits.
 */
package biz.brarorex.pcng.navigator;

import biz.brarorex.pcng.ConfigurableHtmlUnitDriver;
import biz.brarorex.pcng.ConfigurationOptions;
import biz.brarorex.pcng.application.ApplicationLogger;
import biz.brarorex.pcng.navigator.util.ApplicationListItem;

public class Osa5Navigator extends AbstractBrowserNavigator {

	/**
	 * Relative path; disableIcCardImpl turns it into a device URL through
	 * BrowserNavigatorUtils.toUrlForDevice.
	 */
	private static final String IC_CARD_SETTINGS_PAGE = "/account.html";
	private static final String ACCOUNTING_SETUP_PAGE = "/osa_app_account.html";
	/**
	 * Ends with "appid=", so a caller must append the application id directly to this string.
	 */
	private static final String APP_BASE_PAGE = "/osa_app_std_entry.html?appid=";
	private static final String APP_LIST_PAGE = "/osa_app_std.html";

	/**
	 * Public, unlike the other two n2 paths, so code outside this class can reference these three
	 * constants.
	 */
	public static final String SCAN_ENDPOINT_N2 = "/device-web/sharp-osa-n2/scan-app";
	public static final String RELEASE_ENDPOINT_N2 = "/device-web/sharp-osa-n2/print-release-app";
	public static final String HOME_ENDPOINT_N2 = "/device-web/sharp-osa-n2/home-app";
	private static final String SERVER_UI_ENDPOINT_N2 = "/device-web/sharp-osa-n2/index";
	/**
	 * Ends with "name=", so a service name must be appended to form a usable path.
	 */
	private static final String SERVER_WEBSERVICE_ENDPOINT_N2 = "/device-web/sharp-osa-n2/soap?name=";

	Osa5Navigator(ApplicationLogger applicationLogger, ConfigurableHtmlUnitDriver browser, ConfigurationOptions options) {
		super(applicationLogger, browser, options);
	}

	@Override
	protected String getAccountingSetupPage() {
		return ACCOUNTING_SETUP_PAGE;
	}

	@Override
	protected String getAppBasePage() {
		return APP_BASE_PAGE;
	}

	@Override
	protected String getAppListPage() {
		return APP_LIST_PAGE;
	}

	@Override
	protected String getScanAppEndpoint() {
		// With the n2 option on this returns SCAN_ENDPOINT_N2; with it off, whatever the
		// superclass returns. The next four getters follow the same pattern.
		return options.isEnableN2Browser() ? SCAN_ENDPOINT_N2 : super.getScanAppEndpoint();
	}

	@Override
	protected String getPrintReleaseAppEndpoint() {
		return options.isEnableN2Browser() ? RELEASE_ENDPOINT_N2 : super.getPrintReleaseAppEndpoint();
	}

	@Override
	protected String getHomeAppEndpoint() {
		return options.isEnableN2Browser() ? HOME_ENDPOINT_N2 : super.getHomeAppEndpoint();
	}

	@Override
	protected String getServerUiEndpoint() {
		return options.isEnableN2Browser() ? SERVER_UI_ENDPOINT_N2 : super.getServerUiEndpoint();
	}

	@Override
	protected String getServerWebServiceEndpoint() {
		return options.isEnableN2Browser() ? SERVER_WEBSERVICE_ENDPOINT_N2 : super.getServerWebServiceEndpoint();
	}

	@Override
	protected boolean supportsIcCard() {
		return true;
	}

	@Override
	protected void enableAuthenticationServer1() {
		String prefDescription = "Enabling 'Set Authentication Server (Server 1)'";
		// The checkbox is addressed by both the name "ggt_checkbox(2)" and "ggtChkId2"; the
		// trailing boolean is the desired state, true here.
		browser.findInvisibleCheckboxByNameAndToggle(prefDescription, "ggt_checkbox(2)", "ggtChkId2", true);
	}

	@Override
	protected void enableCustomIcon() {
		String prefDescription = "Enabling 'Use Custom Icon'";
		browser.findInvisibleCheckboxByIdAndToggle(prefDescription, "element5", "ggtChkId5", true);
	}

	@Override
	protected void selectSettingsForApp() {
		// Per the description strings, option "1" is HTML Browser n2.0 and "0" is HTML Browser
		// 3.5.
		if (options.isEnableN2Browser()) {
			browser.makeSelectBoxSelection("Setting 'Browser' to 'HTML Browser n2.0'", "ggt_select(14)", "1");
		} else {
			browser.makeSelectBoxSelection("Setting 'Browser' to 'HTML Browser 3.5'", "ggt_select(14)", "0");
		}
		browser.findInvisibleCheckboxByNameAndToggle("Disabling 'Extended Platform'", "ggt_checkbox(6)", "ggtChkId6", false);
		browser.makeSelectBoxSelection("Setting 'Data Size' to 'Wide-SVGA'", "ggt_select(15)", "1");
	}

	@Override
	protected void selectSettingsForAuthentication() {
		// Same choices as selectSettingsForApp, but on the authentication form's fields numbered
		// 61, 44 and 62 instead of 14, 6 and 15.
		if (options.isEnableN2Browser()) {
			browser.makeSelectBoxSelection("Setting 'Browser' to 'HTML Browser n2.0'", "ggt_select(61)", "1");
		} else {
			browser.makeSelectBoxSelection("Setting 'Browser' to 'HTML Browser 3.5'", "ggt_select(61)", "0");
		}
		browser.findInvisibleCheckboxByNameAndToggle("Disabling 'Extended Platform'", "ggt_checkbox(44)", "ggtChkId44", false);
		browser.makeSelectBoxSelection("Setting 'Data Size' to 'Wide-SVGA'", "ggt_select(62)", "1");
	}

	@Override
	protected void selectAppFromApplicationList(ApplicationListItem app) {
		// The checkbox is found by the item's element id; the slot number only appears in the
		// description text.
		browser.toggleInvisibleCheckboxById(
				"Selecting app in slot " + app.getApplicationSlot(),
				app.getElementId(), true);
	}

	@Override
	protected void disableIcCardImpl() {
		String icCardSettingsURL = BrowserNavigatorUtils.toUrlForDevice(options, IC_CARD_SETTINGS_PAGE);
		// The checkbox lives on the account page, so it is loaded first; the submit comes last so
		// the cleared value is sent.
		browser.loadPage(icCardSettingsURL);
		browser.findInvisibleCheckboxByNameAndToggle("Disabling 'Use IC Card for Authentication'", "ggt_checkbox(92)", "ggtChkId92", false);
		BrowserNavigatorUtils.clickSubmitButton(browser);
	}

}
