// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type JobAccountingData, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

/**
 * Plain holder of a job's accounting data, split into fax, email, FTP, folder, HTTP, job, print
 * and scan parts; with no setters, each getter returns null unless its field is filled some other
 * way.
 */
public class JobAccountingData
{
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.AFaxOutInfo aFaxOutInfo;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.EmailInfo emailInfo;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.FTPInfo fTPInfo;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.FolderInfo folderInfo;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.HTTPInfo hTTPInfo;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.JobInfo jobInfo;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.PrintInfo printInfo;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ScanInfo scanInfo;

    public JobAccountingData()
    {
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.AFaxOutInfo getAFaxOutInfo()
    {
        return aFaxOutInfo;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.EmailInfo getEmailInfo()
    {
        return emailInfo;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.FTPInfo getFTPInfo()
    {
        return fTPInfo;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.FolderInfo getFolderInfo()
    {
        return folderInfo;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.HTTPInfo getHTTPInfo()
    {
        return hTTPInfo;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.JobInfo getJobInfo()
    {
        return jobInfo;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.PrintInfo getPrintInfo()
    {
        return printInfo;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ScanInfo getScanInfo()
    {
        return scanInfo;
    }
}
