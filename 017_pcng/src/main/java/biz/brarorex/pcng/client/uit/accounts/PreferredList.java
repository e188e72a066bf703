/*
 * Shows accounts from a PreferedListTableModel in a single-selection table, with buttons that move
 * the selected account one place up or down by swapping ids in the AccountIdListModel passed to
 * loadData. The constructor builds the layout, and loadData has to run before the buttons are
 * used, because they swap ids in the model it stores. A static last-selected id is updated only
 * for enabled accounts and is shared by every instance. A freshly loaded list therefore reselects
 * the account last chosen in any instance, or else the first enabled row. Callers follow the
 * selection through addListSelectionListener and read it with getSelectedAccount.
 */
package biz.brarorex.pcng.client.uit.accounts;

import biz.brarorex.pcng.common.ClientAccount;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.swing.EnterFilteringInputMap;
import biz.brarorex.pcng.util.swing.SwingUtils;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class PreferredList extends JPanel
{

	/**
	 * Model column indexes; COL_IDX_CODE is used to drop the code column from the view when codes
	 * are hidden.
	 */
	protected static final int COL_IDX_ACCOUNT = 0;

	protected static final int COL_IDX_CODE = 1;

	private static final int PREF_WIDTH = 100;

	/**
	 * Account id of the last enabled account selected in any instance; -1 means none yet, and
	 * selectLastSelectedAccount ignores any value not above zero.
	 */
	private static long s_lastSelection = -1;

	private JTable _table;

	private JButton _moveUpButton;

	private JButton _moveDownButton;

	private PreferedListTableModel _tableModel;

	private AccountIdListModel _preferedAccounts;

	private boolean _showCode;

	public PreferredList(boolean showCode)
	{
		_showCode = showCode;
		layoutComponents();
	}

	public void loadData(
			List<ClientAccount> accounts,
			AccountIdListModel preferedAccounts)
	{
		// Kept so the move buttons can swap ids in it.
		_preferedAccounts = preferedAccounts;
		_tableModel.loadData(accounts, preferedAccounts);
		// Runs after the model load so the rows it searches are the new ones.
		selectLastSelectedAccount();
	}

	private void layoutComponents()
	{
		// Create table model
		_tableModel = new PreferedListTableModel();

		// Create table
		_table = new JTable(_tableModel);
		EnterFilteringInputMap.applyToComponent(_table);

		// Removing the column from the column model hides it only in the view; model indexes stay
		// the same, so getValueAt(row, 0) still reads the account.
		if (!_showCode) {
			TableColumnModel colModel = _table.getColumnModel();
			colModel.removeColumn(colModel.getColumn(COL_IDX_CODE));
		}

		_table.setPreferredScrollableViewportSize(new Dimension(PREF_WIDTH, 50));
		_table.setShowVerticalLines(false);
		_table.setShowHorizontalLines(false);
		_table.setOpaque(false);

		// Add selection change listener to update last selection
		_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_table.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent e)
					{
						ClientAccount a = getSelectedAccount();
						// Disabled accounts are never remembered, so the next reload cannot
						// reselect one by id.
						if (a != null && !a.isDisabled()) {
							s_lastSelection = a.getAccountId();
						}
					}
				});

		// Greys out disabled accounts by disabling the label; the superclass still sets the text
		// from the value.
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

		// The column is found by its header identifier, so this lookup needs the localized heading
		// to match the name the model reports for the account column.
		TableColumn accountCol = _table.getColumn(Messages.getString(
				this.getClass(),
				"Common.HEADING_ACCOUNT"));
		accountCol.setCellRenderer(accountRenderer);

		// initialize scroll pane to contain table
		JScrollPane scrollPane = new JScrollPane(_table);
		scrollPane.getViewport().setBackground(_table.getBackground());
		scrollPane.setOpaque(false);

		// Layout this panel
		FormLayout layout = new FormLayout("pref:grow, 4dlu, pref",
				"bottom:pref:grow(0.5),4dlu,top:pref:grow(0.5)");
		PanelBuilder builder = new PanelBuilder(layout, this);
		CellConstraints cc = new CellConstraints();
		builder.setBorder(Borders.createEmptyBorder("4dlu, 4dlu, 4dlu, 4dlu"));
		builder.add(scrollPane, cc.xywh(
				1,
				1,
				1,
				3,
				CellConstraints.FILL,
				CellConstraints.FILL));
		builder.add(getMoveUpButton(), cc.xy(3, 1));
		builder.add(getMoveDownButton(), cc.xy(3, 3));
	}

	private void selectLastSelectedAccount()
	{
		// Select previous selection if available

		PreferedListTableModel model = (PreferedListTableModel) _table
				.getModel();
		final int rowCount = model.getRowCount();

		if (rowCount < 1) {
			// No accounts to select
			return;
		}

		// The first choice is the row whose account id equals the remembered id; e.g. with
		// s_lastSelection 42 and account 42 in row 3, row 3 is selected and the method returns.
		if (s_lastSelection > 0) {
			for (int i = 0; i < rowCount; i++) {
				ClientAccount ca = (ClientAccount) model.getValueAt(i, 0);
				if (ca != null && ca.getAccountId() == s_lastSelection) {
					_table.changeSelection(i, 0, false, false);
					return;
				}
			}
		}

		// Previous selection not found, select first enabled account
		for (int i = 0; i < 100; i++) {
			ClientAccount ca = (ClientAccount) model.getValueAt(i, 0);
			if (ca != null && !ca.isDisabled()) {
				_table.changeSelection(i, 0, false, false);
				return;
			}
		}

		// all accounts are disabled, select first account
		_table.changeSelection(0, 0, false, false);
	}

	public ClientAccount getSelectedAccount()
	{
		PreferedListTableModel model = (PreferedListTableModel) _table
				.getModel();
		// A value of -1 means nothing is selected, which yields null.
		final int row = _table.getSelectedRow();
		if (row >= 0) {
			return (ClientAccount) model.getValueAt(row, 0);
		} else {
			return null;
		}
	}

	public void addListSelectionListener(ListSelectionListener listener)
	{
		_table.getSelectionModel().addListSelectionListener(listener);
	}

	private JButton getMoveUpButton()
	{
		if (_moveUpButton == null) {
			_moveUpButton = new JButton();
			_moveUpButton.setText(Messages.getString(
					this.getClass(),
					"PreferredList.MOVE_UP"));

			_moveUpButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					int currentidx = _table.getSelectedRow();
					// Row 0 also returns, since there is no row above it.
					if (currentidx <= 0) {
						// Index is negative ( no selection ) or already at
						// top of list
						return;
					}

					ClientAccount c1 = (ClientAccount) _tableModel.getValueAt(
							currentidx,
							0);
					ClientAccount c2 = (ClientAccount) _tableModel.getValueAt(
							currentidx - 1,
							0);

					// Swaps the two accounts' ids in the preferred-id model. The selection then
					// moves to currentidx - 1 so it stays on the row the selected account is
					// swapped into.
					_preferedAccounts.swap(c1.getAccountId(), c2.getAccountId());

					_table.changeSelection(currentidx - 1, 0, false, false);
				}
			});
		}
		// Called on every access, not only when the button is created.
		SwingUtils.setOpaqueIfRequired(_moveUpButton);
		return _moveUpButton;
	}

	private JButton getMoveDownButton()
	{
		if (_moveDownButton == null) {
			_moveDownButton = new JButton();
			_moveDownButton.setText(Messages.getString(
					this.getClass(),
					"PreferredList.MOVE_DOWN"));

			_moveDownButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					int currentidx = _table.getSelectedRow();
					// E.g. with 5 rows, row 4 is the last row and returns, and so does -1 for no
					// selection.
					if (currentidx >= (_table.getRowCount() - 1)
							|| currentidx < 0) {
						// No selection or already at bottom of list
						return;
					}

					ClientAccount c1 = (ClientAccount) _tableModel.getValueAt(
							currentidx,
							0);
					ClientAccount c2 = (ClientAccount) _tableModel.getValueAt(
							currentidx + 1,
							0);

					_preferedAccounts.swap(c1.getAccountId(), c2.getAccountId());

					_table.changeSelection(currentidx + 1, 0, false, false);
				}
			});
		}
		SwingUtils.setOpaqueIfRequired(_moveDownButton);
		return _moveDownButton;
	}
}
