/*
 * Lazy Spring configuration that builds the scanActionFieldFormatter bean from the injected table
 * option factory and table option manager.
 */
package biz.brarorex.pcng.service.scan;

import biz.brarorex.pcng.service.ScanTableOptionManager;
import biz.brarorex.pcng.service.scan.configuration.ScanActionFieldFormatter;

import com.github.jknack.handlebars.EscapingStrategy;
import com.github.jknack.handlebars.Handlebars;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
@Lazy
public class ScanActionConfig {

    private final TableOptionFactory tableOptionFactory;

    private final ScanTableOptionManager scanTableOptionManager;

    @Autowired
    public ScanActionConfig(TableOptionFactory tableOptionFactory, ScanTableOptionManager scanTableOptionManager) {
        this.tableOptionFactory = tableOptionFactory;
        this.scanTableOptionManager = scanTableOptionManager;
    }

    @Bean("scanActionFieldFormatter")
    public ScanActionFieldFormatter getScanActionFieldFormatter() {
        // The Handlebars engine uses the NOOP escaping strategy, so template output keeps
        // characters such as < and & as written instead of turning them into HTML entities.
        return new ScanActionFieldFormatter(tableOptionFactory, new Handlebars().with(EscapingStrategy.NOOP), scanTableOptionManager);
    }
}
