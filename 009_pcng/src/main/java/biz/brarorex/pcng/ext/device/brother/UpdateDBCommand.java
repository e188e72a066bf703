/*
 * Builds an UpdateDb command body. It writes a DataList with one Mib element for each stored
 * key/value pair, followed by the JobFinAckUrl element. Callers add pairs through addKeyValue or
 * the two page-limit helpers before getBody runs.
 */
package biz.brarorex.pcng.ext.device.brother;

import java.util.HashMap;
import java.util.Map;

/**
 * Command to update the device DB with MIB values and
 * the job finish ACK url
 *
 */
public class UpdateDBCommand extends SerioCommand
{
	public static final String SNMP_PAGE_LIMIT_ENABLE_OID = "1.3.6.1.4.1.2435.2.4.3.2435.5.33.7.1.0";
	public static final String SNMP_PAGE_LIMIT_MAX_OID = "1.3.6.1.4.1.2435.2.4.3.2435.5.33.7.2.0";
		
	// Job finish ACK URL;
	private String _finURL;
	
	// MIB key/value pairs to update
	private Map<String, String> _dataList;
		
	
	public UpdateDBCommand(final String finURL)
	{
		this._finURL = finURL;
		
		this._dataList = new HashMap<String, String>();
	}
	
	public void addKeyValue(final String key, final String value)
	{
		// Keys are unique in the map, so adding a key again replaces its earlier value. The
		// page-limit helpers write into this same map.
		_dataList.put(key, value);
	}
	
	public void addPageLimitEnable(final boolean value)
	{
		// The boolean is sent as "1" or "0".
		_dataList.put(SNMP_PAGE_LIMIT_ENABLE_OID, value ? "1" : "0");
	}
	
	public void addPageLimitMax(final long max)
	{
		_dataList.put(SNMP_PAGE_LIMIT_MAX_OID, String.valueOf(max));
	}
	
	private String getMibListBody()
	{
		StringBuilder sb = new StringBuilder();
		
		// HashMap iteration order is undefined, so Mib entries may appear in any order.
		for(String key : _dataList.keySet())
		{
			final String value = _dataList.get(key);
			
			sb.append("<Mib>\n");
        
	        sb.append("<Key>");
	        sb.append(key);
	        sb.append("</Key>\n");
	        
	        sb.append("<Value>");
	        sb.append(value);
	        sb.append("</Value>\n");
	        
	        sb.append("</Mib>\n");
		}
		
		return sb.toString();
	}

	@Override
	public String getBody() {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("<UpdateDb>\n");
		
		sb.append("<DataList>\n");
		sb.append(getMibListBody());
		sb.append("</DataList>\n");
		
		// The URL from the constructor is written as given.
		sb.append("<JobFinAckUrl>" + _finURL + "</JobFinAckUrl>\n");
        sb.append("</UpdateDb>\n");
		
		return sb.toString();
	}
		
}
