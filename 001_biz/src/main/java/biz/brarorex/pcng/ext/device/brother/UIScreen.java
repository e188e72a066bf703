/*
 * Base for device screen XML: toXML places a subclass body between a header and a closing UiScreen
 * tag. The header holds the title, an optional auto-transition timeout and the operations.
 * Operations are optional and are set through setSubmit, setBack and setSkip before rendering.
 */
package biz.brarorex.pcng.ext.device.brother;

public abstract class UIScreen {
	
	private String _title;
	private UIOperation _backOp;
	private UIOperation _submitOp;
	private UIOperation _skipOp;
	private final Integer _timeoutSecs;
	
	public UIScreen(String title, Integer timeoutSecs) {
		_title = title;
		_timeoutSecs = timeoutSecs;
	}
	
	public String getTitle() {
		return _title;
	}
	public void setTitle(String title) {
		_title = title;
	}
	
	/**
	 * Each setter replaces any earlier operation of the same kind.
	 */
	public void setSubmit(String label, String url) {
		_submitOp = new UIOperation("Submit", label, url);
	}
	public void setBack(String label, String url) {
		_backOp = new UIOperation("Back", label, url);
	}
	public void setSkip(String label, String url) {
		_skipOp = new UIOperation("Skip", label, url);
	}
	
	/**
	 * The title is written here without escaping. Operations always appear in Back, Submit, Skip
	 * order, whatever order they were set in, and a null timeout leaves out AutoTransition.
	 */
	public String getHeader() {
		
		StringBuilder sb = new StringBuilder();
		sb.append("<UiScreen infoLevel=\"Normal\">\n");
		sb.append("<Title>"); sb.append(_title); sb.append("</Title>\n");
		if (_timeoutSecs != null) {
			sb.append("<AutoTransition>"); sb.append(_timeoutSecs.intValue()); sb.append("</AutoTransition>\n"); 
		}
		sb.append("<Operations>\n");
		if (_backOp != null)
			sb.append(_backOp.toXML());
		if (_submitOp != null)
			sb.append(_submitOp.toXML());
		if (_skipOp != null) 
			sb.append(_skipOp.toXML());
		sb.append("</Operations>\n");

		return sb.toString();
	}
	
	public String getTrailer() {
		return "</UiScreen>\n";
	}
	
	public abstract String getBody();

	public String toXML() {
		return getHeader() + getBody() + getTrailer();
	}	
}
