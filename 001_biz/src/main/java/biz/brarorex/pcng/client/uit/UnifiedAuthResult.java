/*
 * Sign-in outcome: username, token, and a future the receiver completes with success or failure.
 */
package biz.brarorex.pcng.client.uit;

import java.util.concurrent.CompletableFuture;

public record UnifiedAuthResult(
    String username, String jwtToken, CompletableFuture<Boolean> feedbackFuture) {}
