// Stand-in for the vendor's jp.co.fujixerox._2007._07.ssm.management.csv type StoreCsvFilesResponse, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2007._07.ssm.management.csv;

@jakarta.xml.bind.annotation.XmlType(name = "")
public class StoreCsvFilesResponse
{

    public StoreCsvFilesResponse()
    {
    }
}
