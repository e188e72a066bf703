// Stand-in for the device platform's net.xoaframework.dci.jobs.quotas.QuotaContext, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.jobs.quotas;

import net.xoaframework.types.CommonFailureEx;

public interface QuotaContext {
    QuotaSession connect() throws CommonFailureEx;
}
