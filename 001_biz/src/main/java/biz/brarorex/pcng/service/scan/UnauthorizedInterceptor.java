/*
 * OkHttp interceptor that watches responses for HTTP 401 and then re-runs cloud services
 * activation. Each request goes through the chain unchanged. On a 401 it calls activate(). A
 * rejected result is logged, written to the application log, and followed by disable(). A
 * successful result is only logged. The 401 response itself is still returned, so the failed
 * request is not retried here.
 */
package biz.brarorex.pcng.service.scan;

import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.scan.registration.CloudServicesActivation;
import biz.brarorex.pcng.service.scan.registration.CloudServicesActivationResult;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

public class UnauthorizedInterceptor implements Interceptor {

    private static final Logger logger = LoggerFactory.getLogger(UnauthorizedInterceptor.class);
    private final CloudServicesActivation cloudServicesActivation;
    private final ApplicationLogManager applicationLogManager;

    public UnauthorizedInterceptor(CloudServicesActivation cloudServicesActivation,
                                   ApplicationLogManager applicationLogManager) {
        this.cloudServicesActivation = cloudServicesActivation;
        this.applicationLogManager = applicationLogManager;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        // Only status 401 triggers re-activation; every other status passes straight through.
        if (response.code() == HttpStatus.UNAUTHORIZED.value()) {
            logger.info("Received Unauthorized response for request {}", request.url());
            CloudServicesActivationResult result = cloudServicesActivation.activate();
            // Rejection turns cloud services off, so activation is not left enabled after the
            // server refused it.
            if (result.isRejected()) {
                logger.info("Automatic re-activation was rejected with status {}, result {}",
                        result.getStatus(), result);
                applicationLogManager.logError(this.getClass(), "CloudServicesAPIKey.cloud-services-activation-issue", "UTF-8");
                cloudServicesActivation.disable();
            }
            else {
                logger.info("Automatic re-activation was successful");
            }
        }
        return response;
    }
}
