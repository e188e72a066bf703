/*
 * Receives SNMP v1 traps and hands them to registered listeners. The first registration starts a
 * daemon thread that waits ten seconds, opens a receiver on a configured or fallback port,
 * attaches every stored listener, then blocks in the receiver's loop. Both registration and
 * receiver setup lock this instance, so a listener registered during setup is either copied in or
 * added directly.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.SNMPTrapManager;

import java.io.PrintWriter;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import snmp.SNMPTrapReceiverInterface;
import snmp.SNMPv1TrapListener;

public class SNMPTrapManagerImpl extends ServiceBase implements SNMPTrapManager {
    private static final Log logger = LogFactory.getLog(SNMPTrapManagerImpl.class);
    private ConfigManager _configManager;
    private SNMPTrapReceiverInterface _snmpTrapReceiver;
    private Thread _receiverThread;
    /**
     * Each listener appears once; the set is read and changed only under this instance's lock.
     */
    private final Set<SNMPv1TrapListener> _listeners = new HashSet<SNMPv1TrapListener>();

    public synchronized void registerListener(SNMPv1TrapListener listener) {
        // A duplicate is logged and ignored, so no listener is attached twice.
        if (!_listeners.add(listener)) {
            if (logger.isDebugEnabled()) {
                logger.debug("SNMP trap listener already registered: " + listener);
            }
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Register trap listener: " + listener);
        }
        // The copy into a new receiver has already happened, so later listeners must be attached
        // directly.
        if (_snmpTrapReceiver != null) {
            _snmpTrapReceiver.addv1TrapListener(listener);
        }
        // The field is never cleared, so only the first new listener starts the thread.
        if (_receiverThread == null) {
            _receiverThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    logger.debug("Initiating delayed start of SNMP trap listener");
                    // An interrupt only cuts the 10000 ms wait short; start-up proceeds.
                    try {
                        // Delay start-up of the receiver.
                        Thread.sleep(5000 * 2);
                    } catch (InterruptedException e) {
                    }
                    initAndRun();
                }
            }, "snmp-trap-receiver");
            _receiverThread.setDaemon(true);
            _receiverThread.start();
        }
    }

    private void initAndRun() {
        // The lock covers creating and assigning the receiver but is released before run(), so
        // registrations are not blocked while traps arrive.
        synchronized (SNMPTrapManagerImpl.this) {
            final int defaultPort = 162;
            // A value of zero or less, including the -1 default, means no custom port.
            int port = getConfigManager().getInteger("snmp.trap.listener-port", -1);
            try {
                // Break and fall-through both reach the started entry; any exception skips it.
                reset:
                {
                    // Try and start the SNMP trap listener.
                    if (port > 0) {
                        // A custom port has been configured.
                        logger.debug("Using custom SNMP trap listener port: " + port);
                        _snmpTrapReceiver = createSNMPTrapListener(port);
                    } else {
                        // For example, if 162 fails to open, port becomes 10162 and that number is
                        // logged.
                        try {
                            port = defaultPort;
                            _snmpTrapReceiver = createSNMPTrapListener(port);
                            break reset;
                        } catch (Exception e) {
                            logger.error("Unable to initialize SNMP trap listener on port: " + port
                                    + ". Trying non-privileged port 10162. Error: " + e.getMessage(), e);
                            port = 10162;
                            _snmpTrapReceiver = createSNMPTrapListener(port);
                            // success: fall through.
                        }
                    }
                }
                getApplicationLogManager().logInfo(getClass(), "SNMPTrapManager.started-snmp-trap-listener", String.valueOf(port));
            } catch (Exception e) {
                // The thread ends with no retry and the receiver stays null, so later listeners
                // are only stored.
                logger.error("Unable to initialize SNMP trap listener on port: " + port + ". Error: " + e.getMessage(), e);
                getApplicationLogManager().logError(getClass(), "SNMPTrapManager.error-starting-snmp-trap-listener2", String.valueOf(port), e.getMessage());
                return;
            }
        }
        try {
            logger.debug("Starting SNMP trap listener.");
            // Blocks here until the receiver throws, which ends trap handling.
            _snmpTrapReceiver.run();
        } catch (Exception e) {
            logger.error("Serious error occurred receiving SNMP traps. No further traps will be processed. " + e.getMessage(), e);
        }
    }

    private SNMPTrapReceiverInterface createSNMPTrapListener(int port) throws SocketException {
        logger.debug("Starting SNMP trap listener on port: " + port);
        // Route the receiver's output to the error log.
        PrintWriter errorWriter = new PrintWriter(System.out) {
            @Override
            public void println(String s) {
                logger.error(s);
            }
        };
        final SNMPTrapReceiverInterface r = new SNMPTrapReceiverInterface(errorWriter, port);
        r.setReceiveBufferSize(1024 * 2);
        // The caller holds this instance's lock, so the set cannot change during the loop.
        for (SNMPv1TrapListener l : _listeners) {
            r.addv1TrapListener(l);
        }
        return r;
    }

    public ConfigManager getConfigManager() {
        return _configManager;
    }

    public void setConfigManager(ConfigManager configManager) {
        _configManager = configManager;
    }
}
