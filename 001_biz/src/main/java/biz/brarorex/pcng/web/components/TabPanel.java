/*
 * Drives a tabbed panel whose tabs are described by parallel lists of labels and of enabled,
 * visible and new flags, all indexed by tab position. getTabIndex names the tab currently being
 * rendered, while getSelectedTabIndex names the open one. Selecting a tab, either through a
 * request parameter or through a SelectableTab, sets the selected index. getBlock then looks up
 * the page component named by the block prefix plus that index.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.web.pages.BasePaperCutPage;

import java.util.List;
import java.util.Optional;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.components.Block;

public abstract class TabPanel extends BaseComponent {

    /**
     * Default tab description: enabled, visible and not new, with overridable checks and a fixed
     * label key.
     */
    public static class TabData {
        final String labelKey;

        public TabData(final String labelKey) {
            this.labelKey = labelKey;
        }

        public final String getLabelKey() {
            return labelKey;
        }

        public boolean isEnabled() {
            return true;
        }

        public boolean isVisible() {
            return true;
        }

        public boolean isNew() {
            return false;
        }
    }

    public interface SelectableTab<PageType extends BasePaperCutPage> {
        int getTabIndex();

        TabData getTabData(PageType page);
    }

    public abstract List<String> getTabLabels();

    public abstract List<Boolean> getEnabledStatus();

    public abstract List<Boolean> getVisibleStatus();

    public abstract List<Boolean> getNewTagStatus();

    public abstract int getTabIndex();

    public abstract int getSelectedTabIndex();

    public abstract void setSelectedTabIndex(int selectedIndex);

    public abstract String getTabBlockPrefix();

    public boolean isCurrentTabActive() {
        return getTabIndex() == getSelectedTabIndex();
    }

    public boolean isCurrentTabEnabled() {
        return isTabEnabled(getTabIndex());
    }

    public boolean isCurrentTabNew() {
        return isTabNew(getTabIndex());
    }

    public String getTabLabel() {
        List<String> labels = getTabLabels();
        return labels.get(getTabIndex());
    }

    public boolean isTabEnabled(int index) {
        // A missing list or a null entry counts as enabled, but the list must still reach the
        // index, since List.get throws beyond its size.
        if (getEnabledStatus() == null) {
            return true;
        }
        Boolean b = getEnabledStatus().get(index);
        if (b == null) {
            return true;
        }
        return b;
    }

    public boolean isTabVisible(int index) {
        if (getVisibleStatus() == null) {
            return true;
        }
        Boolean b = getVisibleStatus().get(index);
        if (b == null) {
            return true;
        }
        return b;
    }

    public boolean isTabNew(int index) {
        if (getNewTagStatus() == null) {
            return false;
        }
        // Unlike the enabled and visible checks, a missing list or a null entry here means not
        // new.
        return Optional.ofNullable(getNewTagStatus().get(index)).orElse(false);
    }

    public int getTabIndexByLabel(String label) {
        List<String> labels = getTabLabels();
        // The first matching label wins when labels repeat, and -1 means no tab has that label.
        for (int i = 0; i < labels.size(); i++) {
            if (label.equals(labels.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public Block getBlock() {
        // For example, prefix "tab" with tab 2 selected looks up the component "tab2", and the
        // cast requires it to be a Block.
        String blockName = getTabBlockPrefix() + getSelectedTabIndex();
        return (Block) getPage().getComponent(blockName);
    }

    public void selectTab(IRequestCycle cycle) {
        // The first service parameter must be an Integer tab index, or the cast fails.
        int selected = (Integer) cycle.getServiceParameters()[0];
        setSelectedTabIndex(selected);
    }

    public void setSelectedTab(final SelectableTab<?> tab) {
        setSelectedTabIndex(tab.getTabIndex());
    }
}
