/*
 * Hands the accounting SPI a new LoginAccountingModule on every request, so no module state is
 * shared between calls.
 */
package biz.brarorex.pcng.ext.device.fx.aip.accounting;

import jp.co.fujixerox.xcp.accounting.AccountingException;
import jp.co.fujixerox.xcp.accounting.spi.AccountingModule;
import jp.co.fujixerox.xcp.accounting.spi.AccountingProvider;

public class LoginAccountingProvider implements AccountingProvider {

    public AccountingModule createAccountingModule() throws AccountingException {
        return new LoginAccountingModule();
    }
}
