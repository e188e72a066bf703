/*
 * Builds a card-input body for a device screen and sizes its text to the screen type. The title is
 * cut and the label wrapped to widths looked up per DevScreenType, and a null type falls back to
 * BASELINE.
 */
package biz.brarorex.pcng.ext.device.brother;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.WordUtils;

public class UIIdScanner extends IOObject{
	private final String _label;
	
	private static final Map<DevScreenType,Integer> _titleWidth = initTitleWidth();
	private static final Map<DevScreenType,Integer> _labelWidth = initLabelWidth();

	private static Map<DevScreenType,Integer> initTitleWidth() {
		Map<DevScreenType,Integer> widthMap = new EnumMap<DevScreenType, Integer>(DevScreenType.class);
		widthMap.put(DevScreenType.TOUCHPANEL, 34);
		widthMap.put(DevScreenType.LCD5LINE, 22);
		widthMap.put(DevScreenType.LCDWIDE, 30);
		widthMap.put(DevScreenType.BASELINE, 22);
		return widthMap;
	}
	
	private static Map<DevScreenType,Integer> initLabelWidth() {
		Map<DevScreenType,Integer> widthMap = new EnumMap<DevScreenType, Integer>(DevScreenType.class);
		widthMap.put(DevScreenType.TOUCHPANEL, 34);
		widthMap.put(DevScreenType.LCD5LINE, 20);
		widthMap.put(DevScreenType.LCDWIDE, 28);
		widthMap.put(DevScreenType.BASELINE, 20);
		return widthMap;
	}

	private static Integer getTitleWidth(DevScreenType screenType) {
		return _titleWidth.get(Objects.requireNonNullElse(screenType, DevScreenType.BASELINE));
	}
	
	private static Integer getLabelWidth(DevScreenType screenType) {
		return _labelWidth.get(Objects.requireNonNullElse(screenType, DevScreenType.BASELINE));
	}

	public UIIdScanner(String title, String desc, String message, DevScreenType screenType) {
		// The title is cut before it is escaped, so the limit counts raw characters. For example,
		// "Please swipe your ID card now" on LCD5LINE (width 22) becomes "Please swipe your ID c".
		// The title must not be null.
		super(Helper.escapeHtml(title.substring(0, Math.min(title.length(), getTitleWidth(screenType)))), Helper.escapeHtml(desc));
		// Wrap the message how we want it wrapped rather than letting the CMP do auto-wrap
		_label = Helper.escapeHtml(WordUtils.wrap(message, getLabelWidth(screenType)));
	}
	
	/**
	 * _label already holds the wrapped, escaped text; wrapping runs before escaping, so the line
	 * widths count raw characters.
	 */
	public String getBody() {
		return "<IdScanner id=\"CardInput\"><Label>" + _label + "</Label>\n</IdScanner>";
	}
}
