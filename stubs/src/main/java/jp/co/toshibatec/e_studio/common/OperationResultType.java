// Stand-in for the vendor's jp.co.toshibatec.e_studio.common type OperationResultType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.common;

public enum OperationResultType
{
    OPERATION_SUCCEEDED,
    OPERATION_FAILED;

    public String value()
    {
        return name();
    }

    public static OperationResultType fromValue(String v)
    {
        return valueOf(v);
    }
}
