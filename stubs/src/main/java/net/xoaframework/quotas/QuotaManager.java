// Stand-in for the device platform's net.xoaframework.quotas.QuotaManager, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.quotas;

public class QuotaManager {
    private String currentQuotaContextProvider;

    public void setCurrentQuotaContextProvider(String providerName) {
        currentQuotaContextProvider = providerName;
    }

    public static class QuotaUI {
    }
}
