package com.papercut.server.lang.service;

/**
 * Thrown when the settings of a held print job could not be updated.
 */
public class PrintJobUpdateFailedServiceException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public PrintJobUpdateFailedServiceException(String jobId) {
        super("Unable to update print job: " + jobId);
    }
}
