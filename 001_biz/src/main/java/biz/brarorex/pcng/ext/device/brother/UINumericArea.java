/*
 * Builds a numeric-entry body for a device screen from an input id, a cursor position, an optional
 * initial value, min and max bounds and a mask flag. The constructor sets defaults and cuts the
 * title to a width per DevScreenType. Setters may change any field afterwards, and getBody reads
 * the current values each time it renders.
 */
package biz.brarorex.pcng.ext.device.brother;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class UINumericArea extends IOObject{
	
	private String _id;
	private CursorPos _cursor;
	private String _initValue;
	private int _minValue;
	private int _maxValue;
	private Boolean _mask;
	

	private static final Map<DevScreenType,Integer> _titleWidth = initTitleWidth();

	private static Map<DevScreenType,Integer> initTitleWidth() {
		Map<DevScreenType,Integer> widthMap = new EnumMap<DevScreenType, Integer>(DevScreenType.class);
		// The TOUCHPANEL title width here is 39, wider than the 34 that the other screen classes
		// use.
		widthMap.put(DevScreenType.TOUCHPANEL, 39);
		widthMap.put(DevScreenType.LCD5LINE, 22);
		widthMap.put(DevScreenType.LCDWIDE, 30);
		widthMap.put(DevScreenType.BASELINE, 22);
		return widthMap;
	}

	private static Integer getTitleWidth(DevScreenType screenType) {
		return _titleWidth.get(Objects.requireNonNullElse(screenType, DevScreenType.BASELINE));
	}

	public UINumericArea( String title, String desc, String inputid, int max, String initValue, DevScreenType screenType) {
		super( title.substring(0, Math.min(title.length(), getTitleWidth(screenType))), desc );
		// The defaults are min 0, cursor Head and mask false. For example, max 9999 with a blank
		// initial value renders MinValue 0, MaxValue 9999 and Mask false, with no InitValue
		// element.
		_maxValue = max;
		_minValue = 0;
		_id = inputid;
		_cursor = CursorPos.Head;
		_initValue = initValue;
		_mask = false;
	}
	
	@Override
	public String getBody() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("<NumericalArea id=\"");
		sb.append(_id);
		sb.append("\" cpos=\"");
		sb.append(_cursor);
		sb.append("\">\n");

		// A null, empty or whitespace-only initial value leaves out the InitValue element
		// entirely.
		if(StringUtils.isNotBlank(_initValue)) {
			sb.append("<InitValue>");
			sb.append(_initValue);
			sb.append("</InitValue>\n");
		}
		sb.append("<MinValue>");
		sb.append(_minValue);
		sb.append("</MinValue>\n");

		sb.append("<MaxValue>");
		sb.append(_maxValue);
		sb.append("</MaxValue>\n");

		sb.append("<Mask>");
		// The Boolean is appended as true or false; a null passed to setMask is appended as the
		// text null.
		sb.append(_mask);
		sb.append("</Mask>\n");

		sb.append("</NumericalArea>\n");

		return sb.toString();
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		this._id = id;
	}

	public CursorPos getCursor() {
		return _cursor;
	}

	public void setCursor(CursorPos cursor) {
		this._cursor = cursor;
	}

	public String getInitValue() {
		return _initValue;
	}

	public void setInitValue(String initValue) {
		this._initValue = initValue;
	}

	public int getMinValue() {
		return _minValue;
	}

	public void setMinValue(int minValue) {
		this._minValue = minValue;
	}

	public int getMaxValue() {
		return _maxValue;
	}

	public void setMaxValue(int maxValue) {
		this._maxValue = maxValue;
	}

	public Boolean getMask() {
		return _mask;
	}

	public void setMask(Boolean mask) {
		this._mask = mask;
	}
}
