package com.papercut.device.web;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Holds the device web modules that are currently alive. Modules add themselves after construction
 * and remove themselves on shutdown.
 */
@Component
public class ModuleRegistry {

    private static final Logger logger = LoggerFactory.getLogger(ModuleRegistry.class);

    private final List<Module> modules = new CopyOnWriteArrayList<>();

    public void register(final Module module) {
        logger.debug("Registering device web module '{}'", module.uriPrefix());
        modules.add(module);
    }

    public void unregister(final Module module) {
        logger.debug("Unregistering device web module '{}'", module.uriPrefix());
        modules.remove(module);
    }

    public List<Module> getModules() {
        return modules;
    }

    /**
     * The module whose URI prefix is a path segment of the given request path, if any.
     */
    public Optional<Module> findByPath(final String path) {
        return modules.stream()
                .filter(module -> path.contains("/" + module.uriPrefix() + "/")
                        || path.endsWith("/" + module.uriPrefix()))
                .findFirst();
    }
}
