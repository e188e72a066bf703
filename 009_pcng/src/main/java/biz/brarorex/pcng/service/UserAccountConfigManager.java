package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Interface used to work with the configured user accounts.
 */
public interface UserAccountConfigManager
{
	/**
	 * Checks to see if multiple-account mode is on or off.
	 *
	 * @return {@code true} if multiple-account mode is enabled, {@code false}
	 * 		otherwise.
	 */
	public boolean isMultipleAccountsEnabled();

	/**
	 * Gets a list of the currently enabled or built-in user accounts, sorted by
	 * priority.
	 *
	 * @return The account configurations.
	 */
	public List<UserAccountConfig> getEnabledAccounts();

	/**
	 * Gets the types of the currently enabled or built-in user accounts, sorted
	 * by priority.
	 *
	 * @return The types of the enabled accounts.
	 */
	public List<AccountTypeEnum> getEnabledAccountTypes();

	/**
	 * Gets the list of configured accounts, sorted by priority.  The list
	 * returned will contain ALL configured accounts, regardless of whether they
	 * are enabled or built-in.
	 *
	 * @return The list of configured User Accounts (may be empty, but never
	 * null).  Sorted by priority.
	 * @see UserAccountConfig#getPriority() priority
	 */
	public List<UserAccountConfig> getConfiguredAccounts();

	/**
	 * Looks for the specified enabled or built-in account configurations in the
	 * collection of configured User Accounts by account name only.
	 *
	 * @param names The list of names to look for.
	 *
	 * @return A list of the enabled accounts that could be found and a list of
	 * the account names that were not found.  Guaranteed not to be null.
	 */
	public NameLookupResponse lookupEnabledConfigByName(final List<String> names);

	/**
	 * Gets the account name to use for the specified account type.
	 *
	 * @param accountType The account type to check.
	 * @return The configured name of the account.  Null if an account is not
	 * configured with the specified account type.
	 */
	public String getUserAccountName(final AccountTypeEnum accountType);

	/**
	 * Checks to see if user account setup is currently in progress.
	 *
	 * @return {@code true} if user account setup is in progress, {@code false}
	 * otherwise.
	 */
	public boolean isUserAccountSetupInProgress();

	/**
	 * Gets the sync task ID if a user account sync task is in progress.
	 *
	 * @return The sync task ID or null.
	 */
	public String getUserAccountSyncTaskID();

	/**
	 * Saves & restarts user account setup with the specified account
	 * configuration.
	 *
	 * @param userAccounts The configured user accounts.
	 */
	public void saveAndSetupUserAccounts(final List<? extends UserAccountConfig> userAccounts);

	/**
	 * Saves & restarts user account setup with the specified account
	 * configuration.
	 *
	 * @param syncTaskId The ID of the sync that was started.
	 * @param userAccounts The configured user accounts.
	 */
	public void saveAndSetupUserAccounts(final String syncTaskId,
										 final List<? extends UserAccountConfig> userAccounts);
	
	/**
	 * Gets the user account configuration information for the specified
	 * account type.
	 *
	 * @param accountType The account type to get.
	 *
	 * @return The found account config (disabled accounts may be returned),
	 * otherwise {@code null} if one could not be found.
	 */
	public UserAccountConfig getAccountConfig( final AccountTypeEnum accountType );

	/**
	 * Simple helper class that is a container for the response where a set of
	 * account names have been looked up.
	 */
	public static class NameLookupResponse
	{
		/**
		 * Both lists are final and read-only views, so a caller cannot add or remove entries
		 * through a response.
		 */
		private final List<UserAccountConfig> _config;
		private final List<String> _missing;

		/**
		 * Creates an empty name lookup response.
		 */
		public NameLookupResponse()
		{
			// Shared immutable empty lists, so a response built with no arguments never returns
			// null.
			_config = Collections.emptyList();
			_missing = Collections.emptyList();
		}

