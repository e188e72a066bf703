// Stand-in for the vendor's jp.co.fujixerox._2007._07.ssm.management.csv type ListCsvResponse, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2007._07.ssm.management.csv;

public class ListCsvResponse
{

    public ListCsvResponse()
    {
    }
}
