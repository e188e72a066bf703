package biz.brarorex.pcng.plugin;

/**
 * A plugin that offers a named command, run through the web services API call
 * <code>runCommand</code> (and so through server-command).
 */
public interface CommandPlugin extends Plugin {

    /**
     * The name the command is called by. It is matched trimmed and without regard to case.
     */
    String getCommandName();

    /**
     * Runs the command with the given arguments and returns its result as text.
     */
    String runCommand(String[] args);
}
