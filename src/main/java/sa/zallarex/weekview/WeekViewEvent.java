package sa.zallarex.weekview;

import java.util.Calendar;

/**
 * Plain holder. Color, shape, the ids and status stay 0 until set.
 */
public class WeekViewEvent {

    private long mId;

    private Calendar mStartTime;
    private Calendar mEndTime;
    private String mName;
    private int mColor;
    private int mShape;
    private long mMedicationId;
    private long mIntakeId;
    private long mIntakeLogId;
    private int mStatus;

    public WeekViewEvent() {
    }

    /**
     * Initializes the event for week view.
     * @param id The id of the event.
     * @param name Name of the event.
     * @param startYear Year when the event starts.
     * @param startMonth Month when the event starts.
     * @param startDay Day when the event starts.
     * @param startHour Hour (in 24-hour format) when the event starts.
     * @param startMinute Minute when the event starts.
     * @param endYear Year when the event ends.
     * @param endMonth Month when the event ends.
     * @param endDay Day when the event ends.
     * @param endHour Hour (in 24-hour format) when the event ends.
     * @param endMinute Minute when the event ends.
     */
    public WeekViewEvent(long id, String name, int startYear, int startMonth, int startDay, int startHour, int startMinute, int endYear, int endMonth, int endDay, int endHour, int endMinute) {
        // Months are 1-based here, so startMonth 3 becomes Calendar.MONTH 2, which is March.
        this.mId = id;
        // Seconds and milliseconds are never set, so they keep the values of the moment the event
        // was built.
        this.mStartTime = Calendar.getInstance();
        mStartTime.set(Calendar.YEAR, startYear);
        mStartTime.set(Calendar.MONTH, startMonth - 1);
        mStartTime.set(Calendar.DAY_OF_MONTH, startDay);
        mStartTime.set(Calendar.HOUR_OF_DAY, startHour);
        mStartTime.set(Calendar.MINUTE, startMinute);
        this.mEndTime = Calendar.getInstance();
        mEndTime.set(Calendar.YEAR, endYear);
        mEndTime.set(Calendar.MONTH, endMonth - 1);
        mEndTime.set(Calendar.DAY_OF_MONTH, endDay);
        mEndTime.set(Calendar.HOUR_OF_DAY, endHour);
        mEndTime.set(Calendar.MINUTE, endMinute);
        // Color, shape, medication, intake, log ids and status are left at 0.
        this.mName = name;
    }

    /**
     * @param id The id of the event.
     * @param startTime The time when the event starts.
     * @param endTime The time when the event ends.
     */
    public WeekViewEvent(long id, Calendar startTime, Calendar endTime) {
        // The calendars are kept by reference, so changing them later moves this event. The name
        // stays null.
        this.mId = id;
        this.mStartTime = startTime;
        this.mEndTime = endTime;
    }

    public Calendar getStartTime() {
        // Returns the stored instance, so changes made by callers alter the event.
        return this.mStartTime;
    }

    public void setStartTime(Calendar startTime) {
        this.mStartTime = startTime;
    }

    public Calendar getEndTime() {
        return this.mEndTime;
    }

    public void setEndTime(Calendar endTime) {
        this.mEndTime = endTime;
    }

    public String getName() {
        return this.mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public int getColor() {
        return this.mColor;
    }

    /**
     * Set the color of the event.
     * @param color The color of the event.
     */
    public void setColor(int color) {
        this.mColor = color;
    }

    public int getShape() {
        return mShape;
    }

    public void setShape(int mShape) {
        this.mShape = mShape;
    }

    public long getMedicationId() {
        return mMedicationId;
    }

    public void setMedicationId(long mMedicationId) {
        this.mMedicationId = mMedicationId;
    }

    public long getIntakeId() {
        return mIntakeId;
    }

    public void setIntakeId(long mIntakeId) {
        this.mIntakeId = mIntakeId;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    public long getIntakeLogId() {
        return mIntakeLogId;
    }

    public void setIntakeLogId(long mIntakeLogId) {
        this.mIntakeLogId = mIntakeLogId;
    }

    public long getId(){
        return mId;
    }

    public void setId(long Id){this.mId = Id;}
}
