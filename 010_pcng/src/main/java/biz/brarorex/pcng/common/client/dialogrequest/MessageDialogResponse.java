/*
 * Records which button the user pressed and carries it in a table under "selected". The text,
 * choice and form answers extend it with their own fields.
 */
package biz.brarorex.pcng.common.client.dialogrequest;

import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

/**
 * The answer to a message dialog: the raw name of the button pressed, under "selected".
 */
public class MessageDialogResponse extends ClientDialogResponse
{
    private static final String FIELD_SELECTED = "selected";

    private final String _selectedButton;

    public MessageDialogResponse(final String selectedButton)
    {
        // A null button name becomes "", so getSelectedButton never returns null and the table put
        // never sees null.
        _selectedButton = StringUtils.defaultString(selectedButton);
    }

    public MessageDialogResponse(final Hashtable<String, Object> data)
    {
        super(data);
        _selectedButton = StringUtils.defaultString((String) data.get(FIELD_SELECTED));
    }

    @Override
    protected void saveIntoHashtable(final Hashtable<String, Object> data)
    {
        data.put(FIELD_SELECTED, _selectedButton);
    }

    public String getSelectedButton()
    {
        return _selectedButton;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[selected=" + _selectedButton + "]";
    }
}
