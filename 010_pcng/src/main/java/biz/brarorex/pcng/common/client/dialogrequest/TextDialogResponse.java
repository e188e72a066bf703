/*
 * Adds the entered text to the message dialog's answer, whether the answer is built on the server
 * or read from the client's table.
 */
package biz.brarorex.pcng.common.client.dialogrequest;

import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

/**
 * The answer to a text dialog: the button pressed and the text entered, under "text".
 */
public class TextDialogResponse extends MessageDialogResponse
{
    private static final String FIELD_TEXT = "text";

    private final String _text;

    public TextDialogResponse(final String selectedButton, final String text)
    {
        super(selectedButton);
        // A null text becomes "", so getText never returns null and the table never gets a null
        // value.
        _text = StringUtils.defaultString(text);
    }

    public TextDialogResponse(final Hashtable<String, Object> data)
    {
        super(data);
        _text = StringUtils.defaultString((String) data.get(FIELD_TEXT));
    }

    @Override
    protected void saveIntoHashtable(final Hashtable<String, Object> data)
    {
        super.saveIntoHashtable(data);
        data.put(FIELD_TEXT, _text);
    }

    public String getText()
    {
        return _text;
    }
}
