// Stand-in for the device platform's net.xoaframework.ui.local.definition.eventmanager.EventManager, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.ui.local.definition.eventmanager;

public interface EventManager {
    EventProcessor getEventProcessor();

    interface EventProcessor {
        boolean processEvent(String target, String event, String data);

        void openAlert(String message, String title, int x, int y, int width, int height, boolean modal);
    }
}
