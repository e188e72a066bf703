/*
 * Hands AbstractBeanBinder the UserManager type with the bean name "userManager".
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.UserManager;

public class UserManagerProvider extends AbstractBeanBinder<UserManager> {

    public UserManagerProvider() {
        super(UserManager.class, "userManager");
    }
}
