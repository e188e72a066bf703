/*
 * Root Spring configuration for the production and development profiles. It enables scheduling,
 * async execution and caching, and scans two package trees for components while leaving out
 * controllers, and in the second tree configuration classes as well. It also defines shared
 * infrastructure beans: the system clock and ticker, a five-thread scheduler, an async executor, a
 * single-thread executor for printer reporting, and an HTTP transport for Google API clients that
 * goes through the configured proxy.
 */
package biz.brarorex.pcng.server.config;

import biz.brarorex.pcng.service.network.NetworkSettings;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.common.base.Ticker;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.time.Clock;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ComponentScans;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Controller;

/**
 * Application Context configuration
 *
 */
@Configuration
@EnableScheduling
@EnableAsync
@EnableCaching
@Profile({"production", "development"})
@ComponentScans(value = {
    @ComponentScan(
        basePackages = {
            "biz.brarorex.pcng",
        },
        excludeFilters = {@ComponentScan.Filter(Controller.class)
    }),
    @ComponentScan(
        basePackages = {
            "com.papercut.device.web",
        },
        excludeFilters = {@ComponentScan.Filter({Controller.class, Configuration.class})
    })
})
public class AppConfig {

    private static final Logger logger = LoggerFactory.getLogger(AppConfig.class);

    public AppConfig() {}

    // Fires on every refresh of the context, so the log shows each time the beans are
    // reinitialised.
    @EventListener
    public void contextEvent(final ContextRefreshedEvent event) {
        logger.debug("Application context refreshed: {}", event.getApplicationContext());
    }

    @Bean
    public Clock clock() {
        // Clock in the JVM default time zone, so dates taken from it follow the host's zone
        // setting.
        return Clock.systemDefaultZone();
    }

    @Bean
    public Ticker ticker() {
        return Ticker.systemTicker();
    }

    // With a pool of five, a sixth scheduled task that comes due waits until a thread is free.
    @Bean
    public ThreadPoolTaskScheduler threadPoolTaskScheduler() {
        ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();

        threadPoolTaskScheduler.setPoolSize(5);
        threadPoolTaskScheduler.setThreadGroupName("spring-scheduled-tasks");
        threadPoolTaskScheduler.setThreadNamePrefix("spring-scheduled-task-");

        return threadPoolTaskScheduler;
    }

    // SimpleAsyncTaskExecutor starts a new thread for each task and reuses none, so this bean sets
    // no cap on concurrent async tasks.
    @Bean
    public TaskExecutor taskExecutor() {
        SimpleAsyncTaskExecutor simpleAsyncTaskExecutor = new SimpleAsyncTaskExecutor();

        simpleAsyncTaskExecutor.setThreadGroupName("spring-async-tasks");
        simpleAsyncTaskExecutor.setThreadNamePrefix("spring-async-task-");

        return simpleAsyncTaskExecutor;
    }

    // One thread, so submitted reporting tasks run one at a time in submission order; a
    // replacement thread gets the next number after printer-reporter-0.
    @Bean
    public Executor printerReporterExecutor() {
        return Executors.newSingleThreadExecutor(
                new ThreadFactoryBuilder().setNameFormat("printer-reporter-%d").build()
        );
    }


    /**
     * Creates a HttpTransport instance to be used by Google API's.
     */
    @Bean
    public HttpTransport httpTransport(NetworkSettings networkSettings) {
        // The proxy is read once, when the bean is created, and the transport keeps it for its
        // lifetime.
        return new NetHttpTransport.Builder()
                .setProxy(networkSettings.getProxy())
                .build();
    }
}
