package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.service.ApplicationLogManager;

import com.papercut.server.lang.service.ConfigManager;

import javax.annotation.Nullable;

/**
 * Base class for a printer's cost calculation. Each subclass loads and saves its settings through
 * the printer it is given. calculateCost must accept a null log and a null global configuration.
 */
public abstract class JobCostModel {

    /**
     * Prefix for the persistent attribute keys that subclasses read and write.
     */
    protected static final String ATTR_COST_PREFIX = "cost.";

    /**
     * Load persistent attributes
     */
    public abstract void load(Printer printer);

    /**
     * Save persistent attributes
     */
    public abstract void save(Printer printer);

    /**
     * calculate cost of a print event
     *
     * @param event        the event
     * @param log          the application log
     * @param globalConfig the global configuration
     * @return the job cost
     */
    public abstract double calculateCost(PrintEvent event, @Nullable ApplicationLogManager log, @Nullable ConfigManager globalConfig);

}
