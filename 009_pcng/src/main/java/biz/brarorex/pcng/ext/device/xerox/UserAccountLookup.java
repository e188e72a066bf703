package biz.brarorex.pcng.ext.device.xerox;

import biz.brarorex.pcng.ext.device.AuthenticationOptions;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base for device lookups. It caches job release results when enabled, and subclasses do the
 * actual lookup.
 */
public abstract class UserAccountLookup {

  private static final Log logger = LogFactory.getLog(UserAccountLookup.class);

  private final long _deviceId;
  private final UserManager _userManager;
  private final AccountManager _accountManager;
  private final ExtDeviceIntegrationAPI _extDevIntAPI;
  private final AuthenticationOptions _authOptions;

  private final Map<Pair<String, String>, LookupResult> _lookupCache;
  private final boolean _appLogAuthErrors;

  /**
   * Both constants must list the same characters. The splitter tries them in this order.
   */
  protected static final String FIELD_SPLIT_CHARS = "#*.";
  protected static final String FIELD_SPLIT_REGEX = "[#\\*\\.]";

  /**
   * Subclass should use {@link #newFieldSplitter(String)} to split pin and accounts up using all
   * the {@code FIELD_SPLIT_CHARS} characters one at a time starting with {@code #} then
   * {@code *} then {@code .}.
   * 
   * This functionality uses a cache to speed up subsequent non-login calls (assuming the same
   * fields are used each time).
   * 
   * @param userManager
   * @param accountManager
   * @param authOptions
   * @param enableCache If {@code true}, results will be cached so they can be reused for the same
   * user and account strings. This is for multi-function products wishing to improve performance.
   */
  protected UserAccountLookup(long deviceId, UserManager userManager,
          AccountManager accountManager, ExtDeviceIntegrationAPI extDevIntAPI,
          AuthenticationOptions authOptions, boolean enableCache, boolean appLogAuthErrors) {
    Preconditions.checkNotNull(userManager);
    Preconditions.checkNotNull(accountManager);
    Preconditions.checkNotNull(extDevIntAPI);
    Preconditions.checkNotNull(authOptions);

    this._deviceId = deviceId;
    this._userManager = userManager;
    this._accountManager = accountManager;
    this._extDevIntAPI = extDevIntAPI;
    this._authOptions = authOptions;
    this._appLogAuthErrors = appLogAuthErrors;

    if (enableCache) {
      // The map is synchronized because lookups can run concurrently for one device.
      _lookupCache = Collections.synchronizedMap(new HashMap<Pair<String, String>, LookupResult>());
    }
    else {
      _lookupCache = null;
    }
  }

  /**
   * @param userId MFP user id or card ID. E.g. {@code workstation#user1}
   * @param accountId MFP account id or PIN. E.g. {@code workstation#6523}
   * @param forLogin {@code true} if doing device login, otherwise doing job release.
   */
  public final LookupResult lookupUserAndAccount(String userId, String accountId,
          boolean forLogin) {

    // Login lookups never read or fill the cache, so every login is evaluated fresh.
    boolean useCache = _lookupCache != null && !forLogin;
    // The key is the exact, case-sensitive userId/accountId pair.
    Pair<String, String> cacheKey = useCache ? Pair.from(userId, accountId) : null;

    if (useCache) {
      LookupResult r = _lookupCache.get(cacheKey);
      if (r != null) {
        if (logger.isDebugEnabled()) {
          logger.debug("Got cache hit: " + r);
        }
        return r;
      }
    }

    // No cache entry, so lookup the user and account normally.
    LookupResult r = doLookupOfUserAndAccount(userId, accountId, forLogin);

    if (useCache) {
      if (logger.isDebugEnabled()) {
        logger.debug("Cached result: " + r);
      }
      // Error results are cached too, so a failed release lookup for a key keeps failing for the
      // life of this object.
      _lookupCache.put(cacheKey, r);
    }

    return r;
  }

  /** Performs the actual user and account lookup without using the cache. */
  protected abstract LookupResult doLookupOfUserAndAccount(String userId, String accountId,
          boolean forLogin);

