/*
 * Answers GET /public/status with a SystemStatus object that reports only the database state. The
 * database counts as online when a property count query runs without a DataAccessException.
 */
package biz.brarorex.pcng.webservices.rest.controllers;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.webservices.rest.model.SystemStatus;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.springframework.dao.DataAccessException;

/**
 * Simple system status check.
 */
@Path(SystemStatusController.PATH)
public class SystemStatusController {

    public static final String PATH = "/public/status";

    @Inject
    private ConfigManager configManager;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public SystemStatus status() {
        // The builder sets only the database part, which pingDatabase computes on every request.
        return SystemStatus.builder()
                .database(pingDatabase())
                .build();
    }

    private SystemStatus.Database pingDatabase() {
        try {
            // Test the connection to the database
            configManager.countProperties(null);
            return SystemStatus.Database.online();
        } catch (DataAccessException e) {
            // Only Spring's DataAccessException is mapped to offline, with its message. Any other
            // exception propagates out of the endpoint.
            return SystemStatus.Database.offline(e.getMessage());
        }
    }
}
