// Stand-in for the vendor's jp.co.toshibatec.e_studio.common type FaxQuotaType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.common;

public class FaxQuotaType
{

    public FaxQuotaType()
    {
    }
}
