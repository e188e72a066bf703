/*
 * Builds the application's data sources from database.* properties, which resolve against server
 * configuration. A plain driver-manager source serves bootstrapping. A router named dataSource
 * wraps the main and secondary sources defined elsewhere. Production gets the plain router, and
 * any other profile set gets the metered one.
 */
package biz.brarorex.pcng.server.config;

import biz.brarorex.pcng.persistence.CustomDataSourceRouter;
import biz.brarorex.pcng.persistence.MeteredDataSourceRouter;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Datasource configuration
 *
 */
@Configuration
public class DataSourceConfig {

    private static final Logger logger = LoggerFactory.getLogger(DataSourceConfig.class);

    @Value("${database.type}")
    private String dbType;

    @Value("${database.url}")
    private String dbUrl;

    @Value("${database.driver}")
    private String dbDriver;

    @Value("${database.username}")
    private String dbUsername;

    @Value("${database.password}")
    private String dbPassword;

    public DataSourceConfig() {}

    /**
     * DriverManagerDataSource opens a new connection on each getConnection call and pools nothing;
     * the log shows the type and URL but not the credentials.
     */
    @Bean
    public DataSource bootDataSource() {
        logger.debug(
                "Creating boot datasource for database: '{}' {}",
                dbType,
                dbUrl
        );

        DriverManagerDataSource dataSource =
                new DriverManagerDataSource(dbUrl, dbUsername, dbPassword);

        dataSource.setDriverClassName(dbDriver);

        return dataSource;
    }

    /**
     * The bean name comes from the method name, dataSource, which matches the explicit name on the
     * metered variant, so for any profile set exactly one of the two is defined.
     */
    @Bean
    @Profile("production")
    public CustomDataSourceRouter dataSource(
        @Qualifier("dataSourceMain") final DataSource main,
        @Qualifier("dataSourceSecondary") final DataSource secondary
    ) {
        logger.debug(
            "Creating primary datasource router for main: {}, secondary: {}",
            main,
            secondary
        );

        return new CustomDataSourceRouter(main, secondary);
    }

    /**
     * Used whenever production is not active, such as under development; it returns the metered
     * subclass typed as the base router, so injection points see one type either way.
     */
    @Bean(name = "dataSource")
    @Profile(value = "!production")
    public CustomDataSourceRouter meteredDataSource(
        @Qualifier("dataSourceMain") final DataSource main,
        @Qualifier("dataSourceSecondary") final DataSource secondary
    ) {
        logger.debug(
            "Creating primary datasource router for main: {}, secondary: {}",
            main,
            secondary
        );

        return new MeteredDataSourceRouter(main, secondary);
    }

}
