/*
 * A mutable record of how one scheduled intake of a medication turned out, tied by id to the
 * medication, the intake and a stock log. The full constructor sets every field. The short one is
 * for a log without an id yet: it gives id -1, a taken time of Date(0) and no remark. After
 * construction only the id, status, taken time, rescheduled time, remark and stock log id can
 * change; the medication, intake, scheduled time and dosage stay as constructed.
 */
package sa.zallarex.model;

import java.util.Date;

/**
 * What became of one scheduled intake. Status: -1 not yet handled, 0 pending or rescheduled,
 * 1 taken, 2 skipped, 3 missed. A taken time of 0 means not taken, as the database stores it.
 */
public class IntakeLog {
    /**
     * Holds -1 for a log built with the short constructor until setId replaces it.
     */
    private long id;
    private long medicationId;
    private long intakeId;
    private int status;
    private Date takenTime;
    private Date scheduledTakenTime;
    /**
     * Kept apart from scheduledTakenTime, which has no setter, so the original schedule stays
     * known after a reschedule.
     */
    private Date rescheduledTakenTime;
    private float dosage;
    private String remark;
    private long stockLogId;

    public IntakeLog(long id, long medicationId, long intakeId, int status, Date takenTime, Date scheduledTakenTime,
                     Date rescheduledTakenTime, float dosage, String remark, long stockLogId) {
        this.id = id;
        this.medicationId = medicationId;
        this.intakeId = intakeId;
        this.status = status;
        this.takenTime = takenTime;
        this.scheduledTakenTime = scheduledTakenTime;
        this.rescheduledTakenTime = rescheduledTakenTime;
        this.dosage = dosage;
        this.remark = remark;
        this.stockLogId = stockLogId;
    }

    public IntakeLog(long medicationId, long intakeId, int status, Date scheduledTakenTime,
                     Date rescheduledTakenTime, float dosage, long stockLogId) {
        // Date(0) is the epoch, which the class rule reads as not taken.
        this(-1, medicationId, intakeId, status, new Date(0), scheduledTakenTime, rescheduledTakenTime, dosage, null, stockLogId);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getMedicationId() {
        return medicationId;
    }

    public long getIntakeId() {
        return intakeId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getTakenTime() {
        return takenTime;
    }

    public void setTakenTime(Date takenTime) {
        this.takenTime = takenTime;
    }

    public Date getScheduledTakenTime() {
        return scheduledTakenTime;
    }

    public Date getRescheduledTakenTime() {
        return rescheduledTakenTime;
    }

    public void setRescheduledTakenTime(Date rescheduledTakenTime) {
        this.rescheduledTakenTime = rescheduledTakenTime;
    }

    public float getDosage() {
        return dosage;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public long getStockLogId() {
        return stockLogId;
    }

    public void setStockLogId(long stockLogId) {
        this.stockLogId = stockLogId;
    }
}
