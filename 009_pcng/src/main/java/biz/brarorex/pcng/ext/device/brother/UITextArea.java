/*
 * Models a free-text input field and renders it as the TextArea fragment shown in the class
 * comment. The constructor cuts the title to a width looked up by screen type and takes the
 * maximum length from a second table. It then fills in defaults: a tail cursor, lower-case prior
 * input, no mask, and all four letter types allowed. Setters may change any field afterwards,
 * since getBody reads them at call time and adds the letter types through
 * convertLetterTypesToString.
 */
package biz.brarorex.pcng.ext.device.brother;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <TextArea id="AppTextArea"
 *           cpos="Tail"
 *           priorInput="LowerCase">
 *   <InitValue>sample</InitValue>
 *   <MinLength>0</MinLength>
 *   <MaxLength>127</MaxLength>
 *   <Mask>false</Mask>
 *   <LetterTypes>
 *     <LetterType>Glyph</LetterType>
 *     <LetterType>UpperCase</LetterType>
 *     <LetterType>LowerCase</LetterType>
 *     <LetterType>Numeric</LetterType>      
 *   </LetterTypes>
 * </TextArea>
 */
public class UITextArea extends IOObject
{
	// Attribute
	private String _id;
	private CursorPos _cursor;
	private String _initValue;
	private int _minLength;
	private int _maxLength;
	private Boolean _mask;
	/**
	 * The set is kept by reference. setLetterTypes stores the caller's set and getLetterTypes
	 * returns that same set, so changes made through either show up in the next getBody.
	 */
	private Set<LetterType> _letterTypes;
	private LetterType _priorInput;
	
	// Title truncation
	private static Map<DevScreenType, Integer> _titleWidth = initTitleWidth();
	
	// Input truncation
	private static Map<DevScreenType, Integer> _inputWidth = initInputWidth();
	
	private static Map<DevScreenType, Integer> initTitleWidth() {
        Map<DevScreenType, Integer> map = new HashMap<DevScreenType, Integer>();
        map.put(DevScreenType.TOUCHPANEL, 39);
        map.put(DevScreenType.LCD5LINE, 22);
        map.put(DevScreenType.LCDWIDE, 30);
        map.put(DevScreenType.BASELINE, 22);        
        return map;
    }
	
	/**
	 * Maximum input lengths per screen type: 255 on TOUCHPANEL and 127 on the others.
	 */
	private static Map<DevScreenType, Integer> initInputWidth() {
        Map<DevScreenType, Integer> map = new HashMap<DevScreenType, Integer>();
        map.put(DevScreenType.TOUCHPANEL, 255);
        map.put(DevScreenType.LCD5LINE, 127);
        map.put(DevScreenType.LCDWIDE, 127);
        map.put(DevScreenType.BASELINE, 127);
        return map;
    }
	
    // Calculate title width
    private static Integer getTitleWidth(final DevScreenType screenType) {
    	if (screenType == null) {
    		return _titleWidth.get(DevScreenType.BASELINE);
    	}
    	
    	return _titleWidth.get(screenType);
    }
    
    // Calculate input width
    private static Integer getInputWidth(final DevScreenType screenType) {
        // A null screen type falls back to BASELINE, which gives 127.
        if (screenType == null) {
            return _inputWidth.get(DevScreenType.BASELINE);
        }
        
        return _inputWidth.get(screenType);
    }
	
	public UITextArea(final String title, final String desc, final String id, final String initValue, DevScreenType screenType)
	{
		// For example, a 30-character title with a null screen type keeps its first 22 characters.
		super(title.substring(0, Math.min(title.length(), getTitleWidth(screenType))), desc);
		
		// The table value is unboxed here, so TOUCHPANEL gives a default MaxLength of 255 and
		// LCDWIDE gives 127. setMaxLength can override it later.
		_maxLength = getInputWidth(screenType);
		_minLength = 0;
		_id = id;
		_cursor = CursorPos.Tail;
		_initValue = initValue;
		_mask = false;
		_priorInput = LetterType.LowerCase;
		
		// Enable all input by default
		_letterTypes = new HashSet<LetterType>();
		// The order of these calls does not fix the output order. A HashSet has no defined
		// iteration order, so the LetterType elements may come out in any order.
		_letterTypes.add(LetterType.Glyph);	
		_letterTypes.add(LetterType.LowerCase);
		_letterTypes.add(LetterType.UpperCase);
		_letterTypes.add(LetterType.Numeric);
	}

	@Override
	public String getBody()
	{
		StringBuilder sb = new StringBuilder();

        sb.append("<TextArea id=\"" + _id + "\" cpos=\"" + _cursor + "\" priorInput=\"" + _priorInput + "\">\n");
        // InitValue is always written here, with no blank check, unlike in the numeric area.
        sb.append("<InitValue>" + _initValue + "</InitValue>\n");
        sb.append("<MinLength>" + _minLength + "</MinLength>\n");
        sb.append("<MaxLength>" + _maxLength + "</MaxLength>\n");
        sb.append("<Mask>" + _mask + "</Mask>\n");
        sb.append(convertLetterTypesToString(_letterTypes));
        sb.append("</TextArea>\n");
                
        return sb.toString();
	}
	
	private String convertLetterTypesToString(Set<LetterType> letterTypes)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("<LetterTypes>\n");
		// One element is written per set member, so an empty set yields an empty LetterTypes
		// wrapper.
		for(LetterType type : letterTypes){
			sb.append("<LetterType>" + type + "</LetterType>\n");
		}
		sb.append("</LetterTypes>\n");
		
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

	public int getMinLength() {
		return _minLength;
	}

	public void setMinLength(int minLength) {
		this._minLength = minLength;
	}

	public int getMaxLength() {
		return _maxLength;
	}

	public void setMaxLength(int maxLength) {
		this._maxLength = maxLength;
	}

	public Boolean getMask() {
		return _mask;
	}

	public void setMask(Boolean mask) {
		this._mask = mask;
	}

	public Set<LetterType> getLetterTypes() {
		return _letterTypes;
	}

	public void setLetterTypes(Set<LetterType> letterTypes) {
		this._letterTypes = letterTypes;
	}

	public LetterType getPriorInput() {
		return _priorInput;
	}

	public void setPriorInput(LetterType priorInput) {
		this._priorInput = priorInput;
	}	
}
