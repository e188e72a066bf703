/*
 * Turns markdown notice text into an HTML fragment with commonmark, escaping raw HTML, sanitising
 * link URLs and passing every link through LinkAttributeProvider. Each link gets rel="noopener
 * noreferrer nofollow". An absolute or protocol-relative link to a host outside one allowed domain
 * and its subdomains has its href replaced by "#".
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

    /**
     * The parser and renderer are built once per instance and reused for every render call.
     */
    private final Parser parser = Parser.builder().build();

    private final HtmlRenderer renderer = HtmlRenderer.builder()
        // here we use the AttributeProvider to add no referrer tag to all links
        // we also parse the links and replace those that point outside the PaperCut domain

        .attributeProviderFactory(context -> new LinkAttributeProvider())
        .escapeHtml(true)
        .sanitizeUrls(true)
        .build();

    public String render(final String markdown) {
        final Node document = parser.parse(markdown);
        // Strips the newline the renderer puts after the last block, so "hi" renders to
        // "<p>hi</p>".
        return renderer.render(document)
                // remove trailing new line
                .replaceAll("\n$", "");
    }

    static class LinkAttributeProvider implements AttributeProvider {
        @Override
        public void setAttributes(final Node node, final String tagName, final Map<String, String> attributes) {
            if (node instanceof Link) {
                attributes.put("rel", "noopener noreferrer nofollow");
                final String href = attributes.get("href");

                // it is a relative URL, so we don't need to check anything
                if (href.startsWith("/") && !href.startsWith("//")) {
                    return;
                }

                try {
                    // Protocol-relative links get "https:" so that URL can parse them; for
                    // example, "//cdn.example.org/a" parses with host cdn.example.org, which fails
                    // the check and is replaced by "#".
                    final URL url = new URL(href.startsWith("//") ? "https:" + href : href);
                    final String host = url.getHost();

                    if (!host.equals("papercut.com") && !host.endsWith(".papercut.com")) {
                        logger.warn("The notice contain link to a non-PaperCut domain. Will replace it with #");
                        attributes.put("href", "#");
                    }

                } catch (MalformedURLException e) {
                    logger.warn("Failed to parse the URL {} in the notice content", href, e);
                }
            }
        }
    }
}
