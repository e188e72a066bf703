package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.OfflineAccountSelectionPolicy;
import biz.brarorex.pcng.domain.OfflineUnauthenticatedUserPolicy;
import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.domain.ServerStateEnum;
import biz.brarorex.pcng.domain.ServerTypeEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.persistence.ServerDAO;
import biz.brarorex.pcng.persistence.tools.DBExport;
import biz.brarorex.pcng.persistence.tools.DBToolException;
import biz.brarorex.pcng.persistence.tools.SchemaUtils;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.ConfigUpdateObserver;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.service.ServiceLocks;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.device.autosetup.DeviceAutoSetupTaskRequest;
import biz.brarorex.pcng.service.device.deploy.DeviceDeploymentRequest;
import biz.brarorex.pcng.service.device.upgrade.DeviceUpgradeRequest;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.EventBusImpl;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NullMessageReceiver;
import biz.brarorex.pcng.util.concurrent.Runnables;
import biz.brarorex.pcng.util.tuple.Pair;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Master-side registry of site servers. It also runs the thread that builds and catalogs dbsync
 * packets and hands each slave its next packet range and queued device events.
 */
public class ServerManagerImpl implements ServerManager, ConfigUpdateObserver, ApplicationContextAware {

  private static final Logger logger = LoggerFactory.getLogger(ServerManagerImpl.class);

  private static final String FILE_SITE_SERVERS_EXIST = "site-servers-exist.txt";
  /** default sync update interval *if* config item is not available */
  private static final int DEFAULT_SYNC_UPDATE_INTERVAL_SECS = 120;
  /** default sync update delay if config item is not available */
  private static final int DEFAULT_SYNC_DELAY_SECS = 5;
  /** min period covered by a sync update */
  private final static long MIN_SYNC_PERIOD_MS = 5000;
  /**
   * The maximum time between audits so that sync updates are not missed..
   * */
  private static final long SYNC_AUDIT_TIME_MS = TimeUnit.HOURS.toMillis(6);

  private static final int SYNC_DEFAULT_PACKET_RETAIN_DAYS = 2;

  private static final int SYNC_RECREATE_TRIGGER_COUNT = 4;

  private static final int SYNC_RELOAD_TRIGGER_COUNT = 8;

  private static final Pattern SYNC_FILE_MATCHER =
      Pattern.compile("dbsync_(\\d+)_(\\d+)_(\\d+)\\.zip");

  private static final String HAS_SLAVES_CACHE_KEY = "HasSlaves";

  private ApplicationContext applicationContext;
  private ServerDAO serverDAO;
  private ConfigManager configManager;
  private @Nullable UserManager userManager;
  private @Nullable AccountManager accountManager;
  private @Nullable ApplicationLogManager applicationLogManager;

  private LoadingCache<String, Boolean> hasSlavesCache;

  // flag to signal that the config has changed - will cause immediate re-generation of packets.
  private volatile boolean configChanged;
  // flag to signal that a full sync is required.
  private volatile boolean fullSyncRequested;
  // object to being used to lock and signal the sync thread
  // - sync thread waits of this object
  private final Object lock = new Object();
  private final Map<String, Pair<Long, Integer>> syncRequestMap = Maps.newHashMap();
  private final RegisterResponseEventManager registerResponseEventManager =
      new RegisterResponseEventManager();

  // Slave sites that have made their presence known to the master.
  private final Map<String, Long> keepaliveMap = Maps.newConcurrentMap();

  // immutable sync ticks map.
  private final SyncTicksMap syncTicksMap = new SyncTicksMap();

  // ===========================================================================
  // The BELOW Methods are broadly used with Slave servers.
  // and the Slave Register Response.
  // ===========================================================================
  public ServerManagerImpl() {
    super();
  }

  @PostConstruct
  public void init() {
    // One fixed key. The loader counts every slave, enabled or not, and the value is kept until
    // saveServer, deleteServer or a type change invalidates it.
    hasSlavesCache = Caffeine.newBuilder().initialCapacity(1)
        .build(key -> serverDAO.listServers(ServerTypeEnum.SITE, false, false).size() > 0);
  }

  @Override
  public void keepalive(String uuid) {
    keepaliveMap.put(uuid, System.currentTimeMillis());
  }

  @Override
  public @Nullable Long getLastKeepalive(String uuid) {
    return keepaliveMap.get(uuid);
  }

  @Override
  public Server createServerRegistration(String uuid,
    String hostname,
    String displayName,
    ServerTypeEnum serverType,
    ServerStateEnum serverState,
    int majorVersion,
    int minorVersion,
    @Nullable Integer patchVersion,
    String buildId) {
    keepalive(uuid);

    // An existing registration is returned as it is, without applying the passed values. Only a
    // new server is logged.
    return Optional.ofNullable(getServerByUuid(uuid)).orElseGet(() -> {
      Server server = new Server(uuid, hostname, displayName, serverType, serverState,
          majorVersion, minorVersion, patchVersion, buildId);
      getApplicationLogManager().logInfo(getClass(), "ServerManager.slave-added",
          server.getVerboseName());

      return server;
    });
  }

  @Override
  public @Nullable Server updateServerRegistration(String uuid, String hostname,
      ServerTypeEnum serverType, ServerStateEnum serverState, int majorVersion,
      int minorVersion, @Nullable Integer patchVersion, String buildId) {
    // The keepalive is recorded even when the UUID has no registration.
    keepalive(uuid);

    Server server = getServerByUuid(uuid);
    if (server == null) {
      logger.info(
          "Unable to locate a server type '{}' with name: {} and UUID: {}" + " - site server "
              + "installation not completed", serverType, hostname, uuid);
    } else {
      server.setServerName(hostname);

      // At this stage, serverType and serverState may have changed as a
      // result of transfer the database to/from another machine.
      // - machine is master but slaves' registration re-appear
      // - machine is slave but we just re-instantiated the master
      if (server.getServerType() != serverType) {
        logger.warn("Server {} ({}) has changed type from {} to {}", server.getServerName(),
            server.getUuid(), server.getServerType(), serverType);
        server.setServerType(serverType);
        // The slave count may have changed, so the cached answer must be reloaded.
        hasSlavesCache.invalidate(HAS_SLAVES_CACHE_KEY);
      }
      // State changes are tracked only for enabled servers; disabled servers keep their stored
      // state.
      if (server.isEnabled() && server.getServerState() != serverState) {
        // The modified date marks when the server went offline. It must be read before
        // updateModified below overwrites it. Example: 90 s gives the seconds message, 300 s gives
        // "5.0" minutes.
        if (server.getServerState() == ServerStateEnum.OFFLINE) {
          // Calculate how long it took to detect a slave server is back
          long secondsElapsed =
              (System.currentTimeMillis() - server.getModifiedDate().getTime()) / 1000;
          if (secondsElapsed < DEFAULT_SYNC_UPDATE_INTERVAL_SECS) {
            // less than 2 minutes
            getApplicationLogManager().logInfo(getClass(),
                "ServerManager.slave-back-online-in-seconds", server.getVerboseName(),
                String.format("%d", secondsElapsed));
          } else {
            getApplicationLogManager().logInfo(getClass(),
                "ServerManager.slave-back-online-in-minutes", server.getVerboseName(),
                String.format("%1.1f", secondsElapsed / 60D));
          }
          // A returning slave needs packets again, so the generator is woken.
          notifyConfigChangeOrSyncPacketError(); // kick start sync thread for re-synchronisation
        }
        server.setServerState(serverState);
      }
      server.setMajorVersion(majorVersion);
      server.setMinorVersion(minorVersion);
      server.setPatchVersion(patchVersion);
      server.setBuildId(buildId);
      server.updateModified();
    }

    return server;
  }

