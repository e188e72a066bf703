/*
 * Hands AbstractBeanBinder the AccountManager type with the bean name "accountManager", so this
 * binder covers that service.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.AccountManager;

public class AccountManagerProvider extends AbstractBeanBinder<AccountManager> {

    public AccountManagerProvider() {
        super(AccountManager.class, "accountManager");
    }
}
