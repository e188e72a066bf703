/*
 * Constants for an embedded Derby database: its type label, the embedded JDBC driver class and a
 * URL opening the database named derby.
 */
package biz.brarorex.pcng.boot;

/**
 * Pre-configured database settings for the derby database.
 */
public class InternalDatabaseConfiguration {

  public static final String INTERNAL_TYPE = "Derby";
  public static final String INTERNAL_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
  public static final String INTERNAL_URL = "jdbc:derby:derby";
  public static final String INTERNAL_USERNAME = "";
  public static final String INTERNAL_PASSWORD = "";

}
