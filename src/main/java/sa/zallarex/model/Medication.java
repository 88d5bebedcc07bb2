/*
 * A mutable bean for one medication's name, dosage, schedule, appearance and stock reminder
 * settings. It also holds three values the constructors never set (last intake, next intake and
 * stock level), which callers fill in through setters. The no-argument constructor starts from
 * defaults for the setters to fill, while the full constructor sets every stored field. compareTo
 * reads only the next intake, so until setNextIntake is called every medication compares equal to
 * every other.
 */
package sa.zallarex.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A medication with its schedule and stock settings. The last intake, next intake and stock level
 * are not stored: MedicationFragment works them out for the list. Ordered by next intake, soonest
 * first; a next intake of time 0 (none) comes last.
 */
public class Medication implements Comparable<Medication> {
    private long id;
    private String medicineName;
    private String instructions;
    /**
     * Defaults for the no-argument constructor; the full constructor overwrites each of them.
     */
    private float dosage = 1;
    private int dosageUnit = 0;
    private Date startDate = null;
    private int cureLength = 0;
    private int intakeInterval = -1;
    /**
     * False after the no-argument constructor until setIsActive is called.
     */
    private boolean isActive;
    private boolean showPreviousNote;
    /**
     * The full constructor keeps the caller's list itself, not a copy, and getIntakes returns that
     * same list, so edits through either reach this object.
     */
    private List<Intake> intakes = new ArrayList<>();
    private int medicineShape;
    private int medicineColor;
    private float stockReminderLevel = -1;

    /**
     * Null, null and 0 until their setters are called; neither constructor sets them.
     */
    private Date lastIntake;
    private Date nextIntake;
    private float stockLevel;

    public Medication() {
    }

    public Medication(long id, String medicineName, String instructions, float dosage, int dosageUnit,
                      Date startDate, int cureLength, int intakeInterval, boolean isActive,
                      boolean showPreviousNote, List<Intake> intakes, int medicineShape, int medicineColor,
                      float stockReminderLevel) {
        this.id = id;
        this.medicineName = medicineName;
        this.instructions = instructions;
        this.dosage = dosage;
        this.dosageUnit = dosageUnit;
        this.startDate = startDate;
        this.cureLength = cureLength;
        this.intakeInterval = intakeInterval;
        this.isActive = isActive;
        this.showPreviousNote = showPreviousNote;
        this.intakes = intakes;
        this.medicineShape = medicineShape;
        this.medicineColor = medicineColor;
        this.stockReminderLevel = stockReminderLevel;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMedicineName() {
        return medicineName;
    }

    public void setMedicineName(String medicineName) {
        this.medicineName = medicineName;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public float getDosage() {
        return dosage;
    }

    public void setDosage(float dosage) {
        this.dosage = dosage;
    }

    public int getDosageUnit() {
        return dosageUnit;
    }

    public void setDosageUnit(int dosageUnit) {
        this.dosageUnit = dosageUnit;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public int getCureLength() {
        return cureLength;
    }

    public void setCureLength(int cureLength) {
        this.cureLength = cureLength;
    }

    public int getIntakeInterval() {
        return intakeInterval;
    }

    public void setIntakeInterval(int intakeInterval) {
        this.intakeInterval = intakeInterval;
    }

    public boolean isIsActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean isShowPreviousNote() {
        return showPreviousNote;
    }

    public void setShowPreviousNote(boolean showPreviousNote) {
        this.showPreviousNote = showPreviousNote;
    }

    public List<Intake> getIntakes() {
        return intakes;
    }

    public int getMedicineShape() {
        return medicineShape;
    }

    public void setMedicineShape(int medicineShape) {
        this.medicineShape = medicineShape;
    }

    public int getMedicineColor() {
        return medicineColor;
    }

    public void setMedicineColor(int medicineColor) {
        this.medicineColor = medicineColor;
    }

    public float getStockReminderLevel() {
        return stockReminderLevel;
    }

    public void setStockReminderLevel(float stockReminderLevel) {
        this.stockReminderLevel = stockReminderLevel;
    }

    public Date getLastIntake() {
        return lastIntake;
    }

    public void setLastIntake(Date lastIntake) {
        this.lastIntake = lastIntake;
    }

    public Date getNextIntake() {
        return nextIntake;
    }

    public void setNextIntake(Date nextIntake) {
        this.nextIntake = nextIntake;
    }

    public float getStockLevel() {
        return stockLevel;
    }

    public void setStockLevel(float stockLevel) {
        this.stockLevel = stockLevel;
    }

    @Override
    public int compareTo(Medication another) {
        // A missing next intake, null or at time 0, becomes Long.MAX_VALUE so it sorts after every
        // real time; two medications without one compare equal.
        long mine = nextIntake != null && nextIntake.getTime() != 0 ? nextIntake.getTime() : Long.MAX_VALUE;
        long theirs = another.nextIntake != null && another.nextIntake.getTime() != 0 ? another.nextIntake.getTime() : Long.MAX_VALUE;
        // Compares rather than subtracts, since a difference taken with Long.MAX_VALUE could
        // overflow and flip the sign. Example: next intakes at 1,000 and 5,000 ms give -1, and
        // 1,000 against none also gives -1.
        return mine < theirs ? -1 : (mine == theirs ? 0 : 1);
    }
}
