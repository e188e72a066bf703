/*
 * Screen whose body is an IoScreen element holding the XML of each added IO object, in the order
 * they were added. The title goes to UIScreen.
 */
package biz.brarorex.pcng.ext.device.brother;

import java.util.ArrayList;
import java.util.List;

//
// Represents a screen made up of a list of IO objects.
//
public class IOScreen extends UIScreen {
  private List<IOObject> _ioObjects;

  public IOScreen(String title) {
    super(title);
    // The list starts empty, so a screen with no objects renders an empty IoScreen element.
    _ioObjects = new ArrayList<IOObject>();
  }

  public void addObject(IOObject object) {
    _ioObjects.add(object);
  }

  public String getBody() {
    StringBuilder sb = new StringBuilder();
    sb.append("<IoScreen>\n");
    for (IOObject obj : _ioObjects) {
      sb.append(obj.toXML());
    }
    sb.append("</IoScreen>\n");
    return sb.toString();
  }
}
