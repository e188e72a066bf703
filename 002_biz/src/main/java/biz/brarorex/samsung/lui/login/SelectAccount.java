/*
 * Starts a charge transaction, either for a shared account named by "accountId" or, when no
 * account ID is given, with startTxn's first argument true and no account. When advanced account
 * options are on, the account's comment and invoice options can first send the user to the
 * comment/invoice page or return a message that a comment is mandatory. If the transaction starts,
 * the reply points to the account confirmation page or to the session's login target; if it does
 * not start, the reply explains why.
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.BooleanReference;
import biz.brarorex.samsung.util.Message;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Reference;
import biz.brarorex.samsung.util.Resources;

import com.springsource.json.writer.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SelectAccount
extends BaseJsonCommandController
{
	private static final Logger logger = Logger.getLogger(SelectAccount.class);
	
	@Override
	synchronized JSONObject myPrepareContentsData(final JSONObject jsonCommand)
	{
		return new JSONObject()
		{{
			Resources resources = new Resources();
			try {
				DeviceSession deviceSession = resources.add(new OsgiResource<DeviceSession>(_bundleContext, DeviceSession.class));
			put("ok", true);
			deviceSession.resetLogoutTimer();
			
			final String username = deviceSession.getLoggedInUsername();
			logger.debug("-- username=" + username);
			
			final Reference<ServerConnection.SharedAccount> sharedAccountRef = new Reference<ServerConnection.SharedAccount>();
			
			// The account ID is kept in the value container so that a later request, for example
			// from the comment/invoice page, still charges the same account without resending it.
			if (jsonCommand.has("accountId"))
				getValueContainer().put("accountId", jsonCommand.getString("accountId"));
			
			DeviceSession.TxnWrapper txn;
			
			BooleanReference restrictedRef = new BooleanReference();
			if (StringUtils.isNotBlank(getValueContainer().get("accountId")))
			{
				deviceSession.withServerConnection(new DeviceSession.ServerRunnable()
				{
					@Override
					public void run(ServerConnection conn)
					throws ServerConnection.ConnectionException, InterruptedException
					{
						sharedAccountRef.value = conn.getSharedAccountById(
							username,
							getValueContainer().get("accountId"));
					}
				});
				ServerConnection.SharedAccount sharedAccount = sharedAccountRef.value;
				
				// An unknown account ID only logs an error: the reply gets no message or target,
				// and "ok" stays true.
				if (sharedAccount == null)
				{
					logger.error("No account with ID: " + getValueContainer().get("accountId"));
					txn = null;
				} else {
				
					String comment = jsonCommand.has("comment") ? jsonCommand.getString("comment") : null;
					// "Y" gives true, any other value gives false, and a missing key gives null;
					// null means "not answered yet" in the checks below.
					Boolean invoice = jsonCommand.has("invoiced") ? jsonCommand.getString("invoiced").equals("Y") : null;
					
					// custom charge option?
					if (getValueContainer().get("hasAdvancedAccountOptions") != null)
					{
						// A comment option starting with "C" or an invoice option starting with
						// "UC" sends the user to the comment/invoice page until the command
						// carries that field.
						if ((sharedAccount.commentOption.startsWith("C") && comment == null)
						|| (sharedAccount.invoiceOption.startsWith("UC") && invoice == null))
						{
							put("target", "/papercut/commentInvoice.xoa");
							txn = null;
						} else if (sharedAccount.commentOption.equals("CR") && StringUtils.isBlank(comment)) {
							put("message", Message.getString("CommentInvoicePrompt.commentMandatory"));
							txn = null;
						} else {
							txn = deviceSession.startTxn(
								false, sharedAccount, comment, invoice,
								restrictedRef);
							// startTxn returns null when it refuses, and it sets restrictedRef to
							// tell a restricted-multiple refusal apart from being out of credit.
							if (txn == null) put("message",
								restrictedRef.value
								? Message.getString("TxnProfile.restrictedMultiple")
								: Message.getString("TxnProfile.outOfCredit"));
						}
					} else {
						txn = deviceSession.startTxn(
							false,
							sharedAccount,
							null, // comment
							null, // invoice
							restrictedRef);
						if (txn == null) put("message",
							restrictedRef.value
							? Message.getString("TxnProfile.restrictedMultiple")
							: Message.getString("TxnProfile.outOfCredit"));
					}
				}
			} else {
				// A blank or missing account ID starts the transaction with true as the first
				// argument and no account, comment or invoice.
				txn = deviceSession.startTxn(true, null, null, null, restrictedRef);
				if (txn == null) put("message",
					restrictedRef.value
					? Message.getString("TxnProfile.restrictedMultiple")
					: Message.getString("TxnProfile.outOfCredit"));
			}
			
			if (txn != null)
			{
				// "deviceLogin" is sent only when the confirmation page is skipped, together with
				// the username and the session's login target.
				if (deviceSession.isShowAccountConfirmation())
				{
					put("target", "/papercut/accountConfirmation.xoa");
				} else {
					put("username", deviceSession.getLoggedInUsername());
					put("target", deviceSession.getLoginTarget());
					logger.debug("-- target=" + get("target"));
					put("deviceLogin", true);
				}
			}
		} catch (Exception ex) {
			logger.error(ex, ex);
		} finally { resources.release(); }
		}};
	}
	
}
