/*
 * Extends the JobLogJournal DAO with one list query taking an int maximum-count argument.
 */
package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.domain.JobLogJournal;

import java.util.List;

public interface JobLogJournalDAO extends DAO<JobLogJournal> {

     List<JobLogJournal> getSavedLogs(int maximumLogCount);
}
