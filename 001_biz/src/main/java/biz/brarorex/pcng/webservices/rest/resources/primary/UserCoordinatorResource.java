/*
 * Exposes user authentication, user creation, exported-account lookups and card/PIN updates as
 * POST endpoints. Each endpoint reads named values from Params, calls the matching UserCoordinator
 * method on this class, and that method forwards to the injected coordinator. Result encoding
 * differs by type. UserAuthenticationResponse goes through a dedicated DomainMarshaller method,
 * and UserCreationEnum and CardPinValidity through marshalSerializable. Booleans and nullable
 * strings are put into the response unchanged. None of the endpoints catch exceptions, so delegate
 * failures reach the container.
 */
package biz.brarorex.pcng.webservices.rest.resources.primary;

import biz.brarorex.pcng.domain.DomainMarshaller;
import biz.brarorex.pcng.ext.device.CardPinValidity;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.impl.UserManagerImpl;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import javax.annotation.Nullable;

/**
 * This resource exposes remotable methods for the primary UserCoordinator
 *
 */
@Path(UserCoordinatorResource.PATH)
public class UserCoordinatorResource implements UserCoordinator {

    public static final String PATH = "/primary/user";

    /**
     * The real coordinator. Calls must use this field, because this class implements the same
     * interface and calling itself would recurse.
     */
    @Inject
    private UserCoordinator _userCoordinator;

    @POST
    @Path("authenticateDirectoryUser/{uuid}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response authenticateDirectoryUserImpl(Params params) {
        String username = params.getString("username");
        String password = params.getString("password");
        // The authentication result has its own marshalling method rather than the generic
        // serializable one.
        return Response.ok(DomainMarshaller.marshalUserAuthenticationResponse(authenticateDirectoryUser(username, password))).build();
    }

    @Override
    public UserAuthenticationResponse authenticateDirectoryUser(String networkUserName, String password) {
        return _userCoordinator.authenticateDirectoryUser(networkUserName, password);
    }

    @POST
    @Path("authenticateBuiltInAdmin/{uuid}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response authenticateBuiltInAdminImpl(Params params) {
        String  username = params.getString("username");
        String  password = params.getString("password");
        boolean allowExactMatch = params.getBoolean("allowExactMatch");
        // The boolean result is placed in the response as-is, with no marshalling.
        return Response.ok(authenticateBuiltInAdmin(username, password, allowExactMatch)).build();
    }

    @Override
    public boolean authenticateBuiltInAdmin(String username, String password, boolean allowExactMatch) {
        return _userCoordinator.authenticateBuiltInAdmin(username, password, allowExactMatch);
    }

    @POST
    @Path("createInternalUser/{uuid}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response createInternalUserImpl(Params params) {
        String username = params.getString("username");
        String password = params.getString("password");
        // The creation outcome enum is sent in DomainMarshaller's serialized form, not by its
        // name.
        return Response.ok(DomainMarshaller.marshalSerializable(createInternalUser(username, password))).build();
    }

    @Override
    public UserManagerImpl.UserCreationEnum createInternalUser(String username, @Nullable String password) {
        return _userCoordinator.createInternalUser(username, password);
    }

    @Override
    public UserManagerImpl.UserCreationEnum createUserIfRequired(String username) {
        // The single-argument form fixes forceCreation to false and reaches the coordinator
        // through the two-argument method below.
        return createUserIfRequired(username, false);
    }

    @POST
    @Path("createUserIfRequired/{uuid}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response createUserIfRequiredImpl(Params params) {
        String  username = params.getString("username");
        // forceCreation is read from the request, so remote callers can choose it, unlike the
        // single-argument overload.
        boolean forceCreation = params.getBoolean("forceCreation");
        return Response.ok(DomainMarshaller.marshalSerializable(createUserIfRequired(username, forceCreation))).build();
    }

    @Override
    public UserManagerImpl.UserCreationEnum createUserIfRequired(String username, boolean forceCreation) {
        return _userCoordinator.createUserIfRequired(username, forceCreation);
    }

    @POST
    @Path("getExportedAccount/{uuid}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response getExportedAccountImpl(Params params) {
        String username = params.getString("username");
        // The delegate may return null, and that value is passed straight into Response.ok as the
        // entity.
        return Response.ok(getExportedAccount(username)).build();
    }

    @Override
    @Nullable
    public String getExportedAccount(String username) {
        return _userCoordinator.getExportedAccount(username);
    }

    @POST
    @Path("getExportedUserAccountLink/{uuid}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response getExportedUserAccountLinkImpl(Params params) {
        String username = params.getString("username");
        // Same pass-through as the exported account lookup; the possibly null string is the
        // entity.
        return Response.ok(getExportedUserAccountLink(username)).build();
    }

    @Override
    @Nullable
    public String getExportedUserAccountLink(String username) {
        return _userCoordinator.getExportedUserAccountLink(username);
    }

    @POST
    @Path("getExportedUser/{uuid}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response getExportedUserImpl(Params params) {
        String username = params.getString("username");
        // Again the nullable string from the coordinator is used directly as the entity.
        return Response.ok(getExportedUser(username)).build();
    }

    @Override
    @Nullable
    public String getExportedUser(String username) {
        return _userCoordinator.getExportedUser(username);
    }

    @POST
    @Path("setUserCardNumber/{uuid}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response setUserCardNumberImpl(Params params) {
        // useSecondary, read below, is passed through to the coordinator with the card number.
        long    userId = params.getLong("userId");
        String  cardNumber = params.getString("cardNumber");
        boolean useSecondary = params.getBoolean("useSecondary");
        // The coordinator's boolean result is returned unmarshalled.
        return Response.ok(setUserCardNumber(userId, cardNumber, useSecondary)).build();
    }

    @Override
    public boolean setUserCardNumber(long userId, String cardNumber, boolean useSecondary) {
        return _userCoordinator.setUserCardNumber(userId, cardNumber, useSecondary);
    }

    @POST
    @Path("setUserPin/{uuid}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response setUserPinImpl(Params params) {
        long   userId = params.getLong("userId");
        String pin = params.getString("pin");
        // The PIN check result, a CardPinValidity, is serialized with marshalSerializable before
        // being returned.
        return Response.ok(DomainMarshaller.marshalSerializable(setUserPin(userId, pin))).build();
    }

    @Override
    public CardPinValidity setUserPin(long userId, String pin) {
        return _userCoordinator.setUserPin(userId, pin);
    }
}
