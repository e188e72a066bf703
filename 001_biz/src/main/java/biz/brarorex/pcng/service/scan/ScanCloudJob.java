/*
 * Immutable description of a scan job that ScanCloudService.createJob sends to the cloud service.
 * It names the destination storage provider and path, the user the job belongs to and how many
 * files will follow.
 */
package biz.brarorex.pcng.service.scan;

public class ScanCloudJob {

  private final String name;
  private final String storageProvider;
  private final String storagePath;
  private final String username;
  private final String userFullName;
  private final String userEmail;
  private final String userLocale;
  /**
   * The number of files expected for the job; nothing here checks that it is positive.
   */
  private final int numberOfFiles;

  /**
   * Boxed, so it may be null as well as true or false.
   */
  private final Boolean verifyRegisteredEmail;

  public ScanCloudJob(String name, String storageProvider, String storagePath, String username, String userFullName,
      String userEmail, String userLocale, int numberOfFiles,
      Boolean verifyRegisteredEmail) {
    this.name = name;
    this.storageProvider = storageProvider;
    this.storagePath = storagePath;
    this.username = username;
    this.userFullName = userFullName;
    this.userEmail = userEmail;
    this.userLocale = userLocale;
    this.numberOfFiles = numberOfFiles;
    this.verifyRegisteredEmail = verifyRegisteredEmail;
  }

  public String getName() {
    return name;
  }

  public String getStorageProvider() {
    return storageProvider;
  }

  public String getStoragePath() {
    return storagePath;
  }

  public String getUsername() {
    return username;
  }

  public String getUserFullName() {
    return userFullName;
  }

  public String getUserEmail() {
    return userEmail;
  }

  public String getUserLocale() {
    return userLocale;
  }

  public int getNumberOfFiles() {
    return numberOfFiles;
  }

  public Boolean getVerifyRegisteredEmail() {
    return verifyRegisteredEmail;
  }

  /**
   * The output includes the user's name and email, and ScanCloudService.createJob writes it to the
   * info log. verifyRegisteredEmail is quoted as if it were a string, even though it is a Boolean.
   */
  @Override
  public String toString() {
    return "ScanCloudJob{" +
      "name='" + name + '\'' +
      ", storageProvider='" + storageProvider + '\'' +
      ", storagePath='" + storagePath + '\'' +
      ", username='" + username + '\'' +
      ", userFullName='" + userFullName + '\'' +
      ", userEmail='" + userEmail + '\'' +
      ", userLocale='" + userLocale + '\'' +
      ", numberOfFiles=" + numberOfFiles +
      ", verifyRegisteredEmail='" + verifyRegisteredEmail + '\'' +
      '}';
  }
}
