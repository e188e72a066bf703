package biz.brarorex.pcng.ext.device.session;

import javax.annotation.Nullable;

public interface SessionRepository {
    /**
     * Creates a new session for the given vendor.
     *
     * @return the session id
     */
    String create(final String vendorId);

    @Nullable
    Session retrieve(final String id);
}
