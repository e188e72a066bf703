/*
 * Describes the embedded Derby and H2 databases as enum constants, each holding a database type, a
 * JDBC driver class name, an empty username and password, and a URL suffix. getConfiguration maps
 * a configured name to a constant. getUrl, getTypedUrl and getProperties turn a folder path into a
 * JDBC URL and into Properties keyed by the database.* keys.
 */
package biz.brarorex.pcng.boot;

import biz.brarorex.pcng.persistence.tools.SupportedDatabases;

import java.io.File;
import java.util.Locale;
import java.util.Properties;

import org.apache.derby.jdbc.EmbeddedDriver;
import org.h2.Driver;
import org.jspecify.annotations.Nullable;

public enum InternalDatabaseConfiguration {

  INTERNAL(SupportedDatabases.DERBY, EmbeddedDriver.class.getName(), "", "", ""),
  INTERNAL_H2(SupportedDatabases.H2, Driver.class.getName(), "", "", "/db;NON_KEYWORDS=VALUE");

  public static final InternalDatabaseConfiguration DEFAULT = INTERNAL;

  public static @Nullable InternalDatabaseConfiguration getConfiguration(String type) {
    try {
      // Upper-casing with Locale.ROOT lets "internal_h2" match INTERNAL_H2 under any default
      // locale. A name that matches no constant returns null, while a null name throws
      // NullPointerException from toUpperCase.
      return InternalDatabaseConfiguration.valueOf(type.toUpperCase(Locale.ROOT));
    }
    catch (IllegalArgumentException e) {
      return null;
    }
  }

  private final SupportedDatabases type;
  private final String driver;
  private final String username;
  private final String password;
  private final String suffix;

  InternalDatabaseConfiguration(SupportedDatabases type, String driver, String username, String password, String suffix) {
    this.type = type;
    this.driver = driver;
    this.username = username;
    this.password = password;
    this.suffix = suffix;
  }

  public String getTypedUrl(String internalDataPath) {
    // For example, INTERNAL with "/data" becomes getUrl("/data/derby"), giving one subfolder per
    // database type.
    return getUrl(internalDataPath + "/" + type.name().toLowerCase());
  }

  public String getUrl(String absoluteFolderPath) {
    // For INTERNAL_H2, "C:\data\db" yields the protocol followed by
    // "C:/data/db/db;NON_KEYWORDS=VALUE".
    return type.getProtocol() + absoluteFolderPath.replace("\\", "/") + suffix;
  }

  public Properties getProperties(File dbPath) {
    Properties props = new Properties();
    props.setProperty(BootConfigProperties.DB_LOCAL_TYPE, type.toString());
    props.setProperty(BootConfigProperties.DB_LOCAL_DRIVER, driver);
    props.setProperty(BootConfigProperties.DB_LOCAL_URL, getUrl(dbPath.getAbsolutePath()));
    // Both URLs come from the same absolute path, so the maintenance URL equals the normal one.
    props.setProperty(BootConfigProperties.DB_MAINTENANCE_URL, getUrl(dbPath.getAbsolutePath()));
    props.setProperty(BootConfigProperties.DB_LOCAL_USERNAME, username);
    props.setProperty(BootConfigProperties.DB_LOCAL_PASSWORD, password);
    return props;
  }

  public SupportedDatabases getType() {
    return type;
  }

  public String getDriver() {
    return driver;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }
}
