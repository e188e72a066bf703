package biz.brarorex.pcng.web.components;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Component to use tool tip popups (Uses the OverLib JavaScript library).
 * 
 * Can be used by simply wrapping the text that will appear in popup window,
 * <pre>
 * &lt;x:popupInfo&gt;This is the popup text the user will see!&lt;/x:popupInfo&gt;
 * </pre>
 * or can be used with a caption
 * <pre>
 * &lt;x:popupInfo caption="Example"&gt;This is the popup text the user will see!&lt;/x:popupInfo&gt;
 * </pre>
 * 
 * Can be used by wrapping text or HTML you want linked with popup and setting the caption 
 * property. The caption will appear in the title bar of the popup window.
 */
public abstract class PopupInfo extends BaseComponent {

	public abstract String getInfoText();
	
	public abstract String getCaption();
	
	public abstract Integer getWidthPixels();

	/**
	 * JavaScript link function that will perform the popup. This is added by
	 * the template.
	 * 
	 * @return The onmouseover JavaScript.
	 */
	public String getPopupScript() {
		// The info text becomes a double-quoted JavaScript literal followed by any optional
		// overlib commands.
		return "return overlib(" + toJavaScriptString(getInfoText()) + getOverLibCommands() + ");";
	}

	public String getOverLibCommands() {
		List<String> commandList = new ArrayList<String>();

		if (!StringUtils.isEmpty(getCaption())) {
			commandList.add("CAPTION");
			commandList.add(toJavaScriptString(getCaption()));
		}

		// A null, zero or negative width is left out, so the library default applies.
		if ((getWidthPixels() != null) && (getWidthPixels().intValue() > 0)) {
			commandList.add("WIDTH");
			commandList.add(String.valueOf(getWidthPixels().intValue()));
		}

		StringBuffer commands = new StringBuffer();
		// Every item is prefixed with ", " so the result appends to the first argument. For
		// example, caption "A" with width 200 gives , CAPTION, "A", WIDTH, 200, and no options
		// gives "".
		for (String str : commandList) {
			commands.append(", ");
			commands.append(str);
		}
		
		return commands.toString();
	}
	
	/**
	 * JavaScript link function that will tidy up the popup. This is added by
	 * the template.
	 * 
	 * @return The onmouseout JavaScript.
	 */
	public String getMouseOutScript() {
		return "return nd();";
	}

	/**
	 * Makes the code work with the JavaScript.
	 * 
	 * @param value
	 *            String to process for JavaScript issues.
	 * 
	 * @return The result. Backslashes, EOLs and " and ' are escaped.
	 */
	private String escapeJavaScriptString(String value) {
		// Backslashes must be escaped first; otherwise the backslashes added by later steps would
		// be doubled.
		String result = StringUtils.replace(value, "\\", "\\\\");
		result = StringUtils.replace(result, "\r", "\\r");
		result = StringUtils.replace(result, "\n", "\\n");
		result = StringUtils.replace(result, "'", "\\'");
		result = StringUtils.replace(result, "\"", "\\\"");
		return result;
	}

	private String toJavaScriptString(String value) {
		return '"' + escapeJavaScriptString(value) + '"';
	}
}
