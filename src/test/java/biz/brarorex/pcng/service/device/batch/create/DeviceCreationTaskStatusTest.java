/*
 * Tests one device of a batch device creation. The first test shows that a failure carrying no
 * message still ends as an error status. The second builds a task from a row naming a site server
 * and checks that the task keeps that server's UUID. It points server.home at a temporary copy of
 * the server settings and answers the server lookup with a proxy.
 */
package biz.brarorex.pcng.service.device.batch.create;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.domain.ServerStateEnum;
import biz.brarorex.pcng.domain.ServerTypeEnum;
import biz.brarorex.pcng.service.ServerManager;

/** One device of a batch device creation: the task its row builds and the status it reports. */
class DeviceCreationTaskStatusTest {

    @Test
    void failureWithoutMessageIsReportedAsError() {
        // The anonymous subclass makes create throw a NullPointerException with no message, so the
        // status cannot be built from the exception's text.
        AbstractSingleDeviceCreationTask task = new AbstractSingleDeviceCreationTask(
                null, "copier-1", "10.0.0.5", "admin", "secret", null, false) {
            @Override
            protected void create() {
                throw new NullPointerException();
            }
        };

        // run is called on this thread, so the result and the status can be read as soon as it
        // returns.
        task.run();

        assertFalse(task.isCompletedSuccessfully());
        assertTrue(task.getStatus().startsWith("ERROR: "), task.getStatus());
    }

    @Test
    void sharpRowKeepsItsSiteServer(@TempDir Path home) throws Exception {
        // the device type lookup reads the server's settings
        Files.copy(Path.of("src/home/server.properties"), home.resolve("server.properties"));
        // A JVM-wide property: it points the settings read at the temporary home that holds the
        // copied file.
        System.setProperty("server.home", home.toString());
        // Its display name "Site A" is the name the row gives as its site server.
        Server site = new Server("site-uuid", "site1", "Site A", ServerTypeEnum.SITE, ServerStateEnum.ONLINE, 1, 0, null, "1");
        DeviceCreationTaskBuilder row = new DeviceCreationTaskBuilder();
        row.setDeviceType("sharp_osa");
        row.setDeviceName("copier-1");
        row.setDeviceHostnameOrIp("10.0.0.5");
        row.setDeviceAdminUser("admin");
        row.setDeviceAdminPass("secret");
        row.setSiteServerName("Site A");
        row.setDeploy("Y");
        // Every call on this proxy returns a list holding only the site server, so any lookup the
        // builder makes finds "Site A".
        row.setServerManager((ServerManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ServerManager.class}, (proxy, method, args) -> List.of(site)));

        // build is cast to the single-device task type to reach getSiteServerUuid.
        assertEquals("site-uuid", ((AbstractSingleDeviceCreationTask) row.build()).getSiteServerUuid());
    }
}
