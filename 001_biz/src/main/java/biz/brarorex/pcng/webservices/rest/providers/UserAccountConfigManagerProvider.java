/*
 * Passes AbstractBeanBinder the UserAccountConfigManager type and the bean name
 * "userAccountConfigManager", both fixed at construction time.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.UserAccountConfigManager;

public class UserAccountConfigManagerProvider extends AbstractBeanBinder<UserAccountConfigManager> {

    public UserAccountConfigManagerProvider() {
        super(UserAccountConfigManager.class, "userAccountConfigManager");
    }
}
