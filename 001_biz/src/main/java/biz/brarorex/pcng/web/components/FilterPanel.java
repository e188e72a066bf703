package biz.brarorex.pcng.web.components;

/**
 * A collapsible panel around the filter fields of a list page. Pages open it, for example, after
 * applying a filter on the user's behalf so that the filter can be seen and removed.
 */
public abstract class FilterPanel extends BaseComponent {

    public abstract boolean isHidden();

    public abstract void setHidden(boolean hidden);
}