  @Override
  public boolean isServerEnabled(String uuid) {
    Server server = getServerByUuid(uuid);
    return server != null && server.isEnabled();
  }

  @Override
  public @Nullable Server getServerByUuid(String uuid) {
    return serverDAO.getServerByUuid(uuid);
  }

  @Override
  public @Nullable Server getServerById(long id) {
    return serverDAO.findById(id);
  }

  @Override
  public List<Server> listServers(@Nullable ServerTypeEnum serverType, boolean enabledOnly,
      boolean onlineOnly) {
    // On a master with no slave registrations this returns empty without querying. On other server
    // types the DAO is always queried.
    if (ServerConfig.getInstance().getServerType().isPrimary() && !isSiteServers()) {
      // Master shouldn't get any servers if there are no slave servers
      return Collections.emptyList();
    }

    return serverDAO.listServers(serverType, enabledOnly, onlineOnly);
  }

  @Override
  public boolean isSiteServers() {
    return hasSlavesCache.get(HAS_SLAVES_CACHE_KEY);
  }

  @Override
  public void saveServer(Server server) {
    serverDAO.save(server);
    hasSlavesCache.invalidate(HAS_SLAVES_CACHE_KEY);
  }

  @Override
  public void deleteServer(Server server) {
    Preconditions.checkNotNull(server, "server is null");
    logger.debug("Delete server: {}", server);
    serverDAO.delete(server);
    hasSlavesCache.invalidate(HAS_SLAVES_CACHE_KEY);
  }

  // ===========================================================================
  // The ABOVE Methods are broadly used with Slave servers.
  //
  // and the Slave Register Response.
  // ===========================================================================

  // ===========================================================================
  // The BELOW Methods are broadly used with updating MASTER to Slave Servers.
  // ===========================================================================

  @Override
  public RegisterResponse getRegisterResponse(Server slaveServer, long slaveSyncTicks) {

    try {
      // check if a sync request is required.
      SyncParameters sync = getNextSyncRequest(slaveServer, slaveSyncTicks);

      // check for events - this is only the MASTER.
      List<RegisterResponseEvent> events = registerResponseEventManager.getEvents(slaveServer);

      // Events are removed from their queues only after the sync lookup succeeds. If the lookup
      // throws, they stay queued for the next request.
      if (sync != null || events.size() > 0) {
        // only return a non-zero register response if there's at least
        // a sync or event.
        return new RegisterResponse(RegisterStatus.AUTHORIZED, sync, events,
            Collections.emptyList());
      }
      return new RegisterResponse(RegisterStatus.AUTHORIZED);
    } catch (Throwable t) {
      logger.error("Unable to create register response: {}", t.getMessage(), t);
      throw new ApplicationException("Unable to create register response: " + t.getMessage(), t);
    }
  }

  @Override
  public List<String> findRelatedServers(Server slaveServer) {
    return listServers(ServerTypeEnum.SITE, false, false).stream()
        .filter(server -> server.isRelatedServer(slaveServer)).map(Server::getUuid).collect(
            Collectors.toList());
  }

