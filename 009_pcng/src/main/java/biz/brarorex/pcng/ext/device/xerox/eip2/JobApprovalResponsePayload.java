/*
 * Builds the XML string sent back to the device for a job approval: a UTF-16 declaration, the root
 * element with its namespace attributes, the proceed state and job token, then an optional
 * informational screen block. The outer payload hands that block to the nested screen-info class,
 * so the whole reply is assembled in one pass as one flat string.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

public class JobApprovalResponsePayload {

	private static final String HEADER = "<?xml version=\"1.0\" encoding=\"utf-16\"?>";

	private static final String NAMESPACES = "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
			+ "xmlns=\"http://www.xerox.com/webservices/JobLimitsDeviceClient/1\">";

	/**
	 * The constant name is written verbatim between the ProceedState tags by StringBuilder.append,
	 * so renaming a constant changes the XML that is emitted.
	 */
	public enum ProceedState {
		Release, Hold, Reject
	}

	private ProceedState _proceedStateField;

	private String _jobTokenChar16Field;

	private InformationalScreenInfo _informationalScreenInfoField;

	public JobApprovalResponsePayload(ProceedState proceed, String token, InformationalScreenInfo info) {
		_proceedStateField = proceed;
		_jobTokenChar16Field = token;
		_informationalScreenInfoField = info;
	}

	public String toXML() {
		StringBuilder sb = new StringBuilder();

		sb.append(HEADER);
		sb.append("<JobApprovalResponsePayload ");
		sb.append(NAMESPACES);

		sb.append("<ProceedState>");
		sb.append(_proceedStateField);
		sb.append("</ProceedState>");
		sb.append("<JobToken_Char16>");
		sb.append(_jobTokenChar16Field);
		sb.append("</JobToken_Char16>");
		// With a null screen info no InformationalScreenInfo element is written at all, so the
		// root holds only the state and the token.
		if (_informationalScreenInfoField != null) {
			sb.append(_informationalScreenInfoField.toXML());
		}

		sb.append("</JobApprovalResponsePayload>");

		return sb.toString();
	}

	public static class InformationalScreenInfo {

		private String _informationScreenTitleTextField;
		private String _informationScreenBodyTextField;

		public InformationalScreenInfo(String titleTextField, String bodyTextField) {
			_informationScreenTitleTextField = titleTextField;
			_informationScreenBodyTextField = bodyTextField;
		}

		public String toXML() {
			StringBuilder sb = new StringBuilder();

			sb.append("<InformationalScreenInfo>");

			sb.append("<InformationScreenTitleText>");
			sb.append(_informationScreenTitleTextField);
			sb.append("</InformationScreenTitleText>");
			sb.append("<InformationScreenBodyText>");
			sb.append(_informationScreenBodyTextField);
			sb.append("</InformationScreenBodyText>");

			sb.append("</InformationalScreenInfo>");

			return sb.toString();
		}
	}
}
