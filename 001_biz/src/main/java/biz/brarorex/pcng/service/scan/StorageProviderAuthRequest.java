/*
 * Request body for ScanCloudService.deleteAuth. It names a product code, the storage providers and
 * the users whose stored authorisations are to be removed; both lists are kept as passed in.
 */
package biz.brarorex.pcng.service.scan;

import java.util.List;

public class StorageProviderAuthRequest {

    private final String product;
    private final List<String> storageProviders;
    private final List<String> userNames;

    public StorageProviderAuthRequest(String product, List<String> storageProviders, List<String> userNames) {
      this.product = product;
      this.storageProviders = storageProviders;
      this.userNames = userNames;
    }

    public List<String> getStorageProviders() {
      return storageProviders;
    }

    public List<String> getUserNames() {
      return userNames;
    }

    public String getProduct() {
      return product;
    }
}
