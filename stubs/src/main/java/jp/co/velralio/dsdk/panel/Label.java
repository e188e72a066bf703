// Stand-in for the device platform's jp.co.velralio.dsdk.panel.Label, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

/** One line of text. */
public class Label extends AbstractLabel {
    private String text;

    public Label(java.lang.String p0) { text = p0; }
    public String getText() { return text; }
    public void setText(Object p0) { text = p0 == null ? null : p0.toString(); }
    public void setText(java.lang.String p0) { text = p0; }
}
