/*
 * A setup-wizard step, shown only in the ChargeBack edition, that asks whether account selection
 * covers all users or one test user. On submit it either goes back, records a validation error and
 * stays, or saves the choice in the shared setup data and moves on.
 */
package biz.brarorex.pcng.web.setup;

import biz.brarorex.pcng.util.ApplicationEdition;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.valid.IValidationDelegate;
import org.apache.tapestry.valid.ValidationConstraint;

// ---------------------------------------------------------------------------
public abstract class SetupAccountSelection extends BaseSetupPage {

   public abstract String getStrategy();

   public abstract String getSelectedButton();

   // -----------------------------------------------------------------------

   public static final String NAME = "SetupAccountSelection";

   // -----------------------------------------------------------------------
   @Override
   protected boolean displayPage(SetupData data) {
      return getApplicationInfo().getApplicationEdition() == ApplicationEdition.ChargeBack;
   }

   // -----------------------------------------------------------------------
   public void formSubmit(IRequestCycle cycle) {
      setErrorMessage("");

      // Going back skips all validation, so the user can leave without a valid choice.
      if ("previous".equals(getSelectedButton())) {
         gotoPreviousPage(NAME, cycle);
         return;
      }

      IValidationDelegate delegate = (IValidationDelegate) getBeans().getBean("delegate");

      String strategyStr = getStrategy();
      if (strategyStr == null) {
         // Recording the error and returning keeps the page shown and leaves the setup data
         // unchanged.
         delegate.record(getMessages().getMessage("strategy-required"), ValidationConstraint.REQUIRED);
         return;
      }

      SetupData.AccountSelectionStrategy strategy;
      // Only the exact value "ALL" means all users; any other non-null value means a single user.
      if (strategyStr.equals("ALL")) {
         strategy = SetupData.AccountSelectionStrategy.AllUsers;
      } else {
         strategy = SetupData.AccountSelectionStrategy.SingleUser;
      }

      if (strategy == SetupData.AccountSelectionStrategy.SingleUser) {
         // This also rejects a test user that is only whitespace.
         if (StringUtils.isBlank(getSetupData().getAccountSelectionTestUser())) {
            delegate.record(getMessages().getMessage("test-user-required"), ValidationConstraint.REQUIRED);
            return;
         }
      } else {
         // AllUsers selected, clear the selected user.
         getSetupData().setAccountSelectionTestUser("");
      }

      // The strategy is saved only after validation passes, so a failed submit keeps the earlier
      // one.
      getSetupData().setAccountSelectionStrategy(strategy);

      gotoNextPage(NAME, cycle);
   }

}
