/*
 * Collects screen objects and writes each object's XML, in the order added, inside an IoScreen
 * element.
 */
package biz.brarorex.pcng.ext.device.brother;

import java.util.ArrayList;
import java.util.List;

public class IOScreen extends UIScreen {

    private final List<IOObject> _ioObjects;

    public IOScreen(String title, Integer timeoutSecs) {
        super(title, timeoutSecs);

        this._ioObjects = new ArrayList<IOObject>();
    }

    public void addObject(IOObject object) {
        this._ioObjects.add(object);
    }

    public String getBody() {
        StringBuilder str = new StringBuilder();

        str.append("<IoScreen>\n");

        // With no objects added, the body is just the opening and closing IoScreen tags.
        for (IOObject obj : _ioObjects) {
            str.append(obj.toXML());
        }

        str.append("</IoScreen>\n");

        return str.toString();
    }
}
