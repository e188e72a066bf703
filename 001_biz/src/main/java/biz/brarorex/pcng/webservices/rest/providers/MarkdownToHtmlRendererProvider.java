/*
 * Binds the Spring bean "markdownToHtmlRenderer" for injection wherever a MarkdownToHtmlRenderer
 * is requested.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.cloudnotice.MarkdownToHtmlRenderer;

public class MarkdownToHtmlRendererProvider extends AbstractBeanBinder<MarkdownToHtmlRenderer> {
    public MarkdownToHtmlRendererProvider() {
        super(MarkdownToHtmlRenderer.class, "markdownToHtmlRenderer");
    }
}
