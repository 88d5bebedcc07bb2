package sa.zallarex.model;

/**
 * A row of the left drawer: a Header or a ListItem.
 */
public interface Item {
    String getTitle();
}
