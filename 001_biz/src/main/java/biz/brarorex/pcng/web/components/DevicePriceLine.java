/*
 * Edits one device price line, supplying its display label and the selection models for paper
 * size, grayscale versus colour, and duplex versus simplex.
 */
package biz.brarorex.pcng.web.components;

import com.papercut.server.lang.PaperSizeEnum;

import java.util.ArrayList;
import java.util.List;

import org.apache.tapestry.form.IPropertySelectionModel;

/**
 * Price line editor for a device
 */
public abstract class DevicePriceLine extends BaseComponent 
{
    public abstract com.papercut.server.lang.ext.device.DevicePriceLine getLine();
    
    public String getLabel() {
        return this.getMessages().format("line-label", getLine().getLineNumber() + 1);
    }

    public IPropertySelectionModel getPaperSizeModel() {
        // A new model is built per call from the paper size list with CUSTOM removed. Option
        // values are positions in that trimmed list, so translateValue parses the value back as an
        // index; a non-numeric value makes parseInt throw.
        return new IPropertySelectionModel() {
            private final List<PaperSizeEnum> _paperSizes;

            {
                _paperSizes = new ArrayList<>(PaperSizeEnum.getEnumList());
                _paperSizes.remove(PaperSizeEnum.CUSTOM);
            }

            public String getLabel(int index) {
                return _paperSizes.get(index).getDisplayName();
            }

            public Object getOption(int index) {
                return _paperSizes.get(index);
            }

            public int getOptionCount() {
                return _paperSizes.size();
            }

            public String getValue(int index) {
                return String.valueOf(index);
            }

            public Object translateValue(String value) {
                return _paperSizes.get(Integer.parseInt(value));
            }
        };
    }

    public IPropertySelectionModel getGrayscaleModel() {
        return new BooleanPropertySelectionModel(getMessages().getMessage("grayscale"), getMessages().getMessage("color"));
    }

    public IPropertySelectionModel getDuplexModel() {
        return new BooleanPropertySelectionModel(getMessages().getMessage("duplex"), getMessages().getMessage("simplex"));
    }

    /**
     * A two-option model where index 0 is true with value "Y" and index 1 is false with value "N".
     * The default labels are always replaced by the constructor arguments.
     */
    public static class BooleanPropertySelectionModel implements IPropertySelectionModel
    {
        private String _trueLabel = "True";
        private String _falseLabel = "False";

        public BooleanPropertySelectionModel(String trueLabel, String falseLabel)
        {
            _trueLabel = trueLabel;
            _falseLabel = falseLabel;
        }        
        
        public String getLabel(int index)
        {
            return index == 0 ? _trueLabel : _falseLabel;
        }

        public Object getOption(int index)
        {
            return index == 0 ? Boolean.TRUE : Boolean.FALSE;
        }

        public int getOptionCount()
        {
            return 2;
        }

        public String getValue(int index)
        {
            return index == 0 ? "Y" : "N";
        }

        public Object translateValue(String value)
        {
            // Any value starting with "Y" counts as true, and every other value counts as false.
            return value.startsWith("Y") ? Boolean.TRUE : Boolean.FALSE;
        }
    }
}
