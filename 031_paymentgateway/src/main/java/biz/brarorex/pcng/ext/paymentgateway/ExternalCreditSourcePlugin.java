package biz.brarorex.pcng.ext.paymentgateway;

import biz.brarorex.pcng.service.LicenseManager;

import java.util.Arrays;
import java.util.List;

import javax.annotation.CheckForNull;

import org.apache.commons.lang.StringUtils;

/**
 * Offers the ExtnAddCredit page, through which users move credit from an external credit source
 * (an {@link ExternalCreditSourceProvider}) into their PaperCut account. Settings are read with
 * the prefix {@code external-credit-source.}.
 */
public class ExternalCreditSourcePlugin extends BasePaymentGatewayPlugin {

  public static final String CONFIG_PREFIX = "external-credit-source.";

  /** The provider: {@value #SOURCE_MY_STUDENT_ACCOUNT} or the class name of a provider. */
  public static final String CONFIG_SOURCE = CONFIG_PREFIX + "source";

  public static final String SOURCE_MY_STUDENT_ACCOUNT = "MY_STUDENT_ACCOUNT";

  private static final String LICENSE_MY_STUDENT_ACCOUNT = "payment-gateways-my-student-account";
  private static final String LICENSE_EXTERNAL_ACCOUNT_API = "payment-gateways-ext-acct-api";

  private static final List<String> PAGES = Arrays.asList("ExtnAddCredit");

  @Override
  public String getConfigPrefix() {
    return CONFIG_PREFIX;
  }

  /**
   * Licensed for the provider named in the configuration.
   */
  @Override
  public boolean isLicensed() {
    final String source = StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_SOURCE));
    if (source == null) {
      return false;
    }
    return isLicensed(SOURCE_MY_STUDENT_ACCOUNT.equals(source) ? LICENSE_MY_STUDENT_ACCOUNT : LICENSE_EXTERNAL_ACCOUNT_API);
  }

  /**
   * The built-in My Student Account provider needs its own licence; any other provider needs the
   * external account API licence. No provider is never licensed.
   */
  public boolean isLicensed(@CheckForNull ExternalCreditSourceProvider provider) {
    if (provider == null) {
      return false;
    }
    return isLicensed(provider instanceof MyStudentAccountProvider ? LICENSE_MY_STUDENT_ACCOUNT : LICENSE_EXTERNAL_ACCOUNT_API);
  }

  private boolean isLicensed(String licenseKeyName) {
    final LicenseManager lm = getApplicationContext().getBean("licenseManager", LicenseManager.class);
    return GatewayUtils.isLicensed(lm, licenseKeyName);
  }

  @Override
  @CheckForNull
  public String getIsConfigured() {
    if (StringUtils.isBlank(getGatewayConfig().getString(CONFIG_SOURCE))) {
      final String msg = "External credit source not provided (" + CONFIG_SOURCE + ").";
      EventLog.getInstance().logEvent(msg);
      return msg + "  Please check the payment gateway config file.";
    }
    return null;
  }

  /**
   * @return whether the plugin is enabled and the user is in one of the allowed groups (or no
   *         groups are set).
   */
  public boolean userHasAccess(String username) {
    return isAccessibleByUser(username);
  }

  @Override
  public List<String> additionalPages(String username) {
    if (isPluginEnabled() && isAccessibleByUser(username)) {
      return PAGES;
    }
    return null;
  }
}