  // Method to check on the sync parameters for each slave server.
  // This will return a sync request based on the difference
  // in SyncTicks between the Master and Slave.
  private @Nullable SyncParameters getNextSyncRequest(Server slaveServer,
      long slaveServerSyncTicks) {

    logger.debug("Get next sync request for server {} at sync ticks: {}", slaveServer.getServerName(),
        slaveServerSyncTicks);

    ImmutableMap<Long, Long> currentSyncTicks = syncTicksMap.get();
    if (currentSyncTicks.size() == 0) {
      // Happens when the sync packet generation has failed
      // Re-trigger sync packet re-check
      logger.debug("No sync packets are available");
      notifyConfigChangeOrSyncPacketError();
      return null;
    }
    logger.debug("Finding sync packet. Total packets: {}", currentSyncTicks.size());

    Long[] syncArray = currentSyncTicks.keySet().toArray(new Long[0]);
    logger.debug("Sorting the syncArray before it is searched for.");
    Arrays.sort(syncArray);

    int matchIx = Arrays.binarySearch(syncArray, slaveServerSyncTicks);
    logger.debug("Search result: {}, array size: {}", matchIx, syncArray.length);
    if (matchIx < 0) {
      // A miss returns -(insertion point) - 1, so this gives the index of the largest packet start
      // below the slave's ticks. For starts [0, 1000, 2000] and slave ticks 1500, binarySearch
      // returns -3 and the index becomes 1 (start 1000). Ticks below every start give -1, for
      // example 500 against [1000, 2000].
      matchIx = (-matchIx) - 2;
      if (matchIx < 0) {
        // Server requested sync below the first packet we have.
        //
        // Re-trigger sync packet re-check because we won't be able to sync
        // with this slave.
        logger.debug("Slave server {}, sync level {} - no sync update is available",
            slaveServer.getServerName(), slaveServerSyncTicks);
        notifyConfigChangeOrSyncPacketError();
        return null;
      } else {
        logger.debug("Slave server {} at sync level {} does not match server sync packets.",
            slaveServer.getServerName(), slaveServerSyncTicks);
      }
    } else {
      logger.debug("Found exact match");
    }

    logger.debug("Using index: {}, array size: {}", matchIx, syncArray.length);

    Long fromTicks = syncArray[matchIx];
    Long toTicks = currentSyncTicks.get(fromTicks);

    if (fromTicks > slaveServerSyncTicks) {
      // syncMapKeys is sorted, therefore the found client position was not
      // in the sync list.
      //
      // - only triggered when we missed a sync packet and need to
      // re-generate the list of available packets.
      logger.debug("Missing required sync packet. Trigger sync packer audit");
      notifyConfigChangeOrSyncPacketError();
    } else if (toTicks > slaveServerSyncTicks) {
      // The chosen packet starts at or below the slave's ticks and ends after them, so it covers
      // the slave's position. An overlapping start is accepted; it need not match exactly.
      logger.debug("Found matching sync packet");
      // The count rises only while the slave keeps sending the same ticks. The checks below use
      // equality, so each escalation fires once per run of identical requests: the 4th request
      // recreates the packet, the 8th forces a reload, and every other count syncs normally.
      int count = countIdenticalSyncRequests(slaveServer.getUuid(), slaveServerSyncTicks);
      if (count > 1) {
        logger.warn("Slave server {} has requested database sync from ticks {} "
            + "a total of {} times without a successful update", slaveServer.getServerName(),
            slaveServerSyncTicks, count);
      }

      // Check 1: Did the requestor request too many times
      //          such that we need to re-create the sync packet
      if (count == SYNC_RECREATE_TRIGGER_COUNT) {
        logger.warn("Slave server {} identical request count has reached threshold " + "of {}. "
            + " Will re-create sync packet", slaveServer.getServerName(),
          SYNC_RECREATE_TRIGGER_COUNT);
        getApplicationLogManager().logWarn(getClass(), "ServerManager.sync-warning",
          slaveServer.getVerboseName());
        // Dropping the packet from the catalog and waking the generator gets it rebuilt. Returning
        // null gives this slave no sync in this response, so it asks again later.
        deleteSyncPacket(fromTicks, toTicks);
        // request packet to be re-created
        return null;
      }

      // Check 2: Did the requestor requested (again) too many time
      //          such that we need to trigger a full re-sync?
      if (count == SYNC_RELOAD_TRIGGER_COUNT) {
        logger.error("Slave server {} identical request count has reached threshold " + "of {}. "
            + " Requesting slave server to reload database", slaveServer.getServerName(),
          SYNC_RELOAD_TRIGGER_COUNT);
        getApplicationLogManager().logError(getClass(), "ServerManager.sync-error",
          slaveServer.getVerboseName());

        // Our initial packet is available, let's use it.
        if (syncArray[0] == 0L) {
          // A catalog key of 0 marks a full-database packet, so the slave can rebuild from 0 up to
          // that packet's end.
          toTicks = currentSyncTicks.get(0L);
          logger.error("Requesting slave server {} to rebuild database using initial "
              + "sync packet 0-{}", slaveServer.getServerName(), toTicks);
          return new SyncParameters(0, toTicks);
        }
        // We don't have an initial packet.
        logger.error("Requesting slave server {} to rebuild database when initial "
            + "sync packet is available", slaveServer.getServerName());
        // (0, 0) asks the slave for a full reload while no full packet exists yet.
        return new SyncParameters(0, 0);
      }

      // Sync normally.
      logger.debug("Requesting slave server {} to sync from {} to {}", slaveServer.getServerName(),
          fromTicks, toTicks);
      return new SyncParameters(fromTicks, toTicks);
    } else if (matchIx + 1 != syncArray.length) {
      // exact match on the one we have, but not on the last one.
      //
      // re-generate the list.
      logger.debug("Unable to find sync packet spanning {} to {}", fromTicks, slaveServerSyncTicks);
      // The slave sits exactly at a packet end that is not the newest start, so the packet
      // continuing from there is missing and the catalog is re-audited. When it is the newest
      // start, the slave is current and null is returned with no audit.
      notifyConfigChangeOrSyncPacketError();
    }
    return null;
  }


  // ===========================================================================
  // The ABOVE Methods are broadly used with updating MASTER to Slave Servers.
  // ===========================================================================
  @Override
  public void notifyConfigChangeOrSyncPacketError() {

    // The flag is set before notifying, so a waiting thread that wakes and a running loop that
    // checks both see it.
    configChanged = true;
    logger.debug("Signal to packet generator to review/generate packets");
    synchronized (lock) {
      lock.notifyAll();
    }
  }

  @Override
  public void prepareForOfflineOperation() {

    OfflineUnauthenticatedUserPolicy userPolicy =
        OfflineUnauthenticatedUserPolicy.fromString(configManager.getString(
            "system.site.offline-unauthenticated-user-policy"));

    if (userPolicy == OfflineUnauthenticatedUserPolicy.USE_OFFLINE_USER) {
      String offlineUsername =
          configManager.getString("system.site.unknown-offline-username");
      // make sure we haven't already created
      User offlineUser = getUserManager().getUser(offlineUsername);
      if (offlineUser == null) {
        // The lock is per username, so concurrent callers creating the same offline user are
        // serialized.
        ServiceLocks.runWithLock(ServiceLocks.LockType.UserCreation, offlineUsername,
            () -> createOfflineUser(offlineUsername));
      }
    }

    OfflineAccountSelectionPolicy accountPolicy =
        OfflineAccountSelectionPolicy.fromString(configManager.getString(
            "system.site.offline-account-policy"));

    // tentatively fetch the default value if the existing one is blank
    String offlineAccountName =
        configManager.getString("system.site.unknown-offline-shared-account");
    // A blank name is replaced by the localized default, and the default is written back to
    // config.
    if (StringUtils.isBlank(offlineAccountName)) {
      offlineAccountName = Messages.getString(getClass(),
          "ServerManager.default-offline-shared-account-name");
      configManager.setString("system.site.unknown-offline-shared-account",
          offlineAccountName);
    }

    // Validate account name
    if (offlineAccountName.contains("\\")) {
      logger.error("Offline account name \"{}\" is invalid - must not contain backslashes.",
          offlineAccountName);
      // The offline user may already have been created above; only the account step is skipped.
      return;
    }

    // If there is no offline account then try to create one.
    if (accountPolicy == OfflineAccountSelectionPolicy.USE_OFFLINE_ACCOUNT_IF_SELECTION_REQUIRED) {

      // null-ignoring scenario - don't need shared credential for offline
      //                          account.
      Account offlineAccount = ServiceUtils.getOfflineSharedAccount(configManager,
          getAccountManager(), false);
      if (offlineAccount == null) {
        createOfflineAccount(offlineAccountName);
      }
    }
  }

