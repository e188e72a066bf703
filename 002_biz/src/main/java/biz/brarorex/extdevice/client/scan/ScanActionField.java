package biz.brarorex.extdevice.client.scan;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

/**
 * Scan Action Field information used to represent a field displayed to the
 * user on the Scan Action information screen (eg. Username, Description,
 * Scan File Characteristics).
 */
public class ScanActionField implements Serializable {
    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private static final String CAN_EDIT = "canEdit";
    private static final String ID = "id";
    private static final String LABEL = "label";
    private static final String VALUE = "value";

    // map used to store this object as per the external device API
    private final Map fieldDetails = new Hashtable();

    /**
     * Creates a structured instance from a set of field details.
     * Field details are usually sent by the server. They are usually in
     * a format similar to that:
     * {"label"="Description", "value" = "Scan (1)",
     * "id" = "description", "canEdit" = true}
     * @param fieldDetails used to construct this field.
     */
    public ScanActionField(Map fieldDetails) {
        // A Hashtable rejects null, so a null key or value in the given map throws
        // NullPointerException. Later changes to the caller's map do not affect this field.
        this.fieldDetails.putAll(fieldDetails);
    }

    public boolean isEditable() {
        // Only a Boolean TRUE counts as editable.
        return Boolean.TRUE.equals(fieldDetails.get(CAN_EDIT));
    }

    public String getId() {
        return (String)fieldDetails.get(ID);
    }

    public String getLabel() {
        return (String)fieldDetails.get(LABEL);
    }

    public String getValue() {
        return (String)fieldDetails.get(VALUE);
    }

    public void setValue(String value) {
        // A null value throws NullPointerException because the backing map is a Hashtable.
        fieldDetails.put(VALUE, value);
    }

    /**
     * Return the fields in the format that is consistent with the external
     * device API.
     * @return the fields in external device API format
     */
    public Map getFieldDetails() {
        // A copy is returned, so callers cannot change this field through it.
        return new Hashtable(fieldDetails);
    }
}
