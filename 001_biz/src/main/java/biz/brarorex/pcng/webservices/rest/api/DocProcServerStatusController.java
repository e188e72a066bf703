package biz.brarorex.pcng.webservices.rest.api;

import biz.brarorex.pcng.service.scan.ocr.DocProcServerRepository;
import biz.brarorex.pcng.service.scan.ocr.DocProcStatus;
import biz.brarorex.pcng.web.util.WebUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.WebApplicationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller responsible for exposing the OCR servers status' to the Admin UI REST-like endpoint.
 */
@RestController
public class DocProcServerStatusController {

    /**
     * Spring resolves these to the request and response being handled on the current call, so the
     * singleton controller can use them per request.
     */
    @Autowired
    private HttpServletRequest request;
    @Autowired
    private HttpServletResponse response;

    private final DocProcServerRepository docProcServerRepository;

    /**
     * Returns a new instance of the DocProcServerStatusController.
     * @param docProcServerRepository The {@link DocProcServerRepository} instance.
     */
    public DocProcServerStatusController(@Autowired DocProcServerRepository docProcServerRepository) {
        this.docProcServerRepository = docProcServerRepository;
    }

    /**
     * Returns the {@link DocProcStatus} for the requested ocr server identified by the "url"
     * query parameter. Validates the incoming request prior to processing.
     *
     * @return A re-worked response entity fit for consumption by the Admin UI.
     */
    @GetMapping("/ocr/status")
    public ResponseEntity<DocProcStatus> ocrStatus() {
        // Any rejection by the admin security check becomes a 401 with no body, whatever status
        // the exception carried.
        try {
            WebUtils.validateAdminUISecurityAndConfigureRequest(request, response,false);
        } catch (WebApplicationException wae) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(null);
        }

        // The parameter may be absent, in which case null is passed to the lookup.
        String ocrServerUrl = request.getParameter("url");
        final var maybeDocProcServer = docProcServerRepository.findServerByUrl(ocrServerUrl);

        // An unmatched url yields 400 with an empty body rather than 404.
        return maybeDocProcServer.map(ocrServer -> ResponseEntity.ok(ocrServer.getStatus()))
                .orElseGet(() -> ResponseEntity.badRequest().build());
    }
}
