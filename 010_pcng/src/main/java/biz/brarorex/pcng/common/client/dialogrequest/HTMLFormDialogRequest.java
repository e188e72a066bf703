package biz.brarorex.pcng.common.client.dialogrequest;

import java.util.Hashtable;
import java.util.Map;

/**
 * A dialog showing a script-supplied HTML form as its message. The answer carries the form's
 * field values.
 */
public class HTMLFormDialogRequest extends MessageDialogRequest
{
    static final String TYPE = "form";

    public HTMLFormDialogRequest(final String uniqueID, final Map<String, Object> options, final String htmlForm,
            final String[] buttons)
    {
        super(uniqueID, options, htmlForm, buttons);
    }

    protected HTMLFormDialogRequest(final Hashtable<String, Object> data)
    {
        super(data);
    }

    @Override
    protected String getType()
    {
        return TYPE;
    }

    @Override
    public ClientDialogResponse parseResponse(final Hashtable<String, Object> data)
    {
        return new HTMLFormDialogResponse(data);
    }
}
