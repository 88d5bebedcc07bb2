/*
 * Value holder for one heart rate reading: an id, beats per minute, a date and a comment, set only
 * in the constructors and read through getters.
 */
package sa.zallarex.model;

import java.util.Date;

/**
 * A stored heart rate reading in beats per minute.
 */
public class Heartrate {
    private long id;
    private int value;
    private Date date;
    private String comment;

    public Heartrate(long id, int value, Date date, String comment) {
        this.id = id;
        this.value = value;
        this.date = date;
        this.comment = comment;
    }

    /**
     * Sets the id to -1. The other constructor takes an explicit id.
     */
    public Heartrate(int value, Date date, String comment) {
        this(-1, value, date, comment);
    }

    public long getId() {
        return id;
    }

    public int getValue() {
        return value;
    }

    public Date getDate() {
        return date;
    }

    public String getComment() {
        return comment;
    }
}
