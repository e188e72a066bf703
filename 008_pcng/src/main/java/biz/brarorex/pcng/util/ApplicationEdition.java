package biz.brarorex.pcng.util;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Represents the editions of PaperCut that are supported.
 *
 */
public enum ApplicationEdition {

  NG("PaperCutNG"),
  ChargeBack("PaperCutChargeBack"),
  MF("PaperCutMF"),
  Any("PaperCutExtension");

    private String _defaultLicensePrefix;

    ApplicationEdition(String defaultLicensePrefix) {
        _defaultLicensePrefix = defaultLicensePrefix;
    }

    /**
     * Default prefix license key repository folder and file name for the current edition.
     */
    public String getDefaultLicensePrefix() {
        return _defaultLicensePrefix;
    }

    /**
     * The default prefix for License key repository folders and file names for the current edition.
     *
     * @param defaultLicensePrefix The prefix name to set
     */
    public void setDefaultLicensePrefix(String defaultLicensePrefix) {
        this._defaultLicensePrefix = defaultLicensePrefix;
    }

  /**
   * Converts a comma separated string of application editions
   * in string format to a single edition, preferring MF, then ChargeBack, NG and Any.
   *
   * @param value A comma separated value string containing edition values
   * @return The first edition in that order found within the input value.
   * @throws IllegalStateException An enum value can not be parsed from the input
   */
  public static ApplicationEdition fromStringValues(final String value) {
    final Map<String, String> availableEditions = Arrays.stream(value.split(","))
                    .map(String::toLowerCase)
                    .collect(Collectors.toMap(v -> v, v -> v));

    if(availableEditions.containsKey(MF.toString().toLowerCase())) {
      return MF;
    }

    if(availableEditions.containsKey(ChargeBack.toString().toLowerCase())) {
      return ChargeBack;
    }

    if(availableEditions.containsKey(NG.toString().toLowerCase())) {
      return NG;
    }

    if(availableEditions.containsKey(Any.toString().toLowerCase())) {
      return Any;
    }

    throw new IllegalStateException("Application edition is not recognised");
  }
}
