/*
 * Base for dialog responses that serialize into a fresh Hashtable: saveToHashtable creates the
 * table and each subclass fills it by implementing saveIntoHashtable.
 */
package biz.brarorex.pcng.common.client.dialogrequest;

import java.util.Hashtable;

public abstract class ClientDialogResponse {
    public ClientDialogResponse() { }

    protected ClientDialogResponse(final Hashtable<String, Object> data) { }

    public final Hashtable<String, Object> saveToHashtable() {
        final Hashtable<String, Object> data = new Hashtable<String, Object>();
        saveIntoHashtable(data);
        return data;
    }

    protected abstract void saveIntoHashtable(Hashtable<String, Object> data);
}
