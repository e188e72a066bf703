/*
 * Enumerates device variants, each pairing a fixed device type code with a URL path prefix; the
 * getters return those two values unchanged.
 */
package biz.brarorex.pcng.ext.device.brother;

public enum BsiType {

    brotherLegacy("BROTHER", "/device/brother"),
    brotherBsi("BROTHER_BSI", "/device/brother-bsi"),
    /**
     * Each print-only variant adds a PRN suffix to both its type code and its URL prefix.
     */
    brotherBsiPrintOnly("BROTHER_BSI_PRN", "/device/brother-bsi-prn"),
    konicaMinoltaBsi("KM_BSI", "/device/konica-minolta-bsi"),
    konicaMinoltaBsiPrintOnly("KM_BSI_PRN", "/device/konica-minolta-bsi-prn");

    private final String _deviceType;
    private final String _urlPrefix;

    private BsiType(String deviceType, String urlPrefix) {
        _deviceType = deviceType;
        _urlPrefix = urlPrefix;
    }

    public String getDeviceType() {
        return _deviceType;
    }

    public String getUrlPrefix() {
        return _urlPrefix;
    }
}
