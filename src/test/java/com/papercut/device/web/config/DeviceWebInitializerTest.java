/*
 * Starts the test server, waits for its device web root to answer, switches device integration on
 * and creates a Xerox EIP device. It then fetches two of that device's pages: the home description
 * with its Print Release label, and the logout message. The get helper retries refused connections
 * once per second until its wait runs out, which covers a server that is still starting.
 */
package com.papercut.device.web.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.server.TestServer;
import biz.brarorex.pcng.service.ApplicationContextBeanProvider;
import biz.brarorex.pcng.service.ConfigManager;

import com.papercut.server.lang.ext.device.ExtDeviceFunction;

/** The device web pages of the started server answer a Xerox EIP device's browser. */
class DeviceWebInitializerTest {

    /**
     * The system property deviceWebInitializerTest.port overrides the port; the default is 9806.
     */
    private static final int PORT = Integer.getInteger("deviceWebInitializerTest.port", 9806);

    @TempDir
    static Path home;

    @Test
    void startedServerShowsTheXeroxDeviceScreens() throws Exception {
        // After the start, the device web root is polled for up to 120 seconds. Its response is
        // discarded; only the successful connection matters.
        TestServer.start(home, PORT);
        get("/device-web/", 120);

        // as the administrator's device page does
        ApplicationContextBeanProvider.getBean(ConfigManager.class).setBoolean("ext-device.integration-enabled", true);
        // Created right after integration is switched on, so the device's pages exist for the
        // requests below.
        Printer device = ApplicationContextBeanProvider.getBean(ExtDeviceIntegrationAPI.class)
                .createDeviceFromWebInterface("lobby-mfd", "127.0.0.1", "Lobby", "EXT_XEROX_EIP2",
                        Set.of(ExtDeviceFunction.COPIER, ExtDeviceFunction.RELEASE));

        // A wait of 0 leaves no retry window, because the server already answered the earlier
        // request.
        HttpResponse<String> description = get("/device-web/xerox/" + device.getId() + "/home/description", 0);
        assertEquals(200, description.statusCode(), description.body());
        assertTrue(description.body().contains("<DisplayText><label>Print Release</label>"), description.body());

        HttpResponse<String> message = get("/device-web/xerox/" + device.getId() + "/logout-message", 0);
        assertEquals(200, message.statusCode(), message.body());
        assertTrue(message.body().contains("The connection to the server was lost."), message.body());
    }

    private static HttpResponse<String> get(String path, int waitSeconds) throws Exception {
        HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + PORT + path)).build();
        // waitSeconds times 10^9 nanoseconds. The L literal makes this a long, so 120 seconds does
        // not overflow an int.
        long end = System.nanoTime() + waitSeconds * 1_000_000_000L;
        while (true) {
            try {
                return client.send(request, HttpResponse.BodyHandlers.ofString());
            } catch (ConnectException e) {
                if (System.nanoTime() > end) {
                    throw e;
                }
            }
            // Reached only after a refused connection; it waits one second before the next
            // attempt.
            Thread.sleep(1000);
        }
    }
}
