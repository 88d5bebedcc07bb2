/*
 * A translucent dialog that shows one medication's icon and name and offers edit, delete and
 * stock-refill actions. The constructor only stores the context and medication; onCreate builds
 * the views, wires every button and fills the header through setDialogContent. Add swaps the
 * action row for the refill picker and Cancel swaps it back; Done writes a stock log and Delete
 * removes the medication through DatabaseHelper, each after calling any registered listener. Both
 * show and dismiss run enter and exit animations on the content panel and the backdrop, and the
 * real dismiss waits for the exit animation.
 */
package sa.zallarex.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import sa.zallarex.R;
import sa.zallarex.db.DatabaseHelper;
import sa.zallarex.materialdesign.ButtonFlat;
import sa.zallarex.model.Medication;
import sa.zallarex.model.StockLog;
import sa.zallarex.pickers.HorizontalNumberPicker;

public class MedicationDialog extends Dialog {

    /**
     * Kept for resource loading, animations and database calls; the DatabaseHelper itself is
     * created in onCreate, so it is null before the dialog is first shown.
     */
    Context context;
    private DatabaseHelper dbHelper;
    /**
     * Optional callbacks run by the built-in button handlers before their own work; null means
     * only the built-in behaviour runs.
     */
    View.OnClickListener mOnEditButtonClickListener;
    View.OnClickListener mOnDeleteButtonClickListener;
    View.OnClickListener mOnDoneButtonClickListener;

    ImageView ivTitleIcon;
    TextView tvTitle;
    ButtonFlat btnDelete, btnEdit, btnCancel, btnAdd, btnDone;
    LinearLayout llAddToStock, llButtons;
    HorizontalNumberPicker hnpAddStock;
    TextView tvDosageAmount;
    Medication medication;
    View view;
    View backView;

    /**
     * Theme_Translucent makes the window see-through so the backdrop view and its animation are
     * visible around the content panel.
     */
    public MedicationDialog(Context context, Medication medication) {
        super(context, android.R.style.Theme_Translucent);
        this.context = context;
        this.medication = medication;
    }

