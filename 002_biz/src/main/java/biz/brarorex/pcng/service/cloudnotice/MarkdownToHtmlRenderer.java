/*
 * Turns notice Markdown into HTML with raw HTML escaped and URL sanitizing on. Every link gets rel
 * attributes and has its host checked by LinkAttributeProvider.
 */
package biz.brarorex.pcng.service.cloudnotice;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.commonmark.node.Link;
import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.AttributeProvider;
import org.commonmark.renderer.html.HtmlRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarkdownToHtmlRenderer {
	private static final Logger logger = LoggerFactory.getLogger(MarkdownToHtmlRenderer.class);
	private final Parser parser;
	private final HtmlRenderer renderer;

	public MarkdownToHtmlRenderer() {
		this.parser = Parser.builder().build();
		this.renderer = HtmlRenderer.builder()
				.attributeProviderFactory(context -> new LinkAttributeProvider())
				.escapeHtml(true)
				.sanitizeUrls(true)
				.build();
	}

	public String render(String markdown) {
		Node document = parser.parse(markdown);
		// For example, "<p>Hi</p>\n" comes back as "<p>Hi</p>".
		return renderer.render(document).replaceAll("\n$", ""); // removes trailing \n
	}

	static class LinkAttributeProvider implements AttributeProvider {
		@Override
		public void setAttributes(Node node, String tagName, Map<String, String> attributes) {
			if (node instanceof Link) {
				attributes.put("rel", "noopener noreferrer nofollow");
				String href = attributes.get("href");

				// A site-relative path such as "/help" keeps its href. A leading "//" is
				// protocol-relative, so that href is prefixed with https: and host-checked below.
				if (href.startsWith("/") && !href.startsWith("//")) {
					// Link to a path hosted by the notice provider
					return;
				}

				try {
					URL url = new URL(href.startsWith("//") ? "https:" + href : href);
					String host = url.getHost();
					// Accept the domain itself or its subdomains only
					if (!host.equals("vendor.example") && !host.endsWith(".vendor.example")) {
						logger.warn("The notice contain link to a non-vendor domain. Will replace it with #");
						attributes.put("href", "#");
					}
				} catch (MalformedURLException e) {
					logger.warn(String.format("Failed to parse the URL %s in the notice content", href), e);
				}
			}
		}
	}
}
