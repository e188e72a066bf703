/*
 * Extends the message dialog with a list of choices that travels under "choices" beside the
 * message and buttons. The list's label and preselection come from the script's options, and the
 * client's answer is read back as a ChoiceDialogResponse.
 */
package biz.brarorex.pcng.common.client.dialogrequest;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * A message with a drop-down list of choices. The optional arguments "fieldLabel" and
 * "defaultChoice" set the list's label and the preselected choice.
 */
public class ChoiceDialogRequest extends MessageDialogRequest
{
    /**
     * ClientDialogRequest.createFromHashtable matches this name to rebuild this class, so it must
     * differ from the other request types' names.
     */
    static final String TYPE = "choice";

    private static final String FIELD_CHOICES = "choices";

    private static final String OPTION_FIELD_LABEL = "fieldLabel";
    private static final String OPTION_DEFAULT_CHOICE = "defaultChoice";

    private final Vector<String> _choices;

    public ChoiceDialogRequest(final String uniqueID, final Map<String, Object> options, final String message,
            final Vector<String> choices, final String[] buttons)
    {
        super(uniqueID, options, message, buttons);
        _choices = choices;
    }

    @SuppressWarnings("unchecked")
    protected ChoiceDialogRequest(final Hashtable<String, Object> data)
    {
        super(data);
        // The base constructors have already read the ID, options, message and buttons. The
        // choices Vector is taken from the table as it stands, without checking its elements.
        _choices = (Vector<String>) data.get(FIELD_CHOICES);
    }

    @Override
    protected String getType()
    {
        return TYPE;
    }

    @Override
    protected void saveIntoHashtable(final Hashtable<String, Object> data)
    {
        // The parent writes the message and buttons before the choices are added, so one table
        // holds every field.
        super.saveIntoHashtable(data);
        data.put(FIELD_CHOICES, _choices);
    }

    @Override
    public ClientDialogResponse parseResponse(final Hashtable<String, Object> data)
    {
        return new ChoiceDialogResponse(data);
    }

    public Vector<String> getChoices()
    {
        return _choices;
    }

    public String getFieldLabel()
    {
        return getOption(OPTION_FIELD_LABEL);
    }

    /**
     * Never null; "" when not given.
     */
    public String getDefaultChoice()
    {
        return getOption(OPTION_DEFAULT_CHOICE);
    }
}
