/*
 * Supplies the servlet URL patterns for the web UI. webUiPaths joins the fixed UI mappings with
 * the internal REST endpoints, and webUiAssetPaths lists the static asset prefixes. Each call
 * builds a fresh single-use stream.
 */
package biz.brarorex.pcng.server.web;

import java.util.stream.Stream;

public class ServletPaths {
    static Stream<String> webUiPaths() {
        return Stream.concat(defaultUiPaths(), uiInternalRestApi());
    }

    private static Stream<String> defaultUiPaths() {
        return Stream.of("/app",
                "/admin/*",
                "/user/*",
                "/webcashier/*",
                "/environment/*",
                "/client/*",
                "/register/*",
                "/release/*",
                "/central-reports/*",
                "/rpc/api/web/*",
                "/mobile/release/*",
                "/rpc/web-print/job-status/*",
                "/archive/*");
    }

    private static Stream<String> uiInternalRestApi() {
        return Stream.of("/internal/adminui",
                "/internal/users",
                "/internal/dashboard",
                "/internal/centralreports",
                "/internal/printer_groups",
                "/internal/analytics",
                "/internal/shared-accounts",
                "/internal/webclient",
                "/internal/mobilerelease",
                "/internal/fleetDeploy")
                .map(path -> "/rpc/api/rest" + path + "/*");
    }

    static Stream<String> webUiAssetPaths() {
        return Stream.of("/css/*",
                "/js/*",
                "/env-dashboard/*");
    }

}
