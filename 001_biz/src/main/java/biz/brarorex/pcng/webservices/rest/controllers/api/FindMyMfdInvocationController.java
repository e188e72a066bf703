/*
 * Exposes two internal endpoints that trigger find-my-MFD work: a GET that runs the executor and a
 * POST that refreshes the publish URL configuration. Both reply 200 with an empty body once the
 * delegated call returns. Any RuntimeException from either one is logged and turned into an empty
 * 500 by the shared handler.
 */
package biz.brarorex.pcng.webservices.rest.controllers.api;

import biz.brarorex.pcng.service.findmymfd.FindMyMfdExecutor;
import biz.brarorex.pcng.service.findmymfd.FindMyMfdPublishUrlConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class FindMyMfdInvocationController {

  private static final Logger logger = LoggerFactory.getLogger(FindMyMfdInvocationController.class);
  public static final String PATH = "/internal/findmymfd/invoke";
  private final FindMyMfdExecutor findMyMfdExecutor;
  private final FindMyMfdPublishUrlConfig findMyMfdPublishUrlConfig;

  @Autowired
  public FindMyMfdInvocationController(
      final FindMyMfdExecutor findMyMfdExecutor,
      final FindMyMfdPublishUrlConfig findMyMfdPublishUrlConfig) {
    this.findMyMfdExecutor = findMyMfdExecutor;
    this.findMyMfdPublishUrlConfig = findMyMfdPublishUrlConfig;
  }

  @GetMapping(path = PATH)
  public ResponseEntity<Void> invoke() {
    // The reply is built only after invoke returns, so a 200 means the call finished without
    // throwing.
    findMyMfdExecutor.invoke();
    return ResponseEntity.ok().build();
  }

  @PostMapping("/internal/findmymfd/publish-url-update")
  public ResponseEntity<Void> urlConfig() {
    findMyMfdPublishUrlConfig.update();
    return ResponseEntity.ok().build();
  }

  /**
   * Applies only to this controller's handlers and catches RuntimeException and its subtypes.
   * Checked exceptions are not handled here.
   */
  @ExceptionHandler
  public ResponseEntity<Void> handleApplicationException(RuntimeException e) {
    logger.error("Error occurred while invoking find my MFD : ", e);
    return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
  }


}
