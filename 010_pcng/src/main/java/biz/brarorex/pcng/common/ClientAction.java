package biz.brarorex.pcng.common;

/**
 * Kinds of pending action the server reports to a polling client. They travel by name, so the
 * names are part of the wire format.
 */
public enum ClientAction
{
    BalanceUpdate,
    UserMessages,
    PrintJobs,
    AuthenticationExpired,
    AuthenticationRequested,
    DialogRequest
}
