package biz.brarorex.hp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import biz.brarorex.pcng.server.TestServer;

import hp.laserjet.security.agent.BaseAuthAgent;
import hp.laserjet.security.agent.SecuritySubject;
import hp.laserjet.security.agent.prompt.PromptButton;
import hp.laserjet.security.agent.prompt.UserPrompt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HP app started as the platform starts it, against a running server: its login prompt shows
 * the server's answer, which is the refusal of the app's vendor credentials.
 */
class HPAppTest {
    static final int PORT = Integer.getInteger("test.hp.port", 9570);

    @Test
    void loginPromptShowsServerRefusal(@TempDir Path dir) throws Exception {
        TestServer.start(dir.resolve("server"), PORT);
        for (String key : new String[] {"system.setup-completed", "ext-device.integration-enabled"}) {
            assertTrue(TestServer.callApi(PORT, "TestPw123", "setConfigValue", key, "Y").contains("<boolean>1</boolean>"));
        }
        Path data = Files.createDirectories(dir.resolve("app"));
        Files.writeString(data.resolve("papercut.properties"), "settings.serverHostname=localhost\n"
                + "settings.serverPort=" + (PORT + 2) + "\nsettings.deviceName=hp-test\n");
        List<String> shown = new CopyOnWriteArrayList<>();
        UserPrompt.setPanel(prompt -> {
            shown.add(prompt.getMessage());
            try {
                Thread.sleep(prompt.getTimeout() * 1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return PromptButton.OKAY;
        });
        DeviceApp app = new DeviceApp(data.toFile());
        BaseAuthAgent[] agents = app.start();
        SecuritySubject subject = new SecuritySubject();
        Thread login = new Thread(() -> agents[0].requestAuthentication(subject, s -> { }));
        login.start();
        for (int i = 0; i < 60 && shown.stream().noneMatch(m -> m.contains("Invalid vendor credentials")); i++) {
            Thread.sleep(1000);
        }
        app.stop();
        login.join(10000);
        UserPrompt.setPanel(null);
        assertTrue(shown.contains("Status: Unable to connect to the server localhost: Invalid vendor credentials."),
                shown.toString());
        assertEquals(3, subject.getResult());
    }
}
