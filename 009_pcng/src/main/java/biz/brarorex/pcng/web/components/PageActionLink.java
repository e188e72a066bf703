package biz.brarorex.pcng.web.components;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A Page Action can be a link or button that can have a confirmation dialog.
 */
public abstract class PageActionLink extends BaseComponent {
	/**
	 * If the text is blank, no confirmation dialog will be shown.
	 */
	public abstract String getConfirmationQuestion();
	
	public String getOnClickJavascript() {
		String result = "";
		if (StringUtils.isNotBlank(getConfirmationQuestion())) {
			// The question is escaped for a double-quoted JavaScript string. A blank question
			// leaves the handler empty, so the click proceeds without a dialog.
			result = "return confirm(\"" + StringEscapeUtils.escapeJavaScript(getConfirmationQuestion()) + "\")";
		}
		return result;
	}
	
	
}
