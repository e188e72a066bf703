/*
 * Supplies the data shown in a cloud services activation dialog: the current activation state,
 * data-centre selection models, the URLs to allow through a firewall, and a message about
 * document-processing device entitlement.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.service.impl.DocProcEntitlementManager;
import biz.brarorex.pcng.service.scan.CloudServicesDataCentreEnum;
import biz.brarorex.pcng.service.scan.registration.CloudServicesActivation;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.tapestry.form.IPropertySelectionModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog for activating cloud services
 */
public abstract class CloudServicesActivatorDialog extends BaseJavascriptComponent {

  private static final Logger logger = LoggerFactory.getLogger(CloudServicesActivatorDialog.class);

  public abstract CloudServicesActivation getCloudServicesActivation();
  public abstract DocProcEntitlementManager getDocProcEntitlementManager();

  public boolean isCloudServicesActivated() {
    return getCloudServicesActivation().isActivated();
  }

  /**
   * Builds a fresh localized model over every data centre on each call; the reactivation model
   * below is built the same way.
   */
  public IPropertySelectionModel getCloudServicesDataCentreModel() {
    return new LocalizedEnumPropertySelectionModel(
      CloudServicesDataCentreEnum.getEnumList(), getLocale(), false);
  }

  public IPropertySelectionModel getCloudServicesReactivationDataCentreModel() {
    return new LocalizedEnumPropertySelectionModel(
      CloudServicesDataCentreEnum.getEnumList(), getLocale(), false);
  }

  /**
   * OCR URLs come first, then scan-to-cloud URLs, with empty values dropped. addAll returns false
   * when there are no scan-to-cloud URLs to add; that case is only logged at debug level, and the
   * OCR list is still returned.
   */
  public List<String> getFirewallUrls() {
    List<String> ocrUrls = mapDataCentres(CloudServicesDataCentreEnum::getOcrBaseUrl);
    List<String> scanToCloudUrls = mapDataCentres(CloudServicesDataCentreEnum::getScanToCloudBaseUrl);

    if (!ocrUrls.addAll(scanToCloudUrls)) {
      logger.debug("failed to retrieve URLs that should be allowed through firewall");
    }
    return ocrUrls;
  }

  /**
   * An unlimited entitlement gets a fixed message. Otherwise the message is formatted with the
   * number of available entitlements.
   */
  public String getCloudDocProcDevicesMessage() {
    if (getDocProcEntitlementManager().isUnlimited(false)) {
      return getMessages().getMessage("cloud-services.popup.cloud-ocr-alert.list.1-unlimited");
    }
    return getMessages().format(
      "cloud-services.popup.cloud-ocr-alert.list.1",
      getDocProcEntitlementManager().getAvailable(false));
  }

  /**
   * Maps every data centre in getEnumList order and drops empty results. The mapped values must be
   * non-null, because isEmpty is called on each one.
   */
  private List<String> mapDataCentres(Function<CloudServicesDataCentreEnum, String> function) {
    return CloudServicesDataCentreEnum.getEnumList().stream()
      .map(function)
      .filter(str -> !str.isEmpty())
      .collect(Collectors.toList());
  }
}
