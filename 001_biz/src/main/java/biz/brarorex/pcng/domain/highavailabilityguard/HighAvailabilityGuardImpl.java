/*
 * Lets only one server at a time run as active by keeping a shared row in a database table and
 * changing it through database-specific SQL statements. At startup, isPassiveServer() seeds the
 * row, tries to take the active role and reports whether this server lacks it. A passive server
 * then blocks in beginPassiveMonitoring() until it takes over or shutdown begins, and
 * continueAsActiveServer() confirms the outcome. An active server calls notifyServerStartup() to
 * start a time-limited startup heartbeat plus a periodic status check that exits the JVM once the
 * server is no longer active. It then calls notifyServerStartupComplete() to replace that
 * heartbeat with one gated on health checks.
 */
package biz.brarorex.pcng.domain.highavailabilityguard;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.status.ApplicationServerStatusReporter;
import biz.brarorex.pcng.service.status.DatabaseHealthReporter;
import biz.brarorex.pcng.util.NetworkUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HighAvailabilityGuardImpl implements HighAvailabilityGuard
{
    private static final Logger logger = LoggerFactory.getLogger(HighAvailabilityGuardImpl.class);
    
    /**
     * SQL statements that are specific to the database type used
     */
    private final HighAvailabilityGuardSqlStatements sqlStatements;
    
    /**
     * Used only as the time endScheduledService waits for an executor to stop before forcing it.
     */
    private final long failOverIntervalSecs;
    
    /**
     * Delay between runs of the startup heartbeat, the running heartbeat and the active-status
     * check alike.
     */
    private final long heartbeatIntervalSecs;
    
    /**
     * Sleep between take-over attempts while a passive server waits in beginPassiveMonitoring().
     */
    private final long pingIntervalSecs;
    
    /**
     * The max time to wait in seconds between the first heartbeat and server 
     * startup.
     */
    private final long startupTimeoutSecs;
    
    /**
     * Thread running heartbeat during server startup
     */
    private final ScheduledExecutorService scheduledStartupHeartbeat;
    
    /**
     * Thread running heartbeat after server startup
     */
    private final ScheduledExecutorService scheduledRunningHeartbeat;
    
    /**
     * Thread periodically checking if we are active. If not system will exit.
     */
    private final ScheduledExecutorService scheduledActiveStatusCheck;
    
    /**
     * Factory to create database connections
     */
    private final HighAvailabilityGuardDatabaseConnectionFactory databaseConnectionFactory;
    
    /**
     * Factory to create instances of the query runner
     */
    private final HighAvailabilityGuardQueryRunnerFactory queryRunnerFactory;
    
    /**
     * Set to true during server shutdown
     */
    private volatile boolean serverShuttingDown = false;
    
    /**
     * Set to true if a fail-over occurred. This means we were passive and became active. 
     * Will be used to inform admins when the server becomes active.
     */
    private volatile boolean failOverOccurred = false;
    
    /**
     * Used for checking health of database during running heartbeat
     */
    @Nullable
    private DatabaseHealthReporter databaseHealthReporter;
    
    /**
     * Used for checking health of application after it starts
     */
    @Nullable
    private ApplicationServerStatusReporter applicationServerStatusReporter;
    
    /**
     * Package-private, so the factory in this package builds it. All intervals are read once here,
     * and the three executors are created up front but nothing is scheduled until a notify method
     * runs.
     */
    HighAvailabilityGuardImpl(
        ServerConfig config,
        HighAvailabilityGuardSqlStatements sqls,
        HighAvailabilityGuardScheduledExecutorServiceFactory executorServiceFactory,
        HighAvailabilityGuardDatabaseConnectionFactory dbConnFactory,
        HighAvailabilityGuardQueryRunnerFactory qryRunnerFactory
    )
    {
        logger.info("Initializing high availability guard.");
        this.sqlStatements = sqls;
        
        this.failOverIntervalSecs = config.getHighAvailabilityGuardFailOverIntervalSecs();
        this.heartbeatIntervalSecs = config.getHighAvailabilityGuardHeartbeatIntervalSecs();
        this.pingIntervalSecs = config.getHighAvailabilityGuardPingIntervalSecs();
        
        this.startupTimeoutSecs = config.getHighAvailabilityGuardStartupTimeoutSecs();
        
        this.scheduledStartupHeartbeat = executorServiceFactory.create("high-availability-guard-startup-heartbeat");
        this.scheduledRunningHeartbeat = executorServiceFactory.create("high-availability-guard-running-heartbeat");
        this.scheduledActiveStatusCheck = executorServiceFactory.create("high-availability-guard-status-check");
        
        this.databaseConnectionFactory = dbConnFactory;
        this.queryRunnerFactory = qryRunnerFactory;
    }
    
    @Override
    public boolean isPassiveServer()
    {
        try
        {
            // The seed, take-over and read run in this order, so the final read reflects any
            // take-over made in this same call.
            if (initDBTableIfEmpty())
                logger.info("High availability guards' database table initialized.");
            
            if (takeOverActiveRoleIfActiveIsNotRunning())
                logger.info("Active server id updated.");
            
            return amIPassive();
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public void beginPassiveMonitoring()
    {
        logger.info("HighAvailabilityGuard: Server starting up in passive mode.");
        
        // Determine whether a fail-over has occurred
        while (true)
        {
            if (serverShuttingDown)
                break;
            
            logger.debug("Server is passive.");
            try
            {
                if (takeOverActiveRoleIfActiveIsNotRunning())
                {
                    // Read later by notifyServerStartupComplete() to log the fail-over message
                    // once the server is up.
                    failOverOccurred = true;
                    logger.info("Fail-over has occurred. This server is now active.");
                    break;
                }
            }
            catch (RuntimeException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                logger.error("Passive monitoring encountered an error. Will keep retrying.", e);
            }
            
            // A shutdown requested during this sleep is noticed only when the sleep ends, up to
            // pingIntervalSecs later.
            sleepSeconds(pingIntervalSecs);
        }
        
        if (serverShuttingDown)
            logger.info("Passive monitoring forcefully stopped due to server shutdown.");
    }
    
    @Override
    public boolean continueAsActiveServer()
    {
        try
        {
            // amIPassive() runs first, so a database query happens even during shutdown. Either
            // case returns false, and the error is logged only when the server is not shutting
            // down.
            if (amIPassive() || serverShuttingDown)
            {
                if (!serverShuttingDown)
                    logger.error("Passive monitoring stopped, but the server didn't gain active status.");
                return false;
            }
            else
                return true;
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public void notifyServerShutdown()
    {
        logger.info("Shutdown high availability guard.");
        
        // Set before the executors are stopped, so notifyServerStartup() and
        // notifyServerStartupComplete(), if they run afterwards, do not schedule new work.
        serverShuttingDown = true;
        
        endScheduledService(scheduledStartupHeartbeat);
        endScheduledService(scheduledRunningHeartbeat);
        endScheduledService(scheduledActiveStatusCheck);
    }
    
    @Override
    public void notifyServerStartupComplete(
        final ApplicationLogManager appLogMgr,
        final DatabaseHealthReporter dbHealth,
        final ApplicationServerStatusReporter appHealth)
    {
        // Stored before the running heartbeat starts, because its first run happens immediately
        // and isHealthy() needs both reporters.
        databaseHealthReporter = dbHealth;
        applicationServerStatusReporter = appHealth;
        
        logger.info("Server startup complete.");
        
        // Server is setup and ready to process jobs
        endScheduledService(scheduledStartupHeartbeat);
        
        // Skipped during shutdown because notifyServerShutdown() has already shut this executor
        // down, and a shut-down executor rejects new tasks.
        if (!serverShuttingDown)
            beginServerRunningHeartbeat();
        
        // True only when this server went through passive monitoring and took over; the computer
        // name from getServerName() is the message argument.
        if (failOverOccurred)
        {
            appLogMgr.logError(
                HighAvailabilityGuardImpl.class,
                "HighAvailabilityGuardImpl.fail-over-message",
                new String[] { getServerName() });
        }
    }
    
    @Override
    public void notifyServerStartup()
    {
        logger.info("Server starting up with active role.");
        
        // Server may have received shutdown signal and already shutdown.
        if (serverShuttingDown)
            return;
        
        // Both tasks start at once (initial delay 0) and repeat heartbeatIntervalSecs after each
        // run finishes.
        beginServerStartupHeartbeat();
        beginActiveStatusCheck();
    }
    
    boolean hasFailOverOccurred()
    {
        return failOverOccurred;
    }
    
    boolean isServerShuttingDown()
    {
        return serverShuttingDown;
    }
    
    private void beginServerStartupHeartbeat()
    {
        // Captured once, so every run measures elapsed time from when scheduling began, not from
        // its own start.
        final long heartbeatStartTimeNanoSeconds = System.nanoTime();
        scheduledStartupHeartbeat.scheduleWithFixedDelay(() -> this.doHeartbeatWithTimeout(heartbeatStartTimeNanoSeconds),
            0,
            heartbeatIntervalSecs,
            TimeUnit.SECONDS);
    }
    
    private void doHeartbeatWithTimeout(final long heartbeatStartTimeNanoSeconds)
    {
        long elapseTimeNanoSeconds = System.nanoTime() - heartbeatStartTimeNanoSeconds;
        // Example: startupTimeoutSecs of 300 is 300,000,000,000 ns. The first run more than 300 s
        // after scheduling stops the heartbeat without updating the timestamp.
        if (elapseTimeNanoSeconds > TimeUnit.SECONDS.toNanos(startupTimeoutSecs))
        {
            logger.info("Reached startup timeout. Stopping startup heartbeat. This may result in passive server taking over.");
            endScheduledService(scheduledStartupHeartbeat);
        }
        else
        {
            // Catching Exception, runtime ones included, keeps later runs scheduled, because a
            // ScheduledExecutorService runs no further executions of a task that throws.
            try
            {
                if (!updateTimeStampIfImActive())
                {
                    logger.info("Couldn't update timestamp. Server lost active status. Shutting down startup heartbeat.");
                    endScheduledService(scheduledStartupHeartbeat);
                }
            }
            catch (Exception e)
            {
                // Rethrowing will abort the thread. Hence catching and logging
                logger.error("Unable to run database query to update heartbeat. If this keeps happening server will " +
                        "lose active status.", e);
            }
        }
    }
    
    private void beginServerRunningHeartbeat()
    {
        scheduledRunningHeartbeat.scheduleWithFixedDelay(this::doHeartbeatWithHealthCheck,
            0,
            heartbeatIntervalSecs,
            TimeUnit.SECONDS);
    }
    
    private void doHeartbeatWithHealthCheck()
    {
        try
        {
            // A failed health check skips only this update; the task stays scheduled and tries
            // again after the next interval.
            if (!isHealthy())
            {
                logger.warn("System health check failed. Skipping heartbeat. If this continues, fail-over will occur.");
                return;
            }
            
            // A result of zero rows stops this heartbeat for good; leaving the JVM is up to
            // doActiveServerCheck().
            if (!updateTimeStampIfImActive())
            {
                logger.info("Couldn't update timestamp. Server lost active status. Shutting down the running heartbeat.");
                endScheduledService(scheduledRunningHeartbeat);
            }
        }
        catch (Exception e)
        {
            // Rethrowing will abort the thread. Hence catching and logging
            logger.error("Unable to run database query to update heartbeat. Will retry this operation. " + 
                "If this keeps happening server will lose active status.", e);
        }
    }
    
    private void beginActiveStatusCheck()
    {
        scheduledActiveStatusCheck.scheduleWithFixedDelay(this::doActiveServerCheck,
            0,
            heartbeatIntervalSecs,
            TimeUnit.SECONDS);
    }
    
    private void doActiveServerCheck()
    {
        try
        {
            // The JVM exits with status 1 as soon as the query finds no active row for this
            // server.
            if (amIPassive())
            {
                logger.info("Server not in active status. Shutting down VM.");
                exitSystem();
            }
        }
        catch (RuntimeException e)
        {
            // A runtime exception escapes the task, and the executor then runs no further checks;
            // checked exceptions are logged and retried at the next interval.
            throw e;
        }
        catch (Exception e)
        {
            logger.error("Unable run a database query to check server status. Will retry this operation.", e);
        }
    }
    
    private boolean takeOverActiveRoleIfActiveIsNotRunning()
        throws SQLException
    {
        String sql = sqlStatements.getUpdateActiveIfTimestampExpired();
        // Exactly one updated row means this server took the active role; zero means it did not.
        return runUpdateQuery(sql) == 1;
    }
    
    private boolean updateTimeStampIfImActive()
        throws SQLException
    {
        String sql = sqlStatements.getUpdateTimestampIfActive();
        return runUpdateQuery(sql) == 1;
    }
    
    private boolean initDBTableIfEmpty()
        throws SQLException
    {
        String sql = sqlStatements.getInsertIfEmpty();
        return runUpdateQuery(sql) == 1;
    }
    
    private boolean amIPassive()
        throws SQLException
    {
        final QueryRunner queryRunner = queryRunnerFactory.create();
        // Each query opens its own connection, and try-with-resources closes it even if the query
        // throws.
        try (Connection connection = databaseConnectionFactory.create())
        {
            return queryRunner.query(connection,
                sqlStatements.getSelectActiveIfActiveIsMe(),
                this::amIPassiveQueryHandler);
        }
    }
    
    private boolean amIPassiveQueryHandler(ResultSet rs)
        throws SQLException
    {
        // Only the presence of a row matters: zero rows means passive, and any row means active.
        if (!(rs.next()))
        {
            rs.close();
            return true;  // Zero rows: I am not active.
        }
        rs.close();
        return false;
    }
    
    private int runUpdateQuery(final String sql)
        throws SQLException
    {
        QueryRunner queryRunner = queryRunnerFactory.create();
        
        final int numRows;
        try (Connection connection = databaseConnectionFactory.create())
        {
            numRows = queryRunner.update(connection, sql);
        }
        
        // Keeps the one-row rule of the table. Two or more affected rows raise an unchecked
        // exception; callers that rethrow RuntimeException let it propagate, and the heartbeat
        // tasks log it.
        if (numRows > 1)
        {
            throw new RuntimeException("Updated more than 1 row in high availability guard table. Expecting only one.");
        }
        
        return numRows;
    }
    
    private void endScheduledService(ScheduledExecutorService executorService)
    {
        // shutdown() lets a running task finish but stops new runs. If the executor has not
        // terminated after failOverIntervalSecs, shutdownNow() tries to interrupt what remains.
        executorService.shutdown();
        try
        {
            if (!executorService.awaitTermination(failOverIntervalSecs, TimeUnit.SECONDS))
                executorService.shutdownNow();
        }
        catch (InterruptedException e)
        {
            logger.debug("Waiting for scheduled service to stop, but was interrupted.");
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
    
    private String getServerName()
    {
        // Use computer name as server name
        String serverName = StringUtils.trimToNull(NetworkUtils.getComputerName());
        // trimToNull turns blank or whitespace-only names into null, and those are replaced by the
        // placeholder.
        if (serverName == null)
            serverName = "-unknown-";
        return serverName;
    }
    
    private boolean isHealthy()
    {
        // Healthy only if both reporters exist and both checks pass; the database check runs first
        // and short-circuits the application check.
        if (databaseHealthReporter != null && applicationServerStatusReporter != null)
        {
            return (databaseHealthReporter.healthCheck(100).isHealthy() &&
                applicationServerStatusReporter.healthCheck(1L).isHealthy());
        }
        else
        {
            // Can't do health check if either are not set.
            logger.error("Database health reporter or/and Application Server health reporter is/are null. " +
                "Cannot do health check.");
            return false;
        }
    }
    
    void sleepSeconds(long durationSeconds)
    {
        try
        {
            // An interrupt ends the sleep early and is logged rather than propagated, with the
            // flag set again for the caller.
            Thread.sleep(TimeUnit.SECONDS.toMillis(durationSeconds));
        }
        catch (InterruptedException e)
        {
            logger.warn("Sleep interrupted on thread. Reset interrupt flag and continue.", e);
            Thread.currentThread().interrupt();
        }
    }
    
    void exitSystem()
    {
        // Status 1 terminates the whole JVM, including work running on other threads.
        System.exit(1);
    }
}
