package biz.brarorex.pcng.service.auth.dto;

/**
 * Links the user who logged in on the web page to a stored pushed authorization request.
 */
public record LoginServiceRequest(String requestUri, String username) {
}
