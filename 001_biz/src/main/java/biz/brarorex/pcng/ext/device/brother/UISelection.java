package biz.brarorex.pcng.ext.device.brother;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * This class defines the selection list information.
 *
 */
public class UISelection extends IOObject {

	/**
	 * item.
	 *
	 */
	private static class UIItem {

		private final boolean _selected;

		private final String _value;

		private final String _label;

		public UIItem(final boolean sel, final String val, final String label) {
			_selected = sel;
			_value = val;
			_label = label;
		}

		/**
		 * make xml of Item.
		 *
		 * @return xml data
		 */
		public String toXML() {
			// The selected flag prints as true or false, and only value and label are
			// HTML-escaped, so a value of a&b is written as a&amp;b.
			return "<" + "Item selected" + "=\"" + _selected + "\"" + " " + "value" + "=\"" + Helper.escapeHtml(_value) + "\">" + "\n"
					+ "<Label>" + Helper.escapeHtml(_label) + "</Label>\n" + "</Item>\n";
		}

	}

	/** ID of selection. */
	private final long _id;

	/** whether selection multiple to be enabled. */
	private boolean _multiple;

	/** minimum number of selected items to allow selection. */
	private int _minSelectNum;

	/** maximum number of selected items to allow selection. */
	private int _maxSelectNum;

	/** item details. */
	private final List<UIItem> _items;

	/** maximum title length per screen type. */
	private static final Map<DevScreenType, Integer> _titleWidth = initTitleWidth();

	/** maximum item label length per screen type. */
	private static final Map<DevScreenType, Integer> _itemWidth = initItemWidth();

	/**
	 * Maximum title length in characters for each screen type. Every type passed in, or BASELINE
	 * for null, needs an entry, or the null lookup fails when unboxed in Math.min.
	 */
	private static Map<DevScreenType, Integer> initTitleWidth() {
		Map<DevScreenType, Integer> map = new EnumMap<>(DevScreenType.class);
		map.put(DevScreenType.TOUCHPANEL, 34);
		map.put(DevScreenType.LCD5LINE, 22);
		map.put(DevScreenType.LCDWIDE, 30);
		map.put(DevScreenType.BASELINE, 22);
		return map;
	}

	/**
	 * Item labels are cut shorter than titles on the LCD screens, for example 18 against 22 on
	 * LCD5LINE.
	 */
	private static Map<DevScreenType, Integer> initItemWidth() {
		Map<DevScreenType, Integer> map = new EnumMap<>(DevScreenType.class);
		map.put(DevScreenType.TOUCHPANEL, 34);
		map.put(DevScreenType.LCD5LINE, 18);
		map.put(DevScreenType.LCDWIDE, 26);
		map.put(DevScreenType.BASELINE, 18);
		return map;
	}

	private static Integer getTitleWidth(final DevScreenType screenType) {
		// A null screen type falls back to BASELINE, which has the narrowest widths.
		return _titleWidth.get(Objects.requireNonNullElse(screenType, DevScreenType.BASELINE));
	}

	private static Integer getItemWidth(final DevScreenType screenType) {
		return _itemWidth.get(Objects.requireNonNullElse(screenType, DevScreenType.BASELINE));
	}

	/**
	 * Constructor.
	 *
	 * @param title
	 *            title text
	 * @param desc
	 *            description
	 * @param id
	 *            ID of selection
	 * @param screenType
	 *            Screen Type of device
	 */
	public UISelection(final String title, final String desc, final long id, final DevScreenType screenType) {
		// cut the title to the maximum width of the screen type
		super(title.substring(0, Math.min(title.length(), getTitleWidth(screenType))), desc);
		// A 40-character title on LCD5LINE keeps its first 22 characters. A null title throws
		// before this point.
		_id = id;
		_multiple = false;
		_items = new ArrayList<>();
	}

	/**
	 * enable multiple selection.
	 *
	 * @param minSelectNum
	 *            minimum number of selections
	 * @param maxSelectNum
	 *            maximum number of selections
	 */
	public void enableMultiple(final int minSelectNum, final int maxSelectNum) {
		// Neither count is checked against the other or against the number of items.
		_multiple = true;
		_minSelectNum = minSelectNum;
		_maxSelectNum = maxSelectNum;
	}

	/**
	 * enable multiple selection for all items.
	 */
	public void enableAllMultiple() {
		int min = 1;
		// One item is required, and the large upper bound leaves the count effectively uncapped.
		int max = 9999999;
		this.enableMultiple(min, max);
	}

	/**
	 * add an item to selection.
	 *
	 * @param selected
	 *            whether the item is selected
	 * @param value
	 *            value
	 * @param label
	 *            label text
	 * @param screenType
	 *            Screen Type of device
	 */
	public void addItem(final boolean selected, final String value, final String label, final DevScreenType screenType) {

		// cut the label to the maximum item width of the screen type
		String truncLabel = label.substring(0, Math.min(label.length(), getItemWidth(screenType)));
		// Only the label is cut; the value is kept whole. A 25-character label becomes 18
		// characters on LCD5LINE and stays whole on LCDWIDE.
		final UIItem item = new UIItem(selected, value, truncLabel);
		_items.add(item);
	}

	@Override
	public String getBody() {
		final StringBuilder builder = new StringBuilder();
		builder.append("<Selection id =\"");
		builder.append(_id);
		builder.append("\" ");

		builder.append("multiple=\"");
		builder.append(_multiple);
		builder.append("\" ");

		// The counts are written only in multiple mode, so they are ignored while multiple is
		// false.
		if (_multiple) {
			builder.append("minSelectNum =\"");
			builder.append(_minSelectNum);
			builder.append("\" ");
			builder.append("maxSelectNum =\"");
			builder.append(_maxSelectNum);
			builder.append("\" ");
		}
		builder.append(">\n");

		// Items are written in the order they were added.
		for (final UIItem item : _items) {
			builder.append(item.toXML());
		}

		builder.append("</Selection>");
		return builder.toString();
	}

}
