/*
 * Holds one operation button (type, label and an optional action) and renders it as an Op element
 * with a nested Label.
 */
package biz.brarorex.pcng.ext.device.brother;

import org.apache.commons.lang.StringUtils;

public class UIOperation
{
	// Operation type
	private String _type;
	
	// Action and UI label
	private String _action;
	private String _label;
	
	public UIOperation(final String type, final String label, final String action)
	{
		_type = type;
		// The action is escaped once here, so toXML writes it as stored.
		_action = Helper.escapeHtml(action);
		_label = label;
	}
	
	public String toXML()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("<Op type=\"");
		sb.append(_type);
		sb.append("\"");
		
		// isEmpty covers both null and empty, and in either case the action attribute is left out.
		if(!StringUtils.isEmpty(_action))
		{
			sb.append(" action=\"");
			sb.append(_action);
			sb.append("\"");
		}
		
		sb.append(">\n");
		
		sb.append("<Label>");
        sb.append(_label);
        sb.append("</Label>\n");
        
        sb.append("</Op>\n");
        
        return sb.toString();
	}	
}
