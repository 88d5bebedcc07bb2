package sa.zallarex.model;

/**
 * A drawer row that titles a group of items and can't be clicked.
 */
public class Header implements Item {
    private String title;

    public Header(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
