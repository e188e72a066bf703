package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.persistence.UserDAO;
import biz.brarorex.pcng.util.Formatter;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Ticker;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheStats;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Adds caching to basic user lookup based on username and user ID.
 * <p>
 * Only caches the username to id mapping of users that currently exist.
 */
@Service
@Transactional
public class UserLookup {
  private static final Logger logger = LoggerFactory.getLogger(UserLookup.class);
  private final UserDAO userDAO;
  private final Cache<String, Long> userNameToIdCache;

  @Autowired
  public UserLookup(UserDAO userDao, Ticker ticker) {
    userDAO = userDao;
    // Entries expire two minutes after they are written. The injected ticker lets tests move time
    // forward without waiting.
    userNameToIdCache = CacheBuilder.newBuilder()
        .expireAfterWrite(2, TimeUnit.MINUTES)
        .ticker(ticker)
        .recordStats()
        .build();
  }

  public Optional<User> getUser(@Nullable String userName) {
    return loadUser(userName);
  }

  Optional<User> getExistingUserById(long id) {
    User user = userDAO.findById(id);
    if (user != null && user.isDeleted()) {
      // Deleted users are treated as not found.
      return Optional.empty();
    }
    return Optional.ofNullable(user);
  }

  public Optional<User> getUserById(long id) {
    // No deleted check like above, so deleted users are found as well.
    return Optional.ofNullable(userDAO.findById(id));
  }

  private void invalidateUsernameCache(@Nullable String userName) {
    // Normalised in the same way as in loadUser, so the key matches the one that was looked up.
    userName = UserUtils.normaliseUsername(userName);
    if (userName == null) {
      return;
    }
    Long cached = userNameToIdCache.getIfPresent(userName);
    if (cached != null) {
      logger.debug("Invalidate cache for user '{}'. ID: {}", userName, cached);
      userNameToIdCache.invalidate(userName);
    }
  }

  private Optional<User> loadUser(@Nullable String userName) {
    // Find using normalised username from cache
    userName = UserUtils.normaliseUsername(userName);
    // Null or blank names reach neither the cache nor the DAO.
    if (StringUtils.isBlank(userName)) {
      return Optional.empty();
    }
    Long userId = userNameToIdCache.getIfPresent(userName);
    if (userId == null) {
      // No cached name, look for user by name
      User user = userDAO.getUser(userName);
      if (user != null) {
        // Found user. Add userName -> id to cache.
        CacheStats stats = userNameToIdCache.stats();
        logger.debug("Cache user '{}' with id {}. Stats: hits: {}, misses: {}, hit ratio: {}",
            userName,
            user.getId(),
            stats.hitCount(),
            stats.missCount(),
            Formatter.formatPercentage(stats.hitRate(), 1, null));
        // Stored under the user's own name, which the check below also compares against.
        userNameToIdCache.put(user.getUserName(), user.getId());
      }
      return Optional.ofNullable(user);
    }
    logger.debug("Found cached username '{}' with id '{}'", userName, userId);
    // Found cached username, load the user by id.
    User user = userDAO.findById(userId);
    // The entry is stale if the user is gone, is deleted, or no longer has this name after a
    // rename.
    if (user == null || user.isDeleted() || !userName.equals(user.getUserName())) {
      logger.debug("Cached user '{}' (id: {}) deleted or renamed. Fetch again", userName, userId);
      // Cached entry is stale, drop it and look up by username again.
      invalidateUsernameCache(userName);
      // The retry finds no entry for this name, unless another thread added one meanwhile, and so
      // queries by name.
      return loadUser(userName);
    }
    return Optional.ofNullable(user);
  }

  /**
   * For tests only, check cache for value.
   *
   * @param username normalized username
   * @return user id
   */
  @Nullable
  @VisibleForTesting
  Long getCachedUserId(String username) {
    return userNameToIdCache.getIfPresent(UserUtils.normaliseUsername(username));
  }
}
