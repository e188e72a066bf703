// Stand-in for org.springframework.security.Authentication of Spring Security 2.x, the API the
// device platform's quota interface is written against. The 2.x artifact is not used because it
// would sit beside Spring Security 6 on the one classpath. Only the members this project calls.

package org.springframework.security;

import java.security.Principal;

public interface Authentication extends Principal {
    GrantedAuthority[] getAuthorities();

    Object getPrincipal();
}
