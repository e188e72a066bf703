package biz.brarorex.pcng.ext.device.brother;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The LinkControl provides a vertical list of links on a device screen. Each
 * link is represented by a text label and an 'href' callback. <br>
 * Title and item label lengths are truncated to widths that depend on the
 * device screen type.
 * 
 */
public class UILinkControl extends UIScreen {

  /**
   * A single link item with a text label and an href callback.
   * 
   */
  private class UILink {
    private String _href;

    private String _label;

    public UILink(String href, String text) {
      _href = href;
      _label = text;
    }

    public String toXML() {
      StringBuilder sb = new StringBuilder();
      sb.append("<LinkItem href=\"");
      sb.append(Helper.escapeHtmlAndUrl(_href));
      sb.append("\">\n");
      sb.append("<Label>");
      // Truncation happens at render time, using the screen type of the enclosing control; for
      // example, a 30-character label on LCDWIDE keeps 26 characters.
      sb.append(Helper.escapeHtml(_label.substring(0, Math.min(_label.length(), getItemWidth(_screenType)))));
      sb.append("</Label>\n");
      sb.append("</LinkItem>\n");
      return sb.toString();
    }
  }

  private String _description;

  private List<UILink> _items;

  private DevScreenType _screenType;

  public UILinkControl(String title, String description, DevScreenType screenType) {
    // The static width maps are filled during class initialisation, before this runs, even though
    // they are declared below. The title is truncated and then escaped here, with a null screen type
    // using the BASELINE width of 22.
    super(Helper.escapeHtml(title.substring(0, Math.min(title.length(), getTitleWidth(screenType)))));
    _description = description;
    _items = new ArrayList<UILink>();
    _screenType = screenType;
  }

  private static Map<DevScreenType, Integer> _titleWidth = initTitleWidth();

  private static Map<DevScreenType, Integer> _itemWidth = initItemWidth();

  private static Map<DevScreenType, Integer> initTitleWidth() {
    Map<DevScreenType, Integer> map = new HashMap<DevScreenType, Integer>();
    map.put(DevScreenType.TOUCHPANEL, 34);
    map.put(DevScreenType.LCD5LINE, 22);
    map.put(DevScreenType.LCDWIDE, 30);
    map.put(DevScreenType.BASELINE, 22);
    return map;
  }
  
  private static Map<DevScreenType, Integer> initItemWidth() {
    Map<DevScreenType, Integer> map = new HashMap<DevScreenType, Integer>();
    map.put(DevScreenType.TOUCHPANEL, 41);
    map.put(DevScreenType.LCD5LINE, 20);
    map.put(DevScreenType.LCDWIDE, 26);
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
  
  /**
   * Public so that UILink can size its labels; a null screen type falls back to the BASELINE width
   * of 20.
   */
  public static Integer getItemWidth(DevScreenType screenType) {
    if (screenType == null) {
      return _itemWidth.get(DevScreenType.BASELINE);
    } else {
      return _itemWidth.get(screenType);    
    }
  }
  
  public String getBody() {
    StringBuilder sb = new StringBuilder();
    sb.append("<LinkScreen>\n");
    sb.append("<Description>" + Helper.escapeHtml(_description) + "</Description>\n");
    sb.append("<LinkControl>\n");
    for (UILink item : _items) {
      sb.append(item.toXML());
    }
    sb.append("</LinkControl>\n");
    sb.append("</LinkScreen>\n");
    return sb.toString();
  }

  /**
   * Links are rendered in the order they are added, and their labels are truncated only at render
   * time.
   */
  public void addLink(String href, String text) {
    UILink link = new UILink(href, text);
    _items.add(link);
  }
}
