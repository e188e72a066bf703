package biz.brarorex.pcng.service.printdeploy;

/**
 * The logged in administrator's name and print deploy rights, sent as JSON in a header with each
 * request forwarded to the print deploy server.
 */
public record PrintDeployAdminRights(String userName,
                                     boolean canManageQueues,
                                     boolean canManageZones,
                                     boolean canManageClients,
                                     boolean canManageSettings) {
}
