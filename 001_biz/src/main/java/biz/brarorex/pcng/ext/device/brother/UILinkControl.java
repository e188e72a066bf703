package biz.brarorex.pcng.ext.device.brother;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * UI object for displaying list of items with links that can be selected.
 */
public class UILinkControl extends UIScreen {
	
	/**
	 * Private class for storing the item text and links
	 */
	private class UILink {
		private final String _href;
		private final String _label;

		public UILink(String href, String text) {
			_href = href;
			_label = text;
		}

		/**
		 * Return XML representation of this item
		 * 
		 * @return string object
		 */
		public String toXML() {
			StringBuilder sb = new StringBuilder();
			// The label is clipped before escaping. For example, on TOUCHPANEL a 50-character
			// label keeps its first 41 characters.
			String clipText = _label.substring(0, Math.min(_label.length(), getItemWidth(_screenType)));
			sb.append("<LinkItem href=\"" + Helper.escapeHtmlAndUrl(_href) + "\">\n");
			sb.append("<Label>" + Helper.escapeHtml(clipText) + "</Label>\n");
			sb.append("</LinkItem>\n");
			return sb.toString();
		}
	}

	private final String _description;
	private final List<UILink> _items;
	/**
	 * Read by each UILink when clipping, so links use this screen type's item width.
	 */
	private final DevScreenType _screenType;

	/**
	 * Sets up the link control object.
	 * 
	 * @param title title
	 * @param desc description
	 * @param screenType screen type
	 * @param timeoutSecs timeout value in seconds
	 */
	public UILinkControl(String title, String desc, DevScreenType screenType, Integer timeoutSecs) {
		// Static width maps are initialised when the class loads, before any constructor runs,
		// even though they are declared below.
		super(Helper.escapeHtml(title.substring(0, Math.min(title.length(), getTitleWidth(screenType)))), timeoutSecs);
		_description = desc;
		_items = new ArrayList<UILink>();
		_screenType = screenType;
	}

	private static final Map<DevScreenType,Integer> _titleWidth = initTitleWidth();
	private static final Map<DevScreenType,Integer> _itemWidth = initItemWidth();

	private static Map<DevScreenType,Integer> initTitleWidth() {
		Map<DevScreenType,Integer> widthMap = new EnumMap<DevScreenType, Integer>(DevScreenType.class);
		widthMap.put(DevScreenType.TOUCHPANEL, 34);
		widthMap.put(DevScreenType.LCD5LINE, 22);
		widthMap.put(DevScreenType.LCDWIDE, 30);
		widthMap.put(DevScreenType.BASELINE, 22);
		return widthMap;
	}
	
	/**
	 * Item widths differ from title widths. TOUCHPANEL allows 41 characters for an item but 34 for
	 * the title.
	 */
	private static Map<DevScreenType,Integer> initItemWidth() {
		Map<DevScreenType,Integer> widthMap = new EnumMap<DevScreenType, Integer>(DevScreenType.class);
		widthMap.put(DevScreenType.TOUCHPANEL, 41);
		widthMap.put(DevScreenType.LCD5LINE, 20);
		widthMap.put(DevScreenType.LCDWIDE, 26);
		widthMap.put(DevScreenType.BASELINE, 20);
		return widthMap;
	}
	
	private static Integer getTitleWidth(DevScreenType screenType) {
		return _titleWidth.get(Objects.requireNonNullElse(screenType, DevScreenType.BASELINE));
	}
	
	/**
	 * Return the width of an item on the screen type list.
	 *
	 * @param screenType screen type
	 * @return interger width
	 */
	public static Integer getItemWidth(DevScreenType screenType) {
		return _itemWidth.get(Objects.requireNonNullElse(screenType, DevScreenType.BASELINE));
	}
	
	@Override
	public String getBody() {
		StringBuilder sb = new StringBuilder();

		sb.append("<LinkScreen>\n");

		sb.append("<Description>" + Helper.escapeHtml(_description) + "</Description>\n");

		sb.append("<LinkControl>\n");
		
		// Items render in the order addLink was called. With no items, LinkControl is emitted
		// empty.
		for (UILink item : _items) {
			sb.append(item.toXML());
		}
		sb.append("</LinkControl>\n");

		sb.append("</LinkScreen>\n");

		return sb.toString();
	}

	/**
	 * Add an item to the link control.
	 * 
	 * @param href link address
	 * @param text the text displayed for this item
	 */
	public void addLink(String href, String text) {
		UILink link = new UILink(href, text);
		_items.add(link);
	}
}
