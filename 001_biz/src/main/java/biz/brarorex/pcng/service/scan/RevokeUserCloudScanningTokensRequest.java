/*
 * Request body for revoking users' cloud scanning tokens. The product code is fixed, the storage
 * provider list always starts empty, and the username list is kept as passed in.
 */
package biz.brarorex.pcng.service.scan;

import java.util.ArrayList;
import java.util.List;

public final class RevokeUserCloudScanningTokensRequest {
    private static final String PRODUCT = "mf";
    private final String product;
    private final List<String> usernames;
    private final List<String> storageProviders;

    public RevokeUserCloudScanningTokensRequest(List<String> usernames) {
        this.product = PRODUCT;
        this.usernames = usernames;
        this.storageProviders = new ArrayList<>();
    }

    public List<String> getUsernames() {
        return usernames;
    }

    public String getProduct() {
        return product;
    }

    public List<String> getStorageProviders() {
        return storageProviders;
    }
}
