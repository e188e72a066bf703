package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.subscriptions.Entitlement;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.scan.ocr.DocProcServerMode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Contain all the relevant entitlement logic for the Doc Proc Addon to the cloud
 */
@Service("docProcEntitlementManager")
public class DocProcEntitlementManager
{
  /**
   * Every count below returns this sentinel when isUnlimited holds, so callers can compare against
   * it.
   */
  public static final int UNLIMITED = 1_000_000; // Big enough that no-one is ever going to hit the limit

  private final LicenseManager licenseManager;
  private final ExtDeviceManager extDeviceManager;
  private final ConfigManager configManager;

  @Autowired
  public DocProcEntitlementManager(LicenseManager licenseManager, ExtDeviceManager extDeviceManager,
      ConfigManager configManager)
  {
    this.licenseManager = licenseManager;
    this.extDeviceManager = extDeviceManager;
    this.configManager = configManager;
  }

  /**
   * @param unlimitedIfOnPrem when true, on-prem will also be unlimited.
   * @return if Doc processing is unlimited
   */
  public boolean isUnlimited(boolean unlimitedIfOnPrem)
  {
    LicenseManager.License license = getLicenseManager().getLicence();
    // Unlimited on a trial, with unrestricted extras, or with an unlimited doc-proc entitlement.
    // ON_PREM mode counts only when the caller passes true.
    return license.isTrialLicense() || license.hasUnrestrictedExtras() ||
        license.isUnlimited(Entitlement.EXTRA_CLOUD_DOC_PROC) ||
        (unlimitedIfOnPrem && DocProcServerMode.ON_PREM.equals(DocProcServerMode.readFromConfig(getConfigManager())));
  }

  /**
   * @return the number of ocr devices you could add at the moment.  this could be negative indicating an over subscribed state
   */
  public int getAvailable(boolean unlimitedIfOnPrem)
  {
    if (isUnlimited(unlimitedIfOnPrem))
      return UNLIMITED;
    // Defaults to 0 when the licence carries no doc-proc value.
    return getLicenseManager().getLicence().getAvailableExtraValue(Entitlement.EXTRA_CLOUD_DOC_PROC.id(), 0);
  }

  public int getLicenseCount(boolean unlimitedIfOnPrem)
  {
    if (isUnlimited(unlimitedIfOnPrem))
      return UNLIMITED;
    return getLicenseManager().getLicence().getExtraValue(Entitlement.EXTRA_CLOUD_DOC_PROC.id(), 0);
  }

  public int getUsedDocProcOnThisServer()
  {
    return getExtDeviceManager().findNumberOfDocProcDevices();
  }

  public int getRemainingAvailability(boolean unlimitedIfOnPrem)
  {
    // Returned as is, without subtracting used devices, so an unlimited result never drops below
    // UNLIMITED.
    if (isUnlimited(unlimitedIfOnPrem))
      return UNLIMITED;
    // With 5 available and 7 doc-proc devices in use, this gives -2, an over-subscribed state.
    return getAvailable(unlimitedIfOnPrem) - getUsedDocProcOnThisServer();
  }

  private ExtDeviceManager getExtDeviceManager()
  {
    return extDeviceManager;
  }

  private LicenseManager getLicenseManager()
  {
    return licenseManager;
  }

  private ConfigManager getConfigManager()
  {
    return configManager;
  }
}
