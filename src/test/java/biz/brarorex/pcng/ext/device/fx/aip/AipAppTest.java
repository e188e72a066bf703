package biz.brarorex.pcng.ext.device.fx.aip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import biz.brarorex.pcng.ext.device.fx.aip.login.ConfigurationFactorySpi;
import biz.brarorex.pcng.ext.device.fx.aip.login.LoginPlugin;
import biz.brarorex.pcng.ext.device.fx.aip.login.LoginSessionManager;

import java.io.File;
import java.nio.file.Files;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;

import jp.co.fujixerox.xcp.java.security.auth.login.Configuration.Parameters;
import jp.co.fujixerox.xcp.plugin.repository.PluginDescriptor;
import jp.co.fujixerox.xcp.security.auth.callback.CredentialCallback;

import org.junit.jupiter.api.Test;

/**
 * The login plug-in as the platform runs it: registered and started, then a JAAS login with the
 * session data that the panel hands over.
 */
class AipAppTest {
    static final int EMBEDDED_PORT = Integer.getInteger("test.aip.port", 10790);

    static LoginContext login(String sessionData, Subject subject) throws Exception {
        return new LoginContext("Authentication", subject, (Callback[] callbacks) -> {
            for (Callback callback : callbacks) {
                CredentialCallback credential = (CredentialCallback) callback;
                if ("userSession".equals(credential.getKey())) {
                    credential.setText(sessionData);
                }
            }
        }, new ConfigurationFactorySpi(new Parameters()).toConfiguration());
    }

    @Test
    void panelSessionDataLogsUserIn() throws Exception {
        File work = Files.createTempDirectory("aip").toFile();
        LoginPlugin plugin = new LoginPlugin(new PluginDescriptor("biz.brarorex.pcng.ext.device.fx.aip.login", "Login",
                "1.0.0", work)) {
            public int getEmbeddedServerPort() {
                return EMBEDDED_PORT;
            }
        };
        plugin.onStart();
        try {
            assertSame(plugin, XCPPluginRegistry.getLoginPlugin());
            Subject subject = new Subject();
            LoginContext context = login("{\"user-session\":{\"status\":\"ok\",\"session-id\":\"s1\",\"user-details\":"
                    + "{\"user-id\":\"alice\",\"profile\":{\"copy\":1,\"print\":3,\"scan\":0,\"fax\":0,\"ifax\":0}},"
                    + "\"account-details\":{\"selection-required\":false,\"account-name\":\"personal\"}}}", subject);
            context.login();
            Principal principal = subject.getPrincipals().iterator().next();
            assertEquals("alice", principal.getName());
            String permissions = principal.toString().replaceAll(".*permissions=", "");
            assertTrue(permissions.contains("copy") && permissions.contains("print") && !permissions.contains("scan"),
                    permissions);
            Map<?, ?> user = new biz.brarorex.pcng.ext.device.fx.aip.action.ActionFactorySpi(null)
                    .getAction("getLoggedInUserAction", new HashMap<String, String>()).execute();
            assertEquals("alice", user.get("username"));
            assertEquals("-1", user.get("accountId"));
            context.logout();
            assertNull(LoginSessionManager.getInstance().getUserSession());

            // A session the server did not grant logs nobody in.
            assertThrows(FailedLoginException.class, () -> login("{\"user-session\":{\"status\":\"denied\","
                    + "\"session-id\":\"s2\"}}", new Subject()).login());
            assertNull(LoginSessionManager.getInstance().getUserSession());
        } finally {
            plugin.onStop();
        }
    }
}
