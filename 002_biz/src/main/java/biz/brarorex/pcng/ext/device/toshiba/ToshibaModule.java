/*
 * A Spring component, qualified with @Toshiba, that adds itself to the shared ModuleRegistry once
 * constructed and removes itself before the bean is destroyed. It reports "toshiba" as its URI
 * prefix, the same segment ToshibaLocaleInterceptor looks for, asks for the security interceptor,
 * and reuses SecurityInterceptor's exclude paths.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import biz.brarorex.pcng.ext.device.toshiba.controller.Toshiba;

import com.papercut.device.web.ModuleRegistry;
import com.papercut.device.web.security.SecurityInterceptor;

import java.lang.annotation.Annotation;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Toshiba
@Component
public class ToshibaModule implements com.papercut.device.web.Module {

    private final ModuleRegistry moduleRegistry;

    @Autowired
    public ToshibaModule(ModuleRegistry moduleRegistry) {
        this.moduleRegistry = moduleRegistry;
    }

    /**
     * Registration happens after dependency injection, and destroy undoes it, so the registry
     * holds this module only while the bean is live.
     */
    @PostConstruct
    public void init() {
        moduleRegistry.register(this);
    }

    @PreDestroy
    public void destroy() {
        moduleRegistry.unregister(this);
    }

    @Override
    public String uriPrefix() {
        return "toshiba";
    }

    public boolean useSecurityInterceptor() {
        return true;
    }

    @Override
    public Class<? extends Annotation> qualifier() {
        return Toshiba.class;
    }

    @Override
    public Set<String> excludePaths() {
        return SecurityInterceptor.EXCLUDE_PATHS;
    }
}