		/**
		 * Creates a new NameLookupResponse container.
		 *
		 * @param config The config elements that were found (can be empty, but
		 * not null).
		 * @param missing The account names that could not be found (can be
		 * empty, but not null).
		 */
		public NameLookupResponse(final List<UserAccountConfig> config,
								  final List<String> missing)
		{
			// A null argument throws NullPointerException here. Each list is wrapped, not copied,
			// so later changes by the creator still show through.
			_config = Collections.unmodifiableList(config);
			_missing = Collections.unmodifiableList(missing);
		}

		/**
		 * Gets the config elements that were found.
		 *
		 * @return The config elements that were found (can be empty, but not
		 * null).
		 */
		public synchronized List<UserAccountConfig> getConfig()
		{
			return _config;
		}

		/**
		 * Gets the account names that could not be found.
		 *
		 * @return the account names that could not be found (can be empty, but
		 * not null).
		 */
		public synchronized List<String> getMissing()
		{
			return _missing;
		}

		@Override
		public String toString()
		{
			return ObjectUtils.createToStringBuilder(this)
					.append("config", _config)
					.append("missing", _missing)
					.toString();
		}
	};

	/**
	 * Settings for one user account. toConfigString writes it as one '^'-separated entry, and
	 * several entries are joined with '|'.
	 */
	public static class UserAccountConfig
	{
		private String _name;
		private AccountTypeEnum _accountType;
		private int _priority;
		private double _overdraft;
		private boolean _enabled;

		/**
		 * Constructs a new UserAccountConfig object.
		 *
		 * @param name The name of the item.
		 * @param accountType The configured account type.
		 * @param priority The priority of the account.
		 * @param overdraft The overdraft for the account.
		 * @param enabled Whether the account is enabled or disabled for
		 * deductions.
		 */
		public UserAccountConfig(String name, AccountTypeEnum accountType, int priority,
								 double overdraft, boolean enabled)
		{
			// Goes through the setters so the constructor applies the same trimming and type
			// checks.
			setName(name);
			setAccountType(accountType);
			setPriority(priority);
			setOverdraft(overdraft);
			setEnabled(enabled);
		}

		/**
		 * Constructs a new UserAccountConfig object from the specified one.
		 *
		 * @param src the original UserAccountConfig.
		 */
		public UserAccountConfig(final UserAccountConfig src)
		{
			// Reads the source fields directly, then validates them again through the setters.
			this(src._name, src._accountType, src._priority, src._overdraft, src._enabled);
		}

		/**
		 * Gets the name property.
		 *
		 * @return The name of the item.
		 */
		public synchronized String getName()
		{
			return _name;
		}

		/**
		 * Sets the name property.
		 *
		 * @param name The name of the item.
		 */
		public synchronized void setName(String name)
		{
			// Null becomes an empty string and surrounding whitespace is dropped, so the name is
			// never null.
			_name = StringUtils.trimToEmpty(name);
		}

		/**
		 * Gets the account type property.
		 *
		 * @return The configured account type.
		 */
		public synchronized AccountTypeEnum getAccountType()
		{
			return _accountType;
		}

		/**
		 * Sets the account type property.
		 *
		 * @param accountType The configured account type.
		 */
		public synchronized void setAccountType(AccountTypeEnum accountType)
		{
			Preconditions.checkNotNull(accountType, "accountType cannot be null");
			// SHARED is rejected here, and parseFromConfigString rejects it too, so no config can
			// hold it.
			Preconditions.checkArgument(accountType != AccountTypeEnum.SHARED,
					"Cannot use shared account type");

			_accountType = accountType;
		}

		/**
		 * Gets the priority property.
		 *
		 * @return The priority of the account.
		 */
		public synchronized int getPriority()
		{
			return _priority;
		}

		/**
		 * Sets the priority property.
		 *
		 * @param priority The priority of the account.
		 */
		public synchronized void setPriority(int priority)
		{
			_priority = priority;
		}

