// Stand-in for the vendor's jp.co.fujixerox.xcp.accounting.spi type AccountingModule, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.accounting.spi;

public interface AccountingModule
{
}
