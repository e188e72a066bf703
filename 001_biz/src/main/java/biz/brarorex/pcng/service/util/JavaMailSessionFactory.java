/*
 * Creates a new Jakarta Mail Session from the given properties on each call.
 */
package biz.brarorex.pcng.service.util;

import jakarta.mail.Session;

import java.util.Properties;

public class JavaMailSessionFactory {
    public Session createSession(Properties props) {
        return Session.getInstance(props);
    }
}
