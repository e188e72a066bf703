/*
 * Builds the set of Jetty configuration steps for the web application context, covering WEB-INF,
 * web.xml, META-INF, fragments, annotations and jetty-web.xml. Two steps are customised. The
 * WEB-INF step rebuilds the base resource through PathResourceFactory after its normal
 * pre-configuration. The annotation step, in development when no "/classes/" entry is on the
 * context class loader's URLs, seeds a hand-built class-inheritance map naming known
 * WebApplicationInitializer implementations. It also logs how long annotation configuration takes.
 */
package biz.brarorex.pcng.server.web;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.server.config.web.WebAppInitializer;
import biz.brarorex.pcng.web.TrailingSlashInitializer;

import com.google.common.base.Stopwatch;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.eclipse.jetty.ee10.annotations.AnnotationConfiguration;
import org.eclipse.jetty.ee10.webapp.Configuration;
import org.eclipse.jetty.ee10.webapp.FragmentConfiguration;
import org.eclipse.jetty.ee10.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.ee10.webapp.MetaInfConfiguration;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.ee10.webapp.WebInfConfiguration;
import org.eclipse.jetty.ee10.webapp.WebXmlConfiguration;
import org.eclipse.jetty.util.resource.PathResourceFactory;
import org.eclipse.jetty.util.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebAppConfigurations {

    private static final Logger logger = LoggerFactory.getLogger(WebAppConfigurations.class);


    /**
     * config is read only inside the annotation step's preConfigure, so its development flag is
     * checked when Jetty pre-configures the context, not when this array is built.
     */
    static Configuration[] create(final ServerConfig config) {
        return new Configuration[]{
                new WebInfConfiguration() {
                    @Override
                    public void preConfigure(WebAppContext context) throws Exception {
                        super.preConfigure(context);
                        // Runs after super.preConfigure, so the new resource is made from the base
                        // path as the parent step left it.
                        Resource baseResource = new PathResourceFactory().newResource(context.getBaseResource().getPath());

                        context.setBaseResource(baseResource);
                    }
                },
                new WebXmlConfiguration(),
                new MetaInfConfiguration(),
                new FragmentConfiguration(),
                new AnnotationConfiguration() {
                    @Override
                    public void preConfigure(final WebAppContext context) {
                        super.preConfigure(context);
                        // The workaround applies only when both conditions hold: the server
                        // reports a development environment, and no compiled-classes directory is
                        // visible on the class path.
                        if (config.isRunningInDevelopmentEnvironment() && !devClassesPresentInClasspath()) {
                            enableDevWebInitializerWorkaround(context);
                        }
                    }

                    private boolean devClassesPresentInClasspath() {
                        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
                        // Any class loader that is not a URLClassLoader yields false, so the
                        // workaround then depends on the development flag alone. For example, an
                        // entry ending in "/build/classes/java/main/" contains "/classes/" and
                        // counts as present.
                        return contextClassLoader instanceof URLClassLoader &&
                                Stream.of(((URLClassLoader) contextClassLoader).getURLs())
                                        .map(URL::getPath)
                                        .anyMatch(classpathEntry -> classpathEntry.contains("/classes/"));
                    }

                    private void enableDevWebInitializerWorkaround(final WebAppContext context) {
                        logger.warn("Development classes not found on the classpath, enabling development mode workaround for dynamic classpath...");
                        // Holds the fully qualified names to list as implementations. Several
                        // names are string literals, so those classes are not referenced at
                        // compile time here.
                        Set<String> value = ConcurrentHashMap.newKeySet();
                        value.add(WebAppInitializer.class.getName());
                        value.add(TrailingSlashInitializer.class.getName());
                        value.add("com.papercut.device.web.config.DeviceWebInitializer");
                        value.add("com.papercut.device.web.sharposan2.SharpOsaN2WebAppInitializer");
                        value.add("biz.brarorex.pcng.ext.device.toshiba.ToshibaWebAppInitializer");
                        value.add("biz.brarorex.pcng.ext.device.xerox.XeroxWebAppInitializer");
                        value.add("com.papercut.device.web.fujixerox.FujiXeroxWebAppInitializer");
                        value.add("com.papercut.device.web.fujifilm.FujiFilmWebAppInitializer");
                        value.add("com.papercut.device.api.config.DeviceApiInitializer");
                        value.add("com.papercut.device.web.konica.KonicaMinoltaWebAppInitializer");
                        value.add("com.papercut.device.web.hp.HpWebAppInitializer");

                        // register the known initializers manually so they are discovered as implementations
                        // of WebApplicationInitializer
                        AnnotationConfiguration.ClassInheritanceMap map = new AnnotationConfiguration.ClassInheritanceMap();
                        // Keyed by the interface name, so the listed classes are reported as its
                        // implementations.
                        map.put("org.springframework.web.WebApplicationInitializer", value);
                        // Set after super.preConfigure, so this map replaces whatever the parent
                        // step stored under the same attribute.
                        context.setAttribute(AnnotationConfiguration.CLASS_INHERITANCE_MAP, map);
                    }

                    @Override
                    public void configure(final WebAppContext context) throws Exception {
                        logger.debug("Starting annotation configuration...");
                        // The stopwatch starts before super.configure, so the logged time covers
                        // the whole inherited annotation configuration.
                        Stopwatch stopWatch = Stopwatch.createStarted();
                        super.configure(context);
                        logger.debug("Finished annotation configuration in {}ms.",  stopWatch.elapsed(TimeUnit.MILLISECONDS));
                    }
                },
                new JettyWebXmlConfiguration()
        };
    }
}
