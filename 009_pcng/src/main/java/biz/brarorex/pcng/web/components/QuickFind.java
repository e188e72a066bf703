/*
 * Handles a quick-find submit: the form tag "CLEAR" empties the input, and any other tag forwards
 * the request cycle to the submit listener with this component as source.
 */
package biz.brarorex.pcng.web.components;

import org.apache.tapestry.IActionListener;
import org.apache.tapestry.IRequestCycle;

public abstract class QuickFind extends BaseComponent {

    public QuickFind() {}

    public abstract void setInput(String input);

    public abstract IActionListener getSubmitListener();

    public abstract String getFormTag();

    public abstract boolean isUserTab();

    public void doQuickFind(IRequestCycle cycle) {
        if ("CLEAR".equals(getFormTag())) {
            setInput(null);
        } else {
            getSubmitListener().actionTriggered(this, cycle);
        }
    }
}
