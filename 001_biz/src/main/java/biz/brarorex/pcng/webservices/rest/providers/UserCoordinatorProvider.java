/*
 * Hands AbstractBeanBinder the UserCoordinator type with the bean name "userCoordinator", fixed at
 * construction.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.UserCoordinator;

public class UserCoordinatorProvider extends AbstractBeanBinder<UserCoordinator> {

    public UserCoordinatorProvider() {
        super(UserCoordinator.class, "userCoordinator");
    }
}
