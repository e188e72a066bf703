/*
 * Describes a numeric input field and renders it as a NumericalArea XML fragment. The constructor
 * cuts the title to a width looked up by screen type, sets a minimum of 0, a head cursor and no
 * masking, and passes title and description to the parent. getBody reads the fields at call time,
 * so any setter calls must come before it to show up in the output.
 */
package biz.brarorex.pcng.ext.device.brother;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class UINumericArea extends IOObject
{	
	// Attribute
	private String _id;
	private CursorPos _cursor;
	private String _initValue;
	private int _minValue;
	private int _maxValue;
	private Boolean _mask;
		
	// Title truncation
	private static Map<DevScreenType, Integer> _titleWidth = initTitleWidth();
	
    /**
     * Character widths per screen type. The map is built once when the class loads and is shared
     * by every instance.
     */
    private static Map<DevScreenType, Integer> initTitleWidth() {
        Map<DevScreenType, Integer> map = new HashMap<DevScreenType, Integer>();
        map.put(DevScreenType.TOUCHPANEL, 39);
        map.put(DevScreenType.LCD5LINE, 22);
        map.put(DevScreenType.LCDWIDE, 30);
        map.put(DevScreenType.BASELINE, 22);
        return map;
    }
	
    // Calculate title width
    private static Integer getTitleWidth(final DevScreenType screenType) {
    	// A null screen type falls back to the BASELINE width of 22.
    	if (screenType == null) {
    		return _titleWidth.get(DevScreenType.BASELINE);
    	}
    	
    	return _titleWidth.get(screenType);
    }
	
	public UINumericArea(final String title, final String desc, final String id, final int maxValue, final String initValue, final DevScreenType screenType)
	{
		// Math.min keeps short titles whole. For example, a 50-character title on TOUCHPANEL keeps
		// its first 39 characters, while a 10-character title stays as it is.
		super(title.substring(0, Math.min(title.length(), getTitleWidth(screenType))), desc);
		
		_maxValue = maxValue;
		_minValue = 0;
		_id = id;
		_cursor = CursorPos.Head;
		_initValue = initValue;
		_mask = false;
	}

	@Override
	public String getBody()
	{
		StringBuilder sb = new StringBuilder();

        sb.append("<NumericalArea id=\"" + _id + "\" cpos=\"" + _cursor + "\">\n");

        // InitValue is left out when the value is null, empty or only whitespace. The other
        // elements are always written.
        if (StringUtils.isNotBlank(_initValue)) {
            sb.append("<InitValue>" + _initValue + "</InitValue>\n");
        }
        
        sb.append("<MinValue>" + _minValue + "</MinValue>\n");
        sb.append("<MaxValue>" + _maxValue + "</MaxValue>\n");
        sb.append("<Mask>" + _mask + "</Mask>\n");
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
