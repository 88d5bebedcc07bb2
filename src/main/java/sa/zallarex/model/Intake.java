/*
 * Holds one intake of a medication: its time of day, dosage and owning medication id. compareTo
 * sorts intakes by minutes after midnight.
 */
package sa.zallarex.model;

/**
 * A daily intake moment of a medication, ordered by its time of day.
 */
public class Intake implements Comparable<Intake> {
    private long id;
    private int hour;
    private int minute;
    private float dosage;
    private long medicationId;

    public Intake(long id, int hour, int minute, float dosage, long medicationId) {
        this.id = id;
        this.hour = hour;
        this.minute = minute;
        this.dosage = dosage;
        this.medicationId = medicationId;
    }

    /**
     * Builds an intake whose id and medication id are both -1. setMedicationId can attach it to a
     * medication later.
     */
    public Intake(int hour, int minute, float dosage) {
        this(-1, hour, minute, dosage, -1);
    }

    public long getId() {
        return id;
    }

    /**
     * The hour and minute are returned boxed as Integer.
     */
    public Integer getHour() {
        return hour;
    }

    public Integer getMinute() {
        return minute;
    }

    public float getDosage() {
        return dosage;
    }

    public long getMedicationId() {
        return medicationId;
    }

    public void setMedicationId(long medicationId) {
        this.medicationId = medicationId;
    }

    @Override
    public int compareTo(Intake another) {
        // Compares minutes since midnight. 08:30 gives 510 and 09:00 gives 540, so the result is
        // -30 and 08:30 sorts first. Two intakes at the same time compare as 0 whatever their
        // dosage.
        return (hour * 60 + minute) - (another.hour * 60 + another.minute);
    }
}
