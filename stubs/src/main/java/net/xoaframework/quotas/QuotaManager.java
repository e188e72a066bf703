// Stand-in for the device platform's net.xoaframework.quotas.QuotaManager, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.quotas;

public class QuotaManager {
    public void setCurrentQuotaContextProvider(java.lang.String p0) {}

    public static class QuotaUI {
    }
}
