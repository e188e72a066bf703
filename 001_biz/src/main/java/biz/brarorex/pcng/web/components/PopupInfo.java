/*
 * Gives each rendered info popover an id that is unique within the request. The first getPopoverId
 * call in each render takes the next number from a counter stored on the request cycle, and
 * cleanupAfterRender clears the id so the next render draws a fresh number.
 */
package biz.brarorex.pcng.web.components;

import org.apache.tapestry.IRequestCycle;

public abstract class PopupInfo extends BaseComponent
{
    private static final String COUNTER_ATTRIBUTE = "PopupInfo-counter";
    
    private String popoverId;

    public abstract String getInfoText();

    public abstract String getCaption();
    
    public abstract Integer getWidthPixels();

    public String getPopoverId()
    {
        if (popoverId == null)
        {
            IRequestCycle cycle = getPage().getRequestCycle();
            Integer counter = (Integer) cycle.getAttribute(COUNTER_ATTRIBUTE);
            // The first popover in a request finds no attribute and gets "popover-1"; the next
            // component sees 1 and gets "popover-2".
            counter = counter == null ? 1 : counter + 1;
            cycle.setAttribute(COUNTER_ATTRIBUTE, counter);
            popoverId = "popover-" + counter;
        }
        return popoverId;
    }

    @Override
    protected void cleanupAfterRender(IRequestCycle cycle)
    {
        super.cleanupAfterRender(cycle);
        // Clears the id so that a pooled component reused in a later render does not repeat an id
        // from an earlier request.
        popoverId = null;
    }
}
