/*
 * Supplies fixed paths for one extra stylesheet and one extra script, each returned as an
 * immutable single-element list.
 */
package biz.brarorex.pcng.component.web;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class UIStyle {

    public List<String> additionalStyleSheetPaths() {
        return Collections.singletonList("/css/refresh.css");
    }

    public List<String> additionalScriptPaths() {
        return Collections.singletonList("/js/refresh.js");
    }
}
