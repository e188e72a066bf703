package biz.brarorex.pcng.ext.device.fx.aip.login;

import biz.brarorex.pcng.ext.device.fx.aip.XCPPlugin;
import biz.brarorex.pcng.ext.device.fx.aip.XCPUtils;
import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import jp.co.fujixerox.xcp.plugin.repository.PluginDescriptor;
import jp.co.fujixerox.xcp.plugin.repository.PluginException;
import jp.co.fujixerox.xcp.sys.SystemStateEvent;
import jp.co.fujixerox.xcp.sys.SystemStateEventListener;
import jp.co.fujixerox.xcp.sys.SystemStateManager;

/**
 * Plugin lifecycle. On start it copies the plugin properties into the JVM system properties,
 * registers the power-state listener where the engine supports it, and logs a thread and memory
 * snapshot every five minutes.
 */
public class LoginPlugin extends XCPPlugin
{
    private static final Logger logger = LoggerFactory.getLogger(LoginPlugin.class.getName());
    private static final int PERIOD_HOUR_MILLIS = 1000 * 60 * 60;
    /**
     * 1000 * 60 * 5 = 300000 ms. This is used as both the initial delay and the period, so the
     * first snapshot comes five minutes after start.
     */
    private static final int THREAD_SNAPSHOT_PERIOD = 1000 * 60 * 5;

    /**
     * Static, so the instance registered in onStart is the same one removed in onStop. Null means
     * the engine gets no listener at all.
     */
    private static SystemStateEventListener LISTENER;

    private Timer snapshotTimer;

    static
    {
        // No system state listener is used on plugin engine versions 1.0 and 1.1
        if (!XCPUtils.getPluginEngineVersion().matches("1\\.[0-1].*"))
        {
            LISTENER = new LogSystemStateEventListener();
        }
        else
        {
            LISTENER = null;
        }
    }

    public LoginPlugin(final PluginDescriptor pluginDescriptor)
    {
        super(pluginDescriptor);
    }

    public void onStart() throws PluginException
    {
        super.onStart();

        // Log runtime security manager.
        logSecurityManager();
        // This runs after super.onStart, so it copies whatever getPluginProperties returns at that
        // point.
        pushPluginPropertiesToSystemProperties();

        // Initialize & Register the System State Listener - not used on engine versions 1.0 and 1.1
        if (LISTENER != null)
        {
            logger.info("Register system state listener: " + LISTENER);
            // If registration fails, only a warning is logged and start-up continues.
            initSystemStateListener(true, LISTENER);
        }

        // Schedule "Thread Snapshot" to be taken at fixed rate to aid diagnosing issues in the field
        Timer t = new Timer();
        snapshotTimer = t;
        // The Timer runs the snapshot on its own background thread. Its first run is one period
        // after scheduling, not immediately.
        t.scheduleAtFixedRate(new TimerTask()
        {
            public void run()
            {
                logActiveThreads();
            }
        }, THREAD_SNAPSHOT_PERIOD, THREAD_SNAPSHOT_PERIOD);

        // Logs the period in whole seconds, 300 for the current value.
        logger.info("Thread snapshots logged every " + THREAD_SNAPSHOT_PERIOD / 1000 + " seconds");

    }

    /**
     * Use reflection to register or unregister the system state changes listener with the
     * {@link SystemStateManager} instance. Used to provide information on power events which can
     * help with diagnostics. Reflection keeps the plugin working on engines where this API
     * is not available.
     *
     * @param register true to register the listener, false to unregister it
     * @param listener A non null {@link SystemStateEventListener} to register or unregister
     */
    private static void initSystemStateListener(final boolean register, final SystemStateEventListener listener)
    {
        // Any failure is logged as a warning and never thrown. This covers a missing class or
        // method, or an exception from the invoked method, so start and stop carry on.
        try
        {
            final Class managerClass = Class.forName("jp.co.fujixerox.xcp.sys.SystemStateManager");
            // A null parameter-type array selects the no-argument getInstance.
            final Method getInstance = managerClass.getMethod("getInstance", null);

            // getInstance is static, so the receiver is null.
            final SystemStateManager manager = (SystemStateManager) getInstance.invoke(null, null);

            // Both methods take a single SystemStateEventListener argument, so only the name
            // differs between register and unregister.
            final Method registerMethod = managerClass.getMethod(register ? "addSystemStateListener"
                : "removeSystemStateListener", SystemStateEventListener.class);

            registerMethod.invoke(manager, listener);

        }
        catch (Exception e)
        {
            logger.warning("Failed to " + (register ? "register" : "unregister") + " system state listener: " + e);
        }
    }

    private void pushPluginPropertiesToSystemProperties()
    {
        Properties props = getPluginProperties();

        try
        {

            // putAll overwrites any existing system property with the same key. The catch covers a
            // SecurityException if the security manager refuses property access.
            System.getProperties().putAll(props);

        }
        catch (Exception ex)
        {
            logger.info("Unable to propagate system properties: " + ex);
        }
    }