		/**
		 * Gets the overdraft property.
		 *
		 * @return The overdraft for the account.
		 */
		public synchronized double getOverdraft()
		{
			return _overdraft;
		}

		/**
		 * Sets the overdraft property.
		 *
		 * @param overdraft The overdraft for the account.
		 */
		public synchronized void setOverdraft(double overdraft)
		{
			_overdraft = overdraft;
		}

		/**
		 * Gets the enabled property.
		 *
		 * @return Whether the account is enabled or disabled for deductions.
		 */
		public synchronized boolean isEnabled()
		{
			return _enabled;
		}

		/**
		 * Sets the enabled property.
		 *
		 * @param enabled Whether the account is enabled or disabled for
		 * deductions.
		 */
		public synchronized void setEnabled(boolean enabled)
		{
			_enabled = enabled;
		}

		/**
		 * Checks to see if the configured account is a built-in account.
		 *
		 * @return {@code true} if this account is a built-in account type,
		 * {@code false} otherwise.
		 */
		public synchronized boolean isBuiltIn()
		{
			// _accountType is never null here because setAccountType rejects null.
			return _accountType.isBuiltInUserAccount();
		}

		/**
		 * Checks to see if the overdraft is a positive amount.
		 *
		 * @return {@code true} if an overdraft amount is configured,
		 * {@code false} otherwise.
		 */
		public synchronized boolean hasOverdraft()
		{
			// A zero or negative overdraft both count as having no overdraft.
			return _overdraft > 0;
		}

		/**
		 * Checks to see if the specified account name is valid.
		 *
		 * @param name The name to check
		 *
		 * @return {@code true} if it is valid, {@code false} if any invalid
		 * characters are found.
		 */
		public static boolean isValidAccountName(final String name)
		{
			// These are the separators and line breaks of the config string. A name containing '^'
			// or '|' would be split into the wrong fields when parsed back. A null name throws.
			final boolean containsInvalid = name.contains("^")
					|| name.contains("|")
					|| name.contains("\n")
					|| name.contains("\t");

			return !containsInvalid;
		}

		/**
		 * Converts this config to a string.
		 *
		 * @return The string representation of this config.
		 *
		 * @see #parseFromConfigString(String)
		 */
		public String toConfigString()
		{
			// The format is name^type^priority^overdraft^Y or N. For example, name "Print",
			// priority 2, overdraft 5.0 and enabled give "Print^<type>^2^5.0^Y". The type text
			// must be something AccountTypeEnum.getEnum accepts for the round trip to work.
			return _name + "^" +
				   _accountType + "^" +
				   _priority + "^" +
				   _overdraft + "^" +
				   (_enabled? "Y" : "N");
		}

		/**
		 * Converts a string back to a list of UserAccountConfig objects.
		 *
		 * @param s The string to convert.
		 *
		 * @return A list of UserAccountConfig objects.
		 *
		 * @see #toConfigString()
		 */
		public static List<UserAccountConfig> parseMultipleFromConfigString(String s)
		{
			// Null, empty or blank input gives an empty, immutable list.
			s = StringUtils.trimToNull(s);
			if (s == null)
			{
				return Collections.emptyList();
			}

			// The returned list is mutable and sorted by ascending priority. The sort is stable,
			// so equal priorities keep their order from the string.
			List<UserAccountConfig> l = Lists.newArrayList();
			// Whitespace around '|' is ignored. Empty pieces, for example between the bars in
			// "a||b", are skipped.
			String[] parts = s.split("\\s*\\|\\s*");
			for (final String part : parts)
			{
				if (part.length() != 0)
				{
					// One malformed entry throws and aborts the whole parse. No partial list is
					// returned.
					l.add(parseFromConfigString(part));
				}
			}

			// Sort by priority.
			Collections.sort(l, getPriorityComparator());
			return l;
		}

