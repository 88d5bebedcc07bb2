package sa.zallarex.model;

/**
 * A medicine name from the country's med list, for the name suggestions.
 */
public class Med {
    private int external_id;
    private String name;

    public Med(int externalId, String name) {
        this.external_id = externalId;
        this.name = name;
    }

    public int getExternal_id() {
        return external_id;
    }

    public String getName() {
        return name;
    }
}
