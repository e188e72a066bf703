/*
 * Builds a ReadDb command body in which each key queued by addDeviceDesc becomes one ReadDbProfile
 * entry and the finish URL goes into JobFinAckUrl; SerioCommand.toXML adds the envelope around it.
 */
package biz.brarorex.pcng.ext.device.brother;

import java.util.ArrayList;
import java.util.List;

public class ReadDBCommand extends SerioCommand {
	
	// Device description MIB entry
	public static final String SNMP_DEVICE_DESC_OID = "1.3.6.1.2.1.25.3.2.1.3.1";
		
	private final String _finURL;
	private final List<String> _profileList;
	
	public ReadDBCommand(String finURL) {
		_finURL = finURL;
		_profileList = new ArrayList<String>();
	}
	
	/**
	 * Each call appends another copy of the key, so repeated calls produce duplicate profiles.
	 */
	public void addDeviceDesc() {
		_profileList.add(ReadDBCommand.SNMP_DEVICE_DESC_OID);
	}
	
	private String getProfileListBody() {
		StringBuilder sb = new StringBuilder();
		// With no keys queued, ReadDbProfiles is emitted empty.
		for (String key : _profileList) {
			sb.append("<ReadDbProfile>\n");
			sb.append("<Key>"); sb.append(key); sb.append("</Key>\n");
			sb.append("</ReadDbProfile>\n");
		}
		return sb.toString();
	}
	
	public String getBody() {
		return "<ReadDb>\n" +
			   "<ReadDbProfiles>\n" +
			   getProfileListBody() +
			   "</ReadDbProfiles>\n" +
			   "<JobFinAckUrl>" + _finURL + "</JobFinAckUrl>\n" +
			   "</ReadDb>\n";
	}

}
