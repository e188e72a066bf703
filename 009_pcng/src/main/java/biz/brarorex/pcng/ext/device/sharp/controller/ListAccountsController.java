/*
 * Drives the shared-account list screen: processRequest reacts to the user's button by paging, by
 * checking a chosen account, or by going back, and setup loads one page of accounts into request
 * attributes for listaccounts.jsp. Paging works by processRequest storing the chosen offset in the
 * new_offset request attribute and returning this controller, so the servlet's setup loop then
 * runs this class's setup with that offset. The search text is kept in the device session by
 * setupSearchCondition, so it lasts across page requests, while the offset travels only in the
 * request.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpLoginSession;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles the list of accounts screen
 */
public class ListAccountsController extends BaseController {

	private static final Log logger = LogFactory.getLog( ListAccountsController.class );

	/**
	 * Page size for the displayed list and for the pages walked when checking a chosen account;
	 * setup asks for one row more to learn whether a further page exists.
	 */
	private static int MAX_ACCOUNTS_PER_PAGE = 100;

	/**
	 * The JSP page corresponding to this controller (relative to the jsp folder)
	 */
	@Override
	public String getPageName() {
		return "listaccounts.jsp";
	}

	private static final String MSG_INVALID_ACCOUNT = "ListAccountsController.invalid-account";
	private static final String MSG_ALL_ACCOUNTS = "ListAccountsController.all-accounts";
	private static final String MSG_ACCOUNTS_MATCHING = "ListAccountsController.accounts-matching";
	private static final String MSG_NO_MATCH = "ListAccountsController.no-match";

	@Override
	public BaseController processRequest( HttpServletRequest request, HttpServletResponse response ) {
		// Check to see if back was pressed
		if ( request.getParameter( "back" ) != null ) {
			// return back to accounts selection
			return getControllerStore().getAccountSelectionController();
		}

		SharpDeviceSession deviceSession = getDeviceSession( request );
		SharpLoginSession loginSession = deviceSession.getCurrentLogin();

		String accountIdString = request.getParameter( "account_id" );
		String nextOffsetString = request.getParameter( "next_offset" );
		String previousOffsetString = request.getParameter( "previous_offset" );
		BaseController target = null;

		// Next and previous buttons carry digit-only offsets; either one wins over any account_id,
		// and returning this controller redisplays the list at the new offset.
		if ( StringUtils.isNotEmpty( nextOffsetString ) && StringUtils.isNumeric( nextOffsetString ) ) {
			request.setAttribute( "new_offset", Integer.parseInt( nextOffsetString ) );
			return this;
		}
		
		if ( StringUtils.isNotEmpty( previousOffsetString ) && StringUtils.isNumeric( previousOffsetString ) ) {
			request.setAttribute( "new_offset", Integer.parseInt( previousOffsetString ) );
			return this;
		}
		
		// A missing account_id is not numeric, so a request with neither paging nor a selection
		// falls to the logout branch.
		if ( StringUtils.isNumeric( accountIdString ) ) {
			long accountId = Long.parseLong( accountIdString );
			ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
			ExtDeviceIntegrationAPI.SharedAccount parentAccount = api.getSharedAccountById( accountId );

			boolean accountAvailable = false;
			if ( parentAccount != null ) {
				// Only accept an account that is offered to the logged in user
				int offset = 0;
				List<ExtDeviceIntegrationAPI.SharedAccount> userAccounts;
				// Walks the user's accounts a page at a time, comparing by full name, until a
				// match is found or a page comes back shorter than the page size; for example,
				// with 250 accounts and the match at position 230, offsets 0, 100 and 200 are
				// fetched.
				do {
					userAccounts = api.getUserSharedAccounts( loginSession.getAuthenticatedUser(), false, offset, MAX_ACCOUNTS_PER_PAGE );
					// A null page stops the search and leaves the account unavailable.
					if ( userAccounts == null ) {
						break;
					}
					for ( ExtDeviceIntegrationAPI.SharedAccount userAccount : userAccounts ) {
						if ( StringUtils.equals( userAccount.getAccountFullName(), parentAccount.getAccountFullName() ) ) {
							accountAvailable = true;
							break;
						}
					}
					offset += MAX_ACCOUNTS_PER_PAGE;
				} while ( !accountAvailable && userAccounts.size() >= MAX_ACCOUNTS_PER_PAGE );
			}

			if ( accountAvailable ) {
				// Stores the accepted id and name on the login session before moving on to
				// enabling the device.
				loginSession.setSelectedSharedAccountId( accountId );
				loginSession.setSelectedSharedAccountName( parentAccount.getAccountFullName() );

				target = getControllerStore().getEnableDeviceController();
			}
			else {
				// An unknown id, or one not offered to this user, shows a message that leads back
				// to account selection.
				MessageController mc = getControllerStore().getMessageController();
				mc.setupMessage( request,
						SharpMessageTranslator.xlateStringUsingRequest( request, MSG_INVALID_ACCOUNT ),
						getControllerStore().getAccountSelectionController() );

				target = mc;
			}
		}
		else {
			logger.debug( "Unexpected request" );
			performLogout( request );
			target = getControllerStore().getIndexController();
		}

		return target;
	}

