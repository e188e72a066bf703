// Stand-in for the device platform's net.xoaframework.ui.local.definition.eventmanager.EventManager, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.ui.local.definition.eventmanager;

public class EventManager {
    public Object getEventProcessor() { return null; }
}
