/*
 * Shows a form of collapsible sections for adding a new medication, or for editing a stored one,
 * and writes the result through DatabaseHelper as a medication row, intake rows, intake alarms and
 * stock log entries. onCreate picks the mode from a "medication_id" extra and fills the working
 * fields either from the stored medication or with defaults. Opening a section runs
 * editModeVisibleListener, which first closes every other open section and then fills the
 * section's widgets from the fields. Closing a section runs viewModeVisibleListener, which copies
 * the widgets into medication and writes a summary. Each save path calls allInViewMode before
 * checkFieldsValid, because validation and saveMedication read only medication and intakes.
 */
package sa.zallarex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sa.zallarex.adapter.IntakeArrayAdapter;
import sa.zallarex.db.DatabaseHelper;
import sa.zallarex.model.Intake;
import sa.zallarex.model.Med;
import sa.zallarex.model.Medication;
import sa.zallarex.model.StockLog;
import sa.zallarex.pickers.DatePicker;
import sa.zallarex.pickers.HorizontalNumberPicker;
import sa.zallarex.pickers.TimePicker;
import sa.zallarex.util.Utils;
import sa.zallarex.view.ButtonFlatIcon;
import sa.zallarex.view.ClearableAutoCompleteTextView;
import sa.zallarex.view.ColorSelectorLayout;
import sa.zallarex.view.ShapeSelectorLayout;
import sa.zallarex.view.TransformLayoutWithHeader;

/**
 * Activity that holds the whole form state in its fields. The six TransformLayoutWithHeader
 * sections share medication, intakes and the schedule, dosage and stock fields, which the two mode
 * listeners read and write.
 */
public class AddMedicationActivity extends ActionBarActivity {

    private Toolbar toolbar;

    /**
     * Working copy of the medication. The view-mode listener copies widget values into it,
     * checkFieldsValid inspects it, and saveMedication persists it. An id of -1 marks a medication
     * not yet stored.
     */
    Medication medication;
    /**
     * Intake times for the schedule. The list is changed in place (clear, add, set, sort) so that
     * intakeArrayAdapter, which wraps this same list, sees every change after
     * notifyDataSetChanged.
     */
    List<Intake> intakes;
    /**
     * Initial stock entry. The stock section's view-mode case sets its amount and mutation type 1.
     * Only the new-medication branch of saveMedication stores it.
     */
    StockLog stockLog;
    DatabaseHelper dbHelper;

    /**
     * Dropdown adapter for the name field. It is rebuilt from results on every text change.
     */
    ArrayAdapter<String> myAdapter;
    /**
     * Holds all six sections whatever their current mode, so that allInViewMode and
     * allInViewModeExcept can loop over them. Being a HashSet, it visits them in no defined order.
     */
    protected Set<TransformLayoutWithHeader> mLayoutsInEditMode = new HashSet<>();

    /**
     * Start date split into Calendar fields, with the month 0-based. Both branches of onCreate
     * overwrite the -1.
     */
    private int startDay = -1;
    private int startMonth;
    private int startYear;
    /**
     * Treatment length in days. 0 means no end date, which the schedule summary shows with the
     * no_end_date_set string.
     */
    private int duration = 0;
    /**
     * Selected position in the frequency spinner. Positions below 20 mean 20 minus the position
     * intakes per day, so the default 19 gives one intake.
     */
    private int frequency = 19;

    /**
     * Set whenever the intake list is regenerated or an intake is edited. In edit mode this makes
     * saveMedication delete the medication's intake log.
     */
    private boolean intakesChanges = false;
    /**
     * Dosage per intake. The dosage picker listener updates it, and it is copied into medication
     * when the dosage section closes.
     */
    private float dosage = 1;
    /**
     * Stock reminder threshold. -1 means no reminder, and ticking the reminder box replaces -1
     * with 5.
     */
    private float reminderLevel = -1;
    /**
     * Index into the R.array.dosage strings, kept in step with the dosage unit spinner.
     */
    private int dosageUnit = 0;
    /**
     * Current stock amount. For a new medication it starts at 30 and becomes the amount of the
     * initial stockLog. In edit mode getStockLevelAsync replaces it with the sum of the stored
     * logs.
     */
    private float mStockLevel = 30;

    /**
     * Unit label appended to stock and dosage text. It keeps this default until the dosage section
     * has been opened once and closed again.
     */
    private String dosageUnitValue = "Pills";
    private String toolbar_title;

    private TransformLayoutWithHeader tlMedicineName;
    private TransformLayoutWithHeader tlSchema;
    private TransformLayoutWithHeader tlReminders;
    private TransformLayoutWithHeader tlInstructions;
    private TransformLayoutWithHeader tlDosage;
    private TransformLayoutWithHeader tlStockManagement;

    IntakeArrayAdapter intakeArrayAdapter;

    private CardView cvMoreOptions;


    private TextView tvSave;
    private ScrollView scrollView;

    /**
     * Mirrors the intake-instructions checkbox, so the box can be restored each time the
     * instructions section reopens.
     */
    private boolean isSpecificIntstuctionsEnabled = false;

    /**
     * True when a stored medication was loaded. It decides whether the stock section loads the
     * stock level from the database.
     */
    private boolean isEditMode = false;


    /**
     * Current items of the name dropdown, replaced by getMedsFromDb on each keystroke.
     */
    String[] results = {"Please search..."};


