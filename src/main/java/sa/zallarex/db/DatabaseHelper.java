/*
 * Stores the medication-tracking data in one SQLite database with seven tables: pharmacies, a
 * searchable medicine name list, medications with their daily intake times, per-dose intake log
 * entries, stock movements and heart-rate readings. Most data methods open the database through
 * the helper, run a single insert, update, delete or query, map rows to or from model objects, and
 * close the database before returning, so no connection is kept between calls. Times are stored as
 * epoch milliseconds in INTEGER columns and read back as Date objects; 0 marks an absent taken,
 * rescheduled or best-before time. The class also schedules and cancels AlarmManager alarms that
 * start AlarmService, either repeating for an intake or one-shot for a single intake log entry,
 * keyed by a URI built from the row id. Composite methods such as getMedication, deleteMedication
 * and getOrCreateIntakeLog call other methods here, and each of those closes the database itself.
 */
package sa.zallarex.db;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import sa.zallarex.alarm.AlarmService;
import sa.zallarex.model.Heartrate;
import sa.zallarex.model.Intake;
import sa.zallarex.model.IntakeLog;
import sa.zallarex.model.Med;
import sa.zallarex.model.Medication;
import sa.zallarex.model.Pharmacy;
import sa.zallarex.model.StockLog;
import sa.zallarex.util.Utils;

/**
 * Extends SQLiteOpenHelper, so Android runs onCreate the first time the database file is opened
 * and onUpgrade when the stored version is lower than the one passed to the constructor.
 */
public class DatabaseHelper extends SQLiteOpenHelper {


    // Logcat tag
    private static final String LOG = "DatabaseHelper";

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "nancy.db";

    // Table Names
    public static final String TABLE_MED = "med";
    /**
     * These table names are part of the on-disk schema. onCreate only runs for a new file, so
     * changing a name here leaves existing installs with the old table unless the version number
     * is raised, which triggers the drop-and-recreate in onUpgrade.
     */
    private static final String TABLE_MEDICATION = "medication";
    private static final String TABLE_INTAKE = "intake";
    private static final String TABLE_INTAKE_LOG ="intake_log";
    private static final String TABLE_STOCK_LOG = "stock_log";
    private static final String TABLE_HEARTRATE = "heartrate";
    /**
     * Public, as are TABLE_MED and the pharmacy and med column keys, so other classes can refer to
     * these tables and columns by name. No method in this class inserts into the pharmacy table;
     * getPharmacyList only reads it.
     */
    public static final String TABLE_PHARMACY = "pharmacy";

    // Common column names
    private static final String KEY_ID = "id";

    //Pharmacy Table - column names
    public static final String KEY_PHARMACY_NAME = "name";
    /**
     * The street number is stored as TEXT, like the postal code, so values are kept exactly as
     * written and are not parsed as numbers.
     */
    public static final String KEY_PHARMACY_STREET_NAME = "street_name";
    public static final String KEY_PHARMACY_STREET_NUMBER = "street_number";
    public static final String KEY_PHARMACY_POSTAL_CODE = "postal_code";
    public static final String KEY_PHARMACY_CITY = "city";
    /**
     * Latitude and longitude are REAL columns. getPharmacyList reads them back as doubles and
     * combines them into one LatLng.
     */
    public static final String KEY_PHARMACY_LATITUDE = "latitude";
    public static final String KEY_PHARMACY_LONGITUDE = "longitude";

    //Med Table - column names
    public static final String KEY_MED_EXTERNAL_ID = "external_id";
    /**
     * Uses the same column string "name" as KEY_PHARMACY_NAME. That causes no clash because the
     * two belong to different tables. read() searches this column with LIKE and sorts by it.
     */
    public static final String KEY_MED_NAME = "name";

    // Medication Table - column names
    private static final String KEY_MEDICATION_MEDICINE_NAME = "medicine_name";
    /**
     * Medication columns. The intake times are not stored here; they live as separate rows in the
     * intake table, linked back through medication_id.
     */
    private static final String KEY_MEDICATION_INSTRUCTIONS = "instructions";
    private static final String KEY_MEDICATION_DOSAGE = "dosage";
    private static final String KEY_MEDICATION_DOSAGE_UNITS = "dosage_units";
    /**
     * Holds Date.getTime() epoch milliseconds. getMedication and getActiveMedicationList turn it
     * back into a Date.
     */
    private static final String KEY_MEDICATION_START_DATE = "start_date";
    private static final String KEY_MEDICATION_CURE_LENGTH = "cure_length";
    private static final String KEY_MEDICATION_INTAKE_INTERVAL = "intake_interval";
    /**
     * Written from a boolean, so SQLite stores it as 1 or 0. getActiveMedicationList selects rows
     * only where it equals exactly 1. getMedication treats any value above 0 as active.
     */
    private static final String KEY_MEDICATION_IS_ACTIVE = "is_active";
    private static final String KEY_MEDICATION_SHOW_PREVIOUS_NOTE = "show_previous_note";
    /**
     * Shape and color are plain ints supplied by the caller and returned unchanged. This class
     * does not interpret them.
     */
    private static final String KEY_MEDICATION_SHAPE_RESOURCE = "shape";
    private static final String KEY_MEDICATION_COLOR_RESOURCE = "color";
    /**
     * Stored as REAL and read with getFloat. This class stores it but never compares it with the
     * value from getStockCountMedication.
     */
    private static final String KEY_MEDICATION_STOCK_REMINDER_LEVEL = "stock_reminder_level";

    // Intake Table - column names
    private static final String KEY_INTAKE_MEDICATION_ID = "medication_id";
    /**
     * An intake is a time of day stored as separate hour and minute integers, with no date. Its
     * alarm repeats from a start time passed separately to createIntakeAlarm.
     */
    private static final String KEY_INTAKE_HOUR = "hour";
    private static final String KEY_INTAKE_MINUTE = "minute";
    /**
     * Same column name "dosage" as in the medication table. Each table keeps its own copy, so
     * changing a medication's dosage does not update its intakes.
     */
    private static final String KEY_INTAKE_DOSAGE = "dosage";

    // IntakeLog Table - column names
    private static final String KEY_INTAKE_LOG_MEDICATION_ID = "medication_id";
    /**
     * Each intake log row records one dose occurrence for a medication and intake. Other tables
     * refer to its row id in alarms only, through the intake_log URI.
     */
    private static final String KEY_INTAKE_LOG_INTAKE_ID = "intake_id";
    /**
     * Status is a plain int. The queries here give meaning to particular values: 1 is paired with
     * a taken time in getNearestIntakeLog, 0 with upcoming or scheduled times, and -1, 0 and 3 are
     * grouped in getIntakeLogsTodayMissedOrEmpty.
     */
    private static final String KEY_INTAKE_LOG_STATUS = "status";
    /**
     * createIntakeLog writes 0 here when the taken time is null. Readers turn 0 into a Date at the
     * epoch rather than null, and getNearestIntakeLog tests for 0 to detect a missing taken time.
     */
    private static final String KEY_INTAKE_LOG_TAKEN_TIME = "taken_time";
    /**
     * getOrCreateIntakeLog matches this column exactly, together with the medication and intake
     * ids, to find an existing entry for the same dose.
     */
    private static final String KEY_INTAKE_LOG_SCHEDULED_TAKEN_TIME = "scheduled_taken_time";
    /**
     * Range queries, today's filters and the one-shot alarm time all use this column rather than
     * the scheduled time, so moving a dose means changing this value.
     */
    private static final String KEY_INTAKE_LOG_RESCHEDULED_TAKEN_TIME = "rescheduled_taken_time";
    private static final String KEY_INTAKE_LOG_DOSAGE = "dosage";
    private static final String KEY_INTAKE_LOG_REMARK = "remark";

    /**
     * Holds a stock_log row id. No query in this class joins on it; it is only stored and read
     * back.
     */
    private static final String KEY_INTAKE_LOG_STOCK_LOG_ID = "stock_log_id";


