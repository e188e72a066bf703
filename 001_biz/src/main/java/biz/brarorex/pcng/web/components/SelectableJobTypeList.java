package biz.brarorex.pcng.web.components;

import com.papercut.server.lang.PrintJobType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.form.IPropertySelectionModel;

/**
 * This component is used by any screens that have a list of job types where the user can select several.
 */
public abstract class SelectableJobTypeList extends BaseComponent {

    // PARAMETERS *********************************************************************************

    /**
     * The model for the select component. The options of this model
     * are job types.
     *
     * @return the model for the list.
     */
    public abstract IPropertySelectionModel getModel();

    /**
     * List of job types that are selected
     *
     * @return the job types that are selected.
     */
    public abstract List<PrintJobType> getSelected();

    /**
     * The selected job type values written by the component
     *
     * @param selected the items that are selected.
     */
    public abstract void setSelected(List<PrintJobType> selected);

    /**
     * Flag to show whether a "select all" checkbox will be shown so
     * that all the contents of the list can be selected at once.
     *
     * @return true if the checkbox should be shown, false otherwise.
     */
    public abstract boolean isShowSelectAll();

    // TRANSIENT PROPERTIES ***********************************************************************

    /**
     * The job type selections as booleans. Each value corresponding to a job type in the model is true if that job type
     * is selected.
     */
    public abstract Map<PrintJobType, Boolean> getJobTypeSelections();

    public abstract void setJobTypeSelections(Map<PrintJobType, Boolean> selections);

    // METHODS ********************************************************************************

    /**
     * @inheritDoc
     */
    @Override
    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
        // The map is built before the body renders so the checkboxes can bind to it; on rewind the
        // ticked states are read back afterwards.
        makeJobTypeSelections();
        super.renderComponent(writer, cycle);
        if (cycle.isRewinding()) {
            populateSelectedJobTypes();
        }
    }

    /**
     * Creates the initial job type selections.
     */
    private void makeJobTypeSelections() {
        Map<PrintJobType, Boolean> jobTypeSelections = new HashMap<>(getModel().getOptionCount());
        for (int i = 0; i < getModel().getOptionCount(); i++) {
            getModel().getOptionCount();
            getModel().getOption(i);
            getModel();
            PrintJobType jobType = (PrintJobType) getModel().getOption(i);
            boolean selected = false;
            // When nothing is selected (null), no entries are added and the map stays empty, so a
            // rewind then sets an empty selection.
            if (getSelected() != null) {
                for (PrintJobType g : getSelected()) {
                    // Matching uses equals, and the map uses PrintJobType as a hash key, so equals
                    // and hashCode must agree.
                    if (g.equals(jobType)) {
                        selected = true;
                        break;
                    }
                }
                jobTypeSelections.put(jobType, Boolean.valueOf(selected));
            }
        }
        setJobTypeSelections(jobTypeSelections);
    }

    /**
     * Populates the selected job types when rewinding.
     */
    private void populateSelectedJobTypes() {
        List<PrintJobType> selectedJobTypes = new ArrayList<>();
        for (Map.Entry<PrintJobType, Boolean> e : getJobTypeSelections().entrySet()) {
            if (e.getValue().booleanValue()) {
                selectedJobTypes.add(e.getKey());
            }
        }
        setSelected(selectedJobTypes);
    }

    /**
     * Returns the list of job types
     *
     * @return list of job types
     */
    public List<PrintJobType> getJobTypes() {
        List<PrintJobType> jobTypes;
        jobTypes = new ArrayList<>(getModel().getOptionCount());
        // Keeps the model's option order.
        for (int i = 0; i < getModel().getOptionCount(); i++) {
            jobTypes.add((PrintJobType) getModel().getOption(i));
        }
        return jobTypes;
    }

    /**
     * Formats job type name for component use
     * @param jobType job type to format
     * @return job type name in system display format
     */
    public String formatJobTypeName(PrintJobType jobType) {
        return jobType.getLocalizedName(getPage().getLocale());
    }
}
