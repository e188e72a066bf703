/*
 * Builds a paged JSON list of the accounts the logged-in user may charge. With no search text, it
 * lists the personal account (as a null entry) and, when allowed, all shared accounts with the
 * user's default placed first. With non-empty text, it lists only the search matches, and with
 * empty text it lists nothing. The full list is built first; then one page is cut from it, and
 * each entry is turned into a map in the request model.
 */
package biz.brarorex.pcng.ext.device.fx.controller;

import biz.brarorex.pcng.ext.device.fx.DeviceSession;
import biz.brarorex.pcng.ext.device.fx.FujiXeroxManager;

import com.papercut.server.lang.ext.device.SharedAccount;
import com.papercut.server.lang.ext.device.UserDetails;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/device/{device:fx|dell}/ui/{device_id}/accountlist")
public class AccountList extends BaseHandler {

  private static final Logger logger = LoggerFactory.getLogger(AccountList.class);

  @GET
  @Produces("application/json;charset=UTF-8")
  public Response doGet(@PathParam("device_id") final long deviceId,
                        @QueryParam("searchtext") final String searchText,
                        @QueryParam("pageSize") final int pageSize,
                        @QueryParam("page") final Integer optionalPage) {
    return withDevice(deviceId, (xm, ds, model) -> safeGet(xm, ds, model, searchText, pageSize, optionalPage));
  }

  private Response safeGet(final FujiXeroxManager xeroxManager,
                           final DeviceSession deviceSession,
                           final RequestModel response,
                           String searchText,
                           int pageSize,
                           Integer optionalPage) {
    logger.debug("> accountlist");

    try {
      String username = getLoggedInUsername(deviceSession, true);
      logger.debug("-- username={}", username);
      List<SharedAccount> accounts = new Vector<>();

      if (searchText == null) {
        UserDetails userDetails = xeroxManager.getExtDevAPI().getUserDetails(deviceSession.getDeviceId(), username);
        if (userDetails.getAccountSelectionOptions().isPersonalAccountAllowed()) {
          // A null element stands for the personal account, and it stays null in the JSON array.
          accounts.add(null);
        }

        if (userDetails.getAccountSelectionOptions().isSharedAccountFromListAllowed()) {
          if (userDetails.getAccountSelectionOptions().getDefaultSharedAccount() == null) {
            accounts.addAll(searchAccounts(xeroxManager, username, ""));
          } else {
            // put user's default account at the top of the list
            accounts.add(userDetails.getAccountSelectionOptions().getDefaultSharedAccount());
            List<SharedAccount> source = searchAccounts(xeroxManager, username, "");
            // Example: source [A, B, C] with default B gives index 1, so the result is [B, A, C],
            // preceded by null when the personal account is allowed. If the default is not among
            // the search results, it still comes first, followed by the whole source.
            int defaultAccountIndex = source.indexOf(userDetails.getAccountSelectionOptions().getDefaultSharedAccount());
            if (defaultAccountIndex >= 0) {
              accounts.addAll(source.subList(0, defaultAccountIndex));
              if (defaultAccountIndex < source.size() - 1) {
                accounts.addAll(source.subList(defaultAccountIndex + 1, source.size()));
              }
            } else {
              accounts.addAll(source);
            }
          }
        }
      } else if (!searchText.isEmpty()) {
        logger.debug("-- searchtext={}", searchText);
        accounts.addAll(searchAccounts(xeroxManager, username, searchText));
      }
      // Integer division truncates toward zero, so an empty list gives (-1 / n) + 1 = 1 page, and
      // 25 accounts with pageSize 10 give 24 / 10 + 1 = 3. A pageSize of 0, which is also the
      // value when the parameter is absent, throws ArithmeticException, and the catch below
      // handles it.
      int pages = ((accounts.size() - 1) / pageSize) + 1;
      // A missing page means page 0. Any other page is clamped into [0, pages - 1], so page 7 of 3
      // becomes 2 and -1 becomes 0.
      int page = optionalPage == null ? 0 : Math.min(pages-1, Math.max(0, optionalPage));
      logger.debug("-- pageSize={}, pages={}, page={}", pageSize, pages, page);
      // Page 2 with pageSize 10 over 25 accounts takes indices 20 to 24. The min stops the last
      // page from running past the end.
      List<SharedAccount> pageAccounts = accounts.subList(page * pageSize, Math.min(accounts.size(), (page+1) * pageSize));
      List<Map<String, Object>> jsonAccountArray = new Vector<>();
      for (SharedAccount pageAccount : pageAccounts) {
        if (pageAccount == null) {
          jsonAccountArray.add(null);
        } else {
          Map<String, Object> jsonAccount = new HashMap<>();
          jsonAccount.put("enabled", pageAccount.isEnabled());
          jsonAccount.put("sharedAccountId", pageAccount.getAccountId());
          // abbreviate caps the name at 128 characters, counting the ellipsis.
          jsonAccount.put("fullAccountName", StringUtils.abbreviate(pageAccount.getAccountFullName(), 128));
          jsonAccountArray.add(jsonAccount);
        }
      }
      response.put("accounts", jsonAccountArray);
      response.put("page", page);
      response.put("pages", pages);
    } catch (Exception ex) {
      // On failure, none of accounts, page or pages are set, because they are only put after the
      // whole list is built. The model is still returned with status 200.
      logger.error("Error creating account list: {}", ex.getMessage(), ex);
    }
    return Response.ok(response).build();
  }

  List<SharedAccount> searchAccounts(final FujiXeroxManager xeroxManager, final String username, String searchText) {
    return xeroxManager.getExtDevAPI().searchUserSharedAccountsByName(_deviceId, username, false, searchText, false, 0, 500);
  }

}