    // StockLog Table - column names
    private static final String KEY_STOCK_LOG_TIME = "time";
    /**
     * An int mutation type stored as is. getStockCountMedication does not consult it when summing.
     */
    private static final String KEY_STOCK_LOG_MUTATION_TYPE = "type";
    /**
     * The stock level is the plain sum of this column for a medication, so a removal only lowers
     * the total if it is stored as a negative amount.
     */
    private static final String KEY_STOCK_LOG_AMOUNT = "amount";
    private static final String KEY_STOCK_LOG_MEDICATION_ID = "medication_id";
    /**
     * 0 when no best-before date is given. getStockLog and getStockLogMedication return that as a
     * Date at the epoch, not null.
     */
    private static final String KEY_STOCK_LOG_BEST_BEFORE = "best_before";

    // Heartrate Table - column names
    private static final String KEY_HEARTRATE_VALUE = "value";
    /**
     * Epoch milliseconds of the reading, written from Date.getTime().
     */
    private static final String KEY_HEARTRATE_DATE = "date";
    private static final String KEY_HEARTRATE_COMMENT = "comment";


    // Pharmacy Table create statement
    private static final String CREATE_TABLE_PHARMACY = "CREATE TABLE "
            + TABLE_PHARMACY + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_PHARMACY_NAME + " TEXT,"
            + KEY_PHARMACY_STREET_NAME + " TEXT," + KEY_PHARMACY_STREET_NUMBER + " TEXT,"
            + KEY_PHARMACY_POSTAL_CODE + " TEXT," + KEY_PHARMACY_CITY + " TEXT,"
            + KEY_PHARMACY_LATITUDE + " REAL," + KEY_PHARMACY_LONGITUDE + " REAL" + ")";

    // Med Table create statement
    private static final String CREATE_TABLE_MED = "CREATE TABLE "
            + TABLE_MED + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_MED_EXTERNAL_ID + " INTEGER,"
            + KEY_MED_NAME + " TEXT" +")";

    // Medication table create statement
    private static final String CREATE_TABLE_MEDICATION = "CREATE TABLE "
            + TABLE_MEDICATION + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_MEDICATION_MEDICINE_NAME + " TEXT,"
            + KEY_MEDICATION_INSTRUCTIONS + " TEXT," + KEY_MEDICATION_DOSAGE + " REAL,"
            + KEY_MEDICATION_DOSAGE_UNITS + " INTEGER," + KEY_MEDICATION_START_DATE + " INTEGER,"
            + KEY_MEDICATION_CURE_LENGTH + " INTEGER," + KEY_MEDICATION_INTAKE_INTERVAL + " INTEGER,"
            + KEY_MEDICATION_IS_ACTIVE + " INTEGER," + KEY_MEDICATION_SHOW_PREVIOUS_NOTE + " INTEGER,"
            + KEY_MEDICATION_SHAPE_RESOURCE + " INTEGER," + KEY_MEDICATION_COLOR_RESOURCE + " INTEGER,"
            + KEY_MEDICATION_STOCK_REMINDER_LEVEL + " REAL" + ")";

    // Intake table create statement
    private static final String CREATE_TABLE_INTAKE = "CREATE TABLE "
            + TABLE_INTAKE + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_INTAKE_HOUR + " INTEGER,"
            + KEY_INTAKE_MINUTE + " INTEGER," + KEY_INTAKE_DOSAGE + " REAL,"
            + KEY_INTAKE_MEDICATION_ID + " INTEGER" + ")";

    // IntakeLog table create statement
    private static final String CREATE_TABLE_INTAKE_LOG = "CREATE TABLE "
            + TABLE_INTAKE_LOG + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_INTAKE_LOG_MEDICATION_ID + " INTEGER,"
            + KEY_INTAKE_LOG_INTAKE_ID + " INTEGER," + KEY_INTAKE_LOG_STATUS + " INTEGER,"
            + KEY_INTAKE_LOG_TAKEN_TIME + " INTEGER,"+ KEY_INTAKE_LOG_SCHEDULED_TAKEN_TIME + " INTEGER,"+ KEY_INTAKE_LOG_RESCHEDULED_TAKEN_TIME + " INTEGER,"+ KEY_INTAKE_LOG_DOSAGE + " REAL,"
            + KEY_INTAKE_LOG_REMARK + " TEXT,"
            + KEY_INTAKE_LOG_STOCK_LOG_ID + " INTEGER" + ")";

    // StockLog table create statement
    private static final String CREATE_TABLE_STOCK_LOG = "CREATE TABLE "
            + TABLE_STOCK_LOG + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_STOCK_LOG_TIME + " INTEGER,"
            + KEY_STOCK_LOG_MUTATION_TYPE + " INTEGER," + KEY_STOCK_LOG_AMOUNT + " REAL,"
            + KEY_STOCK_LOG_MEDICATION_ID + " INTEGER,"
            + KEY_STOCK_LOG_BEST_BEFORE + " INTEGER" + ")";

    // Heartrate table create statement
    private static final String CREATE_TABLE_HEARTRATE = "CREATE TABLE "
            + TABLE_HEARTRATE + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_HEARTRATE_VALUE + " INTEGER,"
            + KEY_HEARTRATE_DATE + " INTEGER,"+ KEY_HEARTRATE_COMMENT + " TEXT"+
            ")";


    /**
     * Passes a null cursor factory, so the default cursors are used. The file is not opened here;
     * it is created and opened lazily by the first getReadableDatabase or getWritableDatabase
     * call.
     */
    public DatabaseHelper(Context context)
    {
        // DATABASE_VERSION is the number compared with the stored version to decide whether
        // onUpgrade runs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs once, when the database file does not yet exist. No foreign keys are declared, so the
     * order of the CREATE statements does not matter.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_PHARMACY);
        db.execSQL(CREATE_TABLE_MED);

