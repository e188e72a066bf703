// Stand-in for the vendor's com.xerox.webservices.office.smart_auth._1 type NumericPromptType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.smart_auth._1;

/**
 * Unlike JAXB-generated classes, this stub has no setter for defaultValue, so callers can only
 * read it from an unmarshalled reply.
 */
public class NumericPromptType
{
    private Object defaultValue;
    private String fieldID;
    private String fieldName;
    private boolean maskInput;
    private String shortMessage;
    private String text;
    private String windowTitle;

    public NumericPromptType()
    {
    }

    public Object getDefaultValue()
    {
        return defaultValue;
    }

    public String getFieldID()
    {
        return fieldID;
    }

    public void setFieldID(String value)
    {
        this.fieldID = value;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public void setFieldName(String value)
    {
        this.fieldName = value;
    }

    public boolean isMaskInput()
    {
        return maskInput;
    }

    public void setMaskInput(boolean value)
    {
        this.maskInput = value;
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
