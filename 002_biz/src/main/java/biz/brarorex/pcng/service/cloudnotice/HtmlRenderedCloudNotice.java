/*
 * Pairs a notice's type with its content, which is rendered to HTML once, at construction, by the
 * given renderer.
 */
package biz.brarorex.pcng.service.cloudnotice;

public class HtmlRenderedCloudNotice {

	private final String type;
	private final String htmlContent;

	public HtmlRenderedCloudNotice(CloudNotice cloudNotice, MarkdownToHtmlRenderer renderer) {
		this.type = cloudNotice.getType();
		this.htmlContent = renderer.render(cloudNotice.getContent());
	}

	public String getType() {
		return type;
	}

	public String getHtmlContent() {
		return htmlContent;
	}
}
