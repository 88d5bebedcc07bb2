/*
 * Holds one change to a medication's stock: when it happened, its kind, the amount, the
 * medication's id and a best-before date. The no-argument constructor leaves both dates null and
 * the numbers 0 for the setters to fill, while the full one sets every field. The id and
 * best-before date can only be set through the full constructor.
 */
package sa.zallarex.model;

import java.util.Date;

/**
 * A change of a medication's stock. Mutation type: 1 first stock, 2 refill, 3 an intake taken,
 * 4 a manual correction. The stock level is the sum of the amounts.
 */
public class StockLog {
    private long id;
    private Date time;
    private int mutationType;
    /**
     * Added as it stands into the medication's stock level, so changing it changes that level.
     */
    private float amount;
    private long medicationId;
    private Date bestBefore;

    public StockLog() {
    }

    public StockLog(long id, Date time, int mutationType, float amount, long medicationId, Date bestBefore) {
        this.id = id;
        this.time = time;
        this.mutationType = mutationType;
        this.amount = amount;
        this.medicationId = medicationId;
        this.bestBefore = bestBefore;
    }

    public long getId() {
        return id;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public int getMutationType() {
        return mutationType;
    }

    public void setMutationType(int mutationType) {
        this.mutationType = mutationType;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public long getMedicationId() {
        return medicationId;
    }

    public void setMedicationId(long medicationId) {
        this.medicationId = medicationId;
    }

    public Date getBestBefore() {
        return bestBefore;
    }
}