  private void createOfflineAccount(String offlineAccountName) {

    long newAcctId = getAccountManager().createSharedParentAccountTxn(offlineAccountName);
    // possible we have insufficient rights to create account.
    // or its slave and they're not allowed to create top level
    // shared accounts.
    Account offlineAccount = getAccountManager().getAccountById(newAcctId);
    if (offlineAccount == null) {
      logger.error("Unable to create offline account \"{}\"", offlineAccountName);
    } else {
      // ensure the acct attributes are what we want (they *should* be
      // as we just created the damn thing but just incase something
      // else decides
      // to update it in a db based server environment)
      offlineAccount.setRestricted(false);
      // The offline account is left unrestricted and in no group.
      for (Group grp : offlineAccount.getGroups()) {
        getAccountManager().unlinkAccountToGroup(offlineAccount, grp);
      }

      // save any changes.
      getAccountManager().saveAccount(offlineAccount);
    }
  }

  private void createOfflineUser(String offlineUsername) {

    // This should never ever be a user with an actual password
    UserManagerImpl.UserCreationEnum result =
        getUserManager().createInternalUser(offlineUsername, "");

    // Any result other than CREATED is only logged; no account changes are made.
    if (result == UserManagerImpl.UserCreationEnum.CREATED) {
      User newUser = getUserManager().getUser(offlineUsername);
      Preconditions.checkState(newUser != null, "Unable to find user '%s'", offlineUsername);

      Account userAccount = newUser.getBuiltInUserAccount();
      if (userAccount != null) {
        if (userAccount.isRestricted()) {
          // the offline unknown user must not be restricted.
          userAccount.setRestricted(false);
          getAccountManager().saveAccount(userAccount);
        }
      }

    } else {
      logger.error("Unable to create offline user: \"{}\"", offlineUsername);
    }
  }

  @Override
  public void requestFullSyncPacket() {

    logger.debug("Requesting a full sync packet generation");
    // The flag is consumed in the catalog pass and cleared only once a full packet is created.
    fullSyncRequested = true;
    notifyConfigChangeOrSyncPacketError();
  }

  /**
   * Slave server sync thread.
   */
  public void initServerSyncThread() {
    // Only a master generates sync packets.
    if (!ServerConfig.getInstance().getServerType().isPrimary()) {
      return;
    }

    String offlineAccountName = configManager.getString("system.site.unknown-offline-shared-account");
    if (StringUtils.isBlank(offlineAccountName)) {
      offlineAccountName = Messages.getString(getClass(), "ServerManager.default-offline-shared-account-name");
      configManager.setString("system.site.unknown-offline-shared-account", offlineAccountName);
    }
    // Changes to either key reach configUpdated, which wakes the generator.
    configManager.addConfigUpdateObserver("system.site.sync-update-interval-secs",
        this, false);
    configManager.addConfigUpdateObserver("system.site.sync-delay-secs", this, false);

    Runnables.startInDaemonThread("server-sync-generation", this::serverSyncRunnable);
  }

  /**
   * Slave server sync runnable.
   */
  private void serverSyncRunnable() {
    while (true) {
      try {
        int updateIntervalSecs =
            configManager.getInteger("system.site.sync-update-interval-secs",
                0);
        // A configured 0, or a missing value, means use the default. The same applies to the delay
        // below.
        if (updateIntervalSecs == 0) {
          updateIntervalSecs = DEFAULT_SYNC_UPDATE_INTERVAL_SECS;
        }

        int delaySecs = configManager.getInteger("system.site.sync-delay-secs", 0);
        if (delaySecs == 0) {
          delaySecs = DEFAULT_SYNC_DELAY_SECS;
        }

        //
        // Run until the config changes.
        //
        configChanged = false;

        // Get a list of slave servers since all sync packet settings are
        // based on how many slaves are active.  If no slaves are found,
        // keep looping - we don't need to create sync packets.
        List<Server> servers = listServers(ServerTypeEnum.SITE, true, true);
        // configChanged was cleared just before this listing, so any signal from here on ends the
        // coming run loop. Only enabled, online slaves count for packet generation.
        if (servers.size() == 0) {
          // The file is removed only when no slave is registered at all. Slaves that are merely
          // offline or disabled leave it in place.
          if (!isSiteServers()) {
            // no servers where found the current iteration
            // could be that they're a first installation.
            // We'll remove the place holder file to disable
            // diagnostic checks.
            File file = new File(ServerConfig.getInstance().getDataPath(), FILE_SITE_SERVERS_EXIST);
            if (file.exists()) {
              file.delete();
            }
          }
          // sleep for the period until sync updates are required
          try {
            synchronized (lock) {
              // A wait, not a sleep, so a config change or sync request wakes the thread early.
              lock.wait(TimeUnit.SECONDS.toMillis(updateIntervalSecs));
            }
          } catch (InterruptedException e) {
            // interrupted, ignore
          }
          continue;
        }
        // True if we get here then there are active slave servers now added
        // to the list.
        //
        // If we know that there are active slave servers, place a place holder
        // to restrict our health report checks faster using a simple
        // file-existence check instead of looking at the database.
        File file = new File(ServerConfig.getInstance().getDataPath(), FILE_SITE_SERVERS_EXIST);
        if (!file.exists()) {
          try (PrintWriter writer = new PrintWriter(file)) {
            writer.println("Place holder for site servers. " + "Please don't delete.");
          } catch (FileNotFoundException e) {
            // ignore, don't need it.
          }
        }

        // At this point, there are slave servers that need the
        // sync information so perform an audit of all sync packets.
        cleanupAndCatalogSyncPackets();

        auditAndRepairPacketGaps(updateIntervalSecs, delaySecs);

        logger.debug("Sync Updates until the config changes");
        // If the config has changed, then exit out of this loop and
        // restart.
        // If we've waited too long, then exit out of this loop and
        // restart.
        // Otherwise, generate the sync packets.
        syncUpdateRunLoop(updateIntervalSecs, delaySecs);
      } catch (Throwable t) {
        logger.error("Exception in server sync thread: ", t);
        // Pausing after any failure keeps a repeating error from spinning this daemon loop.
        Uninterruptibles.sleepUninterruptibly(5, TimeUnit.SECONDS);
      }
    }
  }