    /**
     * Android requires requestWindowFeature before any content is added, so it runs ahead of
     * setContentView here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_medication);

        dbHelper = new DatabaseHelper(context);

        view = findViewById(R.id.contentDialog);
        backView = findViewById(R.id.dialog_rootView);

        // Dismisses when a touch lands outside the content panel's left, right, top and bottom
        // edges; returning false leaves the event for other handlers.
        backView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getX() < view.getLeft() || event.getX() > view.getRight()
                        || event.getY() > view.getBottom() || event.getY() < view.getTop()) {
                    dismiss();
                }
                return false;
            }
        });

        ivTitleIcon = (ImageView) findViewById(R.id.ivTitleIcon);
        tvTitle = (TextView) findViewById(R.id.tvTitle);

        llAddToStock = (LinearLayout) findViewById(R.id.llAddToStock);
        llButtons = (LinearLayout) findViewById(R.id.llButtons);

        hnpAddStock = (HorizontalNumberPicker) findViewById(R.id.hnpAddStock);

        tvDosageAmount = (TextView) findViewById(R.id.tvDosageAmount);

        // The medication's dosage unit is used directly as an index into the dosage string array,
        // so a value outside that array throws.
        String[] dosageUnits = getContext().getResources().getStringArray(R.array.dosage);
        tvDosageAmount.setText(getContext().getResources().getString(R.string.stock_refill) +
                " [" + dosageUnits[medication.getDosageUnit()] + "]");

        btnAdd = (ButtonFlat) findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llAddToStock.setVisibility(View.VISIBLE);
                llButtons.setVisibility(View.GONE);
            }
        });

        // The built-in edit handler only forwards to the registered listener and does not dismiss.
        btnEdit = (ButtonFlat) findViewById(R.id.btnEdit);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnEditButtonClickListener != null) {
                    mOnEditButtonClickListener.onClick(v);
                }
            }
        });

        btnDelete = (ButtonFlat) findViewById(R.id.btnDelete);
        // The listener runs first, then the medication is deleted and the dialog closes with its
        // exit animation.
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnDeleteButtonClickListener != null) {
                    mOnDeleteButtonClickListener.onClick(v);
                }
                dbHelper.deleteMedication(context, medication, true);
                dismiss();
            }
        });

        btnCancel = (ButtonFlat) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llAddToStock.setVisibility(View.GONE);
                llButtons.setVisibility(View.VISIBLE);
            }
        });

        btnDone = (ButtonFlat) findViewById(R.id.btnDone);
        // The refill amount is read from the picker and stored with the current time for this
        // medication's id, then the dialog closes.
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnDoneButtonClickListener != null) {
                    mOnDoneButtonClickListener.onClick(v);
                }
                StockLog stockLog = new StockLog();
                stockLog.setMedicationId(medication.getId());
                stockLog.setTime(new Date());
                // mutation type for a stock refill
                stockLog.setMutationType(2);
                stockLog.setAmount(hnpAddStock.getIntValue());
                dbHelper.createStockLog(stockLog);

                dismiss();
            }
        });

        setDialogContent(medication);
    }

    /**
     * Dialog.onCreate runs during the first show, so view and backView are only assigned once
     * super.show has returned; the animations must start after it.
     */
    @Override
    public void show() {
        super.show();
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.dialog_main_show_amination));
        backView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.dialog_root_show_amin));
    }

    /**
     * Fill out the dialog views with medication data
     *
     * @param medication medication to display
     */
    public void setDialogContent(Medication medication) {
        // get resource array containing all the medication shapes
        TypedArray shapeArray = getContext().getResources().obtainTypedArray(R.array.medication_shapes);
        // check if the array contains a medication shape otherwise hide the icon
        if (medication.getMedicineShape() < shapeArray.length() && medication.getMedicineColor() != 0) {
            // The icon shows only when the shape index is inside the shapes array and the color is
            // non-zero, so a color of 0 hides it.
            ivTitleIcon.setVisibility(View.VISIBLE);
            ivTitleIcon.setImageResource(shapeArray.getResourceId(medication.getMedicineShape(), 0));

            // MULTIPLY tints the shape drawable with the medication color.
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(medication.getMedicineColor(), PorterDuff.Mode.MULTIPLY);

            ivTitleIcon.setColorFilter(porterDuffColorFilter);
        } else {
            ivTitleIcon.setVisibility(View.GONE);
        }
        // The TypedArray must be recycled after use; resource ids are read before this point.
        shapeArray.recycle();

        // set medication name and switch visibility according to if field has been
        // filled in or not
        if (medication.getMedicineName() == null) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(medication.getMedicineName());
            tvTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set a done button click listener
     *
     * @param onDoneButtonClickListener
     */
    public void setOnDoneButtonClickListener(View.OnClickListener onDoneButtonClickListener) {
        // Once onCreate has run, the button's click listener is replaced outright, so the built-in
        // stock-log write and dismiss no longer happen; if called earlier, the button is still
        // null and the listener is only stored for the built-in handler to call.
        this.mOnDoneButtonClickListener = onDoneButtonClickListener;
        if (btnDone != null) {
            btnDone.setOnClickListener(onDoneButtonClickListener);
        }
    }

    /**
     * Set an edit button click listener
     *
     * @param onEditButtonClickListener
     */
    public void setOnEditButtonClickListener(View.OnClickListener onEditButtonClickListener) {
        // After onCreate this replaces the edit button's handler; before it, the listener is kept
        // for the built-in handler.
        this.mOnEditButtonClickListener = onEditButtonClickListener;
        if (btnEdit != null) {
            btnEdit.setOnClickListener(onEditButtonClickListener);
        }
    }

    /**
     * Set a delete button click listener
     *
     * @param onDeleteButtonClickListener
     */
    public void setOnDeleteButtonClickListener(View.OnClickListener onDeleteButtonClickListener) {
        // After onCreate this replaces the delete handler, so the database deletion and dismiss
        // are skipped; before it, the listener is only stored.
        this.mOnDeleteButtonClickListener = onDeleteButtonClickListener;
        if (btnDelete != null) {
            btnDelete.setOnClickListener(onDeleteButtonClickListener);
        }
    }

    /**
     * Closing is deferred: the hide animations start here and the actual dialog dismiss happens
     * only when the content animation ends.
     */
    @Override
    public void dismiss() {
        // animation to fade dialog out
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.dialog_main_hide_amination);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            // call dismiss method after animation when animation is done
            public void onAnimationEnd(Animation animation) {
                // Posting to the view queue runs the real dismiss on a later pass of the main
                // loop, after the animation-end callback has returned.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        MedicationDialog.super.dismiss();
                    }
                });
            }
        });

        Animation backAnim = AnimationUtils.loadAnimation(context, R.anim.dialog_root_hide_amin);

        view.startAnimation(anim);
        backView.startAnimation(backAnim);
    }


}
