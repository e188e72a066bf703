// Stand-in for the vendor's jp.co.fujixerox.xcp.accounting.spi type AccountingProvider, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.accounting.spi;

public interface AccountingProvider
{
}
