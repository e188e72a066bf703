// Stand-in for the device platform's net.xoaframework.ui.local.definition.controller.PageDisplayController, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.ui.local.definition.controller;

import java.util.HashMap;

import com.springsource.json.writer.JSONObject;

/**
 * Controller of one panel page; the platform calls prepareContentsData to get the page's data.
 */
public abstract class PageDisplayController {
    private final ValueContainer valueContainer = new ValueContainer();

    protected abstract HashMap<Object, Object> prepareContentsData(JSONObject jsonCommand);

    public ValueContainer getValueContainer() {
        return valueContainer;
    }
}
