/*
 * Holds four independently settable values (an id, two data strings and a type string) as a plain
 * mutable bean whose getters return exactly what the matching setters last stored.
 */
package biz.brarorex.pcng.domain.scanaction;

public class ScanActionListCmd {
    /**
     * Every field starts null and no setter validates or links fields, so callers must handle null
     * and keep the values consistent themselves.
     */
    private Long viewAsId;
    private String viewAsData;
    private String viewAsDataHidden;
    private String viewAsType;

    public Long getViewAsId() {
        return viewAsId;
    }

    public void setViewAsId(Long viewAsId) {
        this.viewAsId = viewAsId;
    }

    public String getViewAsData() {
        return viewAsData;
    }

    public void setViewAsData(String viewAsData) {
        this.viewAsData = viewAsData;
    }

    public String getViewAsDataHidden() {
        return viewAsDataHidden;
    }

    public void setViewAsDataHidden(String viewAsDataHidden) {
        this.viewAsDataHidden = viewAsDataHidden;
    }

    public String getViewAsType() {
        return viewAsType;
    }

    public void setViewAsType(String viewAsType) {
        this.viewAsType = viewAsType;
    }
}
