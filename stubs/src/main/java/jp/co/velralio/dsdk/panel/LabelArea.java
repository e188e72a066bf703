// Stand-in for the device platform's jp.co.velralio.dsdk.panel.LabelArea, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Lines of text. */
public class LabelArea extends AbstractLabel {
    private final List<String> rows = new ArrayList<String>();

    public LabelArea(java.lang.String[] p0) { rows.addAll(Arrays.asList(p0)); }
    public LabelArea() {}
    public void addText(java.lang.String p0) { rows.add(p0); }
    public int getRows() { return rows.size(); }
    public String getText(int p0) { return rows.get(p0); }
    public void removeText(int p0) { rows.remove(p0); }
    public void setVerticalAlignment(jp.co.velralio.dsdk.panel.VerticalAlignment p0) {}
}