  private void auditAndRepairPacketGaps(int updateIntervalSecs, int delaySecs) {

    long currentSystemTime = System.currentTimeMillis();
    ImmutableMap<Long, Long> currentSyncTicks = syncTicksMap.get();
    // Gaps are searched only up to one update interval before now. Newer ranges are left to
    // syncUpdateRunLoop. Example: interval 120 s, delay 5 s, now 1,000,000 ms gives newestTicks
    // 880,000 and a gap-fill target of 995,000.
    long newestTicks = currentSystemTime - TimeUnit.SECONDS.toMillis(updateIntervalSecs);
    // fill all gaps in single audit
    Long fromTicks = findSyncPacketGap(currentSyncTicks, newestTicks);
    if (fromTicks != null) {
      // This is read before any gap packet is added, so the bridge packet below starts from the
      // newest end that existed before this repair.
      long mostRecentPacketToTicks = findLatestSyncTicks();
      // Every gap packet in this pass ends at this same tick. The delay keeps the newest few
      // seconds of changes out of packets.
      long toTicks = currentSystemTime - TimeUnit.SECONDS.toMillis(delaySecs);
      logger.debug("All gaps found in this iteration will target tick count {}", toTicks);
      while (fromTicks != null) {
        // A failed create leaves the gap in place, so the same gap would be found again. Stopping
        // here prevents an endless loop, and the next audit retries.
        if (!createSyncPacket(fromTicks, toTicks))
          break;
        // The returned snapshot must feed the next search; the older local copy does not contain
        // the new packet.
        currentSyncTicks = syncTicksMap.put(fromTicks, toTicks);
        fromTicks = findSyncPacketGap(currentSyncTicks, newestTicks);
      }

      logger.debug("All gaps closed. Creating an additional packet to "
          + "bridge between latest packet and {}", toTicks);
      if (createSyncPacket(mostRecentPacketToTicks, toTicks)) {
        syncTicksMap.put(mostRecentPacketToTicks, toTicks);
      }
    }
  }

  private void syncUpdateRunLoop(int updateIntervalSecs, int delaySecs) {
    // The loop ends when configChanged is set or after SYNC_AUDIT_TIME_MS. Either way the outer
    // loop re-catalogs the files and repairs gaps before packets resume.
    long start = System.currentTimeMillis();
    logger.debug("Generating a new packet. updateIntervalSecs : {} , delaySecs: {}",
      updateIntervalSecs, delaySecs);
    // Perform a full audit every SYNC_AUDIT_TIME_MS.

    while (!configChanged && System.currentTimeMillis() - start < SYNC_AUDIT_TIME_MS) {

      // get the latest sync ticks so we can start creating the sync packet
      // from there.
      long fromTicks = findLatestSyncTicks();
      // The delay holds packets back from the newest database changes. Example: latest end
      // 995,000, now 1,120,000, delay 5 s gives toTicks 1,115,000, a 120,000 ms span.
      long toTicks = System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(delaySecs);

      // do we need to sync our database?
      //
      // If the latest sync ticks and the current Ticks are below the
      // minimum threshold, an update is not required
      if (toTicks - fromTicks >= MIN_SYNC_PERIOD_MS) {
        // Packets covering less than MIN_SYNC_PERIOD_MS (5 s) are skipped. The next pass covers
        // the range with a longer span from the same start.
        if (createSyncPacket(fromTicks, toTicks)) {
          syncTicksMap.put(fromTicks, toTicks);
        }
      }

      try {
        // will notify or be interrupted if config changes or packet
        // error detected
        synchronized (lock) {
          // notifyConfigChangeOrSyncPacketError sets configChanged before notifying. A signal sent
          // while this thread is not waiting is therefore still seen at the loop check.
          lock.wait(TimeUnit.SECONDS.toMillis(updateIntervalSecs));
        }
      } catch (InterruptedException e) {
        // ignore
      }
    }
  }

  /**
   * Deletes (and catalogs) expired packets and can also handle full syncs.
   */
  private synchronized void cleanupAndCatalogSyncPackets() {

    // clean up the old and obsolete packets.
    ServerConfig sc = ServerConfig.getInstance();
    File syncDir = new File(sc.getSyncDataPath());
    // mkdirs returns false when the directory already exists, so only a missing directory is
    // warned about. Iteration still proceeds.
    boolean mkdirsSuccessful = syncDir.mkdirs();
    if (!mkdirsSuccessful && !syncDir.isDirectory()) {
      logger.warn("Cannot create directory: {}", syncDir);
      // do not return here for this cleanup process.
    }
    logger.debug("Cleaning up the old and obsolete packets.");
    // All files directly in the directory are visited, whatever their extension; subdirectories
    // are not searched.
    Iterator<File> iter = FileUtils.iterateFiles(syncDir, null, false);
    Map<Long, Long> tempSyncTicksMap = new HashMap<>();
    int fileCounter = 0;
    int deletedFileCounter = 0;
    int keptFileCounter = 0;
    while (iter.hasNext()) {
      File syncFile = iter.next();
      fileCounter++;
      Pair<Long, Long> fileSpec = parseSyncFileName(syncFile.getName());
      if (fileSpec != null) {
        long fromTicks = fileSpec.get0().longValue();
        long toTicks = fileSpec.get1().longValue();
        long retainDays = configManager.getIntegerWithDefault("system.site.sync-retain-days",
          SYNC_DEFAULT_PACKET_RETAIN_DAYS);
        // Expiry uses the file's modification time, not the ticks in its name. Retention is read
        // from config for each file.
        if ((System.currentTimeMillis() - syncFile.lastModified()) > TimeUnit.DAYS.toMillis(retainDays)) {
          // candidate for deletion
          logger.debug("Delete expired sync packet: {}", syncFile);
          boolean fileDeleted = FileUtils.deleteQuietly(syncFile);
          if (!fileDeleted) {
            logger.debug("Failed to delete sync packet {}", syncFile.getName());
          }
          deletedFileCounter++;
        } else {
          // On a full-sync request, unexpired full packets are dropped from disk and the catalog.
          // The gap search then returns 0 and a new one is built. fullSyncRequested is cleared
          // only once a packet from 0 succeeds.
          if (fullSyncRequested && fromTicks == 0L) {
            logger.debug("Removing old full sync packet {}", syncFile.getName());
            boolean fileDeleted = FileUtils.deleteQuietly(syncFile);
            if (!fileDeleted) {
              logger.debug("Failed to delete sync packet {}", syncFile.getName());
            }
            deletedFileCounter++;
          } else {
            tempSyncTicksMap.put(fromTicks, toTicks);
            keptFileCounter++;
          }
        }
      } else {
        // invalid file pattern, clean up.
        logger.debug("Delete invalid sync packet: {}", syncFile);
        // Unparseable names are deleted whatever their age. The deleted counter also counts failed
        // deletes.
        FileUtils.deleteQuietly(syncFile);
        deletedFileCounter++;
      }
      if (logger.isDebugEnabled() && fileCounter % 1000 == 0) {
        logger.debug("Processed {} files", fileCounter);
      }
    }
    logger.debug("Total files processed {}, files deleted {}, file kept {}",
      fileCounter, deletedFileCounter, keptFileCounter);
    // The catalog is replaced wholesale by what is on disk, so entries without a file disappear.
    syncTicksMap.clearAndPutAll(tempSyncTicksMap);
    logger.debug("updated syncTickMap, size is {}", syncTicksMap.syncTicksMap.size());
  }

