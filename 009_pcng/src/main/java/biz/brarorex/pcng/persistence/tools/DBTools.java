/*
 * Runs the database maintenance command line tool. main takes the first argument as a command
 * name, strips it from the argument list, and passes the remaining arguments to one handler per
 * command. Each handler builds its own Commons CLI options and parses them through
 * parseCommandLineArgs, which returns null after printing help or a parse error. The handler then
 * checks its positional arguments and asks for confirmation before destructive steps. It opens a
 * connection from the ServerConfig singleton and closes it in a finally block. Any Throwable that
 * escapes a handler reaches main's catch, which prints a readable message, logs the details and
 * exits with status 1.
 */
package biz.brarorex.pcng.persistence.tools;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.DatabaseUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.SystemOutMessageReceiver;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.derby.impl.jdbc.EmbedSQLException;

/**
 * Provides command line database management functionality.
 */
public final class DBTools {
    
    private static final Log logger = LogFactory.getLog(DBTools.class);

	/**
	 * Tool name used in the banner, the usage text, the help syntax lines and the error messages.
	 */
	private static final String APP_NAME = "db-tools";
	
	private static final String CMD_INIT_DB = "init-db";
	private static final String CMD_EXPORT_DB = "export-db";
	private static final String CMD_IMPORT_DB = "import-db";
	private static final String CMD_DELETE_OLD_LOGS = "delete-old-logs";
	private static final String CMD_CREATE_INTERNAL_DB = "create-internal-db";
	private static final String CMD_OPTIMIZE_INTERNAL_DB = "optimize-internal-db";
	private static final String CMD_SET_CONFIG = "set-config";
	private static final String CMD_GET_CONFIG = "get-config";
	private static final String CMD_RUN_SQL = "run-sql";
	/**
	 * Used only to list the valid commands in printBasicUsage. main dispatches on the individual
	 * constants, so a new command needs both an entry here and a branch in main.
	 */
	private static final String[] COMMANDS = {
			CMD_INIT_DB,
			CMD_EXPORT_DB,
			CMD_IMPORT_DB,
			CMD_DELETE_OLD_LOGS,
			CMD_CREATE_INTERNAL_DB,
			CMD_OPTIMIZE_INTERNAL_DB,
			CMD_GET_CONFIG,
			CMD_SET_CONFIG,
			CMD_RUN_SQL
	};
	
