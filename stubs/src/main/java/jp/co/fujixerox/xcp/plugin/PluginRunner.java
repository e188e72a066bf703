// Stand-in: plays the jp.co.fujixerox.xcp device platform for the ext.device.fx.aip login plug-in:
// registers and starts the plug-in (its embedded server on the given port), runs the panel's
// checkServerConnection action against the server, then logs a user in as the platform does when
// the panel hands over the user session data that the server gave it: JAAS with the provider's
// login configuration, the panel's credentials given to the plug-in's callbacks. It prints the
// principal, the plug-in's logged-in user, logs out and stops the plug-in. Example run:
//   java jp.co.fujixerox.xcp.plugin.PluginRunner WORK_DIR EMBEDDED_PORT SERVER_URL SESSION_FILE

package jp.co.fujixerox.xcp.plugin;

import biz.brarorex.pcng.ext.device.fx.aip.XCPPluginRegistry;
import biz.brarorex.pcng.ext.device.fx.aip.login.LoginPlugin;
import biz.brarorex.pcng.ext.device.fx.aip.login.LoginProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import jp.co.fujixerox.xcp.java.security.auth.login.Configuration.Parameters;
import jp.co.fujixerox.xcp.plugin.repository.PluginDescriptor;
import jp.co.fujixerox.xcp.security.action.ActionFactorySpi;
import jp.co.fujixerox.xcp.security.auth.callback.CredentialCallback;
import jp.co.fujixerox.xcp.security.auth.login.ConfigurationSpi;

public class PluginRunner {

    public static void main(String[] args) throws Exception {
        File workDir = new File(args[0]);
        workDir.mkdirs();
        final int port = Integer.parseInt(args[1]);
        PluginDescriptor descriptor = new PluginDescriptor("biz.brarorex.pcng.ext.device.fx.aip.login",
                "Login", "1.0.0", workDir);
        // The plug-in's embedded server listens on the port given here instead of its fixed one.
        LoginPlugin plugin = new LoginPlugin(descriptor) {
            public int getEmbeddedServerPort() {
                return port;
            }
        };
        plugin.onStart();
        System.out.println("Registered plug-ins: " + XCPPluginRegistry.getInstance().getPluginIds());

        LoginProvider provider = new LoginProvider();
        ActionFactorySpi actions = (ActionFactorySpi) Class.forName(provider.getProperty("ActionFactory.Authentication"))
                .getConstructor(Object.class).newInstance(new Object[] {null});
        Map<String, String> check = new HashMap<String, String>();
        check.put("URL", args[2]);
        System.out.println("checkServerConnection: " + actions.getAction("checkServerConnection", check).execute());

        final String sessionData = new String(Files.readAllBytes(new File(args[3]).toPath()), StandardCharsets.UTF_8).trim();
        Configuration configuration = ((ConfigurationSpi) Class.forName(provider.getProperty("Configuration.Authentication"))
                .getConstructor(Parameters.class).newInstance(new Parameters())).toConfiguration();
        Subject subject = new Subject();
        LoginContext login = new LoginContext("Authentication", subject, new CallbackHandler() {
            public void handle(Callback[] callbacks) {
                for (Callback callback : callbacks) {
                    CredentialCallback credential = (CredentialCallback) callback;
                    if ("userSession".equals(credential.getKey())) {
                        credential.setText(sessionData);
                    }
                }
            }
        }, configuration);
        try {
            login.login();
            for (java.security.Principal principal : subject.getPrincipals()) {
                System.out.println("Logged in: " + principal);
            }
            System.out.println("getLoggedInUserAction: "
                    + actions.getAction("getLoggedInUserAction", new HashMap<String, String>()).execute());
            login.logout();
        } catch (LoginException e) {
            System.out.println("Login refused: " + e.getMessage());
        }
        plugin.onStop();
        System.exit(0);
    }
}
