/*
 * Supplies the CloudNoticeFetcher for injection by fetching the Spring bean named
 * "cloudNoticeFetcher" from the web application context on every request for a value. The
 * per-request HttpContext is ignored, so both getValue overloads perform the same lookup.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.cloudnotice.CloudNoticeFetcher;

import com.sun.jersey.api.core.HttpContext;

public class CloudNoticeFetcherProvider extends AbstractInjectableSingletonProvider<CloudNoticeFetcher> {

    public CloudNoticeFetcherProvider() {
        super(CloudNoticeFetcher.class);
    }

    @Override
    public CloudNoticeFetcher getValue(HttpContext context) {
        return getValue();
    }

    @Override
    public CloudNoticeFetcher getValue() {
        CloudNoticeFetcher value = (CloudNoticeFetcher) getWebApplicationContext().getBean("cloudNoticeFetcher");
        return value;
    }

}
