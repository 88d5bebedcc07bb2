/*
 * Shows a full-window dialog for one scheduled medication intake, with its shape icon, status
 * icon, name, dose, notes, time and buttons to take, skip or reschedule it. The TakeMedication
 * passed to the constructor is kept until onCreate, which looks up the views, wires the three
 * buttons and then fills them through setDialogContent. The button fields hold caller listeners,
 * which can be set before or after the dialog is created. show and dismiss play enter and exit
 * animations on the content view and the root view, and the real dismissal waits for the exit
 * animation to end.
 */
package sa.zallarex.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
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
import sa.zallarex.model.TakeMedication;
import sa.zallarex.util.Utils;
import sa.zallarex.view.ButtonFlatIcon;

public class TakeMedicationDialog extends Dialog {

    /**
     * The three button listeners are read only when a button is clicked, so a listener stored here
     * before onCreate still takes effect; while one is null its button's click does nothing.
     */
    View.OnClickListener onTakeButtonClickListener;

    View.OnClickListener onSkipButtonClickListener;

    View.OnClickListener onRescheduleButtonClickListener;

    /**
     * Read once, in onCreate, to fill the views; later changes reach the screen only through
     * another setDialogContent call.
     */
    TakeMedication takeMedication;

    public TakeMedicationDialog(Context context, TakeMedication takeMedication) {
        // The translucent theme leaves the window background see-through, so what appears around
        // the content comes from the layout's root view.
        super(context, android.R.style.Theme_Translucent);
        this.context = context;
        this.takeMedication = takeMedication;
    }

    /**
     * Kept for loading the animations in show and dismiss.
     */
    Context context;
    ImageView ivTitleIcon;
    ImageView ivTitleStatus;
    TextView tvTitle;
    TextView tvScheduledTitle;
    TextView tvMedicationScheduled;
    TextView tvMedicationTake;
    TextView tvMedicationOriginalScheduled;
    LinearLayout llInstructions;
    LinearLayout llGeneralNotes;
    LinearLayout llPreviousNotes;
    LinearLayout llCurrentNotes;
    TextView tvGeneralNotes;
    TextView tvPreviousNotes;
    TextView tvCurrentNotes;
    ButtonFlatIcon btnReschedule;
    ButtonFlatIcon btnTake;
    ButtonFlatIcon btnSkip;