    /**
     * With no arguments, only the usage text is printed and the method returns normally, without a
     * non-zero exit status.
     */
    public static void main(String[] args) {
    	if (args.length == 0) {
    		printBasicUsage();
    		return;
    	}
    	
    	// The command is trimmed and lower-cased, so " Init-DB " selects init-db. The
    	// equalsIgnoreCase checks below would accept case differences anyway.
    	String command = args[0].trim().toLowerCase();
    	try {
    		// Called inside the try, so a failure while reading configuration for the banner is
    		// reported through the same error path as the commands.
    		printAppAndDBInfo();
    		    		
			// Drops the command name so each handler parses only its own arguments. For
			// {export-db, -d, out}, the handler receives {-d, out}.
			String[] argsWithoutCommand = (String[])ArrayUtils.subarray(args, 1, args.length);
	    	if (command.equalsIgnoreCase(CMD_INIT_DB)) {
	    		initialiseDB(argsWithoutCommand);
			} else if (command.equalsIgnoreCase(CMD_CREATE_INTERNAL_DB)) {
				DBInit.createInternalDatabase();
	    	} else if (command.equalsIgnoreCase(CMD_OPTIMIZE_INTERNAL_DB)) {
	    		optimizeInternalDB();
	    	} else if (command.equalsIgnoreCase(CMD_EXPORT_DB)) {
	    		exportDatabase(argsWithoutCommand);
	    	} else if (command.equalsIgnoreCase(CMD_IMPORT_DB)) {
	    		importDatabase(argsWithoutCommand);
	    	} else if (command.equalsIgnoreCase(CMD_DELETE_OLD_LOGS)) {
	    		deleteOldLogs(argsWithoutCommand);
	    	} else if (command.equalsIgnoreCase(CMD_SET_CONFIG)) {
	    		setConfigValue(argsWithoutCommand);
	    	} else if (command.equalsIgnoreCase(CMD_GET_CONFIG)) {
	    		getConfigValue(argsWithoutCommand);
			} else if (command.equalsIgnoreCase(CMD_RUN_SQL)) {
				runSQL(argsWithoutCommand);
			} else {
				// An unknown command prints to stderr and the usage text, but does not set a
				// non-zero exit status.
				System.err.println("Error: Unknown command: " + command);
				printBasicUsage();	    		
	    	}
										
		} catch (Throwable t) {
		    String exMsg;
            // A Derby exception is recognised either directly or as the immediate cause of the
            // thrown one. Deeper causes fall back to the plain message.
            if (t instanceof EmbedSQLException) {
                exMsg = getDerbyErrorMessage((EmbedSQLException)t);
            } else if ((t.getCause() != null) && (t.getCause() instanceof EmbedSQLException)) {
                exMsg = getDerbyErrorMessage((EmbedSQLException)t.getCause());                
            } else {
    		    exMsg = t.getMessage();  
            }		    
		    // The command in the message is the trimmed, lower-cased form, not the raw argument.
		    String msg = "\nError occurred running " + APP_NAME + ", command: " + command + ". \n\n" + exMsg;
		    System.err.println(msg);
		    
		    // SQL errors, whether thrown directly or as the cause, are logged through
		    // DatabaseUtils.logAllSQLErrors rather than logger.error, and the user is pointed at
		    // server.log.
		    if (t instanceof SQLException) {
		        DatabaseUtils.logAllSQLErrors(msg, (SQLException)t);
		        System.err.println("See server.log for full error details");		        
		    } else if ((t.getCause() != null) && (t.getCause() instanceof SQLException)) {
		        DatabaseUtils.logAllSQLErrors(msg, (SQLException)t.getCause());
		        System.err.println("See server.log for full error details");       
		    } else {
		        logger.error(msg, t);		        
		    }
    		
    		// Only this catch path sets a non-zero exit status. Handlers that return early after
    		// printing an error end with the normal status.
    		System.exit(1); // fail 
		}
    }
    
    /**
     * An unhandled derby error can be thrown if the database is being used, so we try to
     * give a more user friendly error message if this occurs.
     * <P>
     * Derby exceptions are returned in a linked list. Each exception is traversed,
     * stopping when the XSDB6 state is hit.
     * 
     * @param derbyEx embedded sql exception.
     * @return derby error message that is better for display to the user.
     */
    public static String getDerbyErrorMessage(EmbedSQLException derbyEx) {
        // Starts with the top exception's message and appends each chained Derby message. A chain
        // of three Derby exceptions without XSDB6 therefore yields three lines.
        String fallBackMsg = derbyEx.getMessage();
        boolean dbAlreadyRunning = false;
        // derbyEx is reassigned to each chained exception, so getNextException moves along the
        // chain. The walk stops at the end of the chain, at the first non-Derby SQLException, or
        // at state XSDB6.
        for (SQLException sqlEx = derbyEx.getNextException(); sqlEx != null; sqlEx = derbyEx.getNextException()) {
            if (sqlEx instanceof EmbedSQLException) {
                derbyEx = (EmbedSQLException)sqlEx;
                if (derbyEx.getSQLState().equals("XSDB6")) {
                    dbAlreadyRunning = true;
                    break;
                }
                fallBackMsg += "\n" + derbyEx.getMessage();
            } else {
                break;
            }
        }
        String exMsg;
        // When XSDB6 is found, the collected messages are discarded in favour of the fixed in-use
        // text.
        if (dbAlreadyRunning) {
            // some derby error messages are of very poor quality.
            exMsg = "The database is currently in use."
                + "  Shutdown the Application Server first.";
        } else {
            exMsg = fallBackMsg;     
        }
        return exMsg;
    }
    
