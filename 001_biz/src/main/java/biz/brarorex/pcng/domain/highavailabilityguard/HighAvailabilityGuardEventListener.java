/*
 * Passes the system-started event on to the high availability guard. Spring injects the log
 * manager and both health reporters. When Events.SystemStarted is published, the listener hands
 * all three to the guard's notifyServerStartupComplete.
 */
package biz.brarorex.pcng.domain.highavailabilityguard;

import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.Events;
import biz.brarorex.pcng.service.status.ApplicationServerStatusReporter;
import biz.brarorex.pcng.service.status.DatabaseHealthReporter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class HighAvailabilityGuardEventListener
{
	private final ApplicationLogManager appLogMgr;
	private final DatabaseHealthReporter databaseHealthReporter;
	private final ApplicationServerStatusReporter applicationServerStatusReporter;

	@Autowired
	public HighAvailabilityGuardEventListener (ApplicationLogManager applicationLogManager,
	                                           DatabaseHealthReporter dbHealth, ApplicationServerStatusReporter appHealth)
	{
		appLogMgr = applicationLogManager;
		databaseHealthReporter = dbHealth;
		applicationServerStatusReporter = appHealth;
	}

	/**
	 * The event object is never read, so only the event's arrival matters.
	 */
	@EventListener
	public void handleStartUpEvent (Events.SystemStarted startupEvent)
	{
		// The guard is fetched from the factory when the event arrives, not injected. The listener
		// therefore uses whatever instance the factory holds once startup completes.
		HighAvailabilityGuardFactory.getInstance ().notifyServerStartupComplete (
			appLogMgr, databaseHealthReporter, applicationServerStatusReporter);
	}

}
