package biz.brarorex.pcng.service;

/**
 * Factory interface used to get instances that work with an underlying user
 * directory.  The factory and/or any instances may be called concurrently by
 * multiple threads.
 */
public interface UserDirectoryFactory
{
	/**
	 * Gets an instance to work with the user directory.
	 * <p/>
	 * The returned instance may reference a primary or a secondary directory.
	 * @return The user directory instance.
	 */
	public UserDirectory getInstance();

	/**
	 * Gets an instance for working with the primary user directory.
	 * @return The user directory instance.
	 */
	public UserDirectory getPrimaryInstance();

	/**
	 * Gets an instance for working with the secondary user directory.
	 * @return The user directory instance.
	 */
	public UserDirectory getSecondaryInstance();

	/**
	 * Checks to see if the group list is being overridden.
	 *
	 * @return {@code true} if the group list override is enabled,
	 *        {@code false} otherwise.
	 */
	public boolean isGroupListOverrideEnabled();

	/**
	 * Checks to see if a user directory is valid while parameters are still
	 * unsaved.
	 *
	 * @param userSourceType The user source type.
	 * @return The success of creating a valid (e.g. reachable) specified user directory.
	 */
	boolean isUserSourceValid(final OptionsUserSourceType userSourceType);
}
