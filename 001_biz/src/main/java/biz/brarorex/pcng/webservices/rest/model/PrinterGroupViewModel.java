package biz.brarorex.pcng.webservices.rest.model;

/**
 * A printer group as listed to the admin web interface.
 */
public class PrinterGroupViewModel {

    private final long id;
    private final String name;

    public PrinterGroupViewModel(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    /**
     * @return the group's display name
     */
    public String getName() {
        return name;
    }
}
