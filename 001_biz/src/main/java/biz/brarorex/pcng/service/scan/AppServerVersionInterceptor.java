/*
 * Adds an app-server-version header, formatted as major.minor.patch from ApplicationInfo, to each
 * request passing through the OkHttp chain.
 */
package biz.brarorex.pcng.service.scan;

import biz.brarorex.pcng.util.ApplicationInfo;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the current app-server version as an HTTP header.
 */
public class AppServerVersionInterceptor implements Interceptor {

	@Override
	public Response intercept(Interceptor.Chain chain) throws IOException {
		ApplicationInfo info = ApplicationInfo.getInstance();
		Request originalReq = chain.request();
		// addHeader appends, so a request that already carries this header ends up with two
		// values.
		Request newReq = originalReq.newBuilder()
		                            .addHeader("app-server-version", info.getMajorVersion() + "." + info.getMinorVersion() + "." + info.getPatchVersion())
								    .build();
		return chain.proceed(newReq);
	}
}
