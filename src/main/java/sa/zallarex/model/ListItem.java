package sa.zallarex.model;

/**
 * A drawer row that opens a screen.
 */
public class ListItem implements Item {
    private String title;

    public ListItem(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
