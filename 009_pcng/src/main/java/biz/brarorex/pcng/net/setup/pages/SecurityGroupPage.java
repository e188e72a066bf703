/*
 * Wizard page where the user picks a security group from the lines printed by a GroupMembers.exe
 * found under the net service home directory. The list is fetched on a SwingWorker, first from a
 * daemon thread started during construction and again whenever Refresh is pressed. While a fetch
 * runs, the combo and the Refresh button are disabled, and pageValidate treats the disabled button
 * as the sign of a fetch in progress. After each fetch the group saved in the config is
 * reselected, and validation writes a non-blank choice back to the config.
 */
package biz.brarorex.pcng.net.setup.pages;

import biz.brarorex.pcng.net.NetProviderConfig;
import biz.brarorex.pcng.net.setup.SetupData;
import biz.brarorex.pcng.util.ProcessUtils;
import biz.brarorex.pcng.util.io.LineCollector;
import biz.brarorex.pcng.util.io.StringBufferLineHandler;
import biz.brarorex.pcng.util.swing.SwingWorker;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SecurityGroupPage extends WizardPage
{
	private static final Log logger = LogFactory.getLog(SecurityGroupPage.class);	
	
	private JComboBox _securityGroup;
	private JButton _refreshButton;
	
	public SecurityGroupPage(SetupData data)
	{
		super(data);
		initComponents();
	}
	
	@Override
	public String getWizardPageName()
	{
		return "SECURITY_GROUP";
	}
	
	private void initComponents()
	{		
		FormLayout layout = new FormLayout(
				"pref, 3dlu, pref:grow(1.0), 3dlu, pref", 
		// 1		2		3		4		5		6		7 
				"pref, 10dlu, pref, 10dlu, pref, 20dlu, pref:grow(0.8)");
		
		setLayout(layout);
		setBorder(Borders.DIALOG_BORDER);
		
		NetProviderConfig conf = getSetupData().getConfig();
		_securityGroup = new JComboBox();
		_securityGroup.setSelectedItem(conf.getSecurityGroup());
		
		_refreshButton = new JButton(format("refresh"));
		_refreshButton.addActionListener(new ActionListener()
		{			
			public void actionPerformed(ActionEvent e)
			{
				refreshSecurityGroups(true);
			}
		});
		
		CellConstraints cc = new CellConstraints();
		
		JLabel l = new JLabel ("<html>" + format("security-group-desc1") + "</html>");
		add(l, cc.xyw(1, 1, 5, CellConstraints.FILL, CellConstraints.TOP));
		
		l = new JLabel ("<html>" + format("security-group-desc2") + "</html>");
		add(l, cc.xyw(1, 3, 5, CellConstraints.FILL, CellConstraints.TOP));

		l = new JLabel ("<html>" + format("security-group-desc3") + "</html>");
		add(l, cc.xyw(1, 5, 5, CellConstraints.FILL, CellConstraints.TOP));
		
		add(new JLabel(format("security-group")), cc.xy(1, 7, "l, t"));
		add(_securityGroup, cc.xy(3, 7, "f, t"));
		
		add(_refreshButton, cc.xy(5, 7, "l, t"));
		
		// Loads the groups in the background as soon as the page is built, without changing the
		// cursor.
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				refreshSecurityGroups(false);
			}
		});
		t.setDaemon(true);
		t.start();
	}
	
	@Override
	public boolean pageValidate()
	{
		if(_refreshButton.isEnabled() == false)
		{
			// still fetching, can't move page.
			return false;
		}
		
		String groupName = (String) _securityGroup.getSelectedItem();
		if(StringUtils.isBlank(groupName))
		{
			showInfoMessage(format("no-security-group"));
			return false;
		}
		
		SetupData data = getSetupData();
		NetProviderConfig conf = data.getConfig();
		conf.setSecurityGroup(groupName);
		
		return true;
	}
	
	/**
	 * setCursors is true only for Refresh presses, which show a wait cursor until finished().
	 */
	protected void refreshSecurityGroups(boolean setCursors)
	{
		if(setCursors)
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		
		SwingWorker w = new SwingWorker()
		{
			// If this is still null, finished() keeps the combo's current items and only
			// re-enables the controls.
			String[] _groups = null;
			
			public Object construct()
			{
				// The placeholder and the disabling are posted to the event thread because
				// construct() runs off it.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						_securityGroup.setEnabled(false);
						_refreshButton.setEnabled(false);
						
						_securityGroup.removeAllItems();
						_securityGroup.addItem(format("fetching-groups"));
						// resize
						_securityGroup.setPreferredSize(_securityGroup.getPreferredSize());
					}
				});
				
				_groups = getAvailableGroups();
				return null;
			}

			public void finished()
			{
				if(_groups != null)
				{
					_securityGroup.removeAllItems();
					for (String group : _groups)
					{
						_securityGroup.addItem(group);
					}
				}
				
				// If the saved group is not in the new list, the non-editable combo keeps its
				// current selection, which after a reload is the blank first entry, so
				// pageValidate then rejects the page.
				String group = getSetupData().getConfig().getSecurityGroup();
				_securityGroup.setSelectedItem(group);
				_securityGroup.setEnabled(true);
				_refreshButton.setEnabled(true);

				if(setCursors)
				{
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		};
		w.start();
	}
	
	/**
	 * Each stdout line of the tool, decoded as UTF-8, becomes one group name. Failures are logged,
	 * and any lines already collected are still returned.
	 */
	private String[] getAvailableGroups()
	{
	    List<String> groups = new ArrayList<String>();
	    // run the proc
	    String exePath = new File(getNetServiceHomeDirectory(), "bin/win/GroupMembers.exe").getAbsolutePath();
	    String[] cmd = new String[]{ exePath, ".", "all-groups"};
	    
	    LineCollector stdOutHandler = new LineCollector(groups); 
	    StringBufferLineHandler stdErrHandler = new StringBufferLineHandler();
	    
	    try
		{
			int exitCode = ProcessUtils.exec(cmd, 
												new ProcessUtils.LineStreamHandler(
													null, 
													stdOutHandler, 
													stdErrHandler, 
													Charset.forName("UTF-8")));
			String stdErr = stdErrHandler.getStringBuffer().toString();
			if(exitCode != 0)
			{
				logger.error("Process to list groups exited with code: " + exitCode + "\nStdErr: " + stdErr);				
			}
			else if(StringUtils.isNotBlank(stdErr))
			{
				logger.warn("Some errors occurred listing groups. Errors: \n" + stdErr);
			}
			
		}
		catch (Exception e)
		{
			logger.error("Error occurred listing all groups. " + e.getMessage(), e);
		}
		
		// Sorted ignoring case, with a blank entry placed first; an empty result leaves only the
		// blank entry.
		Collections.sort(groups, String.CASE_INSENSITIVE_ORDER);
		groups.add(0, "");
		return groups.toArray(new String[groups.size()]);
	}

}
