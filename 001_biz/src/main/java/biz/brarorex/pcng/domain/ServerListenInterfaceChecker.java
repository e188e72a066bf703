/*
 * Runs on each system-started event: it checks every IP address reported for the host and, when
 * each one is loopback or IPv6 link-local, logs a warning through the application log manager
 * under a message key.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.Events;
import biz.brarorex.pcng.util.NetworkUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * 
 * Simple check, if the server is only listening on loopback or link local IP
 * address, log a server warning.
 * 
 */
@Component
public class ServerListenInterfaceChecker {

	private final ApplicationLogManager applicationLogManager;

	@Autowired
	public ServerListenInterfaceChecker(final ApplicationLogManager applicationLogManager) {
		this.applicationLogManager = applicationLogManager;
	}

	@EventListener
	public void warnIfLoopbackOrLinkLocalOnly(Events.SystemStarted systemStarted) {
		// allMatch returns true on an empty stream, so a host that reports no addresses at all
		// also triggers the warning.
		final boolean loopbackOrLinkLocalOnly = NetworkUtils.getAllIpAddresses().stream()
				.allMatch(ip -> NetworkUtils.isLoopbackAddress(ip) || NetworkUtils.isLinkLocalIPv6Address(ip));

		if (loopbackOrLinkLocalOnly) {
			applicationLogManager.logWarn(getClass(), "ServerListenInterfaceChecker.not-accessible-warning");
		}
	}
}
