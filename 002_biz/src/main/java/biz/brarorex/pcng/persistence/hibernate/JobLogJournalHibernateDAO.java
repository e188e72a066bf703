/*
 * Reads JobLogJournal entities together with their payloadSegments in a single query, using the
 * query helpers of HibernateDAOBase. The entity name in the HQL is taken from the base class's
 * persistent class rather than written out.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.JobLogJournal;
import biz.brarorex.pcng.persistence.JobLogJournalDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JobLogJournalHibernateDAO extends HibernateDAOBase<JobLogJournal> implements JobLogJournalDAO {

    @Override
    public List<JobLogJournal> getSavedLogs(int maxResults) {
        // The join fetch yields one row per segment, so distinct folds them back into one journal
        // each; because it is an inner join, journals with no segments are not returned.
        String hql = String.format(
                "select distinct j from %s j join fetch j.payloadSegments order by j.id", getPersistentClass().getSimpleName());
        List<JobLogJournal> jobs = findQuery(hql, 0, maxResults);
        return jobs;
    }
    
    List<JobLogJournal> queryByMethodName(String methodName) {
        // Same fetch shape as getSavedLogs, narrowed to one methodName through a named parameter.
        String hql = String.format(
                "select distinct j from %s j join fetch j.payloadSegments where j.methodName = :methodName order by j.id",
                getPersistentClass().getSimpleName());
        Map<String, Object> params = new HashMap<>();
        params.put("methodName", methodName);
        List<JobLogJournal> jobs = findQuery(hql, params, -1, -1);
        return jobs;
    }
 }