  /**
   * Parse the file name into a (fromTicks, toTicks) pair. Returns <code>null</code> if the file name is
   * invalid.
   */
  private @Nullable Pair<Long, Long> parseSyncFileName(String fileName) {
    Matcher m = SYNC_FILE_MATCHER.matcher(fileName);
    if (m.matches()) {
      try {
        int schemaVersion = Integer.parseInt(m.group(1));
        // Only names whose first number equals 40 are catalogued. Any other value returns null,
        // and the caller deletes the file.
        if (schemaVersion != 40)
          return null;

        // Digits too large for a long throw NumberFormatException. That yields null and the file
        // is deleted as invalid.
        Long from = Long.parseLong(m.group(2));
        Long to = Long.parseLong(m.group(3));
        return Pair.from(from, to);
      } catch (NumberFormatException nfe) {
        logger.debug("Got {} while parsing {}", nfe.getMessage(), fileName);
        return null;
      }
    }
    return null;
  }

  /**
   * Check if there is a gap in the sync packets.
   *
   * @param syncMap map of (SyncFrom, SyncTo)
   * @return the fromTicks of the missing sync packet or <code>null</code> if there isn't one
   */
  public static @Nullable Long findSyncPacketGap(ImmutableMap<Long, Long> syncMap, long endTicks) {

    // Rules: a gap is the end of a packet that no later packet starts from. The first start must
    // be 0, or 0 is returned so a full packet gets built. With a single packet the loop never
    // runs, so no gap is reported even if it starts above 0. The newest packet's end is never
    // compared with endTicks.
    if (syncMap.size() == 0) {
      // nothing there at all [sounds bad right?]
      return null;
    }
    logger.debug("Looking for Sync Packet Gaps, if any! endTicks: {}", endTicks);
    Long[] syncArray = syncMap.keySet().toArray(new Long[0]);
    Arrays.sort(syncArray);
    logger.debug("syncArray.length: {}. First sync: {}. Last sync: {}", syncArray.length,
      syncArray[0], syncArray[syncArray.length - 1]);
    for (int ix = 0; ix + 1 < syncArray.length; ix++) {

      long fromTicks = syncArray[ix];
      long toTicks = syncMap.get(fromTicks);
      long nextFromTicks = syncArray[ix + 1];
      if (ix == 0 && fromTicks > 0) {
        logger.debug("Full Sync packet missing");
        return 0L;
      }
      // Example: {0→100, 100→200, 250→300} returns 200, because nothing starts between 200 and
      // 250.
      if (toTicks < nextFromTicks) {
        logger.debug("Found a gap between toTicks and nextFromTicks. toTicks: {} , nextFromTicks: {}",
          toTicks, nextFromTicks);
        return toTicks; // found it
      }

      // find an overlap
      // - not so simple, can't just do toTicks > nextFromTicks
      // because if subsequent overlap, the toTicks < nextFromTicks
      // hiding the underlying gap.
      if (toTicks > nextFromTicks) {
        // found overlap.
        if (toTicks >= endTicks) {
          // no gap if we've overlap to the point where our audit
          // window starts - any missing sync packets need to be
          // created by the backlog gap filler.
          continue;
        }
        // With overlapping packets the next start can lie below toTicks while the range after
        // toTicks is still uncovered. So this searches the later starts for one equal to toTicks.
        // Only an exact match counts as continuation.
        boolean foundGap = true;
        for (int iy = ix + 2; iy < syncArray.length; iy++) {
          // is toTicks overlapping with subsequent sync times?
          long fromy = syncArray[iy];
          if (toTicks == fromy) {
            // overlappping...no longer a gap.
            foundGap = false;
            break;
          }
        }

        if (foundGap) {
          // no more overlapping and still here, assume there's
          // a gap behind us.
          // (mostly finding ourselves in this scenario when
          // we missed the toTicks of a sync packet)
          logger.debug("Found a gap! Returning toTicks: {}", toTicks);
          return toTicks;
        }
        continue;
      }
    }
    logger.debug("No gap found.");
    return null;
  }

  /**
   * Helper method to determine the latest sync ticks the master has. This is used to create the most
   * recent sync update.
   *
   * @return latest sync ticks.  '0 is given' if the sync map is empty.
   */
  private long findLatestSyncTicks() {

    ImmutableMap<Long, Long> sp = syncTicksMap.get();
    if (sp.size() > 0) {
      Long[] syncArray = sp.keySet().toArray(new Long[0]);
      Arrays.sort(syncArray);
      // This is the end of the packet with the largest start, not necessarily the largest end. For
      // {0→500, 400→450} it returns 450.
      return sp.get(syncArray[syncArray.length - 1]).longValue();
    }
    // No sync packet yet, let's create a full sync packet.
    return 0;
  }

  /**
   * Synchronized on this instance, like the catalog rebuild, so a delete cannot interleave with a
   * rescan.
   */
  private synchronized void deleteSyncPacket(long fromTicks, long toTicks) {
    // delete the packet and drop it from the catalog.
    File syncPacket = new File(ServerConfig.getInstance().getSyncDataPath(),
        SchemaUtils.getSyncFileName(fromTicks, toTicks));
    FileUtils.deleteQuietly(syncPacket);
    syncTicksMap.remove(fromTicks);
    // Waking the generator ends its run loop, so the next audit sees the removed range as a gap
    // and recreates it.
    notifyConfigChangeOrSyncPacketError();
  }

