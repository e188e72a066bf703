/*
 * Builds a list of choices for a selection screen and renders it as a Selection XML fragment. The
 * constructor truncates the title using one width table, and addItem truncates each item label
 * using a separate table. getBody writes the selection attributes and then each item in insertion
 * order. Multiple selection stays off until enableMultiple or enableAllMultiple is called, and
 * that call also sets the bounds that get written out.
 */
package biz.brarorex.pcng.ext.device.brother;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UISelection extends IOObject
{
	// Selection Attribute
	private final long _id;
	/**
	 * Both bounds stay 0 until enableMultiple runs. They are written only when _multiple is true.
	 */
	private int _maxSelectNum;
	private int _minSelectNum;
	private boolean _multiple;
	private List<UIItem> _items;
	
	// Title and item truncation
	private static Map<DevScreenType, Integer> _titleWidth = initTitleWidth();
    private static Map<DevScreenType, Integer> _itemWidth = initItemWidth();
	
	/**
	 * One choice. Its value and label are escaped when rendered, not when stored.
	 */
	private static class UIItem
	{
		private boolean _selected;
		private String _value;
		private String _label;
				
		public UIItem(final boolean selected, final String value, final String label)
		{
			_selected = selected;
			_value = value;
			_label = label;
		}		
		
		public String toXML()
		{
			StringBuilder sb = new StringBuilder();
			
			sb.append("<Item selected=\"");
			sb.append(_selected);
			sb.append("\" value=\"");
			sb.append(Helper.escapeHtml(_value));
			sb.append("\">\n");
			
			sb.append("<Label>");
			sb.append(Helper.escapeHtml(_label));
			sb.append("</Label>\n");
			
			sb.append("</Item>\n");
			
			return sb.toString();
		}
	}
	
	private static Map<DevScreenType, Integer> initTitleWidth()
	{
		Map<DevScreenType, Integer> map = new HashMap<DevScreenType, Integer>();
		
		map.put(DevScreenType.TOUCHPANEL, 34);
		map.put(DevScreenType.LCD5LINE, 22);
		map.put(DevScreenType.LCDWIDE, 30);
		map.put(DevScreenType.BASELINE, 22);
		
		return map;
	}
	
	/**
	 * Item labels get fewer characters than titles on every screen type except TOUCHPANEL, where
	 * both widths are 34.
	 */
	private static Map<DevScreenType, Integer> initItemWidth()
    {
        Map<DevScreenType, Integer> map = new HashMap<DevScreenType, Integer>();
        
        map.put(DevScreenType.TOUCHPANEL, 34);
        map.put(DevScreenType.LCD5LINE, 18);
        map.put(DevScreenType.LCDWIDE, 26);
        map.put(DevScreenType.BASELINE, 18);
        
        return map;
    }
	
	private static Integer getTitleWidth(final DevScreenType screenType)
    {
        if (screenType == null) {
            return _titleWidth.get(DevScreenType.BASELINE);
        }
        
        return _titleWidth.get(screenType);
    }
    
    private static Integer getItemWidth(final DevScreenType devscreenType)
    {
        // A null screen type falls back to the BASELINE width of 18.
        if (devscreenType == null) {
            return _itemWidth.get(DevScreenType.BASELINE);
        }
        
        return _itemWidth.get(devscreenType);
    }
	
	public UISelection(final String title, final String desc, final long id, final DevScreenType screenType)
	{
		// For example, a 40-character title on LCDWIDE keeps 30 characters, and with a null screen
		// type it keeps 22.
		super(title.substring(0, Math.min(
				title.length(),
				getTitleWidth(screenType))),
				desc);
		
		_id = id;					
		_multiple = false;
		_items = new ArrayList<UIItem>();
	}
	
	/**
	 * Calling this again replaces both bounds.
	 */
	public void enableMultiple(final int minSelectNum, final int maxSelectNum)
	{
		_multiple = true;
		
		_minSelectNum = minSelectNum;
		_maxSelectNum = maxSelectNum;		
	}
	
	public void enableAllMultiple()
	{
		// At least one selection, practically no upper limit
		enableMultiple(1, 9999999);
	}
	
	public void addItem(final boolean selected, final String value, final String label, final DevScreenType screenType)
    {
        // Only the label is shortened; the value is stored whole. For example, a 25-character
        // label on LCD5LINE becomes its first 18 characters. The screen type is passed per item,
        // so it can differ from the one given to the constructor.
        final String truncLabel = label.substring(0, Math.min(
                label.length(),
                getItemWidth(screenType)));
        
        UIItem item = new UIItem(selected, value, truncLabel);
        _items.add(item);
    }
	
	@Override
	public String getBody()
	{
		StringBuilder sb = new StringBuilder();
		
        sb.append("<Selection id =\"");
        sb.append(_id);
        sb.append("\" ");
        
        sb.append("multiple=\"");
        sb.append(_multiple);
        sb.append("\" ");
        
        // Single-selection output carries no min or max attributes.
        if (_multiple) {        
	        sb.append("minSelectNum =\"");
	        sb.append(_minSelectNum);
	        sb.append("\" ");
	        
	        sb.append("maxSelectNum =\"");
	        sb.append(_maxSelectNum);
	        sb.append("\" ");
        }
		
        sb.append(">\n");
        
        for(UIItem item: _items) {
        	sb.append(item.toXML());
        }
        
        sb.append("</Selection>");
        
		return sb.toString();
	}
}
