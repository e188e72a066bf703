package biz.brarorex.pcng.ext.device.brother;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * This class defines the text input information.
 *
 */
public class UITextArea extends IOObject {

	/** ID of text input. */
	private String _id;

	/** position of cursor at selection start. */
	private CursorPos _cursor;

	/** initial value. */
	private String _initValue;

	/** minimum input text length. */
	private int _minLength;

	/** maximum input text length. */
	private int _maxLength;

	/** mask flag. */
	private Boolean _mask;

	/** character types allowed. */
	private Set<LetterType> _letterTypes;

	/** default character type. */
	private LetterType _priorInput;

	/** maximum title length per screen type. */
	private static final Map<DevScreenType, Integer> _titleWidth = initTitleWidth();

	/** maximum input length per screen type. */
	private static final Map<DevScreenType, Integer> _inputWidth = initInputWidth();

	/**
	 * The title limits differ from UISelection on TOUCHPANEL, which allows 39 characters here
	 * against 34 there.
	 */
	private static Map<DevScreenType, Integer> initTitleWidth() {
		Map<DevScreenType, Integer> map = new EnumMap<>(DevScreenType.class);
		map.put(DevScreenType.TOUCHPANEL, 39);
		map.put(DevScreenType.LCD5LINE, 22);
		map.put(DevScreenType.LCDWIDE, 30);
		map.put(DevScreenType.BASELINE, 22);
		return map;
	}

	/**
	 * These are default maximum input lengths, and setMaxLength can override them. The initial
	 * value is never cut to this length.
	 */
	private static Map<DevScreenType, Integer> initInputWidth() {
		Map<DevScreenType, Integer> map = new EnumMap<>(DevScreenType.class);
		map.put(DevScreenType.TOUCHPANEL, 255);
		map.put(DevScreenType.LCD5LINE, 127);
		map.put(DevScreenType.LCDWIDE, 127);
		map.put(DevScreenType.BASELINE, 127);
		return map;
	}

	private static Integer getTitleWidth(final DevScreenType screenType) {
		// A null screen type falls back to BASELINE. Any type without an entry gives null, which
		// fails when unboxed.
		return _titleWidth.get(Objects.requireNonNullElse(screenType, DevScreenType.BASELINE));
	}

	private static Integer getInputWidth(final DevScreenType screenType) {
		return _inputWidth.get(Objects.requireNonNullElse(screenType, DevScreenType.BASELINE));
	}

	/**
	 * Constructor.
	 *
	 * @param title
	 *            title text
	 * @param desc
	 *            description text
	 * @param id
	 *            ID of input text
	 * @param initValue
	 *            initial value
	 * @param screenType
	 *            Screen Type of device
	 * @param onlyNumeric
	 *            whether input is only numeric
	 */
	public UITextArea(final String title, final String desc, final String id, final String initValue, final DevScreenType screenType, final boolean onlyNumeric) {
		// cut the title to the maximum width of the screen type
		super(title.substring(0, Math.min(title.length(), getTitleWidth(screenType))), desc);
		// The maximum length comes from the screen type, for example 255 on TOUCHPANEL and 127
		// elsewhere.
		_maxLength = getInputWidth(screenType);
		_minLength = 0;
		_id = id;
		_cursor = CursorPos.Tail;
		_initValue = initValue;
		_mask = false;

		// Numeric is always added below. Numeric-only input therefore allows just Numeric, while
		// full input allows Glyph, LowerCase, UpperCase and Numeric.
		_letterTypes = EnumSet.noneOf(LetterType.class);
		if (onlyNumeric) {
			// add just Numeric
			_priorInput = LetterType.Numeric;
	    } else {
			// In full input mode, the keyboard starts on lower case.
			_priorInput = LetterType.LowerCase; // TODO: make parameter

	        // add all letter types
	        _letterTypes.add(LetterType.Glyph);
	        _letterTypes.add(LetterType.LowerCase);
	        _letterTypes.add(LetterType.UpperCase);
	    }
		_letterTypes.add(LetterType.Numeric);
	}

	/**
	 * Constructor using all types. {@link #UITextArea(String, String, String, String, DevScreenType, boolean)}.
	 * @param title
	 *            title text
	 * @param desc
	 *            description text
	 * @param id
	 *            ID of input text
	 * @param initValue
	 *            initial value
	 * @param screenType
	 *            Screen Type of device
	 */
	public UITextArea(final String title, final String desc, final String id, final String initValue, final DevScreenType screenType) {
		// The full letter set is used, with lower case as the prior input.
		this(title, desc, id, initValue, screenType, false);
	}

	@Override
	public String getBody() {
		// Cursor, prior input and letter types are written through their toString, and id and
		// initial value are written as given.
		return "<TextArea id=\"" + _id + "\" cpos=\"" + _cursor + "\" priorInput=\"" + _priorInput + "\">\n"
			+ "<InitValue>" + _initValue + "</InitValue>\n"
			+ "<MinLength>" + _minLength + "</MinLength>\n"
			+ "<MaxLength>" + _maxLength + "</MaxLength>\n"
			+ "<Mask>" + _mask + "</Mask>\n"
			+ convertLetterTypesToString(_letterTypes)
			+ "</TextArea>\n";
	}

	private String convertLetterTypesToString(final Set<LetterType> letterTypes) {
		StringBuilder builder = new StringBuilder();
		builder.append("<LetterTypes>\n");
		// An EnumSet iterates in declaration order, so the tags follow the order of the LetterType
		// declarations, not the order they were added.
		for (LetterType type : letterTypes) {
			builder.append("<LetterType>").append(type).append("</LetterType>\n");
		}
		builder.append("</LetterTypes>\n");
		return builder.toString();
	}

	public String getId() {
		return _id;
	}

	public void setId(final String id) {
		_id = id;
	}

	public CursorPos getCursor() {
		return _cursor;
	}

	public void setCursor(final CursorPos cursor) {
		_cursor = cursor;
	}

	public String getInitValue() {
		return _initValue;
	}

	public void setInitValue(final String initValue) {
		_initValue = initValue;
	}

	public int getMinLength() {
		return _minLength;
	}

	public void setMinLength(final int minLength) {
		_minLength = minLength;
	}

	public int getMaxLength() {
		return _maxLength;
	}

	public void setMaxLength(final int maxLength) {
		_maxLength = maxLength;
	}

	public Boolean getMask() {
		return _mask;
	}

	public void setMask(final Boolean mask) {
		_mask = mask;
	}

	public Set<LetterType> getLetterTypes() {
		// This returns the stored set itself, so changes made to it appear in the next getBody.
		return _letterTypes;
	}

	/**
	 * The given set is stored as it is, and getBody later iterates it.
	 */
	public void setLetterTypes(final Set<LetterType> letterTypes) {
		_letterTypes = letterTypes;
	}

	public LetterType getPriorInput() {
		return _priorInput;
	}

	public void setPriorInput(final LetterType priorInput) {
		_priorInput = priorInput;
	}

}
