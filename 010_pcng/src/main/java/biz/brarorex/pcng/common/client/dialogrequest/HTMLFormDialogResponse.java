package biz.brarorex.pcng.common.client.dialogrequest;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The answer to an HTML form dialog: the button pressed and the form's values by field name,
 * under "formData".
 */
public class HTMLFormDialogResponse extends MessageDialogResponse
{
    private static final String FIELD_FORM_DATA = "formData";

    private final Map<String, String> _formData = new LinkedHashMap<>();

    public HTMLFormDialogResponse(final String selectedButton, final Map<String, String> formData)
    {
        super(selectedButton);
        _formData.putAll(formData);
    }

    /**
     * The form data may arrive as any map (a Hashtable over XML-RPC, another map from the web
     * client); values are taken as their string form.
     */
    public HTMLFormDialogResponse(final Hashtable<String, Object> data)
    {
        super(data);
        Object formData = data.get(FIELD_FORM_DATA);
        if (formData instanceof Map<?, ?> map)
        {
            for (Map.Entry<?, ?> e : map.entrySet())
            {
                if (e.getKey() != null && e.getValue() != null)
                {
                    _formData.put(e.getKey().toString(), e.getValue().toString());
                }
            }
        }
    }

    @Override
    protected void saveIntoHashtable(final Hashtable<String, Object> data)
    {
        super.saveIntoHashtable(data);
        data.put(FIELD_FORM_DATA, new Hashtable<String, Object>(_formData));
    }

    public Map<String, String> getFormData()
    {
        return _formData;
    }
}
