/*
 * Wraps a DocProcClient obtained through the inherited RegionalClient so callers can make
 * document-processing job calls (create, fetch, server status, upload and download completion)
 * against one base URL. Each job method asks getClient() for the current client and returns a
 * Retrofit Call without running it, so the caller chooses when to execute or enqueue it.
 */
package biz.brarorex.pcng.service.scan.ocr;

import biz.brarorex.pcng.service.scan.RegionalClient;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.ResponseBody;

import retrofit2.Call;

public class RegionalDocProcClient extends RegionalClient<DocProcClient> {

    /**
     * Set only in the constructor, so getUrl reports the URL this client was built with.
     */
    private final String baseUrl;

    RegionalDocProcClient(DocProcClientFactory clientFactory, String url) {
        super(clientFactory, url);
        baseUrl = url;
    }

    @Override
    protected OkHttpClient createHttpClient(Protocol... protocol) {
        return super.createHttpClient(protocol);
    }

    /**
     * Passes the flag straight to the inherited setter; this class keeps no copy of it.
     */
    public void configureTrustAll(boolean trustAllCerts) {
        setTrustAllCerts(trustAllCerts);
    }

    public void configureDisableProxy(boolean disableProxy) {
        setDisableProxy(disableProxy);
    }

    public String getUrl() {
        return baseUrl;
    }

    /**
     * Like the other job methods, this fetches the client afresh on every call rather than caching
     * it here.
     */
    Call<CreateDocProcJobResponse> createJob(CreateDocProcJobRequest req) {
        return getClient().createJob(req);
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
