// Stand-in: plays the hp.laserjet device platform for the biz.brarorex.hp app: creates the app's
// start class (biz.brarorex.hp.DeviceApp) on its data directory, starts it, answers the app's panel
// prompts (each prompt's fields in order with the user's ID and PIN) and asks the login agent to
// authenticate, as the platform does when a user comes to the panel; after SECONDS it stops the
// app and prints the login result. Example run (DATA_DIR holding papercut.properties with
// settings.serverHostname, settings.serverPort = the server's binary RPC port, settings.deviceName):
//   java hp.laserjet.AppRunner DATA_DIR ID PIN [SECONDS]

package hp.laserjet;

import biz.brarorex.hp.DeviceApp;

import hp.laserjet.security.agent.AuthCallback;
import hp.laserjet.security.agent.BaseAuthAgent;
import hp.laserjet.security.agent.SecuritySubject;
import hp.laserjet.security.agent.prompt.PromptButton;
import hp.laserjet.security.agent.prompt.PromptField;
import hp.laserjet.security.agent.prompt.UserPrompt;

import java.io.File;

public class AppRunner {

    public static void main(String[] args) throws Exception {
        final String[] entries = {args[1], args[2]};
        UserPrompt.setPanel(new UserPrompt.Panel() {
            private String shown;

            public int show(UserPrompt prompt) {
                if (!prompt.getMessage().equals(shown)) {
                    System.out.println("Panel: " + prompt.getMessage());
                    shown = prompt.getMessage();
                }
                if (prompt.getPromptFields().isEmpty()) {
                    // a notice: it stays up until its timeout
                    try {
                        Thread.sleep(prompt.getTimeout() * 1000L);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return 0;
                }
                for (int i = 0; i < prompt.getPromptFields().size(); i++) {
                    PromptField field = prompt.getPromptFields().get(i);
                    field.setPromptValue(entries[Math.min(i, 1)]);
                    System.out.println("Panel: " + field.getLabel() + " entered");
                }
                return PromptButton.OKAY;
            }
        });
        DeviceApp app = new DeviceApp(new File(args[0]));
        final BaseAuthAgent[] agents = app.start();
        for (BaseAuthAgent agent : agents) {
            System.out.println("Registered agent: " + agent.getName());
        }
        final SecuritySubject subject = new SecuritySubject();
        Thread login = new Thread(new Runnable() {
            public void run() {
                agents[0].requestAuthentication(subject, new AuthCallback() {
                    public void authDone(SecuritySubject s) {
                        System.out.println("Authentication done");
                    }
                });
            }
        }, "panel login");
        login.start();
        Thread.sleep(1000L * (args.length > 3 ? Integer.parseInt(args[3]) : 20));
        app.stop();
        login.join();
        System.out.println("Login result: " + subject.getResult()
                + (subject.getErrorData() == null ? "" : " (" + subject.getErrorData() + ")"));
        System.exit(0);
    }
}
