/*
 * IO object that shows a text message. Both constructors cut the title to a per-screen width and
 * escape the title and description. The message is stored unescaped. It is wrapped to a per-screen
 * width by default, or left as given when the second constructor receives doWrap false.
 */
package biz.brarorex.pcng.ext.device.brother;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.WordUtils;

/**
 * IO object that displays a message. Title and message widths depend on the
 * device screen type.
 * 
 */
public class UIMessage extends IOObject {
  private String _message;

  /**
   * The width tables are built once at class load. Title widths match those of the other controls
   * here. Message widths are 2 characters smaller on every screen type except TOUCHPANEL, where
   * both are 34.
   */
  private static Map<DevScreenType, Integer> _titleWidth = initTitleWidth();

  private static Map<DevScreenType, Integer> _messageWidth = initMessageWidth();
   
  private static Map<DevScreenType, Integer> initTitleWidth() {
    Map<DevScreenType, Integer> map = new HashMap<DevScreenType, Integer>();
    map.put(DevScreenType.TOUCHPANEL, 34);
    map.put(DevScreenType.LCD5LINE, 22);
    map.put(DevScreenType.LCDWIDE, 30);
    map.put(DevScreenType.BASELINE, 22);
    return map;
  }
  
  private static Map<DevScreenType, Integer> initMessageWidth() {
    Map<DevScreenType, Integer> map = new HashMap<DevScreenType, Integer>();
    map.put(DevScreenType.TOUCHPANEL, 34);
    map.put(DevScreenType.LCD5LINE, 20);
    map.put(DevScreenType.LCDWIDE, 28);
    map.put(DevScreenType.BASELINE, 20);    
    return map;
  }
  
  private static Integer getTitleWidth(DevScreenType screenType) {
    if (screenType == null) {
      return _titleWidth.get(DevScreenType.BASELINE);
    } else {
      return _titleWidth.get(screenType);    
    }
  }
  
  public static Integer getMessageWidth(DevScreenType screenType) {
    // A null screen type uses BASELINE, which gives a message width of 20.
    if (screenType == null) {
      return _messageWidth.get(DevScreenType.BASELINE);
    } else {
      return _messageWidth.get(screenType);    
    }
  }
  
  public UIMessage(String title, String description, String msg, DevScreenType screenType) {
    super(Helper.escapeHtml(title.substring(0, Math.min(title.length(), getTitleWidth(screenType)))), Helper.escapeHtml(description));
    // WordUtils.wrap breaks the message at spaces into lines no longer than the width, but it does
    // not split a word that is longer than the width. On LCDWIDE, a 40-character sentence becomes
    // lines of at most 28 characters.
    _message = WordUtils.wrap(msg, getMessageWidth(screenType));
  }

  public UIMessage(String title, String description, String msg, DevScreenType screenType, boolean doWrap) {
    super(Helper.escapeHtml(title.substring(0, Math.min(title.length(), getTitleWidth(screenType)))), Helper.escapeHtml(description));
    if (doWrap) {
      _message = WordUtils.wrap(msg, getMessageWidth(screenType));
    } else {
      // Unwrapped text keeps its own line breaks and length, whatever the screen width.
      _message = msg;
    }
    
  }
  
  /**
   * The message is escaped when appended; the title and description were escaped in the
   * constructor.
   */
  public String getBody() {
    StringBuilder sb = new StringBuilder();
    sb.append("<Message>");
    sb.append(Helper.escapeHtml(_message));
    sb.append("</Message>\n");
    return sb.toString();
  }
}
