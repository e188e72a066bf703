/*
 * Binds the Spring bean named "cloudNoticeFetcher" as the injectable CloudNoticeFetcher instance.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.cloudnotice.CloudNoticeFetcher;

public class CloudNoticeFetcherProvider extends AbstractBeanBinder<CloudNoticeFetcher> {
    public CloudNoticeFetcherProvider() {
        super(CloudNoticeFetcher.class, "cloudNoticeFetcher");
    }
}
