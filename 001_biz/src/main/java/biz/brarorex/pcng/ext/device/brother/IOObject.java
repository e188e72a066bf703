/*
 * Base for screen objects that are written as IoObject XML: a header with title and description, a
 * subclass body, and a closing trailer.
 */
package biz.brarorex.pcng.ext.device.brother;

abstract class IOObject {

    private final String _title;
    private final String _description;

    public IOObject(String title, String desc) {
        this._title = title;
        this._description = desc;
    }

    public String getHeader() {
        StringBuilder str = new StringBuilder();

        // The header leaves IoObject open, so the body written next ends up inside it.
        str.append("<IoObject>\n");

        str.append("<Title>");
        str.append(_title);
        str.append("</Title>\n");

        str.append("<Description>");
        str.append(_description);
        str.append("</Description>\n");

        return str.toString();
    }

    public String getTrailer() {
        return "</IoObject>\n";
    }

    public abstract String getBody();

    public String toXML() {
        // The order matters: the trailer closes the element that the header opened. Title and
        // description are written as given.
        return getHeader() + getBody() + getTrailer();
    }
}
