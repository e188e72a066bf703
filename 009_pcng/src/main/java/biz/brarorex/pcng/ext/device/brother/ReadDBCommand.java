/*
 * Builds the body of a ReadDb command: one ReadDbProfile per requested key, in the order added,
 * then the acknowledgement URL given at construction. SerioCommand.toXML wraps this body in the
 * shared header and trailer.
 */
package biz.brarorex.pcng.ext.device.brother;

import java.util.ArrayList;
import java.util.List;

/**
 * The ReadDb command reads the values of the listed keys from the device.
 * 
 */
public class ReadDBCommand extends SerioCommand {
  public final static String SNMP_DEVICE_DESC_OID = "1.3.6.1.2.1.25.3.2.1.3.1";

  private String _finURL;

  private List<String> _profileList;

  public ReadDBCommand(String finURL) {
    _finURL = finURL;
    _profileList = new ArrayList<String>();
  }

  public void addDeviceDesc() {
    // Each call appends the key again, so calling this twice lists the key twice.
    _profileList.add(SNMP_DEVICE_DESC_OID);
  }

  private String getProfileListBody() {
    StringBuilder sb = new StringBuilder();
    for (String key : _profileList) {
      sb.append("<ReadDbProfile>\n");
      sb.append("<Key>");
      sb.append(key);
      sb.append("</Key>\n");
      sb.append("</ReadDbProfile>\n");
    }
    return sb.toString();
  }

  public String getBody() {
    StringBuilder sb = new StringBuilder();
    sb.append("<ReadDb>\n");
    sb.append("<ReadDbProfiles>\n");
    // With no keys added, ReadDbProfiles is written with nothing inside it.
    sb.append(getProfileListBody());
    sb.append("</ReadDbProfiles>\n");
    sb.append("<JobFinAckUrl>" + _finURL + "</JobFinAckUrl>\n");
    sb.append("</ReadDb>\n");
    return sb.toString();
  }
}
