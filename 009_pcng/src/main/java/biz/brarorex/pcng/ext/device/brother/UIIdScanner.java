/*
 * IO object that asks for a card scan under the fixed id CardInput. The constructor cuts the title
 * to a per-screen width, wraps the message to a per-screen width and escapes all three texts.
 * getBody therefore appends the stored label unchanged.
 */
package biz.brarorex.pcng.ext.device.brother;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.WordUtils;

/**
 * IO object that prompts the user to scan a card. Title and label widths
 * depend on the device screen type.
 * 
 */
public class UIIdScanner extends IOObject {
  private String _label;

  /**
   * Both width tables are filled once when the class loads, and each maps the same four screen
   * types.
   */
  private static Map<DevScreenType, Integer> _titleWidth = initTitleWidth();

  private static Map<DevScreenType, Integer> _labelWidth = initLabelWidth();
   
  private static Map<DevScreenType, Integer> initTitleWidth() {
    Map<DevScreenType, Integer> map = new HashMap<DevScreenType, Integer>();
    map.put(DevScreenType.TOUCHPANEL, 34);
    map.put(DevScreenType.LCD5LINE, 22);
    map.put(DevScreenType.LCDWIDE, 30);
    map.put(DevScreenType.BASELINE, 22);
    return map;
  }
  
  private static Map<DevScreenType, Integer> initLabelWidth() {
    Map<DevScreenType, Integer> map = new HashMap<DevScreenType, Integer>();
    map.put(DevScreenType.TOUCHPANEL, 34);
    map.put(DevScreenType.LCD5LINE, 20);
    map.put(DevScreenType.LCDWIDE, 28);
    map.put(DevScreenType.BASELINE, 20);
    return map;
  }
  
  private static Integer getTitleWidth(DevScreenType screenType) {
    // A null screen type falls back to the BASELINE widths: 22 for the title and 20 for the label.
    if (screenType == null) {
      return _titleWidth.get(DevScreenType.BASELINE);
    } else {
      return _titleWidth.get(screenType);
    }
  }

  private static Integer getLabelWidth(DevScreenType screenType) {
    if (screenType == null) {
      return _labelWidth.get(DevScreenType.BASELINE);
    } else {
      return _labelWidth.get(screenType);
    }
  }

  
  public UIIdScanner(String title, String description, String msg, DevScreenType screenType) {
    // The title is cut before it is escaped. A 30-character title stays whole on LCDWIDE but is
    // cut to 22 characters on LCD5LINE.
    super(Helper.escapeHtml(title.substring(0, Math.min(title.length(), getTitleWidth(screenType)))), Helper.escapeHtml(description));
    // Wrapping runs before escaping, so the width counts raw characters.
    _label = Helper.escapeHtml(WordUtils.wrap(msg, getLabelWidth(screenType)));
  }

  public String getBody() {
    StringBuilder sb = new StringBuilder();
    sb.append("<IdScanner id=\"CardInput\">");
    sb.append("<Label>");
    sb.append(_label);
    sb.append("</Label>\n");
    sb.append("</IdScanner>");
    return sb.toString();
  }
}
