package com.papercut.device.web;

import java.lang.annotation.Annotation;
import java.util.Set;

/**
 * A device family served by the device web pages (e.g. "toshiba", "xerox"). Its beans (resources,
 * style, security provider, locale resolver) carry the module's {@link #qualifier()} annotation.
 */
public interface Module {

    /**
     * The first path segment of the module's pages below the device web servlet, e.g. "toshiba".
     */
    String uriPrefix();

    /**
     * Whether requests to the module's pages go through the module's security provider.
     */
    boolean useSecurityInterceptor();

    /**
     * The qualifier annotation on the module's beans.
     */
    Class<? extends Annotation> qualifier();

    /**
     * Ant path patterns, relative to {@link #uriPrefix()}, that are not checked by the security
     * interceptor.
     */
    Set<String> excludePaths();
}