    /**
     * view is the content card and backView the layout root; both are animated together, and the
     * content bounds decide whether a touch counts as outside.
     */
    View view;
    View backView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_take_medication);
        view = findViewById(R.id.contentDialog);
        backView = findViewById(R.id.dialog_rootView);

        // Touching outside the content area closes the dialog
        backView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch is compared with the content's left, right, top and bottom edges. For
                // example, with the content spanning x 40 to 680, a touch at x 20 dismisses.
                // Returning false leaves the event unconsumed.
                if (event.getX() < view.getLeft() || event.getX() > view.getRight() || event.getY() > view.getBottom() ||
                        event.getY() < view.getTop()) {
                    dismiss();
                }
                return false;
            }
        });


        ivTitleIcon = (ImageView) findViewById(R.id.ivTitleIcon);
        ivTitleStatus = (ImageView) findViewById(R.id.ivTitleStatus);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvScheduledTitle = (TextView) findViewById(R.id.tvScheduledTitle);
        tvMedicationOriginalScheduled = (TextView) findViewById(R.id.tvMedicationOriginalScheduled);
        // OR-ing the flag adds the strike-through and keeps the paint flags already set.
        tvMedicationOriginalScheduled.setPaintFlags(tvMedicationOriginalScheduled.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        tvMedicationScheduled = (TextView) findViewById(R.id.tvMedicationScheduled);
        tvMedicationTake = (TextView) findViewById(R.id.tvMedicationTake);
        llInstructions = (LinearLayout) findViewById(R.id.llInstructions);
        llGeneralNotes = (LinearLayout) findViewById(R.id.llGeneralNotes);
        llPreviousNotes = (LinearLayout) findViewById(R.id.llPreviousNotes);
        llCurrentNotes = (LinearLayout) findViewById(R.id.llCurrentNotes);
        tvGeneralNotes = (TextView) findViewById(R.id.tvGeneralNotes);
        tvPreviousNotes = (TextView) findViewById(R.id.tvPreviousNotes);
        tvCurrentNotes = (TextView) findViewById(R.id.tvCurrentNotes);
        btnReschedule = (ButtonFlatIcon) findViewById(R.id.btnReschedule);
        // Each wrapper reads its field when clicked instead of capturing a listener now, so it
        // covers listeners set before the dialog was created.
        btnReschedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRescheduleButtonClickListener != null) {
                    onRescheduleButtonClickListener.onClick(v);
                }
            }
        });
        btnTake = (ButtonFlatIcon) findViewById(R.id.btnTake);
        btnTake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onTakeButtonClickListener != null) {
                    onTakeButtonClickListener.onClick(v);
                }
            }
        });
        btnSkip = (ButtonFlatIcon) findViewById(R.id.btnSkip);
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSkipButtonClickListener != null) {
                    onSkipButtonClickListener.onClick(v);
                }
            }
        });
        // Runs only after every view lookup, because setDialogContent writes to all of these
        // fields.
        setDialogContent(takeMedication);

    }


    @Override
    public void show() {
        // On the first show, Dialog runs onCreate here, which assigns view and backView, so the
        // animations can only start after this call.
        super.show();
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.dialog_main_show_amination));
        backView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.dialog_root_show_amin));
    }


    /**
     * Fills the views from one intake: icon, status, name, dose, notes, then a per-status time and
     * button set. It needs the views from onCreate, so calling it before the dialog is created
     * hits unassigned fields.
     */
    public void setDialogContent(TakeMedication takeMedication) {


        TypedArray shapeArray = getContext().getResources().obtainTypedArray(R.array.medication_shapes);
        // The shape value indexes the shape array and must be below its length, and a color of 0
        // also hides the icon. With 5 shapes, shape 4 is drawn and shape 5 is hidden.
        if (takeMedication.getMedication().getMedicineShape() < shapeArray.length() && takeMedication.getMedication().getMedicineColor() != 0) {
            ivTitleIcon.setVisibility(View.VISIBLE);
            ivTitleIcon.setImageResource(shapeArray.getResourceId(takeMedication.getMedication().getMedicineShape(), 0));
            // MULTIPLY tints the shape drawable with the medication color.
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(takeMedication.getMedication().getMedicineColor(), PorterDuff.Mode.MULTIPLY);
            ivTitleIcon.setColorFilter(porterDuffColorFilter);
        } else {
            ivTitleIcon.setVisibility(View.GONE);
        }
        // TypedArrays are pooled, so each one is recycled as soon as its resource ids have been
        // read.
        shapeArray.recycle();

        // A status of -1 skips this, leaving the status icon as the layout sets it; any other
        // status indexes the status array.
        if (takeMedication.getIntakeLog().getStatus() != -1) {
            TypedArray statusArray = getContext().getResources().obtainTypedArray(R.array.medication_status);
            ivTitleStatus.setImageResource(statusArray.getResourceId(takeMedication.getIntakeLog().getStatus(), 0));
            statusArray.recycle();
        }
        if (takeMedication.getMedication().getMedicineName() == null) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(takeMedication.getMedication().getMedicineName());
            tvTitle.setVisibility(View.VISIBLE);
        }

        String[] dosage = getContext().getResources().getStringArray(R.array.dosage);
        // The dose is followed by the unit name from the dosage array, or nothing when the unit is
        // -1. For example, dose 2 with unit 1 gives "2 " plus dosage[1].
        tvMedicationTake.setText(takeMedication.getIntakeLog().getDosage()+" "+(takeMedication.getMedication().getDosageUnit()!=-1?dosage[takeMedication.getMedication().getDosageUnit()]:""));

        // An empty instruction string hides the whole general-notes section, not just its text.
        if (takeMedication.getMedication().getInstructions().length() > 0) {
            tvGeneralNotes.setText(takeMedication.getMedication().getInstructions());
        } else {
            llGeneralNotes.setVisibility(View.GONE);
        }
        // When previous notes are off, the current-note section is hidden too. When on, each
        // section shows only if its text is non-empty, and a null remark counts as empty.
        if (takeMedication.getMedication().isShowPreviousNote()) {
            if (takeMedication.getLastIntakeNote().length() > 0) {
                tvPreviousNotes.setText(takeMedication.getLastIntakeNote());
            } else {
                llPreviousNotes.setVisibility(View.GONE);
            }
            if (takeMedication.getIntakeLog().getRemark() != null) {
                if (takeMedication.getIntakeLog().getRemark().length() > 0) {
                    tvCurrentNotes.setText(takeMedication.getIntakeLog().getRemark());
                } else {
                    llCurrentNotes.setVisibility(View.GONE);
                }
            } else {
                llCurrentNotes.setVisibility(View.GONE);
            }

        } else {
            llPreviousNotes.setVisibility(View.GONE);
            llCurrentNotes.setVisibility(View.GONE);
        }
        Date time;
        // When the intake was rescheduled, the rescheduled time is the one shown, struck through,
        // for skipped and missed doses. A rescheduled time of 0 ms counts as not rescheduled.
        if (takeMedication.getIntakeLog().getScheduledTakenTime().getTime() == takeMedication.getIntakeLog().getRescheduledTakenTime().getTime() || takeMedication.getIntakeLog().getRescheduledTakenTime().getTime() == 0) {
            time = takeMedication.getIntakeLog().getScheduledTakenTime();
        } else {
            time = takeMedication.getIntakeLog().getRescheduledTakenTime();
        }
        // Each status picks which time the main field shows, whether the struck-through time
        // appears, and which buttons stay visible and what they say.
        switch (takeMedication.getIntakeLog().getStatus()) {
            // Status -1 shows the scheduled time and keeps the layout's buttons.
            case -1:
                tvMedicationScheduled.setText(Utils.timeFormatter(takeMedication.getIntakeLog().getScheduledTakenTime().getHours(), takeMedication.getIntakeLog().getScheduledTakenTime().getMinutes()));
                break;
            // Status 0 shows the scheduled time alone, or, if rescheduled, the old time struck
            // through with the new time below it.
            case 0:
                if(takeMedication.getIntakeLog().getScheduledTakenTime().getTime() == takeMedication.getIntakeLog().getRescheduledTakenTime().getTime() || takeMedication.getIntakeLog().getRescheduledTakenTime().getTime()==0){
                    tvMedicationOriginalScheduled.setVisibility(View.GONE);
                    tvMedicationScheduled.setText(Utils.timeFormatter(takeMedication.getIntakeLog().getScheduledTakenTime().getHours(), takeMedication.getIntakeLog().getScheduledTakenTime().getMinutes()));
                }else{
                    tvMedicationOriginalScheduled.setVisibility(View.VISIBLE);
                    tvMedicationOriginalScheduled.setText(Utils.timeFormatter(takeMedication.getIntakeLog().getScheduledTakenTime().getHours(), takeMedication.getIntakeLog().getScheduledTakenTime().getMinutes()));
                    tvMedicationScheduled.setText(Utils.timeFormatter(takeMedication.getIntakeLog().getRescheduledTakenTime().getHours(), takeMedication.getIntakeLog().getRescheduledTakenTime().getMinutes()));
                }

                break;
            // Status 1 keeps only the take button, relabelled to undo, and shows the actual taken
            // time under a changed heading.
            case 1:
                btnReschedule.setVisibility(View.INVISIBLE);
                btnSkip.setVisibility(View.INVISIBLE);
                btnTake.setButtonText(getContext().getResources().getString(R.string.untake));
                tvScheduledTitle.setText(getContext().getResources().getString(R.string.took));
                tvMedicationScheduled.setText(Utils.timeFormatter(takeMedication.getIntakeLog().getTakenTime().getHours(), takeMedication.getIntakeLog().getTakenTime().getMinutes()));
                break;
            // Status 2 keeps only the skip button, relabelled to undo, and replaces the time with
            // a skipped label.
            case 2:
                btnSkip.setButtonText(getContext().getResources().getString(R.string.unskip));
                btnReschedule.setVisibility(View.INVISIBLE);
                btnTake.setVisibility(View.INVISIBLE);
                tvMedicationOriginalScheduled.setVisibility(View.VISIBLE);
                tvMedicationOriginalScheduled.setText(Utils.timeFormatter(time.getHours(), time.getMinutes()));
                tvMedicationScheduled.setText(getContext().getResources().getString(R.string.skipped));
                break;
            // Status 3 keeps all three buttons but relabels take and skip, and replaces the time
            // with a missed label.
            case 3:
                btnSkip.setButtonText(getContext().getResources().getString(R.string.skip));
                tvMedicationOriginalScheduled.setVisibility(View.VISIBLE);
                tvMedicationOriginalScheduled.setText(Utils.timeFormatter(time.getHours(), time.getMinutes()));
                tvMedicationScheduled.setText(getContext().getResources().getString(R.string.missed));
                btnTake.setButtonText(getContext().getResources().getString(R.string.take_now));
                break;
        }

    }

    /**
     * This replaces the wrapper set in onCreate with the given listener. Before onCreate the
     * button is still null, so only the field is stored and the wrapper uses it later.
     */
    public void setOnRescheduleButtonClickListener(View.OnClickListener onRescheduleButtonClickListener) {
        this.onRescheduleButtonClickListener = onRescheduleButtonClickListener;
        if (btnReschedule != null) {
            btnReschedule.setOnClickListener(onRescheduleButtonClickListener);
        }
    }

    public void setOnTakeButtonClickListener(View.OnClickListener onTakeButtonClickListener) {
        this.onTakeButtonClickListener = onTakeButtonClickListener;
        if (btnTake != null) {
            btnTake.setOnClickListener(onTakeButtonClickListener);
        }
    }

    public void setOnSkipButtonClickListener(View.OnClickListener onSkipButtonClickListener) {
        this.onSkipButtonClickListener = onSkipButtonClickListener;
        if (btnSkip != null) {
            btnSkip.setOnClickListener(onSkipButtonClickListener);
        }
    }

    @Override
    public void dismiss() {
        // dismiss only starts the exit animations here; the window closes once the content
        // animation ends.
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.dialog_main_hide_amination);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Posting defers the close until this animation callback has returned.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // Calling the superclass method closes the window directly; calling
                        // dismiss here would rerun this override and restart the animation.
                        TakeMedicationDialog.super.dismiss();
                    }
                });
            }
        });
        // The root animation has no listener, so the window closes when the content animation
        // ends, whether or not this one has finished.
        Animation backAnim = AnimationUtils.loadAnimation(context, R.anim.dialog_root_hide_amin);
        view.startAnimation(anim);
        backView.startAnimation(backAnim);
    }


}
