// Stand-in for the device platform's net.xoaframework.ui.local.definition.controller.JsonCommandController, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.ui.local.definition.controller;

import com.springsource.json.writer.JSONObject;

/**
 * Controller of one panel command; the platform calls processCommand with the page's JSON request.
 */
public abstract class JsonCommandController {
    private final ValueContainer valueContainer = new ValueContainer();

    protected abstract JSONObject processCommand(JSONObject jsonCommand);

    public ValueContainer getValueContainer() {
        return valueContainer;
    }
}
