package biz.brarorex.pcng.web.components;

import java.util.List;

/**
 * One row of a checkbox list: the item key, the text shown for it and whether it is ticked. When
 * no display text is given, the item key is shown.
 */
public class SelectableItem {
    private String item;
    private String displayText;
    private boolean selected;

    public SelectableItem(String item, boolean selected) {
        this(item, item, selected);
    }

    public SelectableItem(String item, String displayText, boolean selected) {
        this.item = item;
        this.displayText = displayText;
        this.selected = selected;
    }

    /**
     * True when any entry of the list has the given item key. The comparison is exact.
     */
    public static boolean isExistsByItem(List<SelectableItem> items, String item) {
        return items.stream().anyMatch(i -> i.getItem().equals(item));
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
