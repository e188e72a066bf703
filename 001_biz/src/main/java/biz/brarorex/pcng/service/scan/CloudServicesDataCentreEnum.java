/*
 * Defines a fixed set of cloud data-centre constants, each pairing a scan-to-cloud base URL with
 * an OCR base URL and a flag saying whether users may pick it. Lookups by name or by scan URL go
 * through the LocalizedEnum registry via getAll. getEnumList narrows that registry to the
 * selectable entries only.
 */
package biz.brarorex.pcng.service.scan;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class CloudServicesDataCentreEnum extends LocalizedEnum {

  private static final long serialVersionUID = 3758659384557620732L;

  private final String scanToCloudBaseUrl;

  private final String ocrBaseUrl;

  /**
   * False only for STAGING and TEST, which keeps them out of getEnumList while getAll and
   * getEnumByUrl still see them.
   */
  private final boolean selectable;

  /**
   * Placeholder with empty URLs, built as selectable, so it appears in getEnumList alongside the
   * real regions.
   */
  public static final CloudServicesDataCentreEnum NONE =
      new CloudServicesDataCentreEnum("none", "", "");
  public static final CloudServicesDataCentreEnum US =
      new CloudServicesDataCentreEnum(
          "us",
          "https://scan.us.cloud-services.example",
          "https://ocr.us.cloud-services.example"
      );
  public static final CloudServicesDataCentreEnum EU =
      new CloudServicesDataCentreEnum(
          "eu",
          "https://scan.eu.cloud-services.example",
          "https://ocr.eu.cloud-services.example"
      );
  public static final CloudServicesDataCentreEnum AU =
      new CloudServicesDataCentreEnum(
          "au",
          "https://scan.au.cloud-services.example",
          "https://ocr.au.cloud-services.example"
      );
  public static final CloudServicesDataCentreEnum UK =
      new CloudServicesDataCentreEnum(
          "uk",
          "https://scan.uk.cloud-services.example",
          "https://ocr.uk.cloud-services.example"
      );
  public static final CloudServicesDataCentreEnum CA =
      new CloudServicesDataCentreEnum(
          "ca",
          "https://scan.ca.cloud-services.example",
          "https://ocr.ca.cloud-services.example"
      );
  public static final CloudServicesDataCentreEnum STAGING =
      new CloudServicesDataCentreEnum(
          "staging",
          "https://scan-staging.cloud-services.example",
          "https://ocr-staging-us.cloud-services.example",
          false
      );
  public static final CloudServicesDataCentreEnum TEST =
      new CloudServicesDataCentreEnum(
          "test",
          "https://scan-test.cloud-services.example",
          "https://ocr-test.cloud-services.example",
          false
      );

  /**
   * Every constant built through this constructor is selectable.
   */
  private CloudServicesDataCentreEnum(String name, String scanToCloudBaseUrl, String ocrBaseUrl) {
    this(name, scanToCloudBaseUrl, ocrBaseUrl, true);
  }

  private CloudServicesDataCentreEnum(
      String name,
      String scanToCloudBaseUrl,
      String ocrBaseUrl,
      boolean selectable
  ) {
    super(name);
    this.scanToCloudBaseUrl = scanToCloudBaseUrl;
    this.ocrBaseUrl = ocrBaseUrl;
    this.selectable = selectable;
  }

  public static CloudServicesDataCentreEnum getEnum(String name) {
    return (CloudServicesDataCentreEnum) getEnum(CloudServicesDataCentreEnum.class, name);
  }

  /**
   * Matches the whole URL ignoring case, with no trimming or slash handling. EU's scan URL in
   * upper case resolves to EU, but the same URL with a trailing slash gives an empty Optional. A
   * null argument matches nothing, since equalsIgnoreCase returns false for null.
   */
  public static Optional<CloudServicesDataCentreEnum> getEnumByUrl(String scanToCloudBaseUrl) {
    return getAll().stream()
        .filter(item -> item.getScanToCloudBaseUrl().equalsIgnoreCase(scanToCloudBaseUrl))
        .findFirst();
  }

  /**
   * Builds a new list on each call, and the filter keeps the order in which getAll returns the
   * entries.
   */
  public static List<CloudServicesDataCentreEnum> getEnumList() {
    return getAll().stream()
        .filter(CloudServicesDataCentreEnum::isSelectable)
        .collect(Collectors.toList());
  }

  public static List<CloudServicesDataCentreEnum> getAll() {
    return getEnumList(CloudServicesDataCentreEnum.class);
  }

  public String getScanToCloudBaseUrl() {
    return scanToCloudBaseUrl;
  }

  public String getOcrBaseUrl() {
    return ocrBaseUrl;
  }

  public boolean isSelectable() {
    return selectable;
  }
}
