/*
 * Passes AbstractBeanBinder the AuthenticationManager type and the bean name
 * "authenticationManager", both fixed at construction.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.AuthenticationManager;

public class AuthenticationManagerProvider extends AbstractBeanBinder<AuthenticationManager> {

    public AuthenticationManagerProvider() {
        super(AuthenticationManager.class, "authenticationManager");
    }
}
