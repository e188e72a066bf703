/*
 * Listens for Spring events about print usage and device usage, turns each into an
 * IronbarkEventModel and hands it to the IronbarkExporterTask registered for its job type. The
 * constructor builds one task per PrintJobType, and all of them share one ObjectMapper and the
 * default spool folder under the parent install home. Exports run one at a time on a single
 * background thread, in the order they were submitted, and each runs inside its own transaction
 * from TransactionHelper. The executor is shut down when the bean is destroyed.
 */
package biz.brarorex.pcng.service.ironbark;

import biz.brarorex.pcng.domain.ironbark.IronbarkEventModel;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.Events;
import biz.brarorex.pcng.service.UserManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.papercut.server.lang.PrintJobType;
import com.papercut.server.lang.service.TransactionHelper;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class IronbarkExporter {

    private static final Logger logger = LoggerFactory.getLogger(IronbarkExporter.class);
    /**
     * With a single worker, queued exports never overlap and run in the order they were submitted.
     */
    ExecutorService executorService = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("ironbark-exporter-task").build());
    private final TransactionHelper transactionHelper;
    private final UserManager userManager;

    private static final String IRONBARK_MF_DATA_PATH = "/PaperCut Ironbark/data/spool/mf-events/";
    /**
     * This path is fixed once, when the class loads, from the ServerConfig singleton, so it cannot
     * change while the class is loaded.
     */
    private static final String DEFAULT_IRONBARK_MF_FOLDER_PATH =
            new File(ServerConfig.getInstance().getParentInstallHome(), IRONBARK_MF_DATA_PATH).getAbsolutePath();

    Map<PrintJobType, IronbarkExporterTask> exporterTaskMap = new HashMap<>();

    @Autowired
    public IronbarkExporter(final TransactionHelper transactionHelper, final UserManager userManager) {
        this.transactionHelper = transactionHelper;
        this.userManager = userManager;
        initializeIronbarkExporter(new File(DEFAULT_IRONBARK_MF_FOLDER_PATH));
    }

    /**
     * Each type returned by getEnumList must have an entry in
     * IronbarkExporterTask.jobTypeWithViewsConstantMap, because the task constructor dereferences
     * that lookup directly.
     */
    void initializeIronbarkExporter(final File defaultIronbarkMFFolder) {
        ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());
        // create event exporter tasks for all print job types
        for (PrintJobType jobType : PrintJobType.getEnumList()) {
            exporterTaskMap.put(jobType,
                    IronbarkExporterTask.from(mapper)
                            .at(defaultIronbarkMFFolder)
                            .forJobType(jobType)
                            .using(userManager));
        }
    }

    @PreDestroy
    void destroy() {
        logger.debug("Shutdown ironbark client executor service!");
        // shutdown stops new submissions but still runs exports that are already queued.
        executorService.shutdown();
    }

    @EventListener
    public void exportPrintEventRequest(Events.IronbarkExporterPrintEvent ironbarkExporterPrintEvent) {
        // The print model is built in the listener itself, before the work is queued; only the
        // finished model is passed to the executor.
        IronbarkEventModel ironbarkEventModel =
                IronbarkEventModel.printJobEventBuilder(ironbarkExporterPrintEvent.printerUsageLog)
                        .usingStatus(ironbarkExporterPrintEvent.watermarked,
                                ironbarkExporterPrintEvent.conversionsApplied);
        // Export on the background executor, inside a transaction of its own.
        executorService.execute(() -> transactionHelper.runInTransaction((Runnable) () -> {
            // A model with no job type has no task to go to, so it is logged and dropped instead
            // of being dispatched.
            if (ironbarkEventModel.getPrintJobType() == null) {
                logger.error("Could not identify any event for job {}", ironbarkEventModel.getJobId());
                return;
            }
            exporterTaskMap.get(ironbarkEventModel.getPrintJobType())
                    .execute(ironbarkEventModel);
        }));
    }

    @EventListener
    public void exportDeviceEventRequest(Events.IronbarkExporterExtDeviceEvent ironbarkExporterExtDeviceEvent) {
        // The stream is lazy, so createDeviceJobEvent runs later on the executor thread, when
        // forEachOrdered consumes the stream, not here in the listener.
        Stream<IronbarkEventModel> ironbarkEventModels = ironbarkExporterExtDeviceEvent.printerUsageLogs.stream()
                .map(IronbarkEventModel::createDeviceJobEvent);
        // Export on the background executor, inside a transaction of its own.
        executorService.execute(() -> transactionHelper.runInTransaction((Runnable) () -> ironbarkEventModels
                .forEachOrdered(ironbarkEventModel -> {
                    // Only the unidentified log is skipped; the rest of the batch still exports,
                    // in list order, within the same transaction.
                    if (ironbarkEventModel.getPrintJobType() == null) {
                        logger.error("Could not identify any event for job {}", ironbarkEventModel.getJobId());
                        return;
                    }
                    exporterTaskMap.get(ironbarkEventModel.getPrintJobType())
                            .execute(ironbarkEventModel);
                })));
    }
}
