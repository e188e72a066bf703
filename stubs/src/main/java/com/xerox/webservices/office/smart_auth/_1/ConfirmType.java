// Stand-in for the vendor's com.xerox.webservices.office.smart_auth._1 type ConfirmType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.smart_auth._1;

public class ConfirmType
{
    private String fieldID;
    private String shortMessage;
    private String text;
    private String windowTitle;

    public ConfirmType()
    {
    }

    public String getFieldID()
    {
        return fieldID;
    }

    public void setFieldID(String value)
    {
        this.fieldID = value;
    }

    public String getShortMessage()
    {
        return shortMessage;
    }

    public void setShortMessage(String value)
    {
        this.shortMessage = value;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String value)
    {
        this.text = value;
    }

    public String getWindowTitle()
    {
        return windowTitle;
    }

    public void setWindowTitle(String value)
    {
        this.windowTitle = value;
    }
}