    private static void importDatabase(String[] args) 
		throws SQLException, IOException, ParseException  
	{		
		// Only the first positional argument is used as the import file; any further positional
		// arguments are ignored.
		String callSyntax = CMD_IMPORT_DB + " [options] import-file";
		
		Options options = new Options();
		options.addOption("k", "ignore-foreign-key-errors", false, 
				"Ignores any foreign key errors on import (EXPERT ONLY)");
		options.addOption("t", "ignore-missing-tables", false, 
				"Ignores any missing tables errors on import (EXPERT ONLY)");		
		options.addOption("v", "validate-only", false, 
				"Validate that the import is a valid zip file and can be parsed.");
		options.addOption("f", "force", false, 
				"Deletes any existing data before loading the data.");		
		
    	CommandLine cmdLine = parseCommandLineArgs(options, callSyntax, args);
		if (cmdLine == null) {
			return;
		}		
		
		String[] argsNoOpts = cmdLine.getArgs();		
		
		// Need to get the filename to import
		if (argsNoOpts.length == 0) {
			System.out.println("Error: Please specify an import file.");
			printCLIHelp(callSyntax, options);
			return;			 
		}		
				
		// Get import file
		String file = argsNoOpts[0];
		
		boolean force = cmdLine.hasOption("f"); 
		boolean ignoreFKErrors = cmdLine.hasOption("k");
		boolean ignoreMissingTables = cmdLine.hasOption("t");
		boolean validateOnly = cmdLine.hasOption("v");
		
		// Validation needs only the file, so it returns before any confirmation prompt and before
		// a database connection is opened.
		if (validateOnly) {			
			DBExportFileValidator.validateZipFile(file);
			return;
		} 
		
		// Only the force option prompts. A plain import proceeds without confirmation.
		if (force && !askForConfirmation(
				"\nIMPORTANT: Ensure the application server is stopped before proceeding.\n\n" +
				"WARNING: The " + CMD_IMPORT_DB + " force option has been specified. This will delete the\n"+
				"existing database before importing it.\n\nDo you want to continue?  (y/N) ")) 
		{
			return;			
		}
		
		ServerConfig conf = ServerConfig.getInstance();
		// Import uses the maintenance connection, whereas the other commands open theirs with
		// SchemaUtils.openConnection.
		Connection conn = SchemaUtils.openMaintenanceConnection(conf);
		try {
			DBImport imp = new DBImport(conn, conf, new SystemOutMessageReceiver());
			imp.importDatabaseZip(file, force, ignoreFKErrors, ignoreMissingTables);
		} finally {
			DbUtils.closeQuietly(conn);
		}
		
    }
        
