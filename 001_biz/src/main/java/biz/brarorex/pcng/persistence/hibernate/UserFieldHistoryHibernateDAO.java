/*
 * Keeps a dated history of values per user and field type. The latest record is the one whose end
 * date is at or after END_OF_TIME_THRESHOLD. recordFieldValueChange either overwrites that record
 * or closes it at the current normalized time and saves a new one. deleteRecord removes one record
 * and joins the dates of its neighbours. Both depend on getLatestRecordForUserIdAndFieldType and
 * on the start-date order from getAllRecordsForUserIdAndFieldType.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserFieldHistory;
import biz.brarorex.pcng.domain.UserFieldType;
import biz.brarorex.pcng.persistence.UserFieldHistoryDAO;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.service.ServiceException;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository("userFieldHistoryDAO")
public class UserFieldHistoryHibernateDAO
            extends HibernateDAOBase<UserFieldHistory>
            implements UserFieldHistoryDAO {

    private static final Logger logger = LoggerFactory.getLogger(UserFieldHistoryHibernateDAO.class);

    public UserFieldHistoryHibernateDAO() {
        super(UserFieldHistory.class);
    }

    @Override
    public List<UserFieldHistory>
            getAllRecordsForUserIdAndFieldType(final long userId, final UserFieldType fieldType) {

        // Fails with a NullPointerException carrying this message before any query is built.
        Preconditions.checkNotNull(fieldType, "fieldType must not be null");

        final StringBuilder hql = new StringBuilder();
        final Map<String, Object> params = new HashMap<String, Object>();

        hql.append("from ");
        hql.append(domainClass.getName());
        hql.append(" u ");
        hql.append(" where u.user.id = :id");
        hql.append(" and u.fieldType = :fieldType");
        params.put("fieldType", fieldType);
        // Order by date; this simplifies calculations later on.
        hql.append(" order by u.startDate, u.endDate");

        params.put("id", userId);
        final String hqlString = hql.toString();

        return findQuery(hqlString, params, -1, -1);
    }

    @Nullable
    @Override
    public UserFieldHistory getLatestRecordForUserIdAndFieldType(final long userId, final UserFieldType fieldType) {

        Preconditions.checkNotNull(fieldType, "fieldType must not be null");

        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId", userId);
        params.put("newerThan", UserFieldHistory.END_OF_TIME_THRESHOLD);
        params.put("fieldType", fieldType);

        // More than one record at or past the threshold is not expected, and getSingleObject
        // reduces the list to the one record, or null when there is none.
        final String hqlString = "from " + domainClass.getName()
        + " u  where u.user.id = :userId and u.endDate >= :newerThan and u.fieldType = :fieldType";

        final List<UserFieldHistory> recordList = findQuery(hqlString, params,
            -1, -1);

        return getSingleObject(recordList);
    }

    @Override
    public void recordFieldValueChange(
            final User user,
            final UserFieldType fieldType,
            final String fieldValue,
            @Nullable final String oldFieldValue) {

        // The comparison ignores case, so a change such as "bob" to "BOB" is not recorded, and two
        // nulls also return here.
        if (StringUtils.equalsIgnoreCase(fieldValue, oldFieldValue)) {
            return;
        }

        // Normalizing puts now on the same scale as stored start dates, which the comparison below
        // relies on.
        final Date now = UserFieldHistory.normalizeDate(Calendar
                .getInstance().getTime());
        final UserFieldHistory latestRecordForField = getLatestRecordForUserIdAndFieldType(user.getId(), fieldType);

        if (latestRecordForField == null) {
            // something has gone wrong: a latest record is expected to exist
            final String msg = "The user " + user
                    + " has no latest field history record for "
                    + fieldType;
            logger.error(msg);
            // A missing latest record is treated as an error and stops the change instead of
            // starting a new history.
            throw new ServiceException(msg);
        } else if (!latestRecordForField.equalsFieldValue(fieldValue)) {
            logger.debug("updating: '{}' => '{}'",
                latestRecordForField.getFieldValue(), fieldValue);
            logger.debug("last start={},now={}", latestRecordForField.getStartDate(), now);
            // True when the latest record does not start before now, that is, it began in the same
            // normalized period.
            if (now.compareTo(latestRecordForField.getStartDate())
                    <= 0) {
                // Update field on the latest record, so we don't end up with
                // multiple history records with the exact same
                // time metadata.
                latestRecordForField.setFieldValue(fieldValue);
                logger.debug("Updated fieldValue of latestRecord"
                        + " for current startTime");
            } else {
                // recordToAdd will have a null endDate
                final UserFieldHistory recordToAdd = new UserFieldHistory(user,
                        now, null, fieldType, fieldValue);
                // The old record ends exactly where the new one starts, so the periods meet with
                // no gap or overlap.
                latestRecordForField.setEndDate(now);

                logger.debug("Adding new record. recordToAdd={}",
                    recordToAdd);
                save(recordToAdd);
            }
            logger.debug("Saving latestRecord:{}",
                latestRecordForField);
            // Runs in both branches, because the latest record has either a new value or a new end
            // date.
            save(latestRecordForField);
        }
    }

    @Override
    public void deleteRecord(final User user, final UserFieldType fieldType, final long id) {
        // An unknown id is only logged and the method returns without changing anything.
        final UserFieldHistory currentRecord = findById(id);
        if (currentRecord == null) {
            logger.info("deleteRecordById: No UserFieldHistory record"
                    + " with id={} for user={} and fieldType={}", id, user, fieldType);
            return;
        }
        final List<UserFieldHistory> allRecordsForUser = getAllRecordsForUserIdAndFieldType(
                user.getId(), fieldType);
        UserFieldHistory previousRecord = null;
        UserFieldHistory nextRecord = null;

        // search the list for currentRecord,
        // remembering anything before and after it
        for (final UserFieldHistory ufh : allRecordsForUser) {
            final int dateDiff = UserFieldHistory.normalizeDate(
                    ufh.getStartDate()).compareTo(
                    UserFieldHistory.normalizeDate(currentRecord
                            .getStartDate()));

            if (dateDiff < 0) {
                previousRecord = ufh;
            }
            if (dateDiff > 0) {
                nextRecord = ufh;
                break;
            }
        }

        logger.debug("previous={}", previousRecord);
        logger.debug("current={}", currentRecord);
        logger.debug("next={}", nextRecord);

        if (previousRecord != null) {
            // previous gets next's start as its end, or null when there is no next. next then gets
            // previous's end, which is now next's own start, so in the 1, 5, 9 case it stays 9.
            // With no previous, next's start becomes null.
            previousRecord.setEndDate(nextRecord == null
                    ? null
                    : nextRecord.getStartDate());
            save(previousRecord);
        }
        if (nextRecord != null) {
            nextRecord.setStartDate(previousRecord == null
                    ? null
                    : previousRecord.getEndDate());
            save(nextRecord);
        }
        // The record is deleted only after both neighbours have been saved with their new dates.
        delete(currentRecord);
    }

    @Override
    public void saveRecords(final List<UserFieldHistory> records) {
        // Each record is saved on its own, in list order.
        records.forEach(this::save);
    }

}
