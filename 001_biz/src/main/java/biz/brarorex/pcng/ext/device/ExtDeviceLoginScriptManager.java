package biz.brarorex.pcng.ext.device;

import java.util.List;

import javax.annotation.Nullable;

public interface ExtDeviceLoginScriptManager {
    /**
     * Initialise or reinitialise script for a given device.
     * @param deviceId - the ext device identity
     * @param userId - the user id to initialise the scripts for
     */
    void initialiseDeviceScripts(final long deviceId, final long userId);

    /**
     * Run the device login scripts
     * @param deviceId - the ext device identity
     * @param userId - the user id to run the scripts for
     */
    void runDeviceScriptLoginHooks(final long deviceId, final long userId);

    /**
     * These flags come from login hook results for the device and user. The implementation answers
     * false when no state is cached.
     */
    boolean isDenyLoginAccess(final long deviceId, final long userId);

    boolean isBypassLoginFilters(final long deviceId, final long userId);

    boolean isDenyCopyAccess(final long deviceId, final long userId);

    boolean isDenyColorCopyAccess(final long deviceId, final long userId);

    boolean isBypassColorCopyFilters(final long deviceId, final long userId);

    /**
     * The device id may be null, and the result may be null as well.
     */
    @Nullable
    List<Long> getSharedAccountsWhitelist(@Nullable final Long deviceId, final long userId);
}
