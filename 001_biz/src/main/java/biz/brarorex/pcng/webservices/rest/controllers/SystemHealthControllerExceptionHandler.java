/*
 * Under the "test" profile only, turns an UnauthorizedAccessException from the system-health
 * permissions interceptor into an HTTP 401 response, logging the cause at error level.
 */
package biz.brarorex.pcng.webservices.rest.controllers;

import biz.brarorex.pcng.server.config.web.SystemHealthPermissionsInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@Profile("test")
@ControllerAdvice
public class SystemHealthControllerExceptionHandler {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@ExceptionHandler(value = SystemHealthPermissionsInterceptor.UnauthorizedAccessException.class)
	public ResponseEntity<String> handleUnauthorizedException(Throwable cause) {

		logger.error("Unauthorized", cause);
		// build() sends an empty body, so the exception message is not returned to the caller.
		return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
	}

}
