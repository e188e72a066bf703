/*
 * Wizard page that collects a proxy type, a log directory and a file-name mask, checks them, and
 * can run a trial parse to show what they yield. The fields start from the shared
 * NetProviderConfig and are written back to it only by performValidation, after every check
 * passes. The trial parse then reads the values back from that config, so a test parses exactly
 * what would be saved. testPressed runs doTest on a SwingWorker, which passes UI work to the event
 * thread through invokeAndWait and appendResult. _testPerformed and _usersFoundInTest carry the
 * test outcome into the leave-page prompts, and choosing a new type or browsing to a new path
 * clears _testPerformed.
 */
package biz.brarorex.pcng.net.setup.pages;

import biz.brarorex.pcng.net.NetProviderConfig;
import biz.brarorex.pcng.net.ParseError;
import biz.brarorex.pcng.net.ParseSummary;
import biz.brarorex.pcng.net.UserNetData;
import biz.brarorex.pcng.net.setup.NetSetupUtils;
import biz.brarorex.pcng.net.setup.ProxyType;
import biz.brarorex.pcng.net.setup.SetupData;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.ProcessUtils;
import biz.brarorex.pcng.util.io.LineCollector;
import biz.brarorex.pcng.util.io.StringBufferLineHandler;
import biz.brarorex.pcng.util.swing.SwingWorker;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogLocationPage extends WizardPage
{
	private static final Log logger = LogFactory.getLog(LogLocationPage.class);
	
	private JTextField _logFilePath;
	private JTextField _logFileMask;
	private JComboBox _proxyType;
	private JTextArea _results;
	private JButton _testButton;
	
	/**
	 * The type chosen before the current one; proxyTypeSelected compares the field text with this
	 * type's defaults to tell whether the user has edited the fields.
	 */
	private ProxyType _lastSelectedProxyType = null;
	/**
	 * Set when a test run finishes, whether or not it succeeded, and cleared by a type change or a
	 * browse; while it is false, pageValidate asks for confirmation.
	 */
	private boolean _testPerformed = false;
	/**
	 * User count from the last trial parse. It is reset to 0 at the start of every doTest, so a
	 * test that stops early counts as finding no users.
	 */
	private int _usersFoundInTest = 0;
	
	public LogLocationPage(SetupData data)
	{
		super(data);
		initComponents();
	}
	
	@Override
	public String getWizardPageName()
	{
		return "LOG_LOCATION";
	}
	
	private void initComponents()
	{		
		// Rows 3 and 7 hold the wrapping descriptions; row 15, the results area, takes most of the
		// spare height with a grow weight of 5.0 against 0.1.
		FormLayout layout = new FormLayout(
				"pref:grow(0.2), 3dlu, pref:grow(1.0), 3dlu, default", 
		// 1		2		3		4		5		6		7		8		9		10		11		12		13		14		15 
				"pref, 6dlu, pref:grow(0.1), 3dlu, pref, 6dlu, pref:grow(0.1), 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, default:grow(5.0)");		
		
		setLayout(layout);
		setBorder(Borders.DIALOG_BORDER);
		CellConstraints cc = new CellConstraints();
		
		// Slot 0 is left null so the combo offers an empty choice ahead of every enum value; with
		// N values the array has N+1 slots.
		ProxyType[] types = new ProxyType[ProxyType.values().length + 1];
		System.arraycopy(ProxyType.values(), 0, types, 1, types.length - 1);
		
		_proxyType = new JComboBox(types);
		_proxyType.setRenderer(new ListCellRenderer()
		{
			// Delegates to the combo's original renderer so the look-and-feel painting is kept;
			// only the label text is replaced.
			ListCellRenderer _oldRender = _proxyType.getRenderer();
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				JLabel l =(JLabel)_oldRender.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// The null entry keeps the delegate's text; real entries show their localized name
				// rather than toString.
				if( value != null)
				{
					l.setText(((ProxyType)value).getLocalizedName());
				}
				return l;			
			}			
		});
		
		NetProviderConfig conf = getSetupData().getConfig();
		// Preselects the type whose log format matches the saved config; if none matches, the null
		// entry that JComboBox selects first stays selected.
		for (ProxyType type : ProxyType.values())
		{
			if(conf.getProxyFileFormat() == type.getLogFormat())
			{
				_proxyType.setSelectedItem(type);
				break;
			}
		}
		
		// The listener is added after the preselection, so restoring the saved type neither
		// overwrites the saved mask and path with defaults nor clears _testPerformed.
		_proxyType.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				proxyTypeSelected(e);
			}			
		});
		
		_logFilePath = new JTextField();
		JButton browseButton = new JButton(format("browse"));
		
		_logFilePath.setText(conf.getLogFileDirectory());
		browseButton.addActionListener(new ActionListener()
		{			
			public void actionPerformed(ActionEvent e)
			{
				browseClicked();				
			}
		});
		
		_logFileMask = new JTextField();
		_logFileMask.setText(conf.getLogFileMask());
		
		_testButton = new JButton(format("test-settings"));
		_testButton.addActionListener(new ActionListener()
		{			
			public void actionPerformed(ActionEvent arg0)
			{
				testPressed();
			}
		});
		
		_results = new JTextArea();
		_results.setEditable(false);
		_results.setLineWrap(true);
		_results.setWrapStyleWord(true);
		
		JScrollPane resultsPane = new JScrollPane(_results);

		add(new JLabel(format("proxy-type")), cc.xy(1, 1));
		add(_proxyType, cc.xy(3, 1));
		
		// Wrapping the text in html lets the label break across the spanned columns.
		JLabel l = new JLabel ("<html>" + format("log-path-desc") + "</html>");
		add(l, cc.xyw(1, 3, 3, CellConstraints.FILL, CellConstraints.FILL));
		
		add(new JLabel(format("log-file-path")), cc.xy(1, 5));
		add(_logFilePath, cc.xy(3, 5));
		add(browseButton, cc.xy(5, 5));
		
		l = new JLabel ("<html>" + format("file-mask-desc") + "</html>");
		add(l, cc.xyw(1, 7, 3, CellConstraints.FILL, CellConstraints.FILL));
		
		add(new JLabel(format("log-file-mask")), cc.xy(1, 9));
		add(_logFileMask, cc.xy(3, 9));
		
		add(ButtonBarFactory.buildLeftAlignedBar(_testButton), cc.xy(3, 11));
		
		add(new JLabel(format("test-results")), cc.xyw(1, 13, 5));
		add(resultsPane, cc.xyw(1, 15, 5, CellConstraints.FILL, CellConstraints.FILL));
		
	}
	
	protected void testPressed()
	{
		// The test and navigation buttons stay disabled, with a wait cursor, for the whole run, so
		// neither a second test nor a page change can start while doTest works; finished()
		// restores them and marks the test as done, even after an early return.
		_testButton.setEnabled(false);
		enableNextPrevButtons(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		SwingWorker w = new SwingWorker()
		{
			public Object construct()
			{
				doTest();
				return null;
			}

			public void finished()
			{
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				_testPerformed = true;
				_testButton.setEnabled(true);
				enableNextPrevButtons(true);					
			}
		};
		w.start();
	}

	/**
	 * Runs on the worker thread. It validates the fields, locates the current log file, parses it,
	 * and lists up to MAX_ERRORS parse errors and up to MAX_ERRORS users ordered by bytes
	 * received.
	 */
	private void doTest()
	{
		// A one-element array lets the event-thread Runnable hand its result back, because a local
		// captured by the inner class must be final.
		final boolean[] valid = new boolean[1];
		_usersFoundInTest = 0;
		
		// With false this skips the leave-page prompts, but on success it still writes path, mask
		// and format into the config, which the reads below depend on. The clear, the field reads
		// and any message run on the event thread; this worker waits for them.
		try
		{
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					_results.setText("");
					valid[0] = performValidation(false);
				}
			});
		}
		catch (Exception e)
		{
			// The checked interruption and invocation exceptions of invokeAndWait are rethrown
			// unchecked, so construct() needs no throws clause.
			throw new RuntimeException(e);
		}
		if(valid[0] == false)
		{
			return;
		}
		
		NetProviderConfig conf = getSetupData().getConfig();
		
		String logFile;
		try
		{
			// If findCurrentLogFile throws, its message becomes the result text and the test
			// stops.
			logFile = conf.findCurrentLogFile();
			if(logFile == null)
			{
				appendResult(format("no-log-file-found", conf.getLogFileMask(), conf.getLogFileDirectory()));
				return;
			}
			appendResult(format("found-log-file", logFile));
		}
		catch (Exception e)
		{
			appendResult(e.getMessage());
			return;
		}
		
		appendResult(format("parsing-please-wait"));
		appendResult("");
		
		ParseSummary ps = NetSetupUtils.performTestParse(conf.getLogFileDirectory(), 
															conf.getLogFileMask(), 
															conf.getProxyFileFormat());
		
		// A null summary ends the test with no further output.
		if(ps == null)
		{
			return;
		}
		
		appendResult(format("lines-parsed", String.valueOf(ps.getLines())));
		appendResult(format("total-errors", String.valueOf(ps.getParseErrors().size())));
		appendResult("");
		
		// The same cap limits both the error listing and the user listing.
		final int MAX_ERRORS = 100;
		int i = 0;
		List<ParseError> errors = ps.getParseErrors();
		if(errors.size() > 0)
		{
			appendResultWithUnderline(format("test-parse-errors", String.valueOf(MAX_ERRORS)));
			
			i = 0;
			StringBuilder sb = new StringBuilder(1000);
			for (ParseError error : errors)
			{
				sb.append("     ");
				sb.append(format("parse-error", String.valueOf(error.getLine()), error.getMessage()));
				sb.append('\n');
				// Example: with 250 errors, 100 lines are added, then the max-results note, and
				// the loop stops.
				i++;
				if(i >= MAX_ERRORS)
				{
					sb.append(format("max-results", String.valueOf(MAX_ERRORS)));
					sb.append('\n');
					break;
				}
			}
			appendResult(sb.toString());
		}
		else
		{
			appendResultWithUnderline(format("no-parse-errors", String.valueOf(MAX_ERRORS)));
		}
		appendResult("");
		
		List<UserNetData> data = ps.getUserNetData(ParseSummary.SortBy.BYTES_RECEIVED);
		// Recorded before the listing so that pageValidate can ask for confirmation when the test
		// found no users.
		_usersFoundInTest = data.size();
		
		if(data.size() > 0)
		{
			appendResultWithUnderline(format("test-data-summary", String.valueOf(MAX_ERRORS)));

			i = 0;
			StringBuilder sb = new StringBuilder(1000);
			for(UserNetData userData : data)
			{
				// Each row is indented five spaces; dividing by 1048576 turns 5242880 received
				// bytes into 5 MB.
				sb.append("     ");
				// bytes to megabytes
				sb.append(format("user-received", 
								userData.getUserName(), 
								Formatter.formatMegabytes(userData.getBytesReceived() / 1048576.0, null)));
				sb.append('\n');
				i++;
				if(i >= MAX_ERRORS)
				{
					sb.append(format("max-results", String.valueOf(MAX_ERRORS)));
					sb.append('\n');
					break;
				}
			}
			appendResult(sb.toString());
		}
		else
		{
			appendResult(format("no-data"));
		}
		appendResult("");
	}
	
	/**
	 * Text that is still blank is replaced rather than appended to, so there is never a leading
	 * newline. The caret moves to the end to keep the newest line in view. The change is handed to
	 * the event thread, in call order.
	 */
	private void appendResult(final String msg)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				String s = _results.getText();
				if(StringUtils.isBlank(s))
				{
					_results.setText(msg);
				}
				else
				{
					_results.setText(s + "\n" + msg);
				}
				_results.setCaretPosition(_results.getDocument().getLength());
			}
		});
	}

	/**
	 * Follows the message with a row of dashes as long as its character count, so a 12-character
	 * heading gets 12 dashes.
	 */
	private void appendResultWithUnderline(String msg)
	{
		appendResult(msg);
		appendResult(StringUtils.rightPad("", msg.length(), '-'));
	}

	protected void proxyTypeSelected(ActionEvent event)
	{
		// set the default file mask and path based on the selected proxy type
		ProxyType type = (ProxyType) _proxyType.getSelectedItem();
		if(type != null)
		{
			String currentMask = _logFileMask.getText();
			// A field is replaced only when it is blank or still equals, ignoring case, the
			// previous type's default, so text the user typed survives a type change.
			if(StringUtils.isBlank(currentMask)
				|| (_lastSelectedProxyType != null && currentMask.equalsIgnoreCase(_lastSelectedProxyType.getDefaultFileMask())))
			{
				_logFileMask.setText(type.getDefaultFileMask());
			}
			
			String currentPath = _logFilePath.getText();
			if(StringUtils.isBlank(currentPath)
				|| (_lastSelectedProxyType != null && currentPath.equalsIgnoreCase(_lastSelectedProxyType.getDefaultLogPathWindows())))
			{
				_logFilePath.setText(type.getDefaultLogPathWindows());
			}
		}
		else
		{
			// Choosing the empty entry clears the mask but leaves the path untouched.
			_logFileMask.setText("");
		}		
		// Stored even when null; after the empty entry, the next type therefore refills only blank
		// fields.
		_lastSelectedProxyType = type;
		_testPerformed = false;
	}

	protected void browseClicked()
	{
		JFileChooser chooser = new JFileChooser();
		
		chooser.setCurrentDirectory(new File(_logFilePath.getText()));
		chooser.setDialogTitle(format("choose-log-path"));
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			File selectedFile = chooser.getSelectedFile().getAbsoluteFile();
			String selectedPath = selectedFile.getAbsolutePath();
			
			// When a file is picked, its parent directory is stored, because the page keeps the
			// directory and the mask separately.
			if(selectedFile.isFile())
			{
				// get parent to make sure its a directory
				selectedPath = selectedFile.getParent();
			}
			_logFilePath.setText(selectedPath);
			_testPerformed = false;
		}
	}
	
	@Override
	public boolean pageValidate()
	{
		// Leaving the page runs the full checks, including the test prompts.
		return performValidation(true);
	}
	
	/**
	 * Checks run in this order: a type chosen, a non-blank path that is an existing directory, a
	 * non-blank mask, and a path not on a mapped drive. The first failure shows a message and
	 * returns false with the config unchanged.
	 */
	public boolean performValidation(boolean performLeavePageChecks)
	{
		ProxyType proxyType = (ProxyType)_proxyType.getSelectedItem();
		if(proxyType == null)
		{
			showInfoMessage(format("no-proxy-type"));
			return false;
		}
		
		String path = _logFilePath.getText();
		if(StringUtils.isBlank(path))
		{
			showInfoMessage(format("no-log-file-path"));
			return false;
		}
		
		File pathFile = new File(path);
		if(!(pathFile.exists() && pathFile.isDirectory()))
		{
			showInfoMessage(format("log-file-path-not-exists"));
			return false;
		}
		
		String mask = _logFileMask.getText();
		if(StringUtils.isBlank(mask))
		{
			showInfoMessage(format("no-log-file-mask"));
			return false;
		}
		
        try
        {
            List<String> mappedDrives = getNetworkDrives();
            // Drive letters are collected upper-case, so the path is trimmed and upper-cased
            // first; "z:\logs" then matches a mapped "Z:".
            String logPathUpper = path.trim().toUpperCase();
            for(String drive : mappedDrives)
            {
            	if(logPathUpper.startsWith(drive))
				{
            		// Warn that it's on a mapped drive
            		showInfoMessage(format("dir-on-mapped-drive"));
            		return false;
				}
            }
        }
        catch(Exception e)
        {
        	// non-critical error
        }
				
		// On leaving, an untested page asks whether to continue, and a tested page that found no
		// users asks too; declining keeps the user on the page.
		if(performLeavePageChecks)
		{
			if(_testPerformed)
			{
				if(_usersFoundInTest <= 0)
				{
					if(!showConfirmMessage(format("no-users-found-in-test")))
					{
						return false;
					}
				}
			}
			else
			{
				if(!showConfirmMessage(format("no-test-performed")))
				{
					return false;
				}
			}
		}
		
		// Reached only after every check passes; this is where the page's values enter the shared
		// config.
		SetupData data = getSetupData();
		NetProviderConfig conf = data.getConfig();
		conf.setLogFileDirectory(path);
		conf.setLogFileMask(mask);
		conf.setProxyFileFormat(proxyType.getLogFormat());
		
		return true;
	}

    /**
     * Runs "net use" and extracts drive letters from its output. A failed command is logged, and
     * any lines already collected are still scanned, so the list may be empty.
     */
    private List<String> getNetworkDrives()
    {
        String[] cmd = {"net.exe", "use"};

        List<String> output = new ArrayList<String>();
        LineCollector stdOutHandler = new LineCollector(output);
        StringBufferLineHandler stdErrHandler = new StringBufferLineHandler();
        try
        {
            int exitCode = ProcessUtils.exec(cmd, new ProcessUtils.LineStreamHandler(null, stdOutHandler, stdErrHandler));
            String stdErr = stdErrHandler.getStringBuffer().toString();
            if(exitCode != 0)
            {
                logger.error("Process to list mapped drives failed: " + exitCode + "\nStdErr: " + stdErr);
            }
            else if(StringUtils.isNotBlank(stdErr))
            {
                logger.warn("Some errors occurred listing mapped drives. Errors: \n" + stdErr);
            }

        }
        catch(Exception e)
        {
            logger.error("Error occurred listing mapped drives. " + e.getMessage(), e);
        }

        List<String> mappedDrives = new ArrayList<String>();
        // Matches a line that starts with an optional OK status, then whitespace, a letter-colon
        // drive and more whitespace; "OK   Z:   \\host\share" yields "Z:", while a line with
        // another status word does not match.
        Pattern p = Pattern.compile("^(?:OK)?\\s*([A-Z]:)\\s+");
        for(String line : output)
        {
            Matcher m = p.matcher(line);
            if(m.find())
            {
                mappedDrives.add(m.group(1).toUpperCase());
            }
        }
        return mappedDrives;
    }
}
