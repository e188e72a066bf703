package biz.brarorex.pcng.web.components;

import java.util.List;

/**
 * Tapestry's string selection model (each option is its own value and label), also made from a
 * list.
 */
public class StringPropertySelectionModel extends org.apache.tapestry.form.StringPropertySelectionModel {

    public StringPropertySelectionModel(String[] options) {
        super(options);
    }

    public StringPropertySelectionModel(List<String> options) {
        super(options.toArray(new String[0]));
    }
}
