/*
 * Adds the chosen item to the message dialog's answer, whether the answer is built on the server
 * or read from the client's table.
 */
package biz.brarorex.pcng.common.client.dialogrequest;

import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

/**
 * The answer to a choice dialog: the button pressed and the item chosen, under "choice".
 */
public class ChoiceDialogResponse extends MessageDialogResponse
{
    private static final String FIELD_CHOICE = "choice";

    private final String _choice;

    public ChoiceDialogResponse(final String selectedButton, final String choice)
    {
        super(selectedButton);
        // defaultString turns a null choice into "", so getChoice never returns null and
        // saveIntoHashtable never puts null into the table.
        _choice = StringUtils.defaultString(choice);
    }

    public ChoiceDialogResponse(final Hashtable<String, Object> data)
    {
        super(data);
        _choice = StringUtils.defaultString((String) data.get(FIELD_CHOICE));
    }

    @Override
    protected void saveIntoHashtable(final Hashtable<String, Object> data)
    {
        super.saveIntoHashtable(data);
        data.put(FIELD_CHOICE, _choice);
    }

    public String getChoice()
    {
        return _choice;
    }
}
