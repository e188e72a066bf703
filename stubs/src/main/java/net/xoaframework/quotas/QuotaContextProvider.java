// Stand-in for the device platform's net.xoaframework.quotas.QuotaContextProvider, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.quotas;

import java.util.Map;

import net.xoaframework.dci.jobs.quotas.QuotaContext;

import org.springframework.security.Authentication;

public interface QuotaContextProvider {
    String getProviderName();

    QuotaContext getQuotaContext(Authentication authentication, QuotaJobType quotaJobType);

    Map<QuotaManager.QuotaUI, String> getSettingPage();
}
