// Stand-in for the vendor's paper eraser, whose firmware is in no part: it answers, on one HTTP port, the
// output management service the server calls, logs in only the administrator it was started with and
// reports the sheet counters it was started with (it erases no paper).

package toshiba.eraser;

import jakarta.jws.WebService;

import java.net.InetSocketAddress;

import org.apache.cxf.jaxws.EndpointImpl;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;

import toshiba.eraser.common.DeviceBasicInfoType;
import toshiba.eraser.common.SessionTokenType;
import toshiba.eraser.outputmanagementservice.EBridgeServiceException;
import toshiba.eraser.outputmanagementservice.OutputManagementService;
import toshiba.eraser.outputmanagementservice.OutputManagementServicePortType;
import toshiba.eraser.userservice.userauthentication.UserAuthenticationType;

/**
 * An Eraser on this machine: {@code StandInEraser PORT ADMIN_USER ADMIN_PASSWORD [ERASED REUSED REJECTED]} serves it
 * on 127.0.0.1:PORT until the program is stopped. Create the device in the server with host 127.0.0.1, these
 * administrator credentials and its port ({@code ext-device.toshiba.eraser.port-num}).
 */
public final class StandInEraser {

    private final Server server;
    private final String adminUser;
    private final String adminPassword;
    private final int[] sheets;

    private StandInEraser(final int port, final String adminUser, final String adminPassword, final int[] sheets) {
        this.server = new Server(new InetSocketAddress("127.0.0.1", port));
        this.adminUser = adminUser;
        this.adminPassword = adminPassword;
        this.sheets = sheets;
    }

    /** Starts an Eraser on 127.0.0.1:port (0 picks a free port) with its erased, reused and rejected sheets. */
    public static StandInEraser start(final int port, final String adminUser, final String adminPassword,
            final int... sheets) throws Exception {
        StandInEraser eraser = new StandInEraser(port, adminUser, adminPassword, java.util.Arrays.copyOf(sheets, 3));
        ServletContextHandler context = new ServletContextHandler();
        CXFNonSpringServlet servlet = new CXFNonSpringServlet();
        context.addServlet(new ServletHolder(servlet), "/*");
        eraser.server.setHandler(context);
        eraser.server.start();
        new EndpointImpl(servlet.getBus(), eraser.new Control()).publish("/OutputManagementService/");
        return eraser;
    }

    public static void main(final String[] args) throws Exception {
        int[] sheets = new int[3];
        for (int i = 0; i < 3 && i + 3 < args.length; i++) {
            sheets[i] = Integer.parseInt(args[i + 3]);
        }
        StandInEraser eraser = start(Integer.parseInt(args[0]), args[1], args[2], sheets);
        System.out.println("Eraser listening on 127.0.0.1:" + eraser.getPort());
        eraser.server.join();
    }

    public int getPort() {
        return ((NetworkConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** The output management service: the administrator's login and the sheet counters. */
    @WebService(endpointInterface = "toshiba.eraser.outputmanagementservice.OutputManagementServicePortType",
            targetNamespace = OutputManagementService.NAMESPACE)
    public class Control implements OutputManagementServicePortType {

        public SessionTokenType login(final UserAuthenticationType user) throws EBridgeServiceException {
            if (!adminUser.equals(user.getLoginName()) || !adminPassword.equals(user.getPassword())) {
                System.out.println("Refused login of " + user.getLoginName());
                throw new EBridgeServiceException("Invalid user name or password");
            }
            System.out.println("Logged in " + user.getLoginName());
            return new SessionTokenType();
        }

        public void logout(final SessionTokenType session) {
        }

        public DeviceBasicInfoType getBasicDeviceInfo(final SessionTokenType session) {
            return new DeviceBasicInfoType();
        }

        public int getEraseCount(final String user, final String department, final SessionTokenType session) {
            return sheets[0];
        }

        public int getReuseCount(final String user, final String department, final SessionTokenType session) {
            return sheets[1];
        }

        public int getRejectCount(final String user, final String department, final SessionTokenType session) {
            return sheets[2];
        }
    }
}