        db.execSQL(CREATE_TABLE_MEDICATION);
        db.execSQL(CREATE_TABLE_INTAKE);
        db.execSQL(CREATE_TABLE_INTAKE_LOG);
        db.execSQL(CREATE_TABLE_STOCK_LOG);
        db.execSQL(CREATE_TABLE_HEARTRATE);


    }

    /**
     * On any version change, every table is dropped and recreated through onCreate, so all stored
     * data is discarded. Keeping data across an upgrade would require ALTER statements here
     * instead.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHARMACY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MED);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEDICATION);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_INTAKE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_INTAKE_LOG);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STOCK_LOG);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HEARTRATE);
        onCreate(db);
    }

    // Methods for Pharmacy Table


    //Get a list of all the pharmacies:
    public List<Pharmacy> getPharmacyList()
    {
        // Returns one Pharmacy per row, in whatever order SQLite yields, since there is no ORDER
        // BY. The row id is not carried into the Pharmacy objects.
        List<Pharmacy> pharmacies = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_PHARMACY;
        Cursor c = db.rawQuery(selectQuery,null);
        // For an empty table moveToFirst returns false, so the loop is skipped and an empty list
        // is returned.
        if(c != null && c.moveToFirst())
        {
            do {
                String name = c.getString(c.getColumnIndex(KEY_PHARMACY_NAME));
                String street_name = c.getString(c.getColumnIndex(KEY_PHARMACY_STREET_NAME));
                String street_number = c.getString(c.getColumnIndex(KEY_PHARMACY_STREET_NUMBER));
                String postalCode = c.getString(c.getColumnIndex(KEY_PHARMACY_POSTAL_CODE));
                String city = c.getString(c.getColumnIndex(KEY_PHARMACY_CITY));
                double latitude = c.getDouble(c.getColumnIndex(KEY_PHARMACY_LATITUDE));
                double longitude = c.getDouble(c.getColumnIndex(KEY_PHARMACY_LONGITUDE));
                // The two REAL columns become a single LatLng, which the Pharmacy constructor
                // takes in place of separate coordinates.
                LatLng position = new LatLng(latitude, longitude);
                Pharmacy pharmacy = new Pharmacy(name, street_name, street_number, postalCode, city, position);
                pharmacies.add(pharmacy);
            } while (c.moveToNext());
        }
        // The cursor is closed before closeDB so it is released before its connection goes away.
        c.close();
        closeDB();
        return pharmacies;
    }

    /**
     * Inserts one searchable medicine name. The result is the new row id, or -1 if
     * SQLiteDatabase.insert fails.
     */
    public long createMed(Med med){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_MED_EXTERNAL_ID, med.getExternal_id());
        values.put(KEY_MED_NAME, med.getName());

        long med_id = db.insert(TABLE_MED, null, values);
        closeDB();

        return med_id;
    }

    /**
     * Performs a substring search. A searchTerm of "asp" becomes the bound argument "%asp%", which
     * matches any name containing asp. Binding keeps quotes in the term from changing the SQL, but
     * % and _ typed by the user still act as LIKE wildcards. SQLite's LIKE ignores case for ASCII
     * letters.
     */
    public List<Med> read(String searchTerm) {
        List<Med> medList = new ArrayList<Med>();

        // select query, the search term is bound as an argument
        String sql = "";
        sql += "SELECT * FROM " + TABLE_MED;
        sql += " WHERE " + KEY_MED_NAME + " LIKE ?";

        // order in ascending order by name
        sql += " ORDER BY " + KEY_MED_NAME + " ASC";

        // Opened writable although the method only reads. Unlike most methods here, it closes the
        // database with db.close() directly instead of calling closeDB.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery(sql, new String[] { "%" + searchTerm + "%" });

        // If nothing matches, the loop is skipped and an empty list is returned.
        if(c.moveToFirst()){

            do{
                int external_id = c.getInt(c.getColumnIndex(KEY_MED_EXTERNAL_ID));
                String name = c.getString(c.getColumnIndex(KEY_MED_NAME));


                // Only the external id and the name are copied into the Med. The local row id is
                // not included.
                Med med = new Med(external_id, name);
                medList.add(med);

            }while (c.moveToNext());
        }

        c.close();
        db.close();

        return medList;
    }

    // Methods for the Medication Table

    //Create a Medication.
    public long createMedication(Medication m) {
        // Writes only the medication's own columns; its Intake list is ignored. Callers must store
        // each intake separately with createIntake, using the returned id as the medication id.
        // Otherwise getMedication will load no intakes.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_MEDICATION_MEDICINE_NAME, m.getMedicineName());
        values.put(KEY_MEDICATION_INSTRUCTIONS, m.getInstructions());
        values.put(KEY_MEDICATION_DOSAGE, m.getDosage());
        values.put(KEY_MEDICATION_DOSAGE_UNITS, m.getDosageUnit());
        // The start date must not be null, because getTime() is called on it directly.
        values.put(KEY_MEDICATION_START_DATE, m.getStartDate().getTime());
        values.put(KEY_MEDICATION_CURE_LENGTH, m.getCureLength());
        values.put(KEY_MEDICATION_INTAKE_INTERVAL, m.getIntakeInterval());
        values.put(KEY_MEDICATION_IS_ACTIVE, m.isIsActive());
        values.put(KEY_MEDICATION_SHOW_PREVIOUS_NOTE, m.isShowPreviousNote());
        values.put(KEY_MEDICATION_SHAPE_RESOURCE, m.getMedicineShape());
        values.put(KEY_MEDICATION_COLOR_RESOURCE, m.getMedicineColor());
        values.put(KEY_MEDICATION_STOCK_REMINDER_LEVEL, m.getStockReminderLevel());

        // insert row
        long medication_id = db.insert(TABLE_MEDICATION, null, values);
        // The returned id is -1 if the insert fails, which callers must check before using it as a
        // foreign key.
        closeDB();
        return medication_id;
    }

    //Get a Medication by id.
    public Medication getMedication(long medication_id) {

        // Reads one medication by id and attaches its intakes. The row must exist: if it does not,
        // moveToFirst finds no row and the first getString call throws.
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_MEDICATION + " WHERE "
                + KEY_ID + " = " + medication_id;

        Cursor c = db.rawQuery(selectQuery, null);
        if (c != null)
            c.moveToFirst();

        String medicine_name = c.getString(c.getColumnIndex(KEY_MEDICATION_MEDICINE_NAME));
        String instruction = c.getString(c.getColumnIndex(KEY_MEDICATION_INSTRUCTIONS));
        float dosage = c.getFloat(c.getColumnIndex(KEY_MEDICATION_DOSAGE));
        int dosage_unit= c.getInt(c.getColumnIndex(KEY_MEDICATION_DOSAGE_UNITS));
        Date start_date = new Date(c.getLong(c.getColumnIndex(KEY_MEDICATION_START_DATE)));
        int cure_length= c.getInt(c.getColumnIndex(KEY_MEDICATION_CURE_LENGTH));
        int intake_interval= c.getInt(c.getColumnIndex(KEY_MEDICATION_INTAKE_INTERVAL));
        boolean is_active;
        // Any positive stored value counts as active, not only 1.
        if (c.getInt(c.getColumnIndex(KEY_MEDICATION_IS_ACTIVE)) > 0) {
            is_active = true;
        } else {
            is_active = false;
        }
        boolean showPreviousNote = c.getInt(c.getColumnIndex(KEY_MEDICATION_SHOW_PREVIOUS_NOTE)) > 0;
        int shape = c.getInt(c.getColumnIndex(KEY_MEDICATION_SHAPE_RESOURCE));
        int color = c.getInt(c.getColumnIndex(KEY_MEDICATION_COLOR_RESOURCE));
        float stock_reminder_level = c.getFloat(c.getColumnIndex(KEY_MEDICATION_STOCK_REMINDER_LEVEL));

        // Runs only after every column of c has been read. getMedicationIntakes opens its own
        // query and closes the database before returning.
        List<Intake> intakes = getMedicationIntakes(medication_id);
        // The intakes are loaded separately by medication id, so the Medication reflects the
        // intake table as it is now, not what was passed to createMedication.
        Medication medication = new Medication(medication_id, medicine_name, instruction,
                dosage, dosage_unit, start_date, cure_length, intake_interval, is_active, showPreviousNote, intakes, shape, color, stock_reminder_level);
        c.close();
        closeDB();
        return medication;
    }

    //Update a Medication.
    public int updateMedication(Medication m) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_MEDICATION_MEDICINE_NAME, m.getMedicineName());
        values.put(KEY_MEDICATION_INSTRUCTIONS, m.getInstructions());
        values.put(KEY_MEDICATION_DOSAGE, m.getDosage());
        values.put(KEY_MEDICATION_DOSAGE_UNITS, m.getDosageUnit());
        values.put(KEY_MEDICATION_START_DATE, m.getStartDate().getTime());
        values.put(KEY_MEDICATION_CURE_LENGTH, m.getCureLength());
        values.put(KEY_MEDICATION_INTAKE_INTERVAL, m.getIntakeInterval());
        values.put(KEY_MEDICATION_IS_ACTIVE, m.isIsActive());
        values.put(KEY_MEDICATION_SHOW_PREVIOUS_NOTE, m.isShowPreviousNote());
        values.put(KEY_MEDICATION_SHAPE_RESOURCE, m.getMedicineShape());
        values.put(KEY_MEDICATION_COLOR_RESOURCE, m.getMedicineColor());
        values.put(KEY_MEDICATION_STOCK_REMINDER_LEVEL, m.getStockReminderLevel());

        // updating row
        int rowsUpdated = db.update(TABLE_MEDICATION, values, KEY_ID + " = ?",
                new String[] { String.valueOf(m.getId()) });
        closeDB();
        return rowsUpdated;
    }

    //Delete a Medication with its Intakes and alarms; optionally also its intake and stock history.
    public void deleteMedication(Context context, Medication m, boolean isDeleteHistory) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_MEDICATION, KEY_ID + " = ?",
                new String[] { String.valueOf(m.getId()) });
        for (Intake i: m.getIntakes()){
            deleteIntake(i);
            // Cancelling needs the same intent data and action that createIntakeAlarm used, which
            // deleteIntakeAlarm rebuilds from the intake id.
            deleteIntakeAlarm(context, i.getId());
        }
        if(isDeleteHistory){
            // Passing Long.MIN_VALUE and Long.MAX_VALUE as the BETWEEN bounds matches every
            // rescheduled time, so all log entries of the medication are returned.
            List<IntakeLog> intakeLogs = getIntakeLog(m.getId(),Long.MIN_VALUE,Long.MAX_VALUE);
            for (IntakeLog l: intakeLogs) {
                deleteIntakeLog(l);
                // AlarmManager.cancel does nothing when no alarm matches, so past entries whose
                // alarm already fired are handled the same way as pending ones.
                deleteIntakelogAlarm(context, l);
            }
            List<StockLog> stockLogs = getStockLogMedication(m.getId());
            for (StockLog s: stockLogs) {
                deleteStockLog(s);
            }
        }
        // Each helper call above closes the database itself, and each later call reopens it. This
        // final closeDB leaves the database closed.
        closeDB();
    }

    //Get all active Medications.
    public List<Medication> getActiveMedicationList() {
        // Only rows with is_active exactly 1 are returned, each with its intakes loaded. That
        // means one extra intake query per active medication.
        List<Medication> medications = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_MEDICATION + " WHERE "
                + KEY_MEDICATION_IS_ACTIVE + " = 1";

        Cursor c = db.rawQuery(selectQuery,null);
       if (c != null && c.moveToFirst())
       {
           do {
               long medication_id = c.getLong(c.getColumnIndex(KEY_ID));
               String medicine_name = c.getString(c.getColumnIndex(KEY_MEDICATION_MEDICINE_NAME));
               String instruction = c.getString(c.getColumnIndex(KEY_MEDICATION_INSTRUCTIONS));
               float dosage = c.getFloat(c.getColumnIndex(KEY_MEDICATION_DOSAGE));
               int dosage_unit= c.getInt(c.getColumnIndex(KEY_MEDICATION_DOSAGE_UNITS));
               Date start_date = new Date(c.getLong(c.getColumnIndex(KEY_MEDICATION_START_DATE)));
               int cure_length= c.getInt(c.getColumnIndex(KEY_MEDICATION_CURE_LENGTH));
               int intake_interval= c.getInt(c.getColumnIndex(KEY_MEDICATION_INTAKE_INTERVAL));
               boolean is_active;
               if (c.getInt(c.getColumnIndex(KEY_MEDICATION_IS_ACTIVE)) > 0) {
                   is_active = true;
               } else {
                   is_active = false;
               }
               boolean showPreviousNote = c.getInt(c.getColumnIndex(KEY_MEDICATION_SHOW_PREVIOUS_NOTE)) > 0;
               int shape = c.getInt(c.getColumnIndex(KEY_MEDICATION_SHAPE_RESOURCE));
               int color = c.getInt(c.getColumnIndex(KEY_MEDICATION_COLOR_RESOURCE));
               float stock_reminder_level = c.getFloat(c.getColumnIndex(KEY_MEDICATION_STOCK_REMINDER_LEVEL));

               // This intake query runs while the outer cursor c is still being iterated.
               List<Intake> intakes = getMedicationIntakes(medication_id);
               Medication medication = new Medication(medication_id, medicine_name, instruction,
                       dosage, dosage_unit, start_date, cure_length, intake_interval, is_active, showPreviousNote, intakes, shape, color, stock_reminder_level);

               medications.add(medication);

           } while (c.moveToNext());
        }
        c.close();
        closeDB();
        return medications;
    }

    // Methods for Intake Table

    //Create an intake, e.g. with the time and dosage
    public long createIntake (Intake i) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_INTAKE_HOUR, i.getHour());
        values.put(KEY_INTAKE_MINUTE, i.getMinute());
        values.put(KEY_INTAKE_DOSAGE, i.getDosage());
        values.put(KEY_INTAKE_MEDICATION_ID, i.getMedicationId());

        //Insert row
        long intake_id = db.insert(TABLE_INTAKE, null, values);
        closeDB();
        return intake_id;
    }

    //Get a specific Intake.
    public Intake getIntake(long intake_id) {

        // Stays null if rawQuery returns null. Otherwise the row must exist, or the first column
        // read throws.
        Intake intake = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_INTAKE + " WHERE "
                + KEY_ID + " = " + intake_id;

        Cursor c = db.rawQuery(selectQuery, null);
        if (c != null) {
            c.moveToFirst();
            int hour = c.getInt(c.getColumnIndex(KEY_INTAKE_HOUR));
            int minute = c.getInt(c.getColumnIndex(KEY_INTAKE_MINUTE));
            float dosage = c.getFloat(c.getColumnIndex(KEY_INTAKE_DOSAGE));
            long medication_id = c.getLong(c.getColumnIndex(KEY_INTAKE_MEDICATION_ID));
            // Builds the Intake with the id that was passed in, since that id is already known
            // from the WHERE clause.
            intake = new Intake(intake_id, hour, minute, dosage, medication_id);
            c.close();
            closeDB();

        } else {
            closeDB();
        }
        return intake;
    }

    //Update a specific Intake.
    public int updateIntake (Intake i) {
        // Only hour, minute and dosage change; the medication link stays as it is. The repeating
        // alarm keeps its old time until deleteIntakeAlarm and createIntakeAlarm are called again.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_INTAKE_HOUR, i.getHour());
        values.put(KEY_INTAKE_MINUTE, i.getMinute());
        values.put(KEY_INTAKE_DOSAGE, i.getDosage());

        // updating row
        int rowsUpdated = db.update(TABLE_INTAKE, values, KEY_ID + " = ?",
                new String[] { String.valueOf(i.getId()) });
        closeDB();
        return rowsUpdated;
    }

    // Delete an Intake by ID
    public void deleteIntake (Intake i) {
        // Deletes only the row. The intake's alarm must be cancelled separately with
        // deleteIntakeAlarm, as deleteMedication does.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_INTAKE, KEY_ID + " = ?",
                new String[] { String.valueOf(i.getId()) });
        closeDB();
    }

    //Get intakes for a specific medication
    public List<Intake> getMedicationIntakes(long medication_id) {
        // Returns the intakes of one medication in no set order. The list is empty when the
        // medication has no intakes or does not exist.
        List<Intake> intakes = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT * FROM " + TABLE_INTAKE + " WHERE "
                + KEY_INTAKE_MEDICATION_ID  + " = " + medication_id;

        Cursor c = db.rawQuery(selectQuery,null);
        if (c != null && c.moveToFirst())
        {
            do {
                long intake_id = c.getLong(c.getColumnIndex(KEY_ID));
                int hour = c.getInt(c.getColumnIndex(KEY_INTAKE_HOUR));
                int minute = c.getInt(c.getColumnIndex(KEY_INTAKE_MINUTE));
                float dosage = c.getFloat(c.getColumnIndex(KEY_INTAKE_DOSAGE));

                // Uses the parameter for the medication id instead of reading the column, because
                // the WHERE clause guarantees they are equal.
                Intake intake = new Intake(intake_id, hour, minute, dosage, medication_id);
                intakes.add(intake);

            } while (c.moveToNext());
        }
        c.close();
        closeDB();
        return intakes;
    }

    //Creates an Alarm for an Intake. Choose the start and interval. In days.

    public void createIntakeAlarm (Context context, Long intake_id, Long alarmTime, int interval){
        // alarmTime is the first trigger in epoch milliseconds of wall-clock time, and interval is
        // the repeat in days. Both ids and times arrive as boxed Longs, so a null alarmTime throws
        // when it is unboxed below.
        Log.i("ALARM", "CREATE nancy://intake/" + intake_id);
        //Intent for calling the AlarmService
        Intent alarmIntent = new Intent(context, AlarmService.class);
        // The intake id goes into both the data URI and the action. Intent equality compares
        // these, so intakes with different ids get distinct PendingIntents even though all use
        // request code 0. The "intake" path also keeps them apart from intake_log alarms that
        // share the same numeric id.
        alarmIntent.setData(Uri.parse("nancy://intake/" + intake_id));
        alarmIntent.setAction(String.valueOf(intake_id));

        //Intent hands over Intent Alarmservice
        PendingIntent displayIntent = PendingIntent.getService(context, 0, alarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The L on 1000L makes the product a long. For example, an interval of 25 gives 86,400,000
        // × 25 = 2,160,000,000 ms, which would overflow an int. RTC_WAKEUP wakes the device when
        // the alarm fires.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime , 24 * 60 * 60 * 1000L * interval, displayIntent);
    }

    //Deletes the Alarm for an Intake.

    public void deleteIntakeAlarm (Context context, Long intake_id){
        // Rebuilds exactly the intent from createIntakeAlarm so that the PendingIntent matches and
        // cancel removes that intake's repeating alarm.
        Log.i("ALARM", "DELETE nancy://intake/" + intake_id);
        //Intent for calling the AlarmService
        Intent alarmIntent = new Intent(context, AlarmService.class);
        alarmIntent.setData(Uri.parse("nancy://intake/" + intake_id));
        alarmIntent.setAction(String.valueOf(intake_id));

        //Intent hands over Intent Alarmservice
        PendingIntent displayIntent = PendingIntent.getService(context, 0, alarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(displayIntent);
    }

    // Methods for Intake_Log Table

            public long createIntakeLog (IntakeLog intakeLog) {
        // A null taken or rescheduled time is stored as 0, but the scheduled time must not be
        // null. The returned row id is what the intake_log alarm methods put into their URI.
        Log.i("Create IntakeLog","CreateLog");
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_INTAKE_LOG_MEDICATION_ID, intakeLog.getMedicationId());
        values.put(KEY_INTAKE_LOG_INTAKE_ID, intakeLog.getIntakeId());
        values.put(KEY_INTAKE_LOG_STATUS, intakeLog.getStatus());
        values.put(KEY_INTAKE_LOG_TAKEN_TIME, intakeLog.getTakenTime() != null? intakeLog.getTakenTime().getTime() : 0);
        values.put(KEY_INTAKE_LOG_SCHEDULED_TAKEN_TIME, intakeLog.getScheduledTakenTime().getTime());
        values.put(KEY_INTAKE_LOG_RESCHEDULED_TAKEN_TIME, intakeLog.getRescheduledTakenTime() != null? intakeLog.getRescheduledTakenTime().getTime() : 0);
        values.put(KEY_INTAKE_LOG_DOSAGE, intakeLog.getDosage());
        // A null remark is stored as NULL, and readers get it back as null from getString.
        values.put(KEY_INTAKE_LOG_REMARK, intakeLog.getRemark());
        values.put(KEY_INTAKE_LOG_STOCK_LOG_ID, intakeLog.getStockLogId());

        //Insert row
        long intakeLogId = db.insert(TABLE_INTAKE_LOG, null, values);
        closeDB();
        return intakeLogId;
    }

    //Get a specific intakeLog.
    public IntakeLog getIntakeLog(long intakeLog_id) {

        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_INTAKE_LOG + " WHERE "
                + KEY_ID + " = " + intakeLog_id;

        Cursor c = db.rawQuery(selectQuery, null);
        IntakeLog intakeLog = null;
        if (c != null) {
            c.moveToFirst();
            long medication_id = c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_MEDICATION_ID));
            long intake_id = c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_INTAKE_ID));
            int status = c.getInt(c.getColumnIndex(KEY_INTAKE_LOG_STATUS));
            Date taken_time = new Date(c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_TAKEN_TIME)));
            Date scheduled_taken_time = new Date(c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_SCHEDULED_TAKEN_TIME)));
            Date rescheduled_taken_time = new Date(c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_RESCHEDULED_TAKEN_TIME)));
            float dosage = c.getFloat(c.getColumnIndex(KEY_INTAKE_LOG_DOSAGE));
            String remark = c.getString(c.getColumnIndex(KEY_INTAKE_LOG_REMARK));
            long stockLog_id = c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_STOCK_LOG_ID));
            intakeLog = new IntakeLog(intakeLog_id,medication_id, intake_id, status, taken_time, scheduled_taken_time,rescheduled_taken_time,dosage, remark, stockLog_id);
        }
        c.close();
        closeDB();
        return intakeLog;
    }


    /**
     * Unlike createIntakeLog, this calls getTime() on the taken and rescheduled times directly, so
     * both must be non-null. Entries read from this class satisfy that, because 0 is read back as
     * Date(0).
     */
    public int updateIntakeLog (IntakeLog intakeLog) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_INTAKE_LOG_MEDICATION_ID, intakeLog.getMedicationId());
        values.put(KEY_INTAKE_LOG_INTAKE_ID, intakeLog.getIntakeId());
        values.put(KEY_INTAKE_LOG_STATUS, intakeLog.getStatus());
        values.put(KEY_INTAKE_LOG_TAKEN_TIME,intakeLog.getTakenTime().getTime());
        values.put(KEY_INTAKE_LOG_SCHEDULED_TAKEN_TIME, intakeLog.getScheduledTakenTime().getTime());
        values.put(KEY_INTAKE_LOG_RESCHEDULED_TAKEN_TIME, intakeLog.getRescheduledTakenTime().getTime());
        values.put(KEY_INTAKE_LOG_DOSAGE, intakeLog.getDosage());
        values.put(KEY_INTAKE_LOG_REMARK, intakeLog.getRemark());
        values.put(KEY_INTAKE_LOG_STOCK_LOG_ID, intakeLog.getStockLogId());

        // updating row
        int rowsUpdated = db.update(TABLE_INTAKE_LOG, values, KEY_ID + " = ?",
                new String[] { String.valueOf(intakeLog.getId()) });
        closeDB();
        return rowsUpdated;
    }


    /**
     * Deletes one entry by id. Its alarm is cancelled separately with deleteIntakelogAlarm.
     */
    public void deleteIntakeLog (IntakeLog intakeLog) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_INTAKE_LOG, KEY_ID + " = ?",
                new String[] { String.valueOf(intakeLog.getId()) });
        closeDB();
    }


    /**
     * Deletes one medication's entries whose rescheduled time lies between the two calendar bounds
     * built from now. Both comparisons are strict, so an entry whose time equals either bound is
     * kept. The alarms of the deleted entries are not cancelled here.
     */
    public void deleteIntakeLog (long medicationId) {
        SQLiteDatabase db = this.getWritableDatabase();
        Calendar now = Calendar.getInstance();
        Calendar startDay = Utils.updateCalendar(now,0,0,0,0);//Set to today 0:00
        Calendar endDay = Utils.updateCalendar(now,23,59,59,999);//Set to today 23:59:59.999
        db.delete(TABLE_INTAKE_LOG, KEY_INTAKE_LOG_MEDICATION_ID + " = ?" +" AND "+KEY_INTAKE_LOG_RESCHEDULED_TAKEN_TIME+" > ?" +" AND "+KEY_INTAKE_LOG_RESCHEDULED_TAKEN_TIME+" < ?",
                new String[] { String.valueOf(medicationId) , String.valueOf(startDay.getTime().getTime()), String.valueOf(endDay.getTime().getTime())});
        closeDB();
    }

    public List<IntakeLog> getIntakeLogsInFuture(){
        // Returns every entry, for any medication and any status, whose rescheduled time is
        // strictly later than the moment of the call. There is no ORDER BY.
        Calendar cNow = Calendar.getInstance();
        List<IntakeLog> intakeLogs =  new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_INTAKE_LOG + " WHERE "
                + KEY_INTAKE_LOG_RESCHEDULED_TAKEN_TIME;
        // The current time is written into the SQL as a literal millisecond number, not bound as
        // an argument.
        selectQuery += " > "+cNow.getTimeInMillis();
        Log.i("IntakelogID", selectQuery+"");
        Cursor c = db.rawQuery(selectQuery, null);
        if (c != null && c.moveToFirst())
        {
            do {
                long medication_id = c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_MEDICATION_ID));
                long intakeLog_id = c.getLong(c.getColumnIndex(KEY_ID));
                long intake_id = c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_INTAKE_ID));
                int status = c.getInt(c.getColumnIndex(KEY_INTAKE_LOG_STATUS));
                Date taken_time = new Date(c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_TAKEN_TIME)));
                Date scheduled_taken_time = new Date(c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_SCHEDULED_TAKEN_TIME)));
                Date rescheduled_taken_time = new Date(c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_RESCHEDULED_TAKEN_TIME)));

                float dosage = c.getFloat(c.getColumnIndex(KEY_INTAKE_LOG_DOSAGE));
                String remark = c.getString(c.getColumnIndex(KEY_INTAKE_LOG_REMARK));
                long stockLog_id = c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_STOCK_LOG_ID));

                IntakeLog intakeLog = new IntakeLog(intakeLog_id,medication_id, intake_id, status, taken_time, scheduled_taken_time,rescheduled_taken_time,dosage, remark, stockLog_id);

                intakeLogs.add(intakeLog);

            } while (c.moveToNext());
        }
        c.close();
        closeDB();
        return intakeLogs;
    }

    public List<IntakeLog> getIntakeLogsTodayMissedOrEmpty() {
        // Returns entries whose rescheduled time falls between startDay and now, both bounds
        // included, and whose status is -1, 0 or 3. For example, with startDay at 00:00 and now at
        // 14:00, a status-0 entry at 09:00 is returned, one at 16:00 is not, and a status-1 entry
        // at 09:00 is not.
        Calendar cNow = Calendar.getInstance();
        long startDay = Utils.updateCalendar(cNow, 0, 0, 0, 0).getTimeInMillis();
        long now = cNow.getTimeInMillis();


        List<IntakeLog> intakeLogs = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        // The status values are written as literals, so adding a status to this filter means
        // adding another OR term here.
        String selectQuery = "SELECT * FROM " + TABLE_INTAKE_LOG + " WHERE ("
                + KEY_INTAKE_LOG_RESCHEDULED_TAKEN_TIME + " BETWEEN " + startDay + " AND " + now + ")" + " AND ("
                + KEY_INTAKE_LOG_STATUS + "=" + (-1) + " OR "
                + KEY_INTAKE_LOG_STATUS + "=" + 0 + " OR "
                + KEY_INTAKE_LOG_STATUS + "=" + 3
                + ")";



        Cursor c = db.rawQuery(selectQuery, null);
        if (c != null && c.moveToFirst()) {
            do {
                long medication_id = c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_MEDICATION_ID));
                long intakeLog_id = c.getLong(c.getColumnIndex(KEY_ID));
                Log.i("IntakelogID", intakeLog_id+"");
                long intake_id = c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_INTAKE_ID));
                int status = c.getInt(c.getColumnIndex(KEY_INTAKE_LOG_STATUS));
                Date taken_time = new Date(c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_TAKEN_TIME)));
                Date scheduled_taken_time = new Date(c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_SCHEDULED_TAKEN_TIME)));
                Date rescheduled_taken_time = new Date(c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_RESCHEDULED_TAKEN_TIME)));

                float dosage = c.getFloat(c.getColumnIndex(KEY_INTAKE_LOG_DOSAGE));
                String remark = c.getString(c.getColumnIndex(KEY_INTAKE_LOG_REMARK));
                long stockLog_id = c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_STOCK_LOG_ID));

                IntakeLog intakeLog = new IntakeLog(intakeLog_id,medication_id, intake_id, status, taken_time, scheduled_taken_time,rescheduled_taken_time,dosage,remark,stockLog_id);
                intakeLogs.add(intakeLog);

            } while (c.moveToNext());
        }
        c.close();
        closeDB();
        return intakeLogs;
    }

    /**
     * Uses the medication id, intake id and exact scheduled time as the key for one dose. Repeated
     * calls for the same dose therefore find the existing row instead of inserting a duplicate.
     * The argument object is returned after setting its id. When a row is found, only the id is
     * copied; the object's other fields keep the caller's values, not the stored ones.
     */
    public IntakeLog getOrCreateIntakeLog(IntakeLog intakeLog){
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT * FROM " + TABLE_INTAKE_LOG
                + " WHERE " + KEY_INTAKE_LOG_MEDICATION_ID  + " = " + intakeLog.getMedicationId()
                + " AND " + KEY_INTAKE_LOG_INTAKE_ID + " = " + intakeLog.getIntakeId()
                + " AND " + KEY_INTAKE_LOG_SCHEDULED_TAKEN_TIME + " = " + intakeLog.getScheduledTakenTime().getTime()
                + " LIMIT 1";
        Cursor c = db.rawQuery(selectQuery, null);
        if (c != null) {
            if(c.moveToFirst()){
                long intakeLog_id = c.getLong(c.getColumnIndex(KEY_ID));
                intakeLog.setId(intakeLog_id);
            }else {
                // createIntakeLog opens the database for writing and closes it again, and closeDB
                // below then runs on a closed database, which it reopens and closes.
                intakeLog.setId(createIntakeLog(intakeLog));
            }
        }
        c.close();
        closeDB();
        return intakeLog;
    }

    public List<IntakeLog> getIntakeLogsScheduledAround(long lower, long higher){
        // Despite the method's name, it filters on the rescheduled time, with both bounds
        // inclusive. If lower is greater than higher, BETWEEN matches nothing and the list is
        // empty.
        List<IntakeLog> intakeLogs =  new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_INTAKE_LOG + " WHERE "
                + KEY_INTAKE_LOG_RESCHEDULED_TAKEN_TIME + " BETWEEN "+lower+" AND "+higher;


        Cursor c = db.rawQuery(selectQuery, null);
        if (c != null && c.moveToFirst())
        {
            do {
                long medication_id = c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_MEDICATION_ID));
                long intakeLog_id = c.getLong(c.getColumnIndex(KEY_ID));
                long intake_id = c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_INTAKE_ID));
                int status = c.getInt(c.getColumnIndex(KEY_INTAKE_LOG_STATUS));
                Date taken_time = new Date(c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_TAKEN_TIME)));
                Date scheduled_taken_time = new Date(c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_SCHEDULED_TAKEN_TIME)));
                Date rescheduled_taken_time = new Date(c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_RESCHEDULED_TAKEN_TIME)));

                float dosage = c.getFloat(c.getColumnIndex(KEY_INTAKE_LOG_DOSAGE));
                String remark = c.getString(c.getColumnIndex(KEY_INTAKE_LOG_REMARK));
                long stockLog_id = c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_STOCK_LOG_ID));

                IntakeLog intakeLog = new IntakeLog(intakeLog_id,medication_id, intake_id, status, taken_time, scheduled_taken_time,rescheduled_taken_time,dosage, remark, stockLog_id);

                intakeLogs.add(intakeLog);

            } while (c.moveToNext());
        }
        c.close();
        closeDB();
        return intakeLogs;
    }

    public IntakeLog getNearestIntakeLog(long medication_id,IntakeLog currentIntakeLog, int search){
        // Returns at most one entry for the medication, chosen by search mode, or null if none
        // qualifies. Each mode filters and then orders by distance from a reference time. For
        // example, with now at 1000 and taken times 400, 900 and 1200, mode 1 keeps 400 and 900
        // and orders them by 1000 minus taken time, so 900, with a gap of 100, is returned.
        IntakeLog intakeLog =  null;
        Calendar now = Calendar.getInstance();
        long time = now.getTimeInMillis();
        Calendar daysEnd = Utils.updateCalendar(now, 23, 59, 59, 999);
        long timeDaysEnd = daysEnd.getTimeInMillis();
        SQLiteDatabase db = this.getReadableDatabase();
        String orderBy = "";
        switch (search){
            // Mode 1 returns the status-1 entry taken most recently before now.
            case 1:
                orderBy = " AND " + KEY_INTAKE_LOG_STATUS + " = "+1+" AND "+KEY_INTAKE_LOG_TAKEN_TIME+" < "+time+" ORDER BY "+time+" - "+KEY_INTAKE_LOG_TAKEN_TIME;
                break;
            case 2:
                // Mode 2 measures from the given entry's taken time, or from its rescheduled time
                // when the taken time is 0, and returns the latest status-1 entry taken before
                // that point. currentIntakeLog is used only in this mode and must be non-null
                // here.
                long currentTime = currentIntakeLog.getTakenTime().getTime() != 0 ? currentIntakeLog.getTakenTime().getTime() : currentIntakeLog.getRescheduledTakenTime().getTime();
                orderBy = " AND "+KEY_INTAKE_LOG_STATUS+" = "+1+" AND "+KEY_INTAKE_LOG_TAKEN_TIME + " < "+currentTime+" ORDER BY " +currentTime+ " - "+KEY_INTAKE_LOG_TAKEN_TIME;
                break;
            case 3:
                // Mode 3 returns the soonest status-0 entry whose rescheduled time is after now.
                orderBy = " AND "+KEY_INTAKE_LOG_STATUS+" = "+0+" AND "+KEY_INTAKE_LOG_RESCHEDULED_TAKEN_TIME + " > "+time+" ORDER BY " + KEY_INTAKE_LOG_RESCHEDULED_TAKEN_TIME+" - "+time;
                break;
            case 4:
                // Mode 4 returns the status-0 entry with the latest scheduled time before the end
                // of today, as ordering by timeDaysEnd minus scheduled time puts the closest one
                // first.
                orderBy = " AND "+KEY_INTAKE_LOG_STATUS+" = "+0+" AND "+ KEY_INTAKE_LOG_SCHEDULED_TAKEN_TIME + " < "+timeDaysEnd+" ORDER BY "+timeDaysEnd+" - " + KEY_INTAKE_LOG_SCHEDULED_TAKEN_TIME;
                break;
            // Any other search value adds no filter or order, so the query returns whichever row
            // of the medication SQLite yields first.
            default:break;
        }
        String selectQuery = "SELECT * FROM " + TABLE_INTAKE_LOG+ " WHERE "
                + KEY_INTAKE_LOG_MEDICATION_ID+" = "+medication_id + orderBy +" LIMIT 1";
        // LIMIT 1 keeps only the first row of the ordered result.
        Cursor c = db.rawQuery(selectQuery, null);
        if (c != null && c.moveToFirst())
        {
            long intakeLog_id = c.getLong(c.getColumnIndex(KEY_ID));
            long intake_id = c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_INTAKE_ID));
            int status = c.getInt(c.getColumnIndex(KEY_INTAKE_LOG_STATUS));
            Date taken_time = new Date(c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_TAKEN_TIME)));
            Date scheduled_taken_time = new Date(c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_SCHEDULED_TAKEN_TIME)));
            Date rescheduled_taken_time = new Date(c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_RESCHEDULED_TAKEN_TIME)));

            float dosage = c.getFloat(c.getColumnIndex(KEY_INTAKE_LOG_DOSAGE));
            String remark = c.getString(c.getColumnIndex(KEY_INTAKE_LOG_REMARK));
            long stockLog_id = c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_STOCK_LOG_ID));

            intakeLog = new IntakeLog(intakeLog_id,medication_id, intake_id, status, taken_time, scheduled_taken_time,rescheduled_taken_time,dosage, remark, stockLog_id);
            c.close();
            closeDB();
        }else {
            closeDB();
        }
        return intakeLog;
    }

    public List<IntakeLog> getIntakeLog(long medication_id, long start_date, long end_date) {

        List<IntakeLog> intakeLogs = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();


        String selectQuery = "SELECT * FROM " + TABLE_INTAKE_LOG
                + " WHERE " + KEY_INTAKE_LOG_MEDICATION_ID  + " = " + medication_id
                + " AND " + KEY_INTAKE_LOG_RESCHEDULED_TAKEN_TIME
                + " BETWEEN " + start_date + " AND " + end_date;

        Cursor c = db.rawQuery(selectQuery, null);
        if (c != null && c.moveToFirst())
        {
            do {
                long intakeLog_id = c.getLong(c.getColumnIndex(KEY_ID));
                long intake_id = c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_INTAKE_ID));
                int status = c.getInt(c.getColumnIndex(KEY_INTAKE_LOG_STATUS));
                Date taken_time = new Date(c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_TAKEN_TIME)));
                Date scheduled_taken_time = new Date(c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_SCHEDULED_TAKEN_TIME)));
                Date rescheduled_taken_time = new Date(c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_RESCHEDULED_TAKEN_TIME)));

                float dosage = c.getFloat(c.getColumnIndex(KEY_INTAKE_LOG_DOSAGE));
                String remark = c.getString(c.getColumnIndex(KEY_INTAKE_LOG_REMARK));
                long stockLog_id = c.getLong(c.getColumnIndex(KEY_INTAKE_LOG_STOCK_LOG_ID));

                IntakeLog intakeLog = new IntakeLog(intakeLog_id,medication_id, intake_id, status, taken_time, scheduled_taken_time,rescheduled_taken_time,dosage, remark, stockLog_id);

                intakeLogs.add(intakeLog);

            } while (c.moveToNext());
        }
        c.close();
        closeDB();
        return intakeLogs;
    }


    public void createIntakelogAlarm (Context context, IntakeLog intakeLog){
        // Sets a one-shot alarm at the entry's rescheduled time, which must be non-null. The entry
        // must already have its row id, because that id forms both the URI and the action. If the
        // time is already past, AlarmManager fires the alarm right away.
        Log.i("ALARM", "CREATE nancy://intake_log/" + intakeLog.getId());
        //Intent for calling the AlarmService
        Intent alarmIntent = new Intent(context, AlarmService.class);
        // The "intake_log" path keeps these intents distinct from intake alarms that have the same
        // numeric id.
        alarmIntent.setData(Uri.parse("nancy://intake_log/" + intakeLog.getId()));
        alarmIntent.setAction(String.valueOf(intakeLog.getId()));

        //Intent hands over Intent Alarmservice
        PendingIntent displayIntent = PendingIntent.getService(context, 0, alarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // set rather than setRepeating: each log entry is a single dose, so it fires once.
        alarmManager.set(AlarmManager.RTC_WAKEUP, intakeLog.getRescheduledTakenTime().getTime() , displayIntent);
    }



    public void deleteIntakelogAlarm (Context context, IntakeLog intakeLog){
        // Rebuilds the intent from createIntakelogAlarm so that cancel finds that entry's alarm.
        Log.i("ALARM", "DELETE nancy://intake_log/" + intakeLog.getId());
        //Intent for calling the AlarmService
        Intent alarmIntent = new Intent(context, AlarmService.class);
        alarmIntent.setData(Uri.parse("nancy://intake_log/" + intakeLog.getId()));
        alarmIntent.setAction(String.valueOf(intakeLog.getId()));

        //Intent hands over Intent Alarmservice
        PendingIntent displayIntent = PendingIntent.getService(context, 0, alarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(displayIntent);
    }



    // Methods for stock_log table
    public long createStockLog(StockLog stockLog){
        // The time must be non-null, while a null best-before date is stored as 0. The result is
        // the new row id, or -1 on failure.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_STOCK_LOG_TIME, stockLog.getTime().getTime());
        values.put(KEY_STOCK_LOG_MUTATION_TYPE, stockLog.getMutationType());
        values.put(KEY_STOCK_LOG_AMOUNT, stockLog.getAmount());
        values.put(KEY_STOCK_LOG_MEDICATION_ID, stockLog.getMedicationId());
        values.put(KEY_STOCK_LOG_BEST_BEFORE, stockLog.getBestBefore() != null ? stockLog.getBestBefore().getTime() : 0);


        // Insert row
        long stockLogId = db.insert(TABLE_STOCK_LOG, null, values);
        closeDB();
        return stockLogId;
    }


    public StockLog getStockLog(long stockLog_id) {
        // Stays null if rawQuery returns null. Otherwise the row must exist, or the first column
        // read throws. A best-before date stored as 0 comes back as Date(0).
        StockLog log = null;

        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_STOCK_LOG + " WHERE "
                + KEY_ID + " = " + stockLog_id;

        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null) {
            c.moveToFirst();
            Date time = new Date(c.getLong(c.getColumnIndex(KEY_STOCK_LOG_TIME)));
            int mutation_type = c.getInt(c.getColumnIndex(KEY_STOCK_LOG_MUTATION_TYPE));
            float amount = c.getFloat(c.getColumnIndex(KEY_STOCK_LOG_AMOUNT));
            // The medication id is read with getInt here, whereas getStockLogMedication takes it
            // from its long parameter.
            int medication_id = c.getInt(c.getColumnIndex(KEY_STOCK_LOG_MEDICATION_ID));
            Date best_before = new Date(c.getLong(c.getColumnIndex(KEY_STOCK_LOG_BEST_BEFORE)));
            log = new StockLog(stockLog_id, time, mutation_type, amount, medication_id, best_before);
            c.close();
            closeDB();
        } else {
            closeDB();
        }
        return log;
    }


    public int updateStockLog(StockLog stockLog){
        // Rewrites every stock log column, including medication_id, for the row with stockLog's
        // id, and returns the number of rows changed.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_STOCK_LOG_TIME, stockLog.getTime().getTime());
        values.put(KEY_STOCK_LOG_MUTATION_TYPE, stockLog.getMutationType());
        values.put(KEY_STOCK_LOG_AMOUNT, stockLog.getAmount());
        values.put(KEY_STOCK_LOG_MEDICATION_ID, stockLog.getMedicationId());
        values.put(KEY_STOCK_LOG_BEST_BEFORE, stockLog.getBestBefore() != null ? stockLog.getBestBefore().getTime() : 0);

        // Updating Row
        int rowsUpdated = db.update(TABLE_STOCK_LOG, values, KEY_ID + " = ?",
                new String[]{ String.valueOf(stockLog.getId())});
        closeDB();
        return rowsUpdated;
    }


    public void deleteStockLog(StockLog stockLog){
        // Deletes one stock log by id. The stock level from getStockCountMedication drops or rises
        // by that row's amount.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_STOCK_LOG, KEY_ID + " = ?",
                new String[] { String.valueOf(stockLog.getId())});
        closeDB();
    }


    public List<StockLog> getStockLogMedication(long medication_id){
        // Returns all stock logs of one medication in no set order, or an empty list if it has
        // none.
        List<StockLog> stockLogs = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_STOCK_LOG + " WHERE "
                + KEY_STOCK_LOG_MEDICATION_ID + " = " + medication_id;

        Cursor c = db.rawQuery(selectQuery, null);
        if (c != null && c.moveToFirst())
        {
            do {
                long stockLog_id = c.getLong(c.getColumnIndex(KEY_ID));
                Date time = new Date(c.getLong(c.getColumnIndex(KEY_STOCK_LOG_TIME)));
                int mutation_type = c.getInt(c.getColumnIndex(KEY_STOCK_LOG_MUTATION_TYPE));
                float amount = c.getFloat(c.getColumnIndex(KEY_STOCK_LOG_AMOUNT));
                Date best_before = new Date(c.getLong(c.getColumnIndex(KEY_STOCK_LOG_BEST_BEFORE)));
                // The medication id comes from the parameter, which the WHERE clause guarantees
                // matches the column.
                StockLog stockLog = new StockLog(stockLog_id, time, mutation_type, amount, medication_id, best_before);
                stockLogs.add(stockLog);

            } while (c.moveToNext());
        }
        c.close();
        closeDB();
        return stockLogs;
    }


    /**
     * This function returns the current stock level of a medication,
     * the sum of the amounts of all its stock logs.
     * @param medication_id id of the medication
     * @return medication amount as float
     */
    public float getStockCountMedication(long medication_id){
        // Sums every amount without looking at the mutation type. For example, amounts 30, -1 and
        // -0.5 give 28.5, and a medication with no logs gives 0. Because it delegates to
        // getStockLogMedication, the database is opened and closed once per call.
        List<StockLog> stockLogs = getStockLogMedication(medication_id);
        float currentStockLevel = 0;
        for (StockLog stockLog : stockLogs){
            currentStockLevel += stockLog.getAmount();
        }
        return  currentStockLevel;

    }


    // Methods for heartrate table
    public long createHeartrate(Heartrate heartrate){
        // The date must be non-null. The comment may be null and is then stored as NULL. The
        // result is the new row id, or -1 on failure.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_HEARTRATE_VALUE, heartrate.getValue());
        values.put(KEY_HEARTRATE_DATE, heartrate.getDate().getTime());
        values.put(KEY_HEARTRATE_COMMENT, heartrate.getComment());

        // Insert row
        long heartrateId = db.insert(TABLE_HEARTRATE, null, values);
        closeDB();
        return heartrateId;
    }


    public Heartrate getHeartrate(long heartbeat_id) {
        // Stays null if rawQuery returns null. Otherwise the row must exist, or the first column
        // read throws.
        Heartrate heartrate = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_HEARTRATE + " WHERE "
                + KEY_ID + " = " + heartbeat_id;

        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null) {
            c.moveToFirst();
            int pulse = c.getInt(c.getColumnIndex(KEY_HEARTRATE_VALUE));
            Date date = new Date(c.getLong(c.getColumnIndex(KEY_HEARTRATE_DATE)));
            String comment = c.getString((c.getColumnIndex(KEY_HEARTRATE_COMMENT)));
            heartrate = new Heartrate(heartbeat_id, pulse, date, comment);
            c.close();
            closeDB();
        } else {
            closeDB();
        }
        return heartrate;
    }


    public int updateHeartrate(Heartrate heartrate){
        // Rewrites value, date and comment for the row with heartrate's id, and returns the number
        // of rows changed, 0 if the id is absent.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_HEARTRATE_VALUE, heartrate.getValue());
        values.put(KEY_HEARTRATE_DATE, heartrate.getDate().getTime());
        values.put(KEY_HEARTRATE_COMMENT, heartrate.getComment());

        // Updating Row
        int rowsUpdated = db.update(TABLE_HEARTRATE, values, KEY_ID + " = ?",
                new String[]{ String.valueOf(heartrate.getId())});
        closeDB();
        return rowsUpdated;
    }

    public void deleteHeartrate(Heartrate heartrate){
        // Deletes one reading by id. Nothing else in the schema refers to heart-rate rows.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_HEARTRATE, KEY_ID + " = ?",
                new String[] { String.valueOf(heartrate.getId())});
        closeDB();
    }


    public List<Heartrate> getAllHeartrates()
    {
        // Returns every reading in no set order, or an empty list when there are none.
        List<Heartrate> heartrates = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_HEARTRATE;

        Cursor c = db.rawQuery(selectQuery, null);
        if (c != null && c.moveToFirst())
        {
            do {
                long heartbeat_id = c.getLong(c.getColumnIndex(KEY_ID));
                int pulse = c.getInt(c.getColumnIndex(KEY_HEARTRATE_VALUE));
                Date date = new Date(c.getLong(c.getColumnIndex(KEY_HEARTRATE_DATE)));
                String comment = c.getString((c.getColumnIndex(KEY_HEARTRATE_COMMENT)));

                Heartrate heartrate = new Heartrate(heartbeat_id, pulse, date, comment);
                heartrates.add(heartrate);

            } while (c.moveToNext());
        }
        c.close();
        closeDB();
        return heartrates;
    }


    public void closeDB() {
        // SQLiteOpenHelper hands out one cached database object, so this closes the same
        // connection that the calling method used. Any cursor still open on it afterwards would be
        // reading from a closed database. If the database was already closed, getReadableDatabase
        // reopens it first, so the call always leaves it closed.
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }
}
