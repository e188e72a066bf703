/*
 * Supplies the MarkdownToHtmlRenderer for injection by fetching the Spring bean named
 * "markdownToHtmlRenderer" from the web application context on every call. The HttpContext
 * argument is ignored, so both getValue overloads resolve the same bean.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.cloudnotice.MarkdownToHtmlRenderer;

import com.sun.jersey.api.core.HttpContext;

public class MarkdownToHtmlRendererProvider extends AbstractInjectableSingletonProvider<MarkdownToHtmlRenderer> {

    public MarkdownToHtmlRendererProvider() {
        super(MarkdownToHtmlRenderer.class);
    }

    @Override
    public MarkdownToHtmlRenderer getValue(HttpContext c) {
        return getValue();
    }

    @Override
    public MarkdownToHtmlRenderer getValue() {
        return (MarkdownToHtmlRenderer) getWebApplicationContext().getBean("markdownToHtmlRenderer");
    }
}