	private static void deleteOldLogs(String[] args) 
		throws SQLException, IOException, ParseException 
	{		
		String callSyntax = CMD_DELETE_OLD_LOGS + " [options] delete-older-than-days";
		
		Options options = new Options();
		options.addOption("n", "non-interactive", false, 
			"Perform deletion without confirmation.");
		
    	CommandLine cmdLine = parseCommandLineArgs(options, callSyntax, args);
		if (cmdLine == null) {
			return;
		}
		
		String[] argsNoOpts = cmdLine.getArgs();
		if (argsNoOpts.length == 0) {
			System.out.println("Error: Please specify the delete-older-than-days parameter.");
			printCLIHelp(callSyntax, options);
			return;			
		}
		
		// The value -1 marks an unparseable argument, so both "abc" and "-5" fail the check below,
		// while "0" is accepted.
		int deleteOlderThanDays = -1;
		try {
			deleteOlderThanDays = Integer.parseInt(argsNoOpts[0]);			
		} catch (NumberFormatException nfe) {
			// ignore
		}
		
		if (deleteOlderThanDays < 0) {
			System.out.println("Error: Invalid delete-older-than-days parameter.\n" 
				+ "Must be a number zero or greater.");
			printCLIHelp(callSyntax, options);
			return;			
		}
		
		// The -n option skips the prompt so the deletion can run unattended.
		boolean interactive = !cmdLine.hasOption("n");
		
		if (interactive && !askForConfirmation(
				 "WARNING: This will delete all log data over " + deleteOlderThanDays + " days old\n"
				+"This will permanently delete this data. Please backup before continuing.\n"
				+"\nDo you want to continue?  (y/N) ")) 
		{
			return;			
		}
				
		ServerConfig conf = ServerConfig.getInstance();
		Connection conn = SchemaUtils.openConnection(conf);
		try {
			DBDataDeleter deleter = new DBDataDeleter(conn, new SystemOutMessageReceiver());
			deleter.deleteOldLogs(deleteOlderThanDays);
		} finally {
			DbUtils.closeQuietly(conn);
		}		
    }
    	
