/*
 * Attaches a Bearer token from the stored API key to each request, but only while the activation
 * service reports the server as activated.
 */
package biz.brarorex.pcng.service.scan;

import biz.brarorex.pcng.service.scan.registration.CloudServicesActivation;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds API Key as authorisation header to a HTTP request
 */
public class CloudServicesApiKeyInterceptor implements Interceptor {
	static final String AUTHORIZATION_HEADER = "Authorization";

	private final CloudServicesActivation activationService;
	private final CloudServicesAPIKey apiKey;

	public CloudServicesApiKeyInterceptor(CloudServicesActivation activationService,
										  CloudServicesAPIKey apiKey) {
		this.activationService = activationService;
		this.apiKey = apiKey;
	}

	public Response intercept(Interceptor.Chain chain) throws IOException {
		Request originalReq = chain.request();
		Request newReq = originalReq.newBuilder().build();
		// Activation is checked per request. header replaces any existing Authorization value, and
		// an unreadable key file sends just "Bearer " because get returns an empty string.
		if (activationService.isActivated()) {
			newReq = originalReq.newBuilder().header(AUTHORIZATION_HEADER, "Bearer " + apiKey.get()).build();
		}
		return chain.proceed(newReq);
	}
}
