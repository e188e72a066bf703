// Stand-in for the vendor's jp.co.fujixerox._2007._07.ssm.management.csv.wsdl type CsvPortType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2007._07.ssm.management.csv.wsdl;

@jakarta.jws.WebService(name = "CsvPortType", targetNamespace = "http://www.fujixerox.co.jp/2007/07/ssm/management/csv/wsdl")
public interface CsvPortType
{

    jp.co.fujixerox._2007._07.ssm.management.csv.StoreCsvFilesResponse storeCsvFiles(jp.co.fujixerox._2007._07.ssm.management.csv.StoreCsvFiles arg0, byte[] arg1);

    Object addCsv(String arg0, String arg1, String arg2, Object arg3, String arg4, String arg5, String arg6, String arg7, Object arg8, Object arg9, String arg10, jp.co.fujixerox._2009._01.ssm.management.csv.StartTiming arg11, jp.co.fujixerox._2009._01.ssm.management.csv.DisplayMode arg12, jp.co.fujixerox._2009._06.ssm.management.csv.AuthInformation arg13, jp.co.fujixerox._2009._06.ssm.management.csv.SendInformation arg14, Boolean arg15, jp.co.fujixerox._2009._06.ssm.management.csv.ServiceAccessRule arg16, Integer arg17);

    Object setCsv(String arg0, String arg1, String arg2, Object arg3, String arg4, String arg5, String arg6, String arg7, Object arg8, Object arg9, jp.co.fujixerox._2009._01.ssm.management.csv.StartTiming arg10, jp.co.fujixerox._2009._01.ssm.management.csv.DisplayMode arg11, jp.co.fujixerox._2009._06.ssm.management.csv.AuthInformation arg12, jp.co.fujixerox._2009._06.ssm.management.csv.SendInformation arg13, Boolean arg14, jp.co.fujixerox._2009._06.ssm.management.csv.ServiceAccessRule arg15, Integer arg16);

    java.lang.String deleteCsv(String arg0);

    java.lang.String deleteCsvFiles(String arg0);

    void createCsvFolder(String arg0);

    java.lang.String deleteCsvFolder(String arg0, boolean arg1);

    void setCsvLocalData(jp.co.fujixerox._2010._06.ssm.management.csv.LocalDataIdentifier arg0, byte[] arg1);

    void deleteCsvLocalData(jp.co.fujixerox._2010._06.ssm.management.csv.LocalDataIdentifier arg0);

    byte[] getCsvLocalData(jp.co.fujixerox._2010._06.ssm.management.csv.LocalDataIdentifier arg0);

    Object listCsvFolder(Object arg0, String arg1, jakarta.xml.ws.Holder<java.lang.String> arg2, jakarta.xml.ws.Holder<jp.co.fujixerox._2003._12.ssm.management.Fault> arg3, jakarta.xml.ws.Holder<java.util.List<jp.co.fujixerox._2007._07.ssm.management.csv.ListCsvFolderResponse.Folder>> arg4);

    Object listCsv(Object arg0, String arg1, jakarta.xml.ws.Holder<java.lang.String> arg2, jakarta.xml.ws.Holder<jp.co.fujixerox._2003._12.ssm.management.Fault> arg3, jakarta.xml.ws.Holder<java.util.List<jp.co.fujixerox._2007._07.ssm.management.csv.ListCsvResponse.Service>> arg4);
}
