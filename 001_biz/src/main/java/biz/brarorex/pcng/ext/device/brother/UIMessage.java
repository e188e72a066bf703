/*
 * Builds a message body for a device screen, cutting the title and wrapping the message to widths
 * looked up per DevScreenType, with a null type falling back to BASELINE. The message is stored
 * unescaped and is escaped only when getBody renders it.
 */
package biz.brarorex.pcng.ext.device.brother;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.WordUtils;

public class UIMessage extends IOObject{
	
	private final String _message;
	
	private static final Map<DevScreenType,Integer> _titleWidth = initTitleWidth();
	private static final Map<DevScreenType,Integer> _messageWidth = initMessageWidth();

	private static Map<DevScreenType,Integer> initTitleWidth() {
		Map<DevScreenType,Integer> widthMap = new EnumMap<DevScreenType, Integer>(DevScreenType.class);
		widthMap.put(DevScreenType.TOUCHPANEL, 34);
		widthMap.put(DevScreenType.LCD5LINE, 22);
		widthMap.put(DevScreenType.LCDWIDE, 30);
		widthMap.put(DevScreenType.BASELINE, 22);
		return widthMap;
	}
	
	private static Map<DevScreenType,Integer> initMessageWidth() {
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
	
	/**
	 * Public, unlike the title lookup. The widths are 20 for BASELINE and LCD5LINE, 28 for LCDWIDE
	 * and 34 for TOUCHPANEL.
	 */
	public static Integer getMessageWidth(DevScreenType screenType) {
		return _messageWidth.get(Objects.requireNonNullElse(screenType, DevScreenType.BASELINE));
	}

	public UIMessage( String title, String desc, String message, DevScreenType screenType ) {
		// Always wraps the message. For example, "Your account balance is too low" at width 20
		// becomes "Your account balance" and "is too low" on separate lines. The title must not be
		// null, since substring is called on it.
		super( Helper.escapeHtml(title.substring(0, Math.min(title.length(), getTitleWidth(screenType)))), Helper.escapeHtml(desc) );
		// Wrap the message how we want it wrapped rather than letting the CMP do auto-wrap
		_message = WordUtils.wrap(message, getMessageWidth(screenType));
	}
	
	/**
	 * Same as the constructor above, except that with doWrap false the message is stored exactly
	 * as given.
	 */
	public UIMessage( String title, String desc, String message, DevScreenType screenType, boolean doWrap ) {
		super( Helper.escapeHtml(title.substring(0, Math.min(title.length(), getTitleWidth(screenType)))), Helper.escapeHtml(desc) );
		// only wrap if wrapping arg set
		if (doWrap) {
			_message = WordUtils.wrap(message, getMessageWidth(screenType));
		} else {
			_message = message;
		}
	}
	
	public String getBody() {
		// The stored message is escaped and inserted, including any newlines added by wrapping.
		return 	"<Message>" + Helper.escapeHtml(_message) + "</Message>\n";
	}
}
