package sa.zallarex.model;

/**
 * One intake to take: the medication, its intake log and the note of the last intake taken.
 */
public class TakeMedication {
    private Medication medication;
    private IntakeLog intakeLog;
    private String lastIntakeNote;

    public TakeMedication(Medication medication, IntakeLog intakeLog, String lastIntakeNote) {
        this.medication = medication;
        this.intakeLog = intakeLog;
        this.lastIntakeNote = lastIntakeNote != null ? lastIntakeNote : "";
    }

    public Medication getMedication() {
        return medication;
    }

    public IntakeLog getIntakeLog() {
        return intakeLog;
    }

    public String getLastIntakeNote() {
        return lastIntakeNote;
    }
}