	@Override
	public BaseController setup( HttpServletRequest request, HttpServletResponse response ) {
		ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
		SharpDeviceSession deviceSession = getDeviceSession( request );
		SharpLoginSession loginSession = deviceSession.getCurrentLogin();

		// Zero on first display, otherwise the offset that processRequest put in new_offset.
		int offset = 0;
		if ( request.getAttribute( "new_offset" ) != null ) {
			offset = ((Integer) request.getAttribute( "new_offset" )).intValue();
		}
		
		List<ExtDeviceIntegrationAPI.SharedAccount> accounts = null;
		// Blank search text lists all of the user's accounts, otherwise only those matching by
		// name; both requests ask for MAX_ACCOUNTS_PER_PAGE + 1 rows.
		if ( StringUtils.isBlank( deviceSession.getAccountSearchText() ) ) {
			request.setAttribute( "title_text", SharpMessageTranslator.xlateStringUsingRequest( request, MSG_ALL_ACCOUNTS ) );
			accounts = api.getUserSharedAccounts( loginSession.getAuthenticatedUser(), false, offset, MAX_ACCOUNTS_PER_PAGE + 1 );
		}
		else {
			request.setAttribute( "title_text",
					SharpMessageTranslator.xlateStringUsingRequest( request, MSG_ACCOUNTS_MATCHING ) + " '" + deviceSession.getAccountSearchText() + "' :" );
			accounts = api.searchUserSharedAccountsByName( loginSession.getAuthenticatedUser(), false, deviceSession.getAccountSearchText(), false, offset, MAX_ACCOUNTS_PER_PAGE + 1 );
		}
		
		if ( accounts != null && accounts.size() > 0 ) {
			
			// With offset 0 and 101 rows returned, the extra row is dropped and next_offset
			// becomes 100; with offset 100 and 40 rows, next_offset is null and previous_offset
			// becomes 0.
			if ( accounts.size() > MAX_ACCOUNTS_PER_PAGE ) {
				logger.debug( "Too many accounts for one page. Paginating accounts" );
				
				accounts.remove( accounts.size() - 1 ); // Ensure we pop off the last listed item
				request.setAttribute( "next_offset", offset + MAX_ACCOUNTS_PER_PAGE );
			}
			else {
				request.setAttribute( "next_offset", null );
			}
			
			if ( offset > 0 ) {
				request.setAttribute( "previous_offset", offset - MAX_ACCOUNTS_PER_PAGE );
			}
			else {
				request.setAttribute( "previous_offset", null );
			}
			
			// Stash the accounts list ready for display in JSP 
			request.setAttribute( "accounts_list", accounts );
			// Returning null ends the servlet's setup loop, so listaccounts.jsp is shown.
			return null; // No need to change the returned controller
		}
		else {
			// An empty or null result shows a no-match message that returns to account selection.
			MessageController mc = getControllerStore().getMessageController();
			mc.setupMessage( request,
					SharpMessageTranslator.xlateStringUsingRequest( request, MSG_NO_MATCH ),
					getControllerStore().getAccountSelectionController() );

			return mc;
		}
	}
	
	/**
	 * Keeps the search text in the device session, where setup reads it on this request and on
	 * later ones.
	 */
	public void setupSearchCondition( HttpServletRequest request, String searchText ) {
		getDeviceSession( request ).setAccountSearchText( searchText );
	}

}
