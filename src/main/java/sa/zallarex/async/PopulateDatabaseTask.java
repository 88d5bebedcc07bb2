/*
 * Background task that fills the reference tables from two assets whose names start with the given
 * locale prefix. The "_med" asset holds comma-separated lines for the med table, and the "_par"
 * asset holds pipe-separated lines for the pharmacy table. Each table is emptied and then filled
 * inside its own transaction. A failure on one file marks the result false but does not skip the
 * other. The result and the elapsed time are reported once the task finishes.
 */
package sa.zallarex.async;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import sa.zallarex.db.DatabaseHelper;

public class PopulateDatabaseTask extends AsyncTask<Void, Void, Boolean> {
    DatabaseHelper db;
    private SQLiteDatabase nancyDB;
    private long startTime;
    private PopulateDatabaseComplete listener;
    private Activity activity;
    private String locale;

    public PopulateDatabaseTask(String locale, PopulateDatabaseComplete listener, Activity activity) {
        this.locale = locale;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        startTime = System.currentTimeMillis();
        // The helper is created before the background step starts, and doInBackground reads it
        // from that thread.
        db = new DatabaseHelper(activity);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean isSuccess = true;
        nancyDB = db.getWritableDatabase();
        String line;
        try {
            InputStream is = activity.getAssets().open(locale + "_med");
            BufferedReader buffer = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            nancyDB.execSQL("DELETE FROM med"); // wipe table before filling it
            nancyDB.beginTransaction();
            while ((line = buffer.readLine()) != null) {
                // A line such as "123,Aspirin" stores external id "123" and name "Aspirin". Each
                // line needs at least two fields.
                String[] colums = line.split(",");
                ContentValues values = new ContentValues();
                values.put(DatabaseHelper.KEY_MED_EXTERNAL_ID, colums[0]);
                values.put(DatabaseHelper.KEY_MED_NAME, colums[1]);
                nancyDB.insert(DatabaseHelper.TABLE_MED, null, values);
            }
            nancyDB.setTransactionSuccessful();
            nancyDB.endTransaction();
            buffer.close();
        } catch (IOException e) {
            isSuccess = false;
            e.printStackTrace();
        }

        try {
            InputStream is = activity.getAssets().open(locale + "_par");
            BufferedReader buffer = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            nancyDB.execSQL("DELETE FROM pharmacy"); // wipe table before filling it
            nancyDB.beginTransaction();
            while ((line = buffer.readLine()) != null) {
                // A bare "|" is regex alternation, so the character class makes the split match a
                // literal pipe.
                String[] colums = line.split("[|]");
                ContentValues values = new ContentValues();
                values.put(DatabaseHelper.KEY_PHARMACY_NAME, colums[0]);
                values.put(DatabaseHelper.KEY_PHARMACY_STREET_NAME, colums[1]);
                // Columns 2 and 3 are joined with no separator, so "12" and "b" are stored as
                // "12b".
                values.put(DatabaseHelper.KEY_PHARMACY_STREET_NUMBER, colums[2] + colums[3]);
                values.put(DatabaseHelper.KEY_PHARMACY_POSTAL_CODE, colums[4]);
                values.put(DatabaseHelper.KEY_PHARMACY_CITY, colums[5]);
                values.put(DatabaseHelper.KEY_PHARMACY_LATITUDE, colums[6]);
                values.put(DatabaseHelper.KEY_PHARMACY_LONGITUDE, colums[7]);
                nancyDB.insert(DatabaseHelper.TABLE_PHARMACY, null, values);
            }
            nancyDB.setTransactionSuccessful();
            nancyDB.endTransaction();
            buffer.close();
        } catch (IOException e) {
            isSuccess = false;
            e.printStackTrace();
        }

        // The helper is closed only after both files have been processed.
        db.closeDB();

        // The result is false if either asset could not be opened or read.
        return isSuccess;
    }

    @Override
    protected void onPostExecute(Boolean succes) {
        Log.i("The operation took: ", "" + (System.currentTimeMillis() - startTime));
        // Runs on the main thread, so the listener can update the UI directly.
        listener.onTaskCompleted(succes);
    }
}
