/*
 * Turns a JList into a toggling check list, where each click flips a row's check instead of
 * replacing the selection. _selectionCache holds the checked indexes. The renderer draws every
 * row's check box from that cache, and the selection listener rewrites the cache after each
 * finished selection change. setEmptyMessage swaps in a single disabled message row drawn by the
 * list's original renderer.
 */
package biz.brarorex.pcng.util.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Creates a list with a check box next to each list item and allows multiple
 * selection. You would probably want to get at the data via the list model,
 * rather than Selected Values.
 */
public class CheckBoxList extends JList {
    private Set<Integer> _selectionCache = new HashSet<Integer>();

    /**
     * Field initializers run before the constructor body, so this captures the default renderer
     * before the check box renderer replaces it, letting setEmptyMessage restore the plain look.
     */
    private final ListCellRenderer _origCellRenderer = getCellRenderer();

    public void setEmptyMessage(String msg) {
        setCellRenderer(_origCellRenderer);
        setListData(new String[] { " " + msg });
        setEnabled(false);
    }

    public CheckBoxList() {
        setCellRenderer(new CheckBoxList.CellRenderer());

        addListSelectionListener(_selectionListener);
    }

    protected class CellRenderer extends JComponent implements ListCellRenderer {
        private JCheckBox _checkBox;

        private DefaultListCellRenderer _defaultComp;

        private final Color _listForeground, _listBackground;

        public CellRenderer() {
            _checkBox = new JCheckBox();
            setLayout(new BorderLayout());
            _defaultComp = new DefaultListCellRenderer();
            add(_checkBox, BorderLayout.WEST);
            add(_defaultComp, BorderLayout.CENTER);

            UIDefaults uid = UIManager.getLookAndFeel().getDefaults();
            _listForeground = uid.getColor("List.foreground");
            _listBackground = uid.getColor("List.background");
        }

        @SuppressWarnings("unchecked")
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            // The text is rendered as selected without focus, but the loop below resets every
            // child to the look-and-feel list colours, so rows never show a highlight and only the
            // check box shows state.
            _defaultComp.getListCellRendererComponent(list, value, index, true, false);
            _checkBox.setSelected(_selectionCache.contains(index));
            Component comps[] = getComponents();
            for (int i = 0; i < comps.length; i++) {
                comps[i].setForeground(_listForeground);
                comps[i].setBackground(_listBackground);
            }
            return this;
        }
    }

    /**
     * Toggles the clicked items against the cached selection, so each click
     * adds or removes an item instead of replacing the selection.
     */
    private final ListSelectionListener _selectionListener = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting())
                return;
            int size = getModel().getSize();
            // The listener detaches itself while it edits the selection model; otherwise each of
            // its own edits would fire this method again.
            removeListSelectionListener(_selectionListener);
            HashSet<Integer> newSelections = new HashSet<Integer>();
            for (int i = 0; i < size; i++) {
                if (getSelectionModel().isSelectedIndex(i))
                    newSelections.add(i);
            }

            // The click has replaced the model's selection, so every previously checked index is
            // added back first.
            for (Iterator<Integer> cacheIt = _selectionCache.iterator(); cacheIt.hasNext();) {
                int index = cacheIt.next().intValue();
                getSelectionModel().addSelectionInterval(index, index);
            }

            // Each newly clicked index is toggled against the old cache. Example: cache {1,3}, the
            // user clicks row 3, so the model holds {3} and newSelections is {3}; re-adding gives
            // {1,3}; 3 was cached so it is removed, leaving {1}. Clicking row 2 instead would give
            // {1,2,3}.
            for (Iterator<Integer> newSelectionIt = newSelections.iterator(); newSelectionIt.hasNext();) {
                Integer index = newSelectionIt.next();
                if (_selectionCache.contains(index))
                    getSelectionModel().removeSelectionInterval(index, index);
                else
                    getSelectionModel().addSelectionInterval(index, index);
            }
            // The cache is rebuilt from the model so it matches exactly what is now checked.
            _selectionCache.clear();
            for (int i = 0; i < size; i++) {
                if (getSelectionModel().isSelectedIndex(i))
                    _selectionCache.add(i);
            }
            addListSelectionListener(_selectionListener);
        }
    };
}
