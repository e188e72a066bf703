/*
 * Reads saved job log journals: getSavedLogs returns up to maxResults journals in id order, with
 * each journal's payload segments loaded in the same query through a left join fetch.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.JobLogJournal;
import biz.brarorex.pcng.persistence.JobLogJournalDAO;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository("jobLogJournalDAO")
public class JobLogJournalHibernateDAO extends HibernateDAOBase<JobLogJournal> implements JobLogJournalDAO {
    
    public JobLogJournalHibernateDAO() {
        super(JobLogJournal.class);
    }

    @Override
    public List<JobLogJournal> getSavedLogs(int maxResults) {
        String hql = String.format("from %s j left join fetch j.payloadSegments order by j.id", domainClass.getSimpleName());
        return findQuery(hql, 0, maxResults);
    }
}