    /**
     * Sets up the toolbar and the six sections, each with both mode listeners, and then loads the
     * state. Both listeners dispatch on the section's id, so every section must carry one of the
     * ids handled in their switch statements.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_medicine);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_launcher);



        tlMedicineName = (TransformLayoutWithHeader) findViewById(R.id.tlMedicineName);
        tlMedicineName.setOnViewModeVisibleListener(viewModeVisibleListener);
        tlMedicineName.setOnEditModeVisibleListener(editModeVisibleListener);
        tlSchema = (TransformLayoutWithHeader) findViewById(R.id.tlSchema);
        tlSchema.setOnViewModeVisibleListener(viewModeVisibleListener);
        tlSchema.setOnEditModeVisibleListener(editModeVisibleListener);
        tlReminders = (TransformLayoutWithHeader) findViewById(R.id.tlReminders);
        tlReminders.setOnViewModeVisibleListener(viewModeVisibleListener);
        tlReminders.setOnEditModeVisibleListener(editModeVisibleListener);


        cvMoreOptions = (CardView) findViewById(R.id.cvMoreOptions);
        cvMoreOptions.setOnClickListener(onClickListener);

        tlInstructions = (TransformLayoutWithHeader) findViewById(R.id.tlInstructions);
        tlInstructions.setOnViewModeVisibleListener(viewModeVisibleListener);
        tlInstructions.setOnEditModeVisibleListener(editModeVisibleListener);

        tlDosage = (TransformLayoutWithHeader) findViewById(R.id.tlDosage);
        tlDosage.setOnViewModeVisibleListener(viewModeVisibleListener);
        tlDosage.setOnEditModeVisibleListener(editModeVisibleListener);

        tlStockManagement = (TransformLayoutWithHeader) findViewById(R.id.tlStockManagement);
        tlStockManagement.setOnViewModeVisibleListener(viewModeVisibleListener);
        tlStockManagement.setOnEditModeVisibleListener(editModeVisibleListener);

        tvSave = (TextView) findViewById(R.id.tvSave);
        tvSave.setOnClickListener(onClickListener);

        scrollView = (ScrollView) findViewById(R.id.scrollView);

        Bundle extras = getIntent().getExtras();

        dbHelper = new DatabaseHelper(this);
        // Edit mode applies only when the extra is present. The stored medication supplies every
        // field that the edit listeners later read back.
        if (extras != null && extras.containsKey("medication_id")) {
            isEditMode = true;
            Long medication_id = extras.getLong("medication_id");
            medication = dbHelper.getMedication(medication_id);
            intakes = medication.getIntakes();
            // A fresh, empty StockLog. The edit branch of saveMedication never stores it, because
            // stock changes in edit mode are logged directly by showEditStockDialog.
            stockLog = new StockLog();

            // Split the stored start date into the same year, month and day fields that the date
            // dialog and setStartDate use.
            Calendar startDate = Calendar.getInstance();
            startDate.setTime(medication.getStartDate());
            startYear = startDate.get(Calendar.YEAR);
            startMonth = startDate.get(Calendar.MONTH);
            startDay = startDate.get(Calendar.DAY_OF_MONTH);
            duration = medication.getCureLength();
            // The frequency spinner position of the stored intakes: 20 minus the daily count, or
            // for one intake, once a day or once every interval days.
            frequency = 20 - intakes.size();
            // For example, three stored intakes give position 17. A single intake with interval 3
            // gives 21, and one with interval 1 gives 19.
            if (intakes.size() == 1) {
                frequency = medication.getIntakeInterval() > 1 ? 18 + medication.getIntakeInterval() : 19;
            }
            // The loaded sections get showEdit(false) so that their edit widgets are set up from
            // the fields just loaded.
            tlSchema.showEdit(false);
            tlReminders.showEdit(false);

            // Non-null instructions reveal the three optional sections directly and hide the "more
            // options" card that would otherwise reveal them.
            if (medication.getInstructions() != null) {
                isSpecificIntstuctionsEnabled = medication.isShowPreviousNote();
                cvMoreOptions.setVisibility(View.GONE);
                tlInstructions.setVisibility(View.VISIBLE);
                tlInstructions.showEdit(false);
                tlDosage.setVisibility(View.VISIBLE);
                tlDosage.showEdit(false);
                tlStockManagement.setVisibility(View.VISIBLE);
                tlStockManagement.showEdit(false);

            }

            dosage = medication.getDosage();
            dosageUnit = medication.getDosageUnit();

            reminderLevel = medication.getStockReminderLevel();

            toolbar_title = getResources().getString(R.string.edit_medication_toolbar);


        } else {
            // New medications start with empty name and instructions, white color, the first shape
            // and id -1. The -1 id is what saveMedication tests to choose between insert and
            // update.
            medication = new Medication();
            medication.setMedicineName("");
            medication.setMedicineColor(getResources().getColor(R.color.cWhite));
            medication.setMedicineShape(0);
            medication.setInstructions("");
            medication.setId(-1);
            intakes = new ArrayList<>();
            stockLog = new StockLog();


            // A new schedule starts today. The fields are set here, and the Date is built from
            // them only when the schedule section closes.
            Calendar calender = Calendar.getInstance();
            startDay = calender.get(Calendar.DAY_OF_MONTH);
            startMonth = calender.get(Calendar.MONTH);
            startYear = calender.get(Calendar.YEAR);
            toolbar_title = getResources().getString(R.string.add_medication_toolbar);


        }
        // Register every section, including hidden ones, so that the mode loops reach all of them.
        mLayoutsInEditMode.add(tlMedicineName);
        mLayoutsInEditMode.add(tlSchema);
        mLayoutsInEditMode.add(tlReminders);
        mLayoutsInEditMode.add(tlInstructions);
        mLayoutsInEditMode.add(tlDosage);
        mLayoutsInEditMode.add(tlStockManagement);

        if (toolbar != null) {
            toolbar.setTitle(toolbar_title);
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.back); // Back icon
        }

        // The navigation icon goes through onBackPressed, so it shows the same save-or-discard
        // prompt as the hardware back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tlMedicineName.showEdit(false);

    }

    /**
     * Scrolls the section's top into view after 400 ms on a background thread. The wait gives the
     * section time to expand before getTop is read, and runOnUiThread is needed because
     * smoothScrollTo must run on the UI thread.
     */
    private void scrollDown(final TransformLayoutWithHeader transformLayoutWithHeader) {
        Thread scrollThread = new Thread() {
            public void run() {
                try {
                    sleep(400);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollTo(0, transformLayoutWithHeader.getTop());
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        scrollThread.start();

    }


    /**
     * Sets a ListView's height to the sum of its measured rows plus dividers, so the list shows
     * every row at full height inside the ScrollView.
     */
    private void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
            int totalHeight = 0;
            View view = null;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                // The previous row view is passed back as the convert view, so the adapter may
                // reuse a single view just for measuring.
                view = listAdapter.getView(i, view, listView);
                if (i == 0) {
                    view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += view.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // For example, three rows of 48 px with 1 px dividers give 3 × 48 + 1 × 2 = 146 px.
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }

    /**
     * Edits the time and dosage of the intake at position in a dialog. A time already used by
     * another intake is refused, and the dialog then stays open with tvDupeTime shown.
     */
    private void showEditIntakeDialog(final int position) {
        LayoutInflater inflater = getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View editIntake = inflater.inflate(R.layout.dialog_edit_intake, null);
        final TimePicker timePicker = (TimePicker) editIntake.findViewById(R.id.timePicker);
        final HorizontalNumberPicker hnpDosage = (HorizontalNumberPicker) editIntake.findViewById(R.id.hnpDosis);
        final TextView tvDupeTime = (TextView) editIntake.findViewById(R.id.tvDupeTime);
        final Intake mIntake = intakes.get(position);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(intakes.get(position).getHour());
        timePicker.setCurrentMinute(intakes.get(position).getMinute());
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Any time change hides the duplicate warning until the next OK press checks
                // again.
                tvDupeTime.setVisibility(View.GONE);
            }
        });
        builder.setView(editIntake);
        hnpDosage.setValue(intakes.get(position).getDosage());
        // This empty listener only makes the builder create a positive button. Its real handler is
        // attached after show().
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });

        // Gives both buttons the selector background once they exist, which is only after the
        // dialog is shown.
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button positiveButton = ((AlertDialog) dialog)
                        .getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setBackgroundResource(R.drawable.selector_color);

                Button negativeButton = ((AlertDialog) dialog)
                        .getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setBackgroundResource(R.drawable.selector_color);

            }
        });
        dialog.show();

        // The handler is replaced after show(), because getButton returns the button only then.
        // Unlike a builder listener, this one does not dismiss the dialog by itself, so dismiss is
        // called only when no duplicate is found.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean hasDupe = false;
                for (Intake intake : intakes) {
                    // The reference comparison leaves out the intake being edited, so keeping its
                    // own time unchanged is not counted as a duplicate.
                    if (mIntake != intake &&
                            intake.getHour() == timePicker.getCurrentHour() &&
                            intake.getMinute() == timePicker.getCurrentMinute()) {
                        hasDupe = true;
                        break;
                    }
                }
                if (!hasDupe) {
                    // A new Intake replaces the old one, and the list is re-sorted by Intake's
                    // natural ordering, so the list view and the saved order follow that order
                    // after a time change.
                    intakes.set(position, new Intake(timePicker.getCurrentHour(),
                            timePicker.getCurrentMinute(), hnpDosage.getValue()));
                    Collections.sort(intakes);
                    intakeArrayAdapter.notifyDataSetChanged();
                    intakesChanges = true;
                    dialog.dismiss();
                } else {
                    tvDupeTime.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Lets the user set a new absolute stock amount, starting from stockLevel, and records only
     * the difference as a stock log entry with mutation type 4.
     */
    private void showEditStockDialog(final float stockLevel) {
        LayoutInflater inflater = getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View editStock = inflater.inflate(R.layout.dialog_edit_stock, null);
        final HorizontalNumberPicker hnpEditStock = (HorizontalNumberPicker) editStock.findViewById(R.id.hnpEditStock);
        final TextView tvStockChange = (TextView) editStock.findViewById(R.id.tvStockChange);
        hnpEditStock.setValue(stockLevel);
        hnpEditStock.setOnValueUpdateListener(new HorizontalNumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChangeListener(float value) {
                // For example, with a start value of 30 and a picker value of 25, the difference
                // is -5 and the label reads "5.0 less". At 32 it reads "2.0 more".
                float difference = value - stockLevel;
                tvStockChange.setText(Math.abs(difference) + (difference < 0 ? " less" : " more"));
            }
        });
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The stored amount is the signed change, because the stock level is the running
                // sum of all log amounts (see getStockLevelAsync).
                float difference = hnpEditStock.getValue() - stockLevel;
                StockLog stockLog = new StockLog();
                stockLog.setTime(new Date());
                stockLog.setAmount(difference);
                stockLog.setMedicationId(medication.getId());
                stockLog.setMutationType(4);
                dbHelper.createStockLog(stockLog);
                // Reload the level from the logs so the button, picker and summary show the new
                // sum.
                getStockLevelAsync();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        builder.setView(editStock);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setBackgroundResource(R.drawable.selector_color);
                Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setBackgroundResource(R.drawable.selector_color);
            }
        });
        dialog.show();
    }

    /**
     * Recomputes the stock level off the UI thread as the sum of every stock log amount for this
     * medication, then shows it in the stock section. The picker is hidden and the edit button
     * shown, so in edit mode changes go through showEditStockDialog as logged differences.
     */
    private void getStockLevelAsync() {

        final HorizontalNumberPicker hnpStockLevel = (HorizontalNumberPicker) tlStockManagement.getEditView().findViewById(R.id.hnpStockLevel);
        final ButtonFlatIcon btnEditStock = (ButtonFlatIcon) tlStockManagement.getEditView().findViewById(R.id.btnEditStockLevel);
        final TextView tvStockLevel = (TextView) tlStockManagement.getViewView().findViewById(R.id.tvInStock);
        AsyncTask<Void, Void, Float> task = new AsyncTask<Void, Void, Float>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                hnpStockLevel.setVisibility(View.GONE);
                btnEditStock.setVisibility(View.VISIBLE);
            }

            @Override
            protected Float doInBackground(Void... params) {

                // Sum of signed amounts. With no logs the level is 0, and an initial 30 followed
                // by a -5 change gives 25.
                List<StockLog> stockLogs = dbHelper.getStockLogMedication(medication.getId());
                float currentStockLevel = 0;
                for (StockLog stockLog : stockLogs) {
                    currentStockLevel += stockLog.getAmount();
                }
                return currentStockLevel;


            }

            @Override
            protected void onPostExecute(final Float stockLevel) {
                super.onPostExecute(stockLevel);

                // The loaded value becomes the start value for the next edit dialog, through both
                // mStockLevel and the click listener's captured stockLevel.
                mStockLevel = stockLevel;
                btnEditStock.setButtonText(stockLevel + " " + dosageUnitValue);
                btnEditStock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showEditStockDialog(stockLevel);
                    }
                });
                hnpStockLevel.setValue(mStockLevel);
                tvStockLevel.setText(stockLevel + " " + dosageUnitValue);
            }
        };
        task.execute();
    }

    /**
     * Builds the dropdown items for a name search. Slot 0 holds the typed text itself, and the
     * matching Med names from dbHelper.read follow. No matches give a one-element array holding
     * only the search term.
     */
    public String[] getMedsFromDb(String searchTerm) {

        //add 1 padding row to the start of a results array for edit text
        int rowCount;

        //get medications from database
        List<Med> meds = dbHelper.read(searchTerm);
        rowCount = meds.size() + 1;
        String[] item = new String[rowCount];

        //add supplied search term as first row
        item[0] = searchTerm;

        int x = 1;
        for (Med record : meds) {
            item[x] = record.getName();
            x++;
        }

        return item;
    }


    /**
     * Refreshes the start date label in the schedule editor. The deprecated Date constructor
     * counts years from 1900, hence the subtraction, while the month stays 0-based as in Calendar.
     */
    private void setStartDate() {
        TextView tvStartDate = (TextView) tlSchema.getEditView().findViewById(R.id.tvStartDate);
        Date startDate = new Date(startYear - 1900, startMonth, startDay);
        SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd, yyyy");
        tvStartDate.setText(dateFormatter.format(startDate));
    }

    /**
     * Checks name, start date and reminders on medication and intakes, not on the widgets. Every
     * check runs even after a failure, so all invalid sections get showError at once.
     */
    private boolean checkFieldsValid() {
        boolean isValid = true;

        // A name of only whitespace counts as empty.
        if (medication.getMedicineName().trim().length() < 1) {
            tlMedicineName.showError();
            isValid = false;
        }

        // The start date is set on medication only when the schedule section closes. A schedule
        // section never closed leaves it unset for a new medication.
        if (medication.getStartDate() == null) {
            tlSchema.showError();
            isValid = false;
        }

        // An interval of -1 or an empty intake list both fail the reminders section.
        if (medication.getIntakeInterval() == -1 || intakes.size() < 1) {
            tlReminders.showError();
            isValid = false;
        }

        return isValid;

    }

    /**
     * With no focused view there is no window token to hide the keyboard from, so nothing is done.
     */
    private void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * Runs when a section switches to view mode. It copies that section's edit widgets or fields
     * into medication and fills its summary views. This is the only place where name, start date,
     * duration, interval, instructions, dosage and initial stock reach medication or stockLog.
     */
    private TransformLayoutWithHeader.OnViewModeVisibleListener viewModeVisibleListener = new TransformLayoutWithHeader.OnViewModeVisibleListener() {
        @Override
        public void onViewModeVisible(View v) {

            switch (v.getId()) {
                case R.id.tlMedicineName:
                    TextView tvMed = (TextView) tlMedicineName.getViewView().findViewById(R.id.tvMedicineName);
                    ImageView ivMed = (ImageView) tlMedicineName.getViewView().findViewById(R.id.ivMedicine);

                    // MULTIPLY tints the shape image with the chosen color.
                    PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(medication.getMedicineColor(), PorterDuff.Mode.MULTIPLY);
                    TypedArray shapeArray = getResources().obtainTypedArray(R.array.medication_shapes);
                    // The stored shape is an index into R.array.medication_shapes. A missing
                    // resource id falls back to 0.
                    ivMed.setImageResource(shapeArray.getResourceId(medication.getMedicineShape(), 0));
                    shapeArray.recycle();
                    ivMed.setColorFilter(porterDuffColorFilter);

                    ClearableAutoCompleteTextView etMedicineName = (ClearableAutoCompleteTextView) tlMedicineName.getEditView().findViewById(R.id.etMedicineName);
                    tvMed.setVisibility(View.VISIBLE);
                    tvMed.setText(etMedicineName.getText().toString());
                    // The name is taken from the edit field only here, so typing has no effect on
                    // medication until the section closes.
                    medication.setMedicineName(etMedicineName.getText().toString());
                    hideKeyboard();
                    break;
                case R.id.tlSchema:

                    TextView tvScheduleStart = (TextView) tlSchema.getViewView().findViewById(R.id.tvScheduleStart);
                    TextView tvScheduleDuration = (TextView) tlSchema.getViewView().findViewById(R.id.tvScheduleDuration);
                    // Builds the start date from the split fields in the same way as setStartDate,
                    // and stores it in medication together with the duration.
                    Date startDate = new Date(startYear - 1900, startMonth, startDay);
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd, yyyy");
                    tvScheduleStart.setText(dateFormatter.format(startDate));
                    tvScheduleDuration.setText(duration != 0 ? duration + " days" : getResources().getString(R.string.no_end_date_set));

                    medication.setStartDate(startDate);
                    medication.setCureLength(duration);
                    hideKeyboard();
                    break;
                case R.id.tlReminders:
                    TextView tvFrequency = (TextView) tlReminders.getViewView().findViewById(R.id.tvFrequency);
                    TextView tvIntakes = (TextView) tlReminders.getViewView().findViewById(R.id.tvIntakes);

                    Spinner spnFrequency = (Spinner) tlReminders.getEditView().findViewById(R.id.spnFrequencies);

                    // Each intake becomes "HH:MM", its dosage and an "x", separated by five
                    // spaces. Utils.minuteFormatter is applied to both the hour and the minute.
                    String times = "";
                    for (int i = 0; i < intakes.size(); i++) {
                        times += Utils.minuteFormatter(intakes.get(i).getHour()) + ":"
                                + Utils.minuteFormatter(intakes.get(i).getMinute())
                                + " "
                                + intakes.get(i).getDosage() + "x"
                                + "     ";
                    }
                    // The spinner has a selection only after the reminders editor has set its
                    // adapter. Before that, both the summary and the interval stay as they were.
                    if (spnFrequency.getSelectedItem() != null) {
                        tvFrequency.setText(spnFrequency.getSelectedItem().toString());
                        tvIntakes.setText(times);
                        medication.setIntakeInterval(Utils.intervalFormatter(spnFrequency.getSelectedItemPosition()));
                    }
                    hideKeyboard();
                    break;
                case R.id.tlInstructions:
                    TextView tvGeneralInstructions = (TextView) tlInstructions.getViewView().findViewById(R.id.tvGeneralInstructions);
                    TextView tvSpecificInstructions = (TextView) tlInstructions.getViewView().findViewById(R.id.tvSpecificInstructions);
                    EditText etInstructions = (EditText) tlInstructions.getEditView().findViewById(R.id.etInstructions);
                    CheckBox cbHasIntakeInstructions = (CheckBox) tlInstructions.getEditView().findViewById(R.id.cbHasIntakeInstructions);

                    // Blank or whitespace-only instructions show the instructions_empty string,
                    // but the raw text is still stored.
                    tvGeneralInstructions.setText(etInstructions.getText().toString().trim().length() < 1 ? getResources().getString(R.string.instructions_empty) : etInstructions.getText().toString());
                    tvSpecificInstructions.setText(cbHasIntakeInstructions.isChecked() ? getResources().getString(R.string.enabled) : getResources().getString(R.string.disabled));
                    medication.setInstructions(etInstructions.getText().toString());
                    medication.setShowPreviousNote(cbHasIntakeInstructions.isChecked());
                    hideKeyboard();

                    break;
                case R.id.tlDosage:
                    TextView tvDosage = (TextView) tlDosage.getViewView().findViewById(R.id.tvDosage);
                    HorizontalNumberPicker picker = (HorizontalNumberPicker) tlDosage.getEditView().findViewById(R.id.hnpDosis);

                    Spinner spnDosage = (Spinner) tlDosage.getEditView().findViewById(R.id.spnDosageUnits);

                    String[] dosageUnits = getResources().getStringArray(R.array.dosage);

                    // The unit label is refreshed only once the spinner has an adapter. The dosage
                    // and unit index are stored in medication in any case.
                    if (spnDosage.getSelectedItem() != null) {
                        dosageUnitValue = dosageUnits[dosageUnit];
                        tvDosage.setText(dosage + " " + dosageUnitValue);
                    }
                    medication.setDosage(dosage);
                    medication.setDosageUnit(dosageUnit);
                    hideKeyboard();

                    break;
                case R.id.tlStockManagement:
                    TextView tvInStock = (TextView) tlStockManagement.getViewView().findViewById(R.id.tvInStock);
                    TextView tvReorderLevel = (TextView) tlStockManagement.getViewView().findViewById(R.id.tvReorderLevel);
                    HorizontalNumberPicker hnpStockLevel = (HorizontalNumberPicker) tlStockManagement.getEditView().findViewById(R.id.hnpStockLevel);
                    CheckBox cbHasReminder = (CheckBox) tlStockManagement.getEditView().findViewById(R.id.cbHasReminder);

                    // The picker value becomes both the shown stock and the amount of the initial
                    // stock log written for a new medication.
                    mStockLevel = hnpStockLevel.getIntValue();

                    stockLog.setAmount(mStockLevel);
                    stockLog.setMutationType(1);


                    tvInStock.setText(mStockLevel + " " + dosageUnitValue);
                    // The checkbox and the reorder text are derived from reminderLevel, where -1
                    // means disabled.
                    cbHasReminder.setChecked(reminderLevel != -1);
                    tvReorderLevel.setText(cbHasReminder.isChecked() ? " " + reminderLevel + " " + dosageUnitValue : getResources().getString(R.string.disabled));

                    hideKeyboard();
                    break;
            }
        }
    };


    /**
     * Runs when a section switches to edit mode. It first closes every other open section, so that
     * their values are committed, and then fills and wires this section's widgets from the fields.
     * Listeners are attached again on every opening.
     */
    private TransformLayoutWithHeader.OnEditModeVisibleListener editModeVisibleListener = new TransformLayoutWithHeader.OnEditModeVisibleListener() {
        @Override
        public void onEditModeVisible(View v) {

            switch (v.getId()) {

                case R.id.tlMedicineName: {
                    // Closing the other sections runs their view-mode handling, which copies their
                    // values into medication before this section is edited.
                    allInViewModeExcept(tlMedicineName);
                    final ShapeSelectorLayout slMedicineShapeSelector = (ShapeSelectorLayout) tlMedicineName.getEditView().findViewById(R.id.slMedicineShape);
                    // The selectors are cleared before the shapes and colors are re-added, so
                    // reopening the section does not add them twice.
                    slMedicineShapeSelector.clear();

                    // getting image resource ids from array
                    TypedArray shapeArray = getResources().obtainTypedArray(R.array.medication_shapes);
                    int i;

                    // looping through all the resources and adding them to the list
                    for (i = 0; i < shapeArray.length(); i++) {
                        slMedicineShapeSelector.add(shapeArray.getResourceId(i, 0));
                    }
                    shapeArray.recycle();

                    // Marks the stored shape and shows it in the stored color.
                    slMedicineShapeSelector.setSelectedAndColor(medication.getMedicineShape(), medication.getMedicineColor());
                    slMedicineShapeSelector.setOnShapeItemClickListener(new ShapeSelectorLayout.OnShapeItemClickListener() {
                        @Override
                        public void onShapeItemClickListener(int position) {
                            // A shape click stores its index and also selects the same index in
                            // the dosage unit spinner.
                            medication.setMedicineShape(position);
                            Spinner spnDosageUnits = (Spinner) tlDosage.getEditView().findViewById(R.id.spnDosageUnits);
                            spnDosageUnits.setSelection(position, true);
                        }
                    });


                    final ColorSelectorLayout slMedicineColorSelector = (ColorSelectorLayout) tlMedicineName.getEditView().findViewById(R.id.slMedicineColor);
                    slMedicineColorSelector.clear();
                    slMedicineColorSelector.setOnColorItemClickListener(new ColorSelectorLayout.OnColorItemClickListener() {
                        @Override
                        public void onColorClickListener(int color) {
                            // A color click recolors the selected shape preview and stores the
                            // color in medication.
                            slMedicineShapeSelector.setSelectedShapeColor(color);
                            medication.setMedicineColor(color);
                        }
                    });

                    TypedArray colorArray = getResources().obtainTypedArray(R.array.medicine_colors);
                    for (i = 0; i < colorArray.length(); i++) {
                        slMedicineColorSelector.add(colorArray.getResourceId(i, 0));
                    }
                    colorArray.recycle();

                    final ClearableAutoCompleteTextView etMedicineName = (ClearableAutoCompleteTextView) tlMedicineName.getEditView().findViewById(R.id.etMedicineName);

                    etMedicineName.setClearButton(getResources().getDrawable(R.drawable.ic_action_remove));
                    // The text is set before the watcher below is added, so filling the field does
                    // not start a database search.
                    etMedicineName.setText(medication.getMedicineName());

                    //watch for text changes and populate medications list in dropdown.
                    etMedicineName.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence userInput, int start, int before,
                                                  int count) {
                            // Each keystroke queries the database and swaps in a new adapter built
                            // from the fresh results.
                            results = getMedsFromDb(userInput.toString());

                            //notify the adapter after the data has changed
                            myAdapter.notifyDataSetChanged();

                            myAdapter = new ArrayAdapter<>(AddMedicationActivity.this, android.R.layout.simple_spinner_dropdown_item, results);
                            etMedicineName.setAdapter(myAdapter);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });

                    // Initial dropdown contents come from results, which is the "Please search..."
                    // placeholder until the first search.
                    myAdapter = new ArrayAdapter<>(AddMedicationActivity.this, android.R.layout.simple_spinner_dropdown_item, results);
                    etMedicineName.setAdapter(myAdapter);
                    etMedicineName.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // Enter closes the name section, which commits the typed name through
                            // the view-mode listener.
                            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                                tlMedicineName.showView(false);
                                return true;
                            }
                            return false;
                        }
                    });

                    etMedicineName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            hideKeyboard();
                        }
                    });

                    scrollDown(tlMedicineName);

                    hideKeyboard();
                    break;
                }
                // Schedule editor. It shows the start date, and wires the date dialog and the
                // choice between continuous and a number of days.
                case R.id.tlSchema:
                    allInViewModeExcept(tlSchema);
                    setStartDate();
                    LinearLayout llStartDate = (LinearLayout) tlSchema.getEditView().findViewById(R.id.llStartDate);
                    llStartDate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LayoutInflater inflater = getLayoutInflater();
                            AlertDialog.Builder builder = new AlertDialog.Builder(AddMedicationActivity.this);

                            View editStartDate = inflater.inflate(R.layout.dialog_edit_start_date, null);

                            builder.setView(editStartDate);
                            final DatePicker dpStartDate = (DatePicker)
                                    editStartDate.findViewById(R.id.dpStartDate);
                            // The date dialog starts at the current fields, with the month
                            // 0-based.
                            dpStartDate.updateDate(startYear, startMonth, startDay);

                            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK updates only the fields and the label. medication gets
                                    // the new date when the schedule section closes.
                                    startDay = dpStartDate.getDayOfMonth();
                                    startMonth = dpStartDate.getMonth();
                                    startYear = dpStartDate.getYear();
                                    setStartDate();
                                    hideKeyboard();
                                }
                            });
                            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            });

                            final AlertDialog dialog = builder.create();
                            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                                @Override
                                public void onShow(DialogInterface dialog) {

                                    Button positiveButton = ((AlertDialog) dialog)
                                            .getButton(AlertDialog.BUTTON_POSITIVE);
                                    positiveButton.setBackgroundResource(R.drawable.selector_color);

                                    Button negativeButton = ((AlertDialog) dialog)
                                            .getButton(AlertDialog.BUTTON_NEGATIVE);
                                    negativeButton.setBackgroundResource(R.drawable.selector_color);

                                }
                            });
                            dialog.show();
                        }
                    });

                    final RadioButton rbContinuous = (RadioButton) tlSchema.getEditView().findViewById(R.id.rbContinuous);
                    final RadioButton rbNumberOfDays = (RadioButton) tlSchema.getEditView().findViewById(R.id.rbNumberOfDays);
                    final TextView tvDuration = (TextView) tlSchema.getEditView().findViewById(R.id.tvDuration);

                    // Continuous clears the other radio and sets duration to 0, meaning no end
                    // date.
                    rbContinuous.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rbNumberOfDays.setChecked(false);
                            duration = 0;
                            tvDuration.setText("");

                        }
                    });

                    rbNumberOfDays.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rbContinuous.setChecked(false);
                            //TODO set last default value
                            if (duration == 0) {
                                duration = 30;
                            }
                            // The days dialog starts at the current duration, or at 30 when none
                            // is set.
                            LayoutInflater inflater = getLayoutInflater();
                            AlertDialog.Builder builder = new AlertDialog.Builder(AddMedicationActivity.this);

                            View editNumberOfDays = inflater.inflate(R.layout.dialog_edit_number_of_days, null);

                            builder.setView(editNumberOfDays);
                            final HorizontalNumberPicker hnpNumberOfDays = (HorizontalNumberPicker)
                                    editNumberOfDays.findViewById(R.id.hnpNumberOfDays);
                            hnpNumberOfDays.setValue(duration);
                            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK stores the whole-number picker value as the duration in
                                    // days.
                                    duration = hnpNumberOfDays.getIntValue();
                                    tvDuration.setText("" + duration);
                                    hideKeyboard();

                                }
                            });

                            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel falls back to continuous, with duration 0 and the
                                    // radios flipped back.
                                    duration = 0;
                                    rbNumberOfDays.setChecked(false);
                                    rbContinuous.setChecked(true);
                                }
                            });

                            final AlertDialog dialog = builder.create();
                            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                                @Override
                                public void onShow(DialogInterface dialog) {

                                    Button positiveButton = ((AlertDialog) dialog)
                                            .getButton(AlertDialog.BUTTON_POSITIVE);
                                    positiveButton.setBackgroundResource(R.drawable.selector_color);

                                    Button negativeButton = ((AlertDialog) dialog)
                                            .getButton(AlertDialog.BUTTON_NEGATIVE);
                                    negativeButton.setBackgroundResource(R.drawable.selector_color);

                                }
                            });
                            dialog.show();

                        }
                    });

                    // A positive duration restores the "number of days" radio and its label when
                    // the section reopens.
                    if (duration > 0) {
                        rbContinuous.setChecked(false);
                        tvDuration.setText("" + duration);
                        rbNumberOfDays.setChecked(true);
                    }

                    scrollDown(tlSchema);

                    hideKeyboard();
                    break;
                // Reminders editor. A spinner of 29 frequency positions drives a generated intake
                // list, whose rows open showEditIntakeDialog.
                case R.id.tlReminders:
                    allInViewModeExcept(tlReminders);
                    final Spinner spnFrequency = (Spinner) tlReminders.getEditView().findViewById(R.id.spnFrequencies);
                    final ListView lvIntakes = (ListView) tlReminders.getEditView().findViewById(R.id.lvIntakes);
                    setListViewHeightBasedOnChildren(lvIntakes);

                    // Positions 0 to 28. Utils.frequencyFormatter supplies each label.
                    String[] values = new String[29];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = Utils.frequencyFormatter(AddMedicationActivity.this, i);
                    }

                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(AddMedicationActivity.this, R.layout.simple_list_item, values);
                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    intakeArrayAdapter = new IntakeArrayAdapter(AddMedicationActivity.this, intakes);
                    lvIntakes.setAdapter(intakeArrayAdapter);
                    spnFrequency.setAdapter(spinnerArrayAdapter);
                    // Selecting the stored position means that, when the listener reports it,
                    // frequency == position, so existing intakes are kept unless the list is
                    // empty.
                    spnFrequency.setSelection(frequency);
                    spnFrequency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                            // regenerate intakes only when the frequency changed or none exist yet
                            if (frequency != position || intakes.size() < 1) {
                                intakes.clear();
                                // For example, position 16 gives 4 intakes and position 19 gives
                                // 1. Every position from 20 on gives a single intake.
                                int intakeCount = position < 20 ? 20 - position : 1;
                                for (int i = 0; i < intakeCount; i++) {
                                    intakes.add(Utils.generateIntakeMoment(i, intakeCount));
                                }
                                intakeArrayAdapter.notifyDataSetChanged();
                                intakesChanges = true;
                            }

                            // frequency is stored after the check, and the list height is
                            // recomputed for the new row count.
                            frequency = position;
                            setListViewHeightBasedOnChildren(lvIntakes);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });

                    lvIntakes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            showEditIntakeDialog(position);
                        }
                    });


                    scrollDown(tlReminders);
                    hideKeyboard();
                    break;
                // Instructions editor. The text and checkbox are restored from medication and from
                // isSpecificIntstuctionsEnabled.
                case R.id.tlInstructions:
                    allInViewModeExcept(tlInstructions);
                    final EditText etInstructions = (EditText) tlInstructions.getEditView().findViewById(R.id.etInstructions);
                    final CheckBox cbHasIntakeInstructions = (CheckBox) tlInstructions.getEditView().findViewById(R.id.cbHasIntakeInstructions);
                    cbHasIntakeInstructions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Only the field changes here. medication is updated from the checkbox
                            // when the section closes.
                            isSpecificIntstuctionsEnabled = isChecked;
                        }
                    });

                    etInstructions.setText(medication.getInstructions());
                    etInstructions.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                                // Enter closes the section and commits the text.
                                tlInstructions.showView(false);
                                return true;
                            }
                            return false;
                        }
                    });

                    cbHasIntakeInstructions.setChecked(isSpecificIntstuctionsEnabled);
                    scrollDown(tlInstructions);

                    break;
                // Dosage editor. The picker and the unit spinner write straight into dosage and
                // dosageUnit.
                case R.id.tlDosage:
                    allInViewModeExcept(tlDosage);
                    HorizontalNumberPicker hnpDosage = (HorizontalNumberPicker) tlDosage.getEditView().findViewById(R.id.hnpDosis);
                    Spinner spnDosage = (Spinner) tlDosage.getEditView().findViewById(R.id.spnDosageUnits);

                    hnpDosage.setValue(dosage);

                    hnpDosage.setOnValueUpdateListener(new HorizontalNumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChangeListener(float value) {
                            dosage = value;
                        }
                    });

                    String[] dosageUnits = getResources().getStringArray(R.array.dosage);
                    ArrayAdapter<String> dosageUnitAdapter = new ArrayAdapter<>(AddMedicationActivity.this, R.layout.simple_list_item, dosageUnits);
                    dosageUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spnDosage.setAdapter(dosageUnitAdapter);
                    // Restores the stored unit without animation, before the listener is attached.
                    spnDosage.setSelection(dosageUnit, false);
                    spnDosage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            dosageUnit = position;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    scrollDown(tlDosage);
                    hideKeyboard();

                    break;
                // Stock editor. Its label names the current unit, and it wires the optional
                // reorder reminder and the stock amount pickers.
                case R.id.tlStockManagement:
                    allInViewModeExcept(tlStockManagement);
                    final TextView tvStockLevel = (TextView) tlStockManagement.getEditView().findViewById(R.id.tvStockLevel);

                    tvStockLevel.setText(getResources().getString(R.string.in_stock) + " [" + dosageUnitValue + "]");


                    HorizontalNumberPicker hnpStockLevel = (HorizontalNumberPicker) tlStockManagement.getEditView().findViewById(R.id.hnpStockLevel);
                    final CheckBox cbHasReminder = (CheckBox) tlStockManagement.getEditView().findViewById(R.id.cbHasReminder);
                    final LinearLayout llReminderLevel = (LinearLayout) tlStockManagement.getEditView().findViewById(R.id.llReminderLevel);
                    final HorizontalNumberPicker hnpReminderLevel = (HorizontalNumberPicker) tlStockManagement.getEditView().findViewById(R.id.hnpReminderLevel);

                    // The checkbox starts ticked when a reminder level exists, that is when it is
                    // not -1.
                    if (reminderLevel == -1) {
                        cbHasReminder.setChecked(false);
                    } else {
                        cbHasReminder.setChecked(true);
                    }
                    cbHasReminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                // Re-enabling keeps an existing level and otherwise starts at 5.
                                // The same value goes to the picker and to medication.
                                reminderLevel = reminderLevel == -1 ? 5 : reminderLevel;
                                hnpReminderLevel.setValue(reminderLevel);
                                llReminderLevel.setVisibility(View.VISIBLE);
                                medication.setStockReminderLevel(reminderLevel);
                                scrollDown(tlStockManagement);
                            } else {

                                // Unticking stores -1 in both the field and medication, which
                                // turns the reminder off.
                                reminderLevel = -1;
                                llReminderLevel.setVisibility(View.GONE);
                                medication.setStockReminderLevel(reminderLevel);
                            }
                        }
                    });

                    hnpReminderLevel.setOnValueUpdateListener(new HorizontalNumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChangeListener(float value) {
                            // Picker changes go straight into medication.
                            reminderLevel = value;
                            medication.setStockReminderLevel(reminderLevel);
                            if (value == -1) {
                                medication.setStockReminderLevel(-1);
                            }
                        }
                    });

                    // For a new medication, the pickers show the default stock of 30 and the
                    // current reminder level.
                    hnpStockLevel.setValue(mStockLevel);
                    hnpReminderLevel.setValue(reminderLevel);

                    // A stored medication shows its logged stock instead, and getStockLevelAsync
                    // swaps the picker for the edit button.
                    if (isEditMode) {
                        getStockLevelAsync();
                    }

                    scrollDown(tlStockManagement);
                    hideKeyboard();
                    break;
            }
        }
    };

    /**
     * Handles the save text, which validates, saves and closes, and the "more options" card, which
     * reveals the three optional sections.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent returnIntent;
            switch (v.getId()) {
                case R.id.tvSave:

                    // Fades the save button's background from the light color to the dark color
                    // over 250 ms as click feedback.
                    ColorDrawable[] colorFadeClick = {
                            new ColorDrawable(getResources().getColor(R.color.nancy_primary_light)),
                            new ColorDrawable(getResources().getColor(R.color.nancy_primary_dark))};
                    TransitionDrawable fadeColorTrans = new TransitionDrawable(colorFadeClick);
                    tvSave.setBackgroundDrawable(fadeColorTrans);
                    fadeColorTrans.startTransition(250);

                    // Close every section first so their values are copied into medication before
                    // validation.
                    allInViewMode();

                    // On failure the activity stays open with the invalid sections marked. On
                    // success it returns RESULT_OK with an empty intent.
                    if (checkFieldsValid()) {
                        medication.setIsActive(true);
                        saveMedication();
                        returnIntent = new Intent();
                        setResult(RESULT_OK, returnIntent);
                        finish();
                        overridePendingTransition(R.anim.open_next, R.anim.close_main);
                    }
                    break;
                case R.id.cvMoreOptions:
                    // The scroll waits 400 ms, so it runs after the sections made visible below
                    // have been laid out.
                    scrollDown(tlInstructions);
                    cvMoreOptions.setVisibility(View.GONE);
                    tlInstructions.setVisibility(View.VISIBLE);
                    tlDosage.setVisibility(View.VISIBLE);
                    tlStockManagement.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * Puts every section except layout into view mode. Sections already in view mode are skipped,
     * so they are not closed again.
     */
    public void allInViewModeExcept(TransformLayoutWithHeader layout) {
        for (TransformLayoutWithHeader tlwh : mLayoutsInEditMode) {
            if ((tlwh != layout) && !tlwh.isInViewMode()) {
                tlwh.showView(false);
            }
        }
    }

    /**
     * Calls showView on every section, whatever its current mode.
     */
    public void allInViewMode() {
        for (TransformLayoutWithHeader header : mLayoutsInEditMode) {
            header.showView(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.medicine_alarm_add, menu);
        return true;
    }

    /**
     * Home finishes without saving or prompting. The save item follows the same close, validate
     * and save path as the save text.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent returnIntent = null;
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.open_next, R.anim.close_main);
                break;
            case R.id.save_medicine:
                //check if all fields are validated before saving.
                allInViewMode();
                if (checkFieldsValid()) {
                    medication.setIsActive(true);
                    saveMedication();
                    returnIntent = new Intent();
                    setResult(RESULT_OK, returnIntent);
                    finish();
                    overridePendingTransition(R.anim.open_next, R.anim.close_main);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * New medications are inserted, and each intake gets a row and an alarm, followed by the
     * initial stock log. For stored medications every existing intake row and alarm is deleted and
     * then recreated from intakes, whether or not they changed.
     */
    private void saveMedication() {
        if (medication.getId() == -1) {
            Long medicationId = dbHelper.createMedication(medication);
            for (Intake intake : intakes) {
                intake.setMedicationId(medicationId);
                Long intakeId = dbHelper.createIntake(intake);
                //a moment already passed moves on to its next intake day
                Date intakeMoment = (Date) medication.getStartDate().clone();
                intakeMoment.setHours(intake.getHour());
                intakeMoment.setMinutes(intake.getMinute());
                intakeMoment.setSeconds(0);
                Calendar cal = Calendar.getInstance();
                // For example, with today as start date, an 08:00 intake, the time now 10:00 and
                // interval 1, the first alarm is tomorrow 08:00. With interval 2 it is the day
                // after. Date.setDate rolls over month ends.
                while (!intakeMoment.after(cal.getTime())) {
                    intakeMoment.setDate(intakeMoment.getDate() + medication.getIntakeInterval());
                }
                // The alarm receives the new intake's row id, the first moment in milliseconds and
                // the interval.
                dbHelper.createIntakeAlarm(this, intakeId, intakeMoment.getTime(), medication.getIntakeInterval());
            }
            // The initial stock log is linked to the new row and timestamped at save time.
            stockLog.setMedicationId(medicationId);
            stockLog.setTime(new Date());
            dbHelper.createStockLog(stockLog);
        } else {
            dbHelper.updateMedication(medication);
            // The intake log is cleared only when the schedule was regenerated or an intake
            // edited.
            if (intakesChanges) {
                dbHelper.deleteIntakeLog(medication.getId());
            }
            // Stored intakes are read from the database rather than from intakes, so every old row
            // and alarm is removed, including intakes dropped from the list.
            for (Intake intake : dbHelper.getMedicationIntakes(medication.getId())) {
                dbHelper.deleteIntake(intake);
                dbHelper.deleteIntakeAlarm(AddMedicationActivity.this, intake.getId());
            }
            for (Intake intake : intakes) {
                intake.setMedicationId(medication.getId());
                Long intakeId = dbHelper.createIntake(intake);
                //a moment already passed moves on to its next intake day
                Date intakeMoment = (Date) medication.getStartDate().clone();
                intakeMoment.setHours(intake.getHour());
                intakeMoment.setMinutes(intake.getMinute());
                intakeMoment.setSeconds(0);
                Calendar cal = Calendar.getInstance();
                while (!intakeMoment.after(cal.getTime())) {
                    intakeMoment.setDate(intakeMoment.getDate() + medication.getIntakeInterval());
                }
                dbHelper.createIntakeAlarm(this, intakeId, intakeMoment.getTime(), medication.getIntakeInterval());
            }
        }

    }

    /**
     * Asks whether to save before leaving. Yes runs the same close, validate and save path as the
     * save buttons and finishes only if validation passes. No finishes without saving.
     */
    @Override
    public void onBackPressed() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.exit_add));
        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                allInViewMode();
                // "Yes" saves and closes only when validation passes. Otherwise the invalid
                // sections stay marked.
                if (checkFieldsValid()) {
                    medication.setIsActive(true);
                    saveMedication();
                    setResult(RESULT_OK, new Intent());
                    finish();
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button positiveButton = ((AlertDialog) dialog)
                        .getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setBackgroundResource(R.drawable.selector_color);
                Button negativeButton = ((AlertDialog) dialog)
                        .getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setBackgroundResource(R.drawable.selector_color);
            }
        });
        dialog.show();
    }
}