  private boolean createSyncPacket(long fromTicks, long toTicks) {

    // An empty or inverted range is rejected, so callers can pass a stale start without creating a
    // packet.
    if (toTicks <= fromTicks) {
      logger.debug("Aborted creating Sync Packets. toTicks : {} <= fromTicks : {}", toTicks,
        fromTicks);
      return false;
    }

    logger.debug("Create sync packet from {} ({}) to {} ({})", fromTicks, new Date(fromTicks),
        toTicks, new Date(toTicks));
    Connection conn = null;
    try {
      conn = SchemaUtils.openConnection(ServerConfig.getInstance().getBootConfig());
      DBExport dbExport = new DBExport(conn, new NullMessageReceiver());
      ServerConfig sc = ServerConfig.getInstance();
      File syncDir = new File(sc.getSyncDataPath());
      // A zero export result counts as failure, and the range is not added to the catalog.
      if (dbExport.exportSyncUpdateToZip(configManager, syncDir, fromTicks, toTicks) == 0) {
        return false;
      }

      // A full database sync packet has been created
      // Turn off the full sync.
      if (fromTicks == 0L && fullSyncRequested) {
        fullSyncRequested = false;
        logger.debug("full sync is done so turning off the fullSyncRequested");
      }
      return true;
    } catch (SQLException e) {
      logger.error("createSyncPacket from {} to {} failed with SQLException: {}", fromTicks,
          toTicks, String.valueOf(e));
    } catch (IOException e) {
      logger.error("createSyncPacket from {} to {} failed with IOException: {}", fromTicks,
          toTicks, String.valueOf(e));
    } catch (DBToolException e) {
      logger.error("createSyncPacket from {} to {} failed with DBToolException: {}", fromTicks,
          toTicks, String.valueOf(e));
    } finally {
      // closeQuietly accepts null, which covers a failed openConnection. Exceptions not caught
      // above still propagate to the sync loop.
      DbUtils.closeQuietly(conn);
    }
    return false;
  }

  @Override
  public void configUpdated(ConfigManager cm, String key) {
    notifyConfigChangeOrSyncPacketError();
  }

