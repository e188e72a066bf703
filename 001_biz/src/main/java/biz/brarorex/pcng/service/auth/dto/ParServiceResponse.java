package biz.brarorex.pcng.service.auth.dto;

/**
 * The request URI that stands for a stored pushed authorization request, and its lifetime as
 * given to the client.
 */
public record ParServiceResponse(String requestUri, int expiresIn) {
}
