/*
 * Holds a fax job with a provider connector string and a provider settings JSON string. The
 * constructor sets them once, and the getters read them back.
 */
package biz.brarorex.pcng.service.scan;

public class ScanFaxJob {

    FaxJob faxJob;
    String providerConnector;
    String providerSettingsJson;

    public ScanFaxJob(String providerConnector, String providerSettingsJson, FaxJob faxJob) {
        this.providerConnector = providerConnector;
        this.providerSettingsJson = providerSettingsJson;
        this.faxJob = faxJob;
    }

    public FaxJob getFaxJob() {
        return faxJob;
    }

    public String getProviderSettingsJson() {
        return providerSettingsJson;
    }

    public String getProviderConnector() {
        return providerConnector;
    }
}