  // check how many times the same request has occurred.
  private synchronized int countIdenticalSyncRequests(String slaveUuid, long slaveTicks) {

    Pair<Long, Integer> syncPair = syncRequestMap.get(slaveUuid);
    // One entry per slave; different ticks reset the count to 1. Example: 1000, 1000, 1000, 2000
    // gives counts 1, 2, 3, 1.
    int count = 1;
    if (syncPair != null && syncPair.get0() == slaveTicks) {
      // add an increment to the count.
      count = syncPair.get1() + 1;
    }
    // save new count.
    syncRequestMap.put(slaveUuid, Pair.from(slaveTicks, count));
    return count;
  }

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    this.applicationContext = applicationContext;
  }

  public void setServerDAO(ServerDAO serverDAO) {
    this.serverDAO = serverDAO;
  }

  public void setConfigManager(ConfigManager configManager) {
    this.configManager = configManager;
  }

  public UserManager getUserManager() {
    if (userManager == null) {
      // The bean is looked up on first use rather than injected.
      userManager = (UserManager) applicationContext.getBean("userManager");
    }
    return userManager;
  }

  public AccountManager getAccountManager() {
    if (accountManager == null) {
      accountManager = (AccountManager) applicationContext.getBean("accountManager");
    }
    return accountManager;
  }

  public ApplicationLogManager getApplicationLogManager() {
    if (applicationLogManager == null) {
      applicationLogManager =
          (ApplicationLogManager) applicationContext.getBean("applicationLogManager");
    }
    return applicationLogManager;
  }

  /**
   * Importing a little touch of OO into this atrocity.
   */
  private static class SyncTicksMap {

    private ImmutableMap<Long, Long> syncTicksMap = ImmutableMap.of();

    // return an immutable copy of the data at this time
    public synchronized ImmutableMap<Long, Long> get() {
      // Each write replaces the reference, so a map returned here never changes under its holder.
      return syncTicksMap;
    }

    // put a new item into the set.
    public synchronized ImmutableMap<Long, Long> put(Long fromTicks, Long toTicks) {
      // Guava's builder rejects duplicate keys when build() runs, so fromTicks must not already be
      // in the map.
      syncTicksMap = new ImmutableMap.Builder<Long, Long>().putAll(syncTicksMap).put(fromTicks, toTicks).
          build();
      return syncTicksMap;
    }

    // used for checking/updating the packet list
    // when a bulk update is required.
    synchronized void clearAndPutAll(Map<Long, Long> fromMap) {
      syncTicksMap = new ImmutableMap.Builder<Long, Long>().putAll(fromMap).build();
    }

    public synchronized void clear() {
      syncTicksMap = ImmutableMap.of();
    }

    // remove an item from the list.
    private synchronized void remove(Long fromTicks) {
      if (syncTicksMap.containsKey(fromTicks)) {
        Map<Long, Long> temp = Maps.newHashMap(syncTicksMap);
        temp.remove(fromTicks);
        // Removing a key not in the map leaves the current snapshot unchanged.
        syncTicksMap = ImmutableMap.copyOf(temp);
      }
    }
  }

  public static class RegisterResponseEventManager {

    /**
     * The lock is reentrant, so the take methods can lock again while getEvents holds it. Fairness
     * serves waiting threads in arrival order.
     */
    private final ReentrantLock eventLock = new ReentrantLock(true);

    @GuardedBy("eventLock")
    private final SetMultimap<String, Long> devicesChanged = HashMultimap.create();
    @GuardedBy("eventLock")
    private final SetMultimap<String, Long> devicesStarted = HashMultimap.create();
    @GuardedBy("eventLock")
    private final SetMultimap<String, Long> devicesRestarted = HashMultimap.create();
    @GuardedBy("eventLock")
    private final SetMultimap<String, Long> devicesStopped = HashMultimap.create();
    @GuardedBy("eventLock")
    private final SetMultimap<String, DeviceDeploymentRequest> devicesDeployment =
        HashMultimap.create();
    @GuardedBy("eventLock")
    private final SetMultimap<String, DeviceUpgradeRequest> devicesUpgrade = HashMultimap.create();
    @GuardedBy("eventLock")
    private final SetMultimap<String, Long> devicesDeleted = HashMultimap.create();
    @GuardedBy("eventLock")
    private final SetMultimap<String, DeviceAutoSetupTaskRequest> deviceAutoSetup =
        HashMultimap.create();

    RegisterResponseEventManager() {
      // Registering in the constructor makes the @Subscribe handlers live as soon as the owning
      // manager is built.
      EventBusImpl.getInstance().register(this);
    }

    List<RegisterResponseEvent> getEvents(Server siteServer) {

      eventLock.lock();
      try {
        List<RegisterResponseEvent> events = new ArrayList<>();
        // Each take removes that server's entries, so each event reaches the slave only once.
        // Deletions go first in the list.
        Set<Long> deleted = takeDevicesDeleted(siteServer);
        if (!deleted.isEmpty()) {
          events.add(new PrimaryDevicesDeletedEvent(deleted));
        }
        Set<Long> changed = takeDevicesChanged(siteServer);
        if (!changed.isEmpty()) {
          events.add(new PrimaryConfigChangedEvent(changed));
        }
        Set<Long> started = takeDevicesStarted(siteServer);
        if (!started.isEmpty()) {
          events.add(new PrimaryDevicesStartedEvent(started));
        }
        Set<Long> restarted = takeDevicesRestarted(siteServer);
        if (!restarted.isEmpty()) {
          events.add(new PrimaryDevicesRestartedEvent(restarted));
        }
        Set<Long> stopped = takeDevicesStopped(siteServer);
        if (!stopped.isEmpty()) {
          events.add(new PrimaryDevicesStoppedEvent(stopped));
        }
        Set<DeviceDeploymentRequest> deployment = takeDevicesDeployment(siteServer);
        if (!deployment.isEmpty()) {
          events.add(new PrimaryDevicesDeploymentEvent(deployment));
        }
        Set<DeviceAutoSetupTaskRequest> autoSetupDevices = takeDevicesAutoSetup(siteServer);
        if (!autoSetupDevices.isEmpty()) {
          events.add(new PrimaryDevicesAutoSetupEvent(autoSetupDevices));
        }
        Set<DeviceUpgradeRequest> upgrade = takeDevicesUpgrade(siteServer);
        if (!upgrade.isEmpty()) {
          events.add(new PrimaryDevicesUpgradeEvent(upgrade));
        }
        logger.debug("Events for site server '{}': {}", siteServer.getDisplayName(), events);
        return events;
      } finally {
        eventLock.unlock();
      }
    }

    @Subscribe
    public void handleDeviceAutoSetupRequestEvent(ExtDeviceManager.DeviceAutoSetupRequestEvent event) {
      eventLock.lock();
      try {
        deviceAutoSetup.put(event.getSiteServerUuid(), event.getRequestParams());
      } finally {
        eventLock.unlock();
      }
    }

    @Subscribe
    public void handleDeviceConfigChange(ExtDeviceManager.DeviceConfigChangedEvent event) {
      eventLock.lock();
      try {
        devicesChanged.put(event.getSiteServerUuid(), event.getDeviceId());
      } finally {
        eventLock.unlock();
      }
    }

    @Subscribe
    public void handleDeviceStart(ExtDeviceManager.DeviceStartedEvent event) {
      eventLock.lock();
      try {
        String uuid = event.getSiteServerUuid();
        long deviceId = event.getDeviceId();
        // detect restart
        boolean restart = false;
        // A start while a stop is still pending becomes a restart, and the pending stop is
        // dropped. Repeated events for one device collapse, because each multimap holds a set per
        // server.
        if (devicesStopped.containsEntry(uuid, deviceId)) {
          devicesStopped.remove(uuid, deviceId);
          restart = true;
        }
        if (restart) {
          devicesRestarted.put(uuid, deviceId);
        } else {
          devicesStarted.put(uuid, deviceId);
        }
      } finally {
        eventLock.unlock();
      }
    }

    @Subscribe
    public void handleDeviceStop(ExtDeviceManager.DeviceStoppedEvent event) {
      eventLock.lock();
      try {
        String uuid = event.getSiteServerUuid();
        long deviceId = event.getDeviceId();
        // remove restart bits
        if (event.isBeingDeleted()) {
          // A deletion clears every pending change, start, restart and stop for the device. Only
          // the deletion is delivered.
          devicesChanged.remove(uuid, deviceId);
          devicesRestarted.remove(uuid, deviceId);
          devicesStarted.remove(uuid, deviceId);
          devicesStopped.remove(uuid, deviceId);
          devicesDeleted.put(uuid, deviceId);
        } else {
          devicesStopped.put(uuid, deviceId);
        }
      } finally {
        eventLock.unlock();
      }
    }

    @Subscribe
    public void handleDeviceDeployment(ExtDeviceManager.DeviceDeploymentEvent event) {
      eventLock.lock();
      try {
        String siteServerUuid = event.getSiteServerUuid();
        long deviceId = event.getRequest().getDeviceId();
        // A deploy request is dropped while a stop or delete is pending for the device on that
        // server.
        if (devicesStopped.containsEntry(siteServerUuid, deviceId)
            || devicesDeleted.containsEntry(siteServerUuid, deviceId)) {
          logger.warn("Device {} deleted or stopped, ignoring deploy event.",
              deviceId);
          // Do not deploy something about to be deleted.
          return;
        }
        devicesDeployment.put(siteServerUuid, event.getRequest());
      } finally {
        eventLock.unlock();
      }
    }

    private Set<Long> takeDevicesChanged(Server slaveServer) {
      eventLock.lock();
      try {
        return devicesChanged.removeAll(slaveServer.getUuid());
      } finally {
        eventLock.unlock();
      }
    }

    private Set<Long> takeDevicesStarted(Server slaveServer) {
      eventLock.lock();
      try {
        return devicesStarted.removeAll(slaveServer.getUuid());
      } finally {
        eventLock.unlock();
      }
    }

    private Set<Long> takeDevicesRestarted(Server slaveServer) {
      eventLock.lock();
      try {
        return devicesRestarted.removeAll(slaveServer.getUuid());
      } finally {
        eventLock.unlock();
      }
    }

    private Set<Long> takeDevicesStopped(Server slaveServer) {
      eventLock.lock();
      try {
        return devicesStopped.removeAll(slaveServer.getUuid());
      } finally {
        eventLock.unlock();
      }
    }

    @Subscribe
    public void handleDeviceUpgrade(ExtDeviceManager.DeviceUpgradeEvent event) {
      eventLock.lock();
      try {
        devicesUpgrade.put(event.getSiteServerUuid(), event.getRequest());
      } finally {
        eventLock.unlock();
      }
    }

    private Set<DeviceUpgradeRequest> takeDevicesUpgrade(Server siteServer) {
      eventLock.lock();
      try {
        return devicesUpgrade.removeAll(siteServer.getUuid());
      } finally {
        eventLock.unlock();
      }
    }

    private Set<DeviceDeploymentRequest> takeDevicesDeployment(Server siteServer) {
      eventLock.lock();
      try {
        return devicesDeployment.removeAll(siteServer.getUuid());
      } finally {
        eventLock.unlock();
      }
    }

    private Set<DeviceAutoSetupTaskRequest> takeDevicesAutoSetup(Server slaveServer) {
      eventLock.lock();
      try {
        return deviceAutoSetup.removeAll(slaveServer.getUuid());
      } finally {
        eventLock.unlock();
      }
    }

    private Set<Long> takeDevicesDeleted(Server slaveServer) {
      eventLock.lock();
      try {
        return devicesDeleted.removeAll(slaveServer.getUuid());
      } finally {
        eventLock.unlock();
      }
    }
  }
}
