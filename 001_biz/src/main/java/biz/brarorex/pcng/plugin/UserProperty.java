package biz.brarorex.pcng.plugin;

/**
 * List of supported user property request types.
 * 
 */
public enum UserProperty {
  /**
   * Passed to UserProperties.getUserProperty to select which property to fetch.
   */
  PrimaryCardNumber,
  SecondaryCardNumber,
  Department,
  Email,
  FullName,
  Internal,
  Notes,
  Office,
  PrintStatsJobCount,
  PrintStatsPageCount,
  Restricted,
  OtherEmails,
  UserNameAlias,
  Unauthenticated,
  OverdraftAmount
}
