/*
 * Receives GET callbacks from network card readers. An init call is only logged and acknowledged
 * with 200. A card-read call passes its csn value and the caller's IP address to the card-reader
 * manager, then returns 200 with no body.
 */
package biz.brarorex.pcng.webservices.rest.controllers.api;

import biz.brarorex.pcng.ext.device.netcardreader.web.WebNetworkCardReaderManager;

import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RfIdeasClientModeController {
    private static final Logger logger = LoggerFactory.getLogger(RfIdeasClientModeController.class);

    private final WebNetworkCardReaderManager webNetworkCardReaderManager;

    @Autowired
    public RfIdeasClientModeController(final WebNetworkCardReaderManager webNetworkCardReaderManager) {
        this.webNetworkCardReaderManager = webNetworkCardReaderManager;
    }

    @GetMapping(path = "/rfideas241/initReader")
    public ResponseEntity<Void> handleCardReaderInit(final HttpServletRequest request) {
        logger.debug("Received request: {}", request);
        return ResponseEntity.ok().build();
    }

    /**
     * The csn parameter is required, so Spring answers 400 and does not call this method when it
     * is missing.
     */
    @GetMapping(path = "/rfideas241/cardRead")
    public ResponseEntity<Void> handleCardRead(final HttpServletRequest request,
                                                 @RequestParam(name = "csn") final String cardNo) {
        logger.debug("Received request: {}", request);
        // The reader is identified only by the request's remote address, so the listener relies on
        // the callback coming straight from the reader's address.
        webNetworkCardReaderManager.notifyListener(request.getRemoteAddr(), cardNo);
        return ResponseEntity.ok().build();
    }

}
