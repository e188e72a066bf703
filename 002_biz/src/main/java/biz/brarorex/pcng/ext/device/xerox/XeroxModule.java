/*
 * Registers a Xerox web module with the shared ModuleRegistry when Spring builds the bean, and
 * unregisters it on shutdown. The module reports the URI prefix "xerox", asks for the security
 * interceptor, names Xerox as its qualifier and lists path patterns to exclude.
 */
package biz.brarorex.pcng.ext.device.xerox;

import com.google.common.collect.ImmutableSet;
import com.papercut.device.web.ModuleRegistry;

import java.lang.annotation.Annotation;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Xerox
@Component
public class XeroxModule implements com.papercut.device.web.Module {

    public static final String URI_PREFIX = "xerox";

    /**
     * Each pattern starts with a wildcard segment, followed by a logout-message, description or
     * icon path.
     */
    private static final Set<String> EXCLUDE_PATHS = ImmutableSet.of(
        "/*/logout-message",
        "/*/home/description",
        "/*/home/icon",
        "/*/print-release/description",
        "/*/print-release/icon",
        "/*/account-select/description",
        "/*/account-select/icon"
    );

    private final ModuleRegistry moduleRegistry;

    @Autowired
    public XeroxModule(ModuleRegistry moduleRegistry) {
        this.moduleRegistry = moduleRegistry;
    }

    @PostConstruct
    public void init() {
        // Paired with destroy so the registry entry lives exactly as long as the bean.
        moduleRegistry.register(this);
    }

    @PreDestroy
    public void destroy() {
        moduleRegistry.unregister(this);
    }

    @Override
    public String uriPrefix() {
        return URI_PREFIX;
    }

    public boolean useSecurityInterceptor() {
        return true;
    }

    public Class<? extends Annotation> qualifier() {
        return Xerox.class;
    }

    public Set<String> excludePaths() {
        return EXCLUDE_PATHS;
    }
}
