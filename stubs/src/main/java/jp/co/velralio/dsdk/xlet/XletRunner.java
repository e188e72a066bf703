// Stand-in: plays the jp.co.velralio.dsdk device platform for the biz.brarorex.ricohmfd app, as the
// platform does when it starts an Xlet: gives it a root frame and its Xlet properties, then calls
// initXlet and startXlet; after SECONDS it prints the texts of the windows open on the panel and
// calls destroyXlet. Example run (install dir holding config.properties with server-name,
// server-port = the server's binary RPC port, unique-name):
//   java -Ddsdk.dsdk.version=4.10 jp.co.velralio.dsdk.xlet.XletRunner INSTALL_DIR [SECONDS]

package jp.co.velralio.dsdk.xlet;

import biz.brarorex.ricohmfd.Client;

import jp.co.velralio.dsdk.panel.Component;
import jp.co.velralio.dsdk.panel.Container;
import jp.co.velralio.dsdk.panel.Frame;
import jp.co.velralio.dsdk.panel.Label;
import jp.co.velralio.dsdk.panel.LabelArea;
import jp.co.velralio.dsdk.panel.Window;

public class XletRunner {

    public static void main(String[] args) throws Exception {
        // The platform's runtime opens https URLs as com.sun.net.ssl connections.
        com.sun.net.ssl.internal.www.protocol.https.Handler.install();
        final Frame rootFrame = new Frame();
        final String installDir = args[0];
        XletContext ctx = new XletContext() {
            public Container getContainer() {
                return rootFrame;
            }

            public Object getXletProperty(String name) {
                if (name.endsWith(".home") || name.endsWith(".installedPath")) {
                    return installDir;
                }
                return name.endsWith(".args") ? new String[0] : null;
            }
        };
        Client client = new Client();
        client.initXlet(ctx);
        client.startXlet();
        Thread.sleep(1000L * (args.length > 1 ? Integer.parseInt(args[1]) : 20));
        for (Window w : rootFrame.getOwnedWindows()) {
            printTexts(w);
        }
        client.destroyXlet(true);
    }

    /** What the panel shows of a window: its labels' texts. */
    private static void printTexts(Component c) {
        if (c instanceof Label && ((Label) c).getText() != null) {
            System.out.println("Panel: " + ((Label) c).getText());
        } else if (c instanceof LabelArea) {
            for (int i = 0; i < ((LabelArea) c).getRows(); i++) {
                System.out.println("Panel: " + ((LabelArea) c).getText(i));
            }
        } else if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                printTexts(child);
            }
        }
    }
}
