/*
 * Region-bound client for the document-processing service, extending RegionalClient over the
 * DocProcClient interface. It exposes proxy and trust-all settings and the base URL, and wraps the
 * job calls. Each call returns an unexecuted Retrofit Call that the caller must execute or
 * enqueue.
 */
package biz.brarorex.pcng.service.scan.ocr;

import biz.brarorex.pcng.service.scan.RegionalClient;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.ResponseBody;

import retrofit2.Call;

public class RegionalDocProcClient extends RegionalClient<DocProcClient> {

    private final String baseUrl;

    RegionalDocProcClient(DocProcClientFactory clientFactory, String url) {
        super(clientFactory, url);
        this.baseUrl = url;
    }

    /**
     * Overriding in this package makes the protected method callable by FileDownloader, which
     * shares the package.
     */
    @Override
    protected OkHttpClient createHttpClient(Protocol... protocols) {
        return super.createHttpClient(protocols);
    }

    public void configureDisableProxy(boolean disableProxy) {
        setDisableProxy(disableProxy);
    }

    public void configureTrustAll(boolean trustAllCerts) {
        setTrustAllCerts(trustAllCerts);
    }

    public String getUrl() {
        return baseUrl;
    }

    /**
     * Each wrapper fetches the client via getClient() on every call rather than caching it.
     */
    Call<CreateDocProcJobResponse> createJob(final CreateDocProcJobRequest request) {
        return getClient().createJob(request);
    }

    Call<DocProcJob> getJob(String jobID) {
        return getClient().getJob(jobID);
    }

    Call<DocProcServerStatusResponse> getStatus() {
        return getClient().getStatus();
    }

    Call<ResponseBody> completeUpload(String jobID) {
        return getClient().completeUpload(jobID);
    }

    Call<ResponseBody> completeDownload(String jobID) {
        return getClient().completeDownload(jobID);
    }
}
