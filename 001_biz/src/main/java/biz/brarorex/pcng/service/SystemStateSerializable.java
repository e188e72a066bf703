/*
 * Lets a component save and restore its own state under a name through Java object streams.
 * Restoring also declares ClassNotFoundException.
 */
package biz.brarorex.pcng.service;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public interface SystemStateSerializable {
    public String getStateName();

    public void saveState(ObjectOutputStream out) throws IOException;

    public void restoreState(ObjectInputStream in) throws IOException, ClassNotFoundException;
}
