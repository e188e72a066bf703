/*
 * Shows recently used accounts in a single-selection table, in the order of the id list given to
 * loadData, with the code column optionally hidden. The constructor builds the table and layout
 * once. Each loadData call replaces the model's rows and then selects the first row. Callers
 * follow the selection through addListSelectionListener and read it with getSelectedAccount, which
 * returns a ClientAccount or otherwise null.
 */
package biz.brarorex.pcng.client.uit.accounts;

import biz.brarorex.pcng.common.ClientAccount;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.swing.EnterFilteringInputMap;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class RecentList extends JPanel
{

	protected static final int COL_IDX_ACCOUNT = 0;

	protected static final int COL_IDX_CODE = 1;

	private static final int PREF_WIDTH = 100;

	private JTable _table;

	private RecentListTableModel _tableModel;

	private boolean _showCode;

	public RecentList(boolean showCode)
	{
		_showCode = showCode;
		layoutComponents();
	}

	public void loadData(
			List<ClientAccount> accounts,
			List<Long> recentAccounts)
	{
		_tableModel.loadData(accounts, recentAccounts);
		// Selection is reset to the top row on every load; unlike PreferredList, no earlier choice
		// is remembered.
		_table.changeSelection(0, 0, false, false); // Select first row
	}

	private void layoutComponents()
	{
		// Create table model
		_tableModel = new RecentListTableModel();

		// Create table
		_table = new JTable(_tableModel);
		EnterFilteringInputMap.applyToComponent(_table);

		// Only the view column is removed; the model keeps index 1, so getValueAt(row, 0) still
		// returns the account.
		if (!_showCode) {
			TableColumnModel colModel = _table.getColumnModel();
			colModel.removeColumn(colModel.getColumn(COL_IDX_CODE));
		}

		_table.setPreferredScrollableViewportSize(new Dimension(PREF_WIDTH, 50));
		_table.setShowVerticalLines(false);
		_table.setShowHorizontalLines(false);

		_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Disables the label for disabled accounts, which greys out entries such as the
		// placeholder row the model shows before loading.
		DefaultTableCellRenderer accountRenderer = new DefaultTableCellRenderer() {
			@Override
			public void setValue(Object value)
			{
				super.setValue(value);
				if (value instanceof ClientAccount) {
					ClientAccount ca = (ClientAccount) value;
					setEnabled(!ca.isDisabled());
				}
			}
		};

		// Looked up by header identifier, so the message text here has to equal what the model
		// returns from getColumnName(0).
		TableColumn accountCol = _table.getColumn(Messages.getString(
				this.getClass(),
				"Common.HEADING_ACCOUNT"));
		accountCol.setCellRenderer(accountRenderer);

		// initialize scroll pane to contain table
		JScrollPane scrollPane = new JScrollPane(_table);
		scrollPane.getViewport().setBackground(_table.getBackground());
		scrollPane.setOpaque(false);

		// Layout this panel
		FormLayout layout = new FormLayout("pref:grow", "pref:grow");
		PanelBuilder builder = new PanelBuilder(layout, this);
		CellConstraints cc = new CellConstraints();
		builder.setBorder(Borders.createEmptyBorder("4dlu, 4dlu, 4dlu, 4dlu"));
		builder.add(scrollPane, cc.xy(
				1,
				1,
				CellConstraints.FILL,
				CellConstraints.FILL));
	}

	public ClientAccount getSelectedAccount()
	{
		ClientAccount selectedAccount = null;

		RecentListTableModel model = (RecentListTableModel) _table.getModel();
		final int row = _table.getSelectedRow();

		if (row >= 0) {
			Object value = model.getValueAt(row, 0);
			// The model can return a string for a row, such as an empty string past the end of its
			// list. Only real accounts are returned, and anything else gives null.
			if (value instanceof ClientAccount) {
				selectedAccount = (ClientAccount) model.getValueAt(row, 0);
			}
		}

		return selectedAccount;
	}

	public void addListSelectionListener(ListSelectionListener listener)
	{
		_table.getSelectionModel().addListSelectionListener(listener);
	}

}
