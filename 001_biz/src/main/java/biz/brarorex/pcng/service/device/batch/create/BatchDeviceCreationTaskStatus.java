/*
 * Keeps each status message as a Callable and evaluates them only when the status is read, so a
 * message's text can be computed at read time rather than at append time. A plain string is
 * wrapped in a Callable that returns that fixed text. getStatusMessage calls every stored Callable
 * in insertion order and joins the results with CRLF. Appends and reads all synchronize on this
 * object.
 */
package biz.brarorex.pcng.service.device.batch.create;

import biz.brarorex.pcng.util.TaskStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchDeviceCreationTaskStatus extends TaskStatus {

    private static final Logger logger = LoggerFactory.getLogger(BatchDeviceCreationTaskStatus.class);

    /**
     * Every add and the iteration in getStatusMessage happen inside synchronized methods of this
     * object, so a read never sees the list change mid-loop.
     */
    private final List<Callable<String>> callableMessages = Collections.synchronizedList(new ArrayList<Callable<String>>());

    public BatchDeviceCreationTaskStatus(
            @Nullable String taskName, @Nullable String taskID) {
        super(taskName, taskID);
    }

    @Override
    public synchronized void appendStatusMessage(@NotNull final String message) {

        final Callable<String> messageCallable = new Callable<String>() {
            @Override
            public String call() throws Exception {
                return message;
            }
        };

        this.callableMessages.add(messageCallable);
    }

    public synchronized void appendStatusMessage(@NotNull Callable<String> callableMessage) {
        this.callableMessages.add(callableMessage);
    }

    @NotNull
    public synchronized String getStatusMessage() {

        try {

            List<String> messages = new ArrayList<String>();

            for (Callable<String> callableMessage : callableMessages) {
                // If any Callable throws, no partial text is returned, and the whole status
                // becomes the logged error message instead.
                messages.add(callableMessage.call());
            }

            return StringUtils.join(messages, "\r\n");

        } catch (Exception e) {

            String errorMessage = "Error retrieving status message for task: " + this.getTaskID();
            logger.error(errorMessage, e);
            return errorMessage;
        }
    }
}