    public void onStop() throws PluginException
    {
        // Unregistering happens before super.onStop.
        if (LISTENER != null)
        {
            logger.info("Un-register system state listener: " + LISTENER);

            // Important to propagate the LISTENER instance otherwise we won't be able to
            // remove it!!
            initSystemStateListener(false, LISTENER);
        }

        if (snapshotTimer != null)
        {
            snapshotTimer.cancel();
            snapshotTimer = null;
        }

        super.onStop();
    }

    public int getEmbeddedServerPort()
    {
        // Fixed port. It is used when the embedded server is restarted after a config change.
        return 8080;
    }

    public void notifyPluginConfig(final Properties properties)
    {
        super.notifyPluginConfig(properties);

        // The server is restarted only when "plugin.inbound-connections" changed. If the key is
        // absent, the external server is disabled.
        if (isPluginPropertyChanged(properties, "plugin.inbound-connections"))
        {
            boolean externalServerEnabled = XCPUtils.getPropertyBool(properties, "plugin.inbound-connections", false);

            // Stop comes before start so the server is rebound with the new setting.
            stopEmbeddedServer();
            startEmbeddedServer(externalServerEnabled, getEmbeddedServerPort());
        }

        // Properties are copied on every config notification, whether or not anything changed.
        pushPluginPropertiesToSystemProperties();
    }

    /**
     * Capture thread snapshot and log results. The snapshot consists of the count of active threads
     * as well as a dump of the current thread group structure to help with diagnosing thread
     * starvation or perpetual growth over time.
     */
    static void logActiveThreads()
    {
        StringWriter out = new StringWriter();

        listAllThreads(new PrintWriter(out, true));

        logger.info("*** Thread Snapshot: " + Thread.activeCount() + " Active ***\n" + out.toString());

        logger.info("Memory (Free/Max/Total): "
            + Runtime.getRuntime().freeMemory() / 1024
            + "KB/"
            + Runtime.getRuntime().maxMemory() / 1024
            + "KB/"
            + Runtime.getRuntime().totalMemory() / 1024 + "KB");
    }

    private static void printThreadInfo(final PrintWriter out, final Thread thread, final String indent)
    {
        if (thread != null)
        {
            out.println(indent
                + "Thread: "
                + thread.getName()
                + "  Priority: "
                + thread.getPriority()
                + (thread.isDaemon() ? " (Daemon)" : "")
                + (thread.isAlive() ? "" : " Not Alive"));
        }
    }

    /**
     * Prints one group line, then its threads and subgroups, each four spaces deeper. Recursion
     * handles nesting, because enumerate is called with false.
     */
    private static void printGroupInfo(final PrintWriter out, final ThreadGroup group, final String indent)
    {
        if (group != null)
        {
            // activeCount and activeGroupCount are estimates. Arrays sized from them drop anything
            // created before enumerate runs, and leave null slots if threads ended in between.
            // printThreadInfo and this method skip nulls.
            final int activeThreads = group.activeCount();
            final int activeGroups = group.activeGroupCount();
            final Thread[] threads = new Thread[activeThreads];
            final ThreadGroup[] groups = new ThreadGroup[activeGroups];

            group.enumerate(threads, false);
            group.enumerate(groups, false);

            out.println(indent
                + "Thread Group: "
                + group.getName()
                + "  Max Priority: "
                + group.getMaxPriority()
                + (group.isDaemon() ? " (Daemon)" : ""));

            final String indentValue = "    ";

            for (int i = 0; i < activeThreads; i++)
            {
                printThreadInfo(out, threads[i], indent + indentValue);
            }
            for (int i = 0; i < activeGroups; i++)
            {
                printGroupInfo(out, groups[i], indent + indentValue);
            }
        }
    }

    /**
     * Print to the provided {@link PrintWriter} the current thread group structure.
     *
     * @param out a non null {@link PrintWriter}
     */
    static synchronized void listAllThreads(final PrintWriter out)
    {
        ThreadGroup currentThreadGroup;
        ThreadGroup rootThreadGroup;
        ThreadGroup parentThreadGroup;

        // Get the current thread group
        currentThreadGroup = Thread.currentThread().getThreadGroup();

        // Now go as high as possible in the thread group tree...
        rootThreadGroup = currentThreadGroup;
        parentThreadGroup = rootThreadGroup.getParent();
        // Climbs until getParent returns null, so the dump covers every thread group, not just the
        // caller's.
        while (parentThreadGroup != null)
        {
            rootThreadGroup = parentThreadGroup;
            parentThreadGroup = rootThreadGroup.getParent();
        }
        // ...and list the thread groups
        printGroupInfo(out, rootThreadGroup, "");
    }

    /**
     * Only logs state changes. Codes 0, 1 and 2 get names, and any other code is logged as the raw
     * number.
     */
    static final class LogSystemStateEventListener implements SystemStateEventListener
    {
        public void onSystemStateChanged(SystemStateEvent systemStateEvent)
        {
            int state = systemStateEvent.getState();

            switch (state)
            {
                case 2:
                    logger.info("System event: POWER_OFF");
                    break;
                case 0:
                    logger.info("System event: SLEEP_ENTER");
                    break;
                case 1:
                    logger.info("System event: SLEEP_EXIT");
                    break;
                default:
                    logger.info("System event: " + state);
                    break;
            }
        }
    }
}
