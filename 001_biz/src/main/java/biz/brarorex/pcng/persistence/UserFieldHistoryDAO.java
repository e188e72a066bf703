/*
 * Keeps a per-user history of field values keyed by user id and UserFieldType, reading all records
 * or only the nullable latest one, and writing by recording a change, deleting or batch-saving.
 */
package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserFieldHistory;
import biz.brarorex.pcng.domain.UserFieldType;

import java.util.List;

import javax.annotation.Nullable;

public interface UserFieldHistoryDAO extends DAO<UserFieldHistory> {

    List<UserFieldHistory> getAllRecordsForUserIdAndFieldType(long userId, UserFieldType fieldType);

    @Nullable
    UserFieldHistory getLatestRecordForUserIdAndFieldType(long userId, UserFieldType fieldType);

    /**
     * modifiedBy may be null; every other argument must be non-null.
     */
    void recordFieldValueChange(User user, UserFieldType fieldType, String newValue, @Nullable String modifiedBy);
        
    void deleteRecord(User user, UserFieldType fieldType, long id);

    void saveRecords(List<UserFieldHistory> recordsToSave);
}
