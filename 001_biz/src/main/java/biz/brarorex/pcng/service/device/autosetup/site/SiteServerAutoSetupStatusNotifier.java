/*
 * Routes status updates for site-server auto-setup to the registered task objects whose id matches
 * the given task id. Tasks add themselves before posting a request and remove themselves when
 * finished, and the set is synchronized so registration and delivery can happen on different
 * threads.
 */
package biz.brarorex.pcng.service.device.autosetup.site;

import biz.brarorex.pcng.service.device.autosetup.Status;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service("siteServerAutoSetupStatusNotifier")
public class SiteServerAutoSetupStatusNotifier {

    private final Set<SiteServerAutoSetupTask> listeners = Collections.synchronizedSet(new HashSet<>());

    public void handleSiteServerStatusUpdate(final String taskId, final biz.brarorex.pcng.service.device.autosetup.Status status) {
        // Iterating a synchronizedSet requires holding its monitor by hand; without this block a
        // concurrent add or remove could break the iteration with ConcurrentModificationException.
        synchronized (listeners) {
            listeners.forEach(listener -> {
                if (listener.getId().equals(taskId)) {
                    listener.handleStatusUpdateFromSite(status);
                }
            });
        }
    }

    public void addListener(SiteServerAutoSetupTask listener) {
        listeners.add(listener);
    }

    public void removeListener(SiteServerAutoSetupTask listener) {
        this.listeners.remove(listener);
    }
}
