/*
 * Carries the counts of users added, failed and updated by one sync, plus the IDs of users
 * created, in final fields visible to this package.
 */
package biz.brarorex.pcng.service.impl;

import java.util.List;

public class UserSyncResult {
  final int numberAdded;
  final int numberErrored;
  final int numberUpdated;
  final List<Long> newUserIds;

  UserSyncResult(final int numberAdded,
                 final int numberErrored,
                 final int numberUpdated,
                 final List<Long> newUserIds) {
    this.numberAdded = numberAdded;
    this.numberErrored = numberErrored;
    this.numberUpdated = numberUpdated;
    this.newUserIds = newUserIds;
  }
}
