// Stand-in for the device platform's net.xoaframework.quotas.QuotaContextProvider, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.quotas;

public interface QuotaContextProvider {
    String getProviderName();
}
