package biz.brarorex.pcng.plugin;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Extends the {@link TopupAccountOnDemandPlugin3} with a look up of the user's balances in the external
 * system.
 */
public interface TopupAccountOnDemandPlugin4 extends TopupAccountOnDemandPlugin3 {

  /**
   * @param userDetails details of the user to look up.
   * @return the user's external balances by their label, or <code>null</code> if none can be given.
   */
  @Nullable
  Map<String, Double> getBalance(Map<String, String> userDetails);
}
