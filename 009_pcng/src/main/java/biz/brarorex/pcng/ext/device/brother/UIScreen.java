/*
 * Base for a screen rendered as UiScreen XML. toXML joins the header, the subclass body and the
 * closing trailer, in that order. The header carries the title and whichever of the three
 * operation buttons have been set.
 */
package biz.brarorex.pcng.ext.device.brother;

public abstract class UIScreen
{
	// Screen title
	private String _title;
	
	// Operation button
	private UIOperation _backOp;
	private UIOperation _submitOp;
	private UIOperation _skipOp;
	
	public UIScreen(final String title)
	{
		_title = title;
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		this._title = title;
	}
	
	/**
	 * Each call replaces any earlier submit operation, so a screen holds at most one operation of
	 * each kind.
	 */
	public void setSubmit(final String label, final String action)
    {
        _submitOp = new UIOperation("Submit", label, action);
    }
    
    public void setBack(final String label, final String action)
    {
        _backOp = new UIOperation("Back", label, action);
    }
     
    public void setSkip(final String label, final String action)
    {
        _skipOp = new UIOperation("Skip", label, action);
    }

	/**
	 * The header leaves UiScreen open, and getTrailer supplies the closing tag.
	 */
	public String getHeader()
	{
		StringBuilder sb = new StringBuilder();								
		
        sb.append("<UiScreen infoLevel=\"Normal\">\n");
        sb.append("<Title>"); 
        sb.append(_title);    
        sb.append("</Title>\n");

        sb.append("<Operations>\n");

        // Buttons are written in the fixed order Back, Submit, Skip, whatever order the setters
        // ran in. Buttons that were never set are skipped.
        if (_backOp != null) {
            sb.append(_backOp.toXML());
        }

        if (_submitOp != null) {
            sb.append(_submitOp.toXML());
        }

        if (_skipOp != null) {
            sb.append(_skipOp.toXML());
        }

        sb.append("</Operations>\n");
		
        return sb.toString();
	}
	
	public String getTrailer()
	{
		return "</UiScreen>\n";
	}
		
	public abstract String getBody();
	
	public String toXML()
	{
				
		StringBuilder sb = new StringBuilder();
        sb.append(getHeader());
        sb.append(getBody());
        sb.append(getTrailer());
        		
        return sb.toString();
	}
}
