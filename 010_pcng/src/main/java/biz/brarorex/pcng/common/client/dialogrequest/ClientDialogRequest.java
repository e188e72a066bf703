package biz.brarorex.pcng.common.client.dialogrequest;

import java.util.Hashtable;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A dialog a print script asks the user's client to show. It travels as a Hashtable holding its
 * type name, its unique ID and the script's optional arguments; each subclass adds its own fields.
 * The server reads the client's answer back with parseResponse.
 */
public abstract class ClientDialogRequest
{
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_UNIQUE_ID = "unique-id";
    private static final String FIELD_OPTIONS = "options";

    private final String _uniqueID;

    /**
     * The script's optional arguments, with every value as its string form.
     */
    private final Hashtable<String, Object> _options = new Hashtable<>();

    protected ClientDialogRequest(final String uniqueID, final Map<String, Object> options)
    {
        _uniqueID = uniqueID;
        for (Map.Entry<String, Object> e : options.entrySet())
        {
            if (e.getKey() != null && e.getValue() != null)
            {
                _options.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected ClientDialogRequest(final Hashtable<String, Object> data)
    {
        _uniqueID = (String) data.get(FIELD_UNIQUE_ID);
        Hashtable<String, Object> options = (Hashtable<String, Object>) data.get(FIELD_OPTIONS);
        if (options != null)
        {
            _options.putAll(options);
        }
    }

    /**
     * Builds the request of the type named in the table, or returns null for a type this side
     * does not know.
     */
    @Nullable
    public static ClientDialogRequest createFromHashtable(final Hashtable<String, Object> data)
    {
        String type = (String) data.get(FIELD_TYPE);
        if (MessageDialogRequest.TYPE.equals(type))
        {
            return new MessageDialogRequest(data);
        }
        else if (TextDialogRequest.TYPE.equals(type))
        {
            return new TextDialogRequest(data);
        }
        else if (ChoiceDialogRequest.TYPE.equals(type))
        {
            return new ChoiceDialogRequest(data);
        }
        else if (HTMLFormDialogRequest.TYPE.equals(type))
        {
            return new HTMLFormDialogRequest(data);
        }
        return null;
    }

    public final Hashtable<String, Object> saveToHashtable()
    {
        final Hashtable<String, Object> data = new Hashtable<>();
        data.put(FIELD_TYPE, getType());
        data.put(FIELD_UNIQUE_ID, _uniqueID);
        data.put(FIELD_OPTIONS, _options);
        saveIntoHashtable(data);
        return data;
    }

    protected abstract String getType();

    protected abstract void saveIntoHashtable(Hashtable<String, Object> data);

    /**
     * Turns the client's answer into the response type matching this request.
     */
    public abstract ClientDialogResponse parseResponse(Hashtable<String, Object> data);

    public String getUniqueID()
    {
        return _uniqueID;
    }

    /**
     * The named optional argument, or "" when the script did not give it.
     */
    protected String getOption(final String name)
    {
        Object value = _options.get(name);
        return value != null ? value.toString() : "";
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[uniqueID=" + _uniqueID + ", options=" + _options + "]";
    }
}
