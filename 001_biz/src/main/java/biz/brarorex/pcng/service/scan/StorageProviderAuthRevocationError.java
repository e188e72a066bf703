/*
 * One entry in the errors list of a token revocation response. It records the storage provider and
 * user a revocation failed for, and the error text, all fixed at construction.
 */
package biz.brarorex.pcng.service.scan;

public class StorageProviderAuthRevocationError {
    private String storageProvider;
    private String userName;
    private String error;

    public StorageProviderAuthRevocationError(String storageProvider, String userName, String error) {
        this.storageProvider = storageProvider;
        this.userName = userName;
        this.error = error;
    }

    public String getStorageProvider() {
        return storageProvider;
    }

    public String getUserName() {
        return userName;
    }

    public String getError() {
        return error;
    }
}
