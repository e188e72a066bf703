// Stand-in for org.springframework.security.GrantedAuthority of Spring Security 2.x, the API the
// device platform's quota interface is written against. The 2.x artifact is not used because it
// would sit beside Spring Security 6 on the one classpath. Only the members this project calls.

package org.springframework.security;

public interface GrantedAuthority {
    String getAuthority();
}
