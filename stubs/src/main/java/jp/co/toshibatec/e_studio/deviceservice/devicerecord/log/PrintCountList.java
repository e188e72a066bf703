// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type PrintCountList, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

public class PrintCountList
{
    private java.util.List<jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.PrintCountType> printCount = new java.util.ArrayList<>();

    public PrintCountList()
    {
    }

    public java.util.List<jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.PrintCountType> getPrintCount()
    {
        return printCount;
    }
}
