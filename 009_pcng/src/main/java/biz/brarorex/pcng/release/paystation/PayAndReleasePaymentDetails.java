/*
 * Works out how a print job's cost is split across several accounts, charging them in a fixed
 * priority order. Callers first record each account's balance with setAccountBalance. They then
 * run calculateAccountContributions, which fills the contribution map and reports whether the cost
 * is covered. increaseContributionAndRecalculate pins one account's share and reruns the same
 * split. The balance and contribution maps are the shared state, and contributions always reflect
 * only the latest calculation.
 */
package biz.brarorex.pcng.release.paystation;

import biz.brarorex.pcng.release.ReleaseStationUtils;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayAndReleasePaymentDetails
{
    private final double                                                    _cost;

    private final List<PayAndReleaseConfig.AccountToCharge>                 _accountChargeOrder;

    private final Map<PayAndReleaseConfig.AccountToCharge, Double>          _accountBalances;

    private final Map<PayAndReleaseConfig.AccountToCharge, Double>          _accountContributions;

    public PayAndReleasePaymentDetails(double cost,
                                       List<PayAndReleaseConfig.AccountToCharge> accountChargeOrder)
    {
        // An empty order could never yield a contribution, so it is rejected up front; the list is
        // stored as given rather than copied, so later changes to it change the charge order.
        if ((accountChargeOrder == null) || (accountChargeOrder.size() == 0))
        {
            throw new IllegalArgumentException("Need at least one account in accountChargeOrder");
        }

        _cost = cost;
        _accountChargeOrder = accountChargeOrder;

        // Both maps start empty, and the calculation skips every account until setAccountBalance
        // has been called for it.
        _accountBalances = new HashMap<PayAndReleaseConfig.AccountToCharge, Double>(
                                                                accountChargeOrder.size());

        _accountContributions = new HashMap<PayAndReleaseConfig.AccountToCharge, Double>(
                                                                     accountChargeOrder.size());
    }

    /**
     * Calculate who contributes how much using the order of priority based on accountChargeOrder. 
     * 
     */
    public boolean calculateAccountContributions()
    {
        Map<PayAndReleaseConfig.AccountToCharge, Double> emptyMap = Collections.emptyMap();
        return recalculateContributions(emptyMap);
    }

    /**
     * Splits _cost over the accounts in order, unless fixedContributions names the account.
     * Example: cost 5, order [A, B], balances A=3 and B=10. A gives 3, leaving 2; B gives 2,
     * leaving 0. The total is 5, so it returns true. With B=1 the total is 4 and it returns false.
     */
    private boolean recalculateContributions(
                                             Map<PayAndReleaseConfig.AccountToCharge, Double> fixedContributions)
    {
        double remainingAmount = _cost;
        // Earlier shares are cleared so an account left out of this pass keeps no stale
        // contribution.
        _accountContributions.clear();
        for (PayAndReleaseConfig.AccountToCharge account : _accountChargeOrder)
        {
            Double balance = _accountBalances.get(account);
            // An account with no recorded balance, or a null one, takes no part and gets no map
            // entry.
            if (balance == null)
            {
                continue;
            }

            // Once the cost is met, the remaining accounts get no entry at all, so getContribution
            // returns null for them.
            if (ReleaseStationUtils.compareCredit(remainingAmount, 0d) <= 0)
            {
                break;
            }

            // a fixed contribution is used as given; otherwise the contribution
            // is the balance of this account or the remaining amount, which ever is smaller
            double contribution;
            if (fixedContributions.containsKey(account))
            {
                // Nothing caps this amount by the balance or by what is still owed, so
                // remainingAmount can go negative and the total can exceed the cost.
                contribution = fixedContributions.get(account).doubleValue();
            }
            else if (ReleaseStationUtils.compareCredit(balance,
                                                       remainingAmount) >= 0)
            {
                contribution = remainingAmount;
            }
            else
            {
                contribution = balance;
            }

            _accountContributions.put(account, contribution);
            remainingAmount -= contribution;
        }

        // Coverage is judged on the summed contributions rather than on remainingAmount, with
        // compareCredit doing the comparison.
        return (ReleaseStationUtils.compareCredit(getTotalContributions(),
                                                  _cost) >= 0);
    }

    public double getTotalContributions()
    {
        double totalContributions = 0d;
        // Sums the contributions recorded by the last calculation.
        for (Double contribution : _accountContributions.values())
        {
            if (contribution != null)
            {
                totalContributions += contribution;
            }
        }
        return totalContributions;
    }

    /**
     * Adds amount to the account's current share, or to zero if it has none, then reruns the split
     * with that sum fixed while the other accounts are recalculated as usual. Example after the
     * split above (A=3, B=2): increasing B by 1 fixes B at 3, A still gives 3, and the total
     * becomes 6. The coverage result is discarded.
     */
    public void increaseContributionAndRecalculate(
                                                   PayAndReleaseConfig.AccountToCharge account,
                                                   double amount)
    {
        Double previousContribution = _accountContributions.get(account);
        if (previousContribution == null)
        {
            previousContribution = 0d;
        }
        // The compound assignment only changes the local value; the map itself is rewritten by the
        // recalculation below.
        double newContribution = previousContribution += amount;
        Map<PayAndReleaseConfig.AccountToCharge, Double> fixedContributions = new HashMap<PayAndReleaseConfig.AccountToCharge, Double>(1);
        fixedContributions.put(account, newContribution);
        recalculateContributions(fixedContributions);
    }

    public Double getContribution(PayAndReleaseConfig.AccountToCharge account)
    {
        return _accountContributions.get(account);
    }

    public List<PayAndReleaseConfig.AccountToCharge> getAccountChargeOrder()
    {
        return _accountChargeOrder;
    }

    public Double getAccountBalance(PayAndReleaseConfig.AccountToCharge account)
    {
        return _accountBalances.get(account);
    }

    public void setAccountBalance(
                                  PayAndReleaseConfig.AccountToCharge account,
                                  Double balance)
    {
        _accountBalances.put(account, balance);
    }

    @Override
    public String toString()
    {
        return ObjectUtils.createToStringBuilder(this)
                .append("cost", _cost)
                .append("accountChargeOrder", _accountChargeOrder)
                .append("accountBalances", _accountBalances)
                .append("accountContributions", _accountContributions)
                .toString();
    }
}
