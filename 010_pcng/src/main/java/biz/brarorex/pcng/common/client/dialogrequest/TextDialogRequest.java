/*
 * Extends the message dialog with a text field. The masking flag travels under "masked", the label
 * and starting text come from the script's options, and the client's answer is read back as a
 * TextDialogResponse.
 */
package biz.brarorex.pcng.common.client.dialogrequest;

import java.util.Hashtable;
import java.util.Map;

/**
 * A message with a text field, masked for passwords. The optional arguments "fieldLabel" and
 * "defaultText" set the field's label and its starting text.
 */
public class TextDialogRequest extends MessageDialogRequest
{
    /**
     * createFromHashtable matches this name to rebuild this class.
     */
    static final String TYPE = "text";

    private static final String FIELD_MASKED = "masked";

    private static final String OPTION_FIELD_LABEL = "fieldLabel";
    private static final String OPTION_DEFAULT_TEXT = "defaultText";

    private final boolean _masked;

    public TextDialogRequest(final String uniqueID, final Map<String, Object> options, final String message,
            final boolean masked, final String[] buttons)
    {
        super(uniqueID, options, message, buttons);
        _masked = masked;
    }

    protected TextDialogRequest(final Hashtable<String, Object> data)
    {
        super(data);
        // Only a Boolean TRUE counts. A missing key, the string "true" or any other value gives
        // false.
        _masked = Boolean.TRUE.equals(data.get(FIELD_MASKED));
    }

    @Override
    protected String getType()
    {
        return TYPE;
    }

    @Override
    protected void saveIntoHashtable(final Hashtable<String, Object> data)
    {
        super.saveIntoHashtable(data);
        // The flag is autoboxed to a Boolean, the form the reading constructor expects. It is
        // added after the parent's message and buttons.
        data.put(FIELD_MASKED, _masked);
    }

    @Override
    public ClientDialogResponse parseResponse(final Hashtable<String, Object> data)
    {
        return new TextDialogResponse(data);
    }

    public boolean isMasked()
    {
        return _masked;
    }

    public String getFieldLabel()
    {
        return getOption(OPTION_FIELD_LABEL);
    }

    /**
     * Never null; "" when not given.
     */
    public String getDefaultText()
    {
        return getOption(OPTION_DEFAULT_TEXT);
    }
}
