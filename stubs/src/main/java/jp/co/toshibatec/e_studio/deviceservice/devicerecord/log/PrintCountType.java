// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type PrintCountType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

public class PrintCountType
{
    private int pages;
    private jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.PrintInfoType printInfo;

    public PrintCountType()
    {
    }

    public int getPages()
    {
        return pages;
    }

    public jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.PrintInfoType getPrintInfo()
    {
        return printInfo;
    }
}
