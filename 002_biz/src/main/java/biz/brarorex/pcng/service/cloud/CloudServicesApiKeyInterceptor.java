package biz.brarorex.pcng.service.cloud;

import biz.brarorex.pcng.service.scan.registration.CloudServicesActivation;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor for REST clients communicating with the Cloud Services that adds
 * the API key as a bearer Authorization header once Cloud Services is activated.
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

	@Override
	public Response intercept(Chain chain) throws IOException {
		Request originalReq = chain.request();
		Request newReq = originalReq.newBuilder().build();
		// Checked on every request, so a change in activation takes effect without rebuilding
		// clients. The key file is read on each request.
		if (activationService.isActivated()) {
			// header() replaces any Authorization header already on the request instead of adding
			// a second one.
			newReq = originalReq.newBuilder()
					.header(AUTHORIZATION_HEADER, "Bearer " + apiKey.get())
					.build();
		}

		return chain.proceed(newReq);
	}
}
