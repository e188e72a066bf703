/*
 * Runs one SNMPv1 trap receiver on a background thread and feeds it the registered listeners. The
 * first registerListener call starts a daemon thread that waits ten seconds, after which
 * initAndRun creates the receiver and runs it. createSNMPTrapListener copies in listeners
 * registered before creation, and later ones are added straight to the live receiver. Both paths
 * run under the instance lock, so each listener is added once.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import com.google.common.util.concurrent.Uninterruptibles;
import com.papercut.server.lang.service.ApplicationLog;
import com.papercut.server.lang.service.ConfigManager;

import java.io.PrintWriter;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import snmp.SNMPTrapReceiverInterface;
import snmp.SNMPv1TrapListener;

@Service("snmpTrapManager")
public class SNMPTrapManagerImpl implements SNMPTrapManager {

    private static final Logger logger = LoggerFactory.getLogger(SNMPTrapManagerImpl.class);

    private final ConfigManager configManager;

    private final ApplicationLog appLog;

    /**
     * Null until initAndRun creates it; read and written under the instance lock, apart from the
     * run call.
     */
    private SNMPTrapReceiverInterface snmpTrapReceiver;

    private Thread receiverThread;

    /**
     * Deduplicates by equals and hashCode and keeps every listener ever registered, so a receiver
     * created later can be seeded from it; guarded by the instance lock.
     */
    private final Set<SNMPv1TrapListener> listeners = new HashSet<>();

    @Autowired
    public SNMPTrapManagerImpl(final ConfigManager configManager, final ApplicationLog appLog) {
        this.configManager = configManager;
        this.appLog = appLog;
    }

    @Override
    public synchronized void registerListener(final SNMPv1TrapListener listener) {
        if (!listeners.add(listener)) {
            logger.debug("SNMP trap listener already registered: {}", listener);
            return;
        }
        logger.debug("Register trap listener: {}", listener);
        // #.add an active listener (to support registering after startup)
        if (snmpTrapReceiver != null) snmpTrapReceiver.addv1TrapListener(listener);

        // #.add a delayed receiver thread
        if (receiverThread == null) {
            receiverThread =
                    new Thread(
                            () -> {
                                logger.debug("Initiating delayed start of SNMP trap listener");
                                // Waits the full ten seconds even if interrupted, then restores
                                // the interrupt flag.
                                Uninterruptibles.sleepUninterruptibly(10L, TimeUnit.SECONDS);
                                initAndRun();
                            },
                            "snmp-trap-receiver");
            receiverThread.setDaemon(true);
            receiverThread.start();
        }
    }

    private void initAndRun() {
        // Holding the lock while the receiver is created makes a concurrent registerListener wait,
        // after which it sees a non-null receiver, so no listener is missed or added twice.
        synchronized (this) {
            // A positive configured port is used alone, with no fallback; the -1 default, zero or
            // a negative value selects 162, then 10162 if 162 cannot be opened.
            int port = configManager.getInteger("snmp.trap.listener-port", -1);
            try {
                if (port > 0) {
                    logger.debug("Using custom SNMP trap listener port: {}", port);
                    snmpTrapReceiver = createSNMPTrapListener(port);
                } else {
                    // #.try to listen on default privileged port (on *nix typically needs root)
                    try {
                        port = 162;
                        snmpTrapReceiver = createSNMPTrapListener(port);

                    } catch (final Exception e) {
                        logger.error(
                                "Unable to initialize SNMP trap listener"
                                        + " on port: {}. Trying non-privileged port 10162."
                                        + " Error: {}",
                                port,
                                e.getMessage(),
                                e);
                        // #.try the next port
                        port = 10162;
                        snmpTrapReceiver = createSNMPTrapListener(port);
                    }
                }
                appLog.logInfo(
                        getClass(),
                        "SNMPTrapManager.started-snmp-trap-listener",
                        String.valueOf(port));
            } catch (final Exception e) {
                logger.error(
                        "Unable to initialize SNMP trap listener"
                                + " on port: {}. Error: {}",
                        port,
                        e.getMessage(),
                        e);
                appLog.logError(
                        getClass(),
                        "SNMPTrapManager.error-starting-snmp-trap-listener2",
                        String.valueOf(port),
                        e.getMessage());
                // On failure the receiver stays null, and the method returns before run.
                return;
            }
        }

        // run is called outside the lock so registerListener is not blocked by it; any exception
        // it throws ends trap handling for good.
        try {
            logger.debug("Starting SNMP trap listener.");
            snmpTrapReceiver.run();
        } catch (final Exception e) {
            logger.error(
                    "Serious error occurred receiving SNMP traps. No further traps will be processed. {}",
                    e.getMessage(),
                    e);
        }
    }

    private SNMPTrapReceiverInterface createSNMPTrapListener(final int port)
            throws SocketException {
        logger.debug("Starting SNMP trap listener on port: {}", port);

        // Only println(String) is overridden to send lines to the error log; other write methods
        // still go to System.out.
        final PrintWriter errorWriter =
                new PrintWriter(System.out) {
                    @Override
                    public void println(final String s) {
                        logger.error(s);
                    }
                };
        final SNMPTrapReceiverInterface r = new SNMPTrapReceiverInterface(errorWriter, port);
        r.setReceiveBufferSize(2 * 1024);
        // Seeds the new receiver with every listener registered so far; the caller holds the lock,
        // so the set cannot change during the copy.
        listeners.forEach(r::addv1TrapListener);
        return r;
    }
}