		/**
		 * Converts a list of UserAccountConfig objects to a string.
		 *
		 * @param items The items to convert (can be empty or null).
		 *
		 * @return The string representation of the items.
		 */
		public static String toConfigString(
				final List<? extends UserAccountConfig> items)
		{
			// Null or empty input gives "", which parseMultipleFromConfigString turns back into an
			// empty list.
			if (items == null || items.size() == 0)
			{
				return "";
			}

			// The 100 characters per item only sets the starting size. Longer entries just make
			// the buffer grow.
			final StringBuffer sb = new StringBuffer(items.size() * 100);
			for (final UserAccountConfig userAccountConfig : items)
			{
				if (sb.length() > 0)
				{
					sb.append('|');
				}

				sb.append(userAccountConfig.toConfigString());
			}

			return sb.toString();
		}

		/**
		 * Created a new UserAccountConfig from the the specified string.
		 *
		 * @param s The string to convert.
		 *
		 * @return The resulting config.
		 *
		 * @see #toConfigString()
		 */
		public static UserAccountConfig parseFromConfigString(String s)
		{
			// Exactly five fields are required. Because split drops trailing empty strings,
			// "a^T^1^0^" gives 4 parts and is rejected, as is any name containing '^'.
			s = StringUtils.trimToEmpty(s);
			String[] parts = s.split("\\s*\\^\\s*");
			Preconditions.checkArgument(parts.length == 5,
										"Unexpected account config string: " + s + ". Parts: " + parts.length);

			// Parse details.
			final String name = parts[0];
			// An unknown type name gives null, which is reported as a NullPointerException that
			// includes the value.
			final AccountTypeEnum type = AccountTypeEnum.getEnum(parts[1]);
			Preconditions.checkNotNull(type, "Invalid account type: " + parts[1]);
			Preconditions.checkArgument(type != AccountTypeEnum.SHARED, "Account type cannot be SHARED.");

			final int priority;
			try
			{
				priority = Integer.parseInt(parts[2]);
			}
			catch (final NumberFormatException nfe)
			{
				throw new IllegalArgumentException("Invalid priority: " + parts[2]);
			}

			// Built-in accounts keep a zero overdraft and stay enabled.
			double overdraft = 0;
			boolean enabled = true;

			// For built-in types the overdraft and enabled text is never read, so even non-numeric
			// text there is accepted.
			if (!type.isBuiltInUserAccount())
			{
				try
				{
					overdraft = Double.parseDouble(parts[3]);
				}
				catch (final NumberFormatException nfe)
				{
					throw new IllegalArgumentException("Invalid overdraft amount: " + parts[3]);
				}

				// Anything other than Y or y means disabled, including "Yes".
				enabled = StringUtils.equalsIgnoreCase(parts[4], "Y");
			}

			return new UserAccountConfig(name, type, priority, overdraft, enabled);
		}

		/**
		 * Gets a comparator that orders UserAccountConfig objects by
		 * ascending priority, with nulls first.
		 *
		 * @return the comparator to use.
		 */
		public static Comparator<UserAccountConfig> getPriorityComparator()
		{
			return new Comparator<UserAccountConfig>()
			{
				@Override
				public int compare(UserAccountConfig o1, UserAccountConfig o2)
				{
					// The same instance, including two nulls, compares equal before any field is
					// read. Nulls sort first.
					if (o1 == o2)
					{
						return 0;
					}
					else if (o1 == null)
					{
						return -1;
					}
					else if (o2 == null)
					{
						return 1;
					}

					// The subtraction orders correctly only while the difference fits in an int.
					// For example, Integer.MIN_VALUE against 1 overflows and reverses the order.
					return o1._priority - o2._priority;
				}
			};
		}

		@Override
		public String toString()
		{
			return ObjectUtils.createToStringBuilder(this)
					.append("name", _name)
					.append("accountType", _accountType)
					.append("priority", _priority)
					.append("overdraft", _overdraft)
					.append("enabled", _enabled)
					.toString();
		}
	};

}
