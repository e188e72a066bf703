/*
 * Holds a dialog's message text and button names, which saveIntoHashtable writes under "message"
 * and "buttons" after the base fields. The title, description and job-details flag are read from
 * the script's options when asked for. The text and choice dialogs call this saveIntoHashtable
 * through super before adding their own fields, and the form dialog inherits it unchanged.
 */
package biz.brarorex.pcng.common.client.dialogrequest;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A message with one button per name. The optional arguments "dialogTitle", "dialogDesc" and
 * "hideJobDetails" set the dialog's title, its description and whether the job details are
 * hidden.
 */
public class MessageDialogRequest extends ClientDialogRequest
{
    /**
     * createFromHashtable matches this name to build this class.
     */
    static final String TYPE = "message";

    private static final String FIELD_MESSAGE = "message";
    private static final String FIELD_BUTTONS = "buttons";

    private static final String OPTION_DIALOG_TITLE = "dialogTitle";
    private static final String OPTION_DIALOG_DESC = "dialogDesc";
    private static final String OPTION_HIDE_JOB_DETAILS = "hideJobDetails";

    private final String _message;
    private final Vector<String> _buttons;

    public MessageDialogRequest(final String uniqueID, final Map<String, Object> options, final String message,
            final String[] buttons)
    {
        super(uniqueID, options);
        _message = message;
        // buttons must not be null. Their order is kept in the Vector.
        _buttons = new Vector<>(buttons.length);
        Collections.addAll(_buttons, buttons);
    }

    @SuppressWarnings("unchecked")
    protected MessageDialogRequest(final Hashtable<String, Object> data)
    {
        super(data);
        _message = (String) data.get(FIELD_MESSAGE);
        // The Vector from the table is kept itself, so getButtons returns that same object.
        _buttons = (Vector<String>) data.get(FIELD_BUTTONS);
    }

    @Override
    protected String getType()
    {
        return TYPE;
    }

    @Override
    protected void saveIntoHashtable(final Hashtable<String, Object> data)
    {
        data.put(FIELD_MESSAGE, _message);
        data.put(FIELD_BUTTONS, _buttons);
    }

    @Override
    public ClientDialogResponse parseResponse(final Hashtable<String, Object> data)
    {
        return new MessageDialogResponse(data);
    }

    public String getMessage()
    {
        return _message;
    }

    /**
     * The raw button names; the pressed one is sent back as given here.
     */
    public List<String> getButtons()
    {
        return _buttons;
    }

    public String getDialogTitle()
    {
        return getOption(OPTION_DIALOG_TITLE);
    }

    public String getDialogDescription()
    {
        return getOption(OPTION_DIALOG_DESC);
    }

    public boolean getHideJobDetails()
    {
        // parseBoolean gives true only for "true" in any case. A missing option (read as "") or
        // any other text gives false. A script's Boolean true was stored as "true" by the base
        // constructor, so it reads back as true.
        return Boolean.parseBoolean(getOption(OPTION_HIDE_JOB_DETAILS));
    }

    @Override
    public String toString()
    {
        return super.toString() + "[message=" + _message + ", buttons=" + _buttons + "]";
    }
}