	private static void optimizeInternalDB() throws SQLException {
		ServerConfig conf = ServerConfig.getInstance();
		// Requires the configured type to equal "Derby" exactly, including case. Any other value
		// prints the message and returns without connecting.
		if (!conf.getDatabaseType().equals("Derby")) {
			System.out.println("Cannot optimize the internal database, because the application");
			System.out.println("is not configured to use the internal database.");
			return;
		}
		
		Connection conn = SchemaUtils.openConnection(conf);
		try {
			SchemaUtils.optimizeInternalDB(conn, new SystemOutMessageReceiver());
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}
		    	
	private static void exportDatabase(String[] args) throws SQLException, IOException {
        String callSyntax = CMD_EXPORT_DB + " [options]";
		        
        Options options = new Options();
        // Both options take a value, so they are built with buildOptWithArgument rather than the
        // flag form of addOption.
        options.addOption(buildOptWithArgument("d", "dir", "Exports the database to the given directory.", "dir"));
        options.addOption(buildOptWithArgument("f", "file", "Exports the database to the given file.", "file"));
        
    	CommandLine cmdLine = parseCommandLineArgs(options, callSyntax, args);
		if (cmdLine == null) {
			return;
		}
		
		String dir = cmdLine.getOptionValue("d");
		String file = cmdLine.getOptionValue("f");
		
		// The two options are exclusive. With neither, the export is written as a directory export
		// into the configured backup directory.
		if ((dir != null) && (file != null)) {
			System.out.println("Error: Cannot specify both the dir and the file options together.");
			printCLIHelp(callSyntax, options);
			return;			
		}
		
		ServerConfig conf = ServerConfig.getInstance();
		Connection conn = SchemaUtils.openConnection(conf);
		try {
			DBExport dbie = new DBExport(conn, new SystemOutMessageReceiver());			
			
			if (dir != null) {
				dbie.exportDatabaseToDir(dir);
			} else if (file != null) {
				dbie.exportDatabaseToZip(file);				
			} else {
				// Default to the configured backup dir
				dbie.exportDatabaseToDir(conf.getBackupDir());
			}	
		} finally {
			DbUtils.closeQuietly(conn);
		}		
	}
	
	private static void setConfigValue(String[] args) 
		throws SQLException, ParseException 
	{
		String callSyntax = CMD_SET_CONFIG + " [options] config-name config-value";
		
		Options options = new Options();
		
    	CommandLine cmdLine = parseCommandLineArgs(options, callSyntax, args);
		if (cmdLine == null) {
			return;
		}
		
		String[] argsNoOpts = cmdLine.getArgs();
		// Exactly two positional arguments are required. A value containing spaces must therefore
		// arrive as one quoted shell argument.
		if (argsNoOpts.length != 2) {
			System.out.println("Error: Please specify the config-name and config-value.");
			printCLIHelp(callSyntax, options);
			return;			
		}
		String name = argsNoOpts[0];
		String value = argsNoOpts[1];
		
		// conn starts as null so the finally block can run even if opening fails;
		// DbUtils.closeQuietly ignores a null connection.
		Connection conn = null;
		try {
			conn = SchemaUtils.openConnection(ServerConfig.getInstance());	
			
			// Check that the property exists
			String currentValue = SchemaUtils.getConfigProperty(conn, name);
			// A null value is taken to mean the property is absent, so this command cannot create
			// properties. The DBToolException propagates to main, which prints it and exits with
			// status 1.
			if (currentValue == null) {
				throw new DBToolException("The config property '" + name + "' does not exist. \n" +
						"The " + CMD_SET_CONFIG + " command can only be used to update existing properties.");
			}
			
			// Ask for confirmation
			if (!askForConfirmation(
					"WARNING: Modifying config properties can cause problems that " +
					"can only be fixed with reinstallation.\n" +
					"Config Name:    " + name + "\n" +
					"Current Value:  " + currentValue + "\n" +
					"New Value:      " + value + "\n" +
					"\nDo you want to continue to set this config value?  (y/N) ")) 
			{
				return;			
			}				
			
			// Reached only after the user answers y, so declining leaves the stored value
			// untouched.
			SchemaUtils.setConfigProperty(conn, name, value);
			System.out.println(Messages.getString(DBTools.class, 
					"SetConfig.success", new String[] {name, value}));
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}
		
	private static void getConfigValue(String[] args) 
		throws SQLException, ParseException 
	{
		String callSyntax = CMD_GET_CONFIG + " [options] config-name";
		
		Options options = new Options();
		
    	CommandLine cmdLine = parseCommandLineArgs(options, callSyntax, args);
		if (cmdLine == null) {
			return;
		}
		
		String[] argsNoOpts = cmdLine.getArgs();
		// Exactly one name is accepted.
		if (argsNoOpts.length != 1) {
			System.out.println("Error: Please specify the config-name.");
			printCLIHelp(callSyntax, options);
			return;			
		}
		String name = argsNoOpts[0];
		
		Connection conn = null;
		try {
			conn = SchemaUtils.openConnection(ServerConfig.getInstance());			
			String currentValue = SchemaUtils.getConfigProperty(conn, name);
			System.out.println("Config value below:");
			// The value is printed as returned, so a missing property prints the text null.
			System.out.println(currentValue);
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}
	
	private static void runSQL(String[] args)
		throws SQLException, ParseException
	{
		String callSyntax = CMD_RUN_SQL + " [options] sql";
		
		Options options = new Options();
		
    	CommandLine cmdLine = parseCommandLineArgs(options, callSyntax, args);
		if (cmdLine == null) {
			return;
		}
		
		String[] argsNoOpts = cmdLine.getArgs();
		if (argsNoOpts.length != 1) {
			System.out.println("Error: Please specify the sql command.");
			printCLIHelp(callSyntax, options);
			return;			
		}
		// trimToEmpty turns a null argument into an empty string and strips surrounding
		// whitespace, so the select check sees the first keyword. For example, "  SELECT 1"
		// becomes "SELECT 1" and is refused.
		String sql = StringUtils.trimToEmpty(argsNoOpts[0]);
		
		if (sql.toLowerCase().startsWith("select")) {
			System.err.println("Error: Select queries not supported at this time.");
			return;
		}
		
		Connection conn = null;
		try {
			conn = SchemaUtils.openConnection(ServerConfig.getInstance());	
			QueryRunner runner = new QueryRunner();
			System.out.println("Running SQL: " + sql);
            logger.info("Running SQL: " + sql);
			// QueryRunner.update executes the statement on the given connection and returns its
			// update count, which is both printed and logged.
			int affectedRows = runner.update(conn, sql);
			System.out.println(affectedRows + " rows were affected by the SQL.");
            logger.info("Rows affected: " + affectedRows);
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}
	
	private static void initialiseDB(String[] args) 
		throws SQLException, ParseException 
	{
		String callSyntax = CMD_INIT_DB + " [options]";
		
		Options options = new Options();
		options.addOption("f", "force", false, 
				"Re-initializes the database even if it already exists.");
		
		CommandLine cmdLine = parseCommandLineArgs(options, callSyntax, args);
		if (cmdLine == null) {
			return;
		}
		
		// Without -f, none of the Derby directory handling runs, and the method goes straight to
		// DBInit.initialiseDatabase(false).
		boolean force = cmdLine.hasOption("f");
		if (force) {
			if (!askForConfirmation(
					"\nIMPORTANT: Ensure the Application Server is stopped before proceeding.\n\n" +
					"WARNING: The " + CMD_INIT_DB + " force option has been specified. This will drop the\n"+
					"existing database before re-creating it.\n\nDo you want to continue?  (y/N) ")) 
			{
				return;			
			}
			
			ServerConfig conf = ServerConfig.getInstance();
			// For database types not containing "derby", the force path skips the directory
			// handling and only passes force on to initialiseDatabase.
			if (conf.getDatabaseType().toLowerCase().contains("derby")) {
				File derbyDir = new File(conf.getServerHome(), "data/internal/derby");
				if (derbyDir.exists()) {
					// The time fields are separated by hyphens, so the backup directory name
					// contains no colons.
					FastDateFormat timeStampFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH-mm-ss");
					File backupDir = new File(conf.getServerHome(), 
							"data/internal/derby-backup-" + timeStampFormat.format(System.currentTimeMillis()));
					logger.info("Moving existing derby datbase to: " + backupDir.getAbsolutePath());
					System.out.println("Backing up existing database to: " + backupDir.getAbsolutePath());
					// Move the existing database, and then re-create it
					if (derbyDir.renameTo(backupDir)) {
						DBInit.createInternalDatabase();
					} else {
						logger.error("Could not move existing database to: " + backupDir.getAbsolutePath()
								+ ". Re-initializing the existing database.");
						System.out.println("Could not move existing database to, initializing the existing database.");
						// fall though and try and just initialize the existing database
					}
				} else {
					// Doesn't exist so just create the database
					logger.info("Derby database doesn't exist. Creating now.");
					DBInit.createInternalDatabase();
				}
			}
		}
		
		// Runs on every path, including right after createInternalDatabase. A fresh Derby
		// directory is therefore both created and initialised.
		try {
			DBInit.initialiseDatabase(force);
		} catch (ApplicationException ae) {
			// Re-throw application exception, as it should contain a suitable error message.
			throw ae;
		} catch (Exception e) {
			// Wrap a generic exception with an application exception 
			// which contains a suitable error message for display
			String msg = 
				"An error occurred initializing the database. Error: " +
				e.getMessage() + "\n\n" + 
				"Please check the database connections settings and that the database user\n" +
				"has full permissions to the access database.\n\n" + 
				"Then re-run the initialization using the '" + CMD_INIT_DB + " -f' option to force the\n" +
				"database to be recreated.";
			// The wrapped exception keeps the original as its cause, so main can still recognise a
			// Derby or SQL cause one level down.
			throw new ApplicationException(msg, e);
		}
	}
        
    private DBTools() {
        // Prevent constructor for utility class.
    }
    
	/**
	 * Prints the application and database info. 
	 */
	public static void printAppAndDBInfo() {
		ApplicationInfo info = ApplicationInfo.getInstance();
		ServerConfig conf = ServerConfig.getInstance();    		
		PrintStream out = System.out;
		out.println("Runnning " + APP_NAME);
		// The schema version shown is a fixed literal, not a value read from the database.
		out.println("Version: " + info.getFullVersion() + 
				" Schema version: " + 31);
		out.println();		
		String dbType = conf.getDatabaseType();
		// Compared ignoring case. For the internal database only a label is shown; otherwise the
		// URL, driver and type come from ServerConfig.
		if ("Derby".equalsIgnoreCase(dbType)) {
			out.println("Database:     Internal");
		} else {
			out.println("Database:     " + conf.getDatabaseURL());						
			out.println("Driver:       " + conf.getDatabaseDriver());	
			out.println("Type:         " + conf.getDatabaseType());
		}
		out.println();		
	}
	
	/**
	 * Prints a basic CLI usage error. 
	 */
	public static void printBasicUsage() {
		PrintStream err = System.err;
		err.println("Usage: " + APP_NAME + " command [options]");
		// Lists COMMANDS in array order, joined by commas.
		err.println("\tValid commands: " + StringUtils.join(COMMANDS, ", "));
		err.println();
		err.println("\tFor more help run: " + APP_NAME + " command -h");	    		
	}

	
	/**
	 * @param question question to ask.
	 * @return true if yes, false otherwise.
	 */
	private static boolean askForConfirmation(String question) {		 		
		System.out.print(question);
		try {
			// Reads a single byte, so only the first typed character counts, and "yes" is accepted
			// because it starts with y. At end of input, read returns -1, which becomes a non-y
			// character and yields false.
			int charYN = System.in.read();
			String yesNo = new String(new char[] {(char)charYN});		
			if (yesNo.toLowerCase().equals("y")) {
				return true;
			} else  {
				return false;
			}
		} catch (IOException e) {
			// A read failure counts as a no answer.
			return false;
		}
	}
	
	private static void printCLIHelp(String subCommandSyntax, Options options) {
		HelpFormatter hf = new HelpFormatter();
		// Prints the tool name and subcommand syntax as the usage line, followed by the option
		// table.
		hf.printHelp(APP_NAME + " " + subCommandSyntax, options);	
	}
	
	/**
	 * Parses the command line arguments.
	 * <P>
	 * This method will automatically add the '-h' or '--help' command line arguments
	 * and print the help text.
	 * <P>
	 * If any parse error is encountered, the help text is printed.
	 * 
	 * @param options CLI options
	 * @param callSyntax the call syntax
	 * @param args  the args received.
	 * @return the parsed command line object. Returns null if an error occurs or the
	 * help was printed.
	 */
	private static CommandLine parseCommandLineArgs(Options options, String callSyntax, String[] args) {
		// The check stops a repeated call on the same Options object from adding -h a second time.
		if (!options.hasOption("h")) {
			options.addOption("h", "help", false, "Displays this help.");
		}
		
		// create the parser
    	CommandLineParser parser = new PosixParser();
    	CommandLine cmdLine = null;
    	try {
    	    // parse the command line arguments
    	    cmdLine = parser.parse( options, args);
    	}
    	catch(ParseException exp) {
    	    // oops, something went wrong
    		printCLIHelp(callSyntax, options);
    	    // A parse error prints only the help text, not the parser's own message. The caller
    	    // receives null and returns without acting.
    	    return null;
    	}
    	
    	// Help takes priority: with -h, the handler gets null and does nothing, even if the other
    	// arguments were valid.
    	if (cmdLine.hasOption("h")) {
			printCLIHelp(callSyntax, options);
			return null;    		
    	}
    	
    	return cmdLine;		
	}
	
	/**
	 * OptionBuilder keeps its settings in static fields that create consumes and then resets. The
	 * four setter calls must therefore run immediately before create, with no other OptionBuilder
	 * use between them.
	 */
	@SuppressWarnings("static-access")
    private static Option buildOptWithArgument(String opt, String longOpt, String desc, String argName) {
		OptionBuilder.withArgName(argName);
		OptionBuilder.hasArg();
		OptionBuilder.withDescription(desc);
		OptionBuilder.withLongOpt(longOpt);
		return OptionBuilder.create(opt);
	}
}