  /** The result of a user and account lookup. */
  public static class LookupResult {
    /**
     * When success is false, userName and sharedAccountId are null. On success, a null
     * sharedAccountId means personal.
     */
    final boolean success;
    final String lookupErrorReason;
    final String userName;
    final Long sharedAccountId;
    final boolean accountLookupFailedDefaultedToPersonal;

    private LookupResult(boolean success, String lookupErrorReason,
            String userName, Long sharedAccountId,
            boolean accountLookupFailedDefaultedToPersonal) {
      this.success = success;
      this.lookupErrorReason = lookupErrorReason;
      this.userName = userName;
      this.sharedAccountId = sharedAccountId;
      this.accountLookupFailedDefaultedToPersonal = accountLookupFailedDefaultedToPersonal;
    }

    public static LookupResult createErrorResult(String errorReason) {
      // The reason is trimmed, and null becomes "".
      return new LookupResult(false, StringUtils.trimToEmpty(errorReason), null, null,
              false);
    }

    public static LookupResult createSuccessResult(String userName, Long sharedAccountId,
            boolean accountLookupFailedDefaultedToPersonal) {
      return new LookupResult(true, null, userName, sharedAccountId,
              accountLookupFailedDefaultedToPersonal);
    }

    @Override
    public String toString() {
      return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
    }
  }

  protected ExtDeviceIntegrationAPI getExtDevIntAPI() {
    return _extDevIntAPI;
  }

  protected AuthenticationOptions getAuthOptions() {
    return _authOptions;
  }

  protected UserManager getUserManager() {
    return _userManager;
  }

  protected AccountManager getAccountManager() {
    return _accountManager;
  }

  protected long getDeviceId() {
    return _deviceId;
  }

  protected boolean isAppLogAuthErrors() {
    return _appLogAuthErrors;
  }

  protected static Iterable<Pair<String, String>> newFieldSplitter(final String val) {
    return newFieldSplitter(val, false);
  }

  /**
   * Splits value up using all the {@code FIELD_SPLIT_CHARS} characters one at a time starting with
   * {@code #} then {@code *} then {@code .}.
   * 
   * @param val string to split.
   * @param includeNoSplits If true and no split found at all the full val will be returned as a
   * single split with empty portion. {@code "seek"} would return {@code ["seek",""]}.
   * @return never null.
   */
  protected static Iterable<Pair<String, String>> newFieldSplitter(final String val,
          final boolean includeNoSplits) {
    // Each iterator() call starts again from '#'.
    return new Iterable<Pair<String, String>>() {

      @Override
      public Iterator<Pair<String, String>> iterator() {

        return new Iterator<Pair<String, String>>() {

          private int _charIndex = 0;

          private Pair<String, String> _current;

          @Override
          public boolean hasNext() {
            // The pending pair is kept, so repeated hasNext calls do not advance.
            if (_current == null) {
              moveNext();
            }
            return _current != null;
          }

          private void moveNext() {
            // A null value yields nothing, even with includeNoSplits.
            if (val == null) {
              return;
            }

            // Each split character yields at most one pair. For example, "ws#u.1" gives
            // ("ws","u.1") and then ("ws#u","1").
            while (_charIndex < FIELD_SPLIT_CHARS.length()) {
              char splitChar = FIELD_SPLIT_CHARS.charAt(_charIndex);
              // The last occurrence is used, so "a#b#c" splits into ("a#b","c").
              int index = val.lastIndexOf(splitChar);

              // The index must be > 0, so a leading split char is skipped. "#123" yields no pair
              // for '#'.
              if (index > 0) {
                _current =
                        Pair.from(val.substring(0, index), val.substring(index + 1));

                _charIndex++;
                return;
              }

              _charIndex++;
            }

            // This runs once the loop has exhausted all characters. The full value with "" is
            // yielded as the final element, after any splits.
            if (includeNoSplits && _charIndex == FIELD_SPLIT_CHARS.length()) {
              _current = Pair.from(val, "");
              _charIndex++;
              return;
            }
          }

          @Override
          public Pair<String, String> next() {
            if (_current == null) {
              moveNext();
            }

            if (_current == null) {
              throw new NoSuchElementException();
            }

            Pair<String, String> r = _current;
            _current = null;

            return r;
          }

          @Override
          public void remove() {
          }
        };
      }
    };
  }
}
