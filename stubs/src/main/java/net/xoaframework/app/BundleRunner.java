// Stand-in: plays the net.xoaframework device platform (its OSGi framework) for the
// biz.brarorex.samsung bundle: a service registry holding the platform services the bundle looks up
// (storage, authentication manager, portal, bundle configuration with the server settings), then
// calls Activator.start and, after SECONDS, prints the bundle's status text (as its panel page shows
// it) and calls Activator.stop. The login UI service, named as the bundle's own authentication
// provider, stands for the bundle's panel UI, which is not in the tree. Example run:
//   java net.xoaframework.app.BundleRunner SERVER_HOST BINARY_RPC_PORT DEVICE_NAME STORAGE_DIR [SECONDS]

package net.xoaframework.app;

import biz.brarorex.samsung.Activator;
import biz.brarorex.samsung.ApplicationInstance;
import biz.brarorex.samsung.util.Message;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.xoaframework.aa.AaLoginUI;
import net.xoaframework.aa.AaManager;
import net.xoaframework.configuration.BundleConfiguration;
import net.xoaframework.configuration.Configuration;
import net.xoaframework.persistence.PersistenceManager;
import net.xoaframework.ui.local.definition.templatemanager.PortalRegister;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class BundleRunner {

    /** Registered services: [service class, service] pairs. */
    private static final List<Object[]> services = new ArrayList<Object[]>();

    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler h) {
        return type.cast(Proxy.newProxyInstance(BundleRunner.class.getClassLoader(), new Class<?>[] {type}, h));
    }

    private static ServiceReference<?> reference(final Object[] entry) {
        return proxy(ServiceReference.class, (p, m, a) -> m.getName().equals("hashCode") ? System.identityHashCode(p)
                : m.getName().equals("equals") ? p == a[0] : m.getName().equals("toString") ? "ref:" + entry[1] : null);
    }

    private static List<ServiceReference<?>> references(Object type) {
        List<ServiceReference<?>> r = new ArrayList<ServiceReference<?>>();
        for (Object[] e : new ArrayList<Object[]>(services)) {
            if (e[0].equals(type) || ((Class<?>) e[0]).getName().equals(type)) {
                r.add(reference(e));
            }
        }
        return r;
    }

    public static void main(String[] args) throws Exception {
        // The platform's runtime opens https URLs as com.sun.net.ssl connections.
        com.sun.net.ssl.internal.www.protocol.https.Handler.install();
        final BundleConfiguration bundleConfig = new BundleConfiguration();
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("settings.serverHostname", args[0]);
        settings.put("settings.serverPort", args[1]);
        settings.put("settings.deviceName", args[2]);
        settings.put("settings.debugMode", "true");
        bundleConfig.putAll(settings);
        final File storage = new File(args[3]);
        storage.mkdirs();
        final java.net.URL storageUrl = storage.toURI().toURL();

        services.add(new Object[] {Configuration.class, new Configuration() {
            public BundleConfiguration getBundleConfiguration() { return bundleConfig; }
            public BundleConfiguration getSystemConfiguration() { return new BundleConfiguration(); }
        }});
        services.add(new Object[] {PersistenceManager.class, (PersistenceManager) p -> storageUrl});
        services.add(new Object[] {AaManager.class, new AaManager()});
        services.add(new Object[] {PortalRegister.class, new PortalRegister() {}});
        services.add(new Object[] {AaLoginUI.class, (AaLoginUI) () -> {
            for (Object[] e : new ArrayList<Object[]>(services)) {
                if (e[0] == net.xoaframework.aa.AaProvider.class) return ((net.xoaframework.aa.AaProvider) e[1]).getName();
            }
            return null;
        }});

        BundleContext ctx = proxy(BundleContext.class, (p, m, a) -> {
            switch (m.getName()) {
                case "registerService": {
                    final Object[] e = {a[0], a[1]};
                    services.add(e);
                    return proxy(ServiceRegistration.class, (p2, m2, a2) -> m2.getName().equals("unregister") ? services.remove(e) : null);
                }
                case "getServiceReferences": return references(a[0]);
                case "getServiceReference": {
                    List<ServiceReference<?>> r = references(a[0]);
                    return r.isEmpty() ? null : r.get(0);
                }
                case "getService": {
                    for (Object[] e : services) {
                        if (("ref:" + e[1]).equals(a[0].toString())) return e[1];
                    }
                    return null;
                }
                case "ungetService": return Boolean.TRUE;
                default: return m.getName().equals("hashCode") ? 1 : m.getName().equals("equals") ? p == a[0] : null;
            }
        });
        Activator activator = new Activator();
        activator.start(ctx);
        Thread.sleep(1000L * (args.length > 4 ? Integer.parseInt(args[4]) : 40));
        // The status the bundle's remote setup page shows.
        for (ServiceReference<?> ref : references(ApplicationInstance.class)) {
            ApplicationInstance app = (ApplicationInstance) ctx.getService(ref);
            String key = app.getStatusMessageKey();
            System.out.println(Message.getString("Activator.statusMessage",
                    key == null ? "..." : Message.getString(key, app.getStatusMessageParams())));
        }
        activator.stop(ctx);
        System.exit(0);
    }
}
