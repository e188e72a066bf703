package biz.brarorex.pcng.web.components;

/**
 * An item of a selectable list (printers, locales, ...), identified by id, that the user may tick.
 */
public interface SelectableId {

    long getId();

    boolean isSelected();
}
