/*
 * A row of minus and plus buttons around a text field that edits one float value, kept between an
 * integer minimum and maximum. Taps move the value by stepSize. A long press starts RptUpdater,
 * which keeps stepping every REP_DELAY milliseconds until the touch listener sees the finger lift.
 * Each button step clamps the value and rewrites the field through setEditText, and textWatcher
 * parses whatever the field holds back into mValue, so typed and stepped values share that one
 * field. OnValueChangeListener is notified on each step and each parsed edit.
 */
package sa.zallarex.pickers;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.text.NumberFormat;
import java.text.ParseException;

import sa.zallarex.R;

/**
 * Horizontal Number Picker
 */
public class HorizontalNumberPicker extends LinearLayout {

    private OnValueChangeListener listener;

    /**
     * Milliseconds between repeated steps while a button is held; 50 gives about 20 steps per
     * second.
     */
    private int REP_DELAY = 50;

    private Button btnMin;
    private Button btnPlus;
    private EditText editText;

    private int inputType;
    private float stepSize;
    /**
     * Cleared in the constructor when inputType is plain TYPE_CLASS_NUMBER; otherwise the value is
     * shown with two decimals.
     */
    private boolean showDecimals = true;
    private float mValue;

    private int mMinValue;
    private int mMaxValue;

    private Handler repeatUpdateHandler = new Handler();

    /**
     * Set by a long press and cleared by ACTION_UP or ACTION_CANCEL; RptUpdater keeps rescheduling
     * itself only while one of these flags is true.
     */
    private boolean mAutoIncrement = false;
    private boolean mAutoDecrement = false;

    public interface OnValueChangeListener {
        public void onValueChangeListener(float newValue);
    }

    public void setOnValueUpdateListener(OnValueChangeListener l) {
        this.listener = l;
    }

    public HorizontalNumberPicker(Context context) {
        this(context, null);
    }

    public HorizontalNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Read custom xml attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HorizontalNumberPicker);
        // With no attributes the picker is integer-only, starts at 0 and spans 0 to 999.
        this.inputType = a.getInt(R.styleable.HorizontalNumberPicker_hnpInputType, InputType.TYPE_CLASS_NUMBER);
        this.stepSize = a.getFloat(R.styleable.HorizontalNumberPicker_hnpStepSize, 1f);
        this.mValue = a.getInt(R.styleable.HorizontalNumberPicker_hnpNumber, 0);
        this.mMinValue = a.getInt(R.styleable.HorizontalNumberPicker_hnpRangeFrom, 0);
        this.mMaxValue = a.getInt(R.styleable.HorizontalNumberPicker_hnpRangeTo, 999);
        a.recycle();

        // This compares for equality, so any flag added to TYPE_CLASS_NUMBER, such as a decimal
        // flag, keeps decimals shown.
        if (inputType == InputType.TYPE_CLASS_NUMBER)
            showDecimals = false;

        LayoutInflater.from(context).inflate(R.layout.horizontal_number_picker, this);

        // Inflation must come first, since loadViews looks the buttons and field up among the
        // inflated children.
        loadViews();

        editText.setInputType(inputType);

        // Runs before textWatcher is attached, so the initial value is shown without going through
        // the watcher.
        setEditText();

        // Setup Listeners
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btnMin) {
                    decrement();
                } else if (v.getId() == R.id.btnPlus) {
                    increment();
                }

                updateEditTextView();
            }
        };

        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (v.getId() == R.id.btnMin) {
                    mAutoDecrement = true;
                    // Starts the repeat loop; the first step runs as soon as the handler reaches
                    // it, later ones every REP_DELAY.
                    repeatUpdateHandler.post(new RptUpdater());
                } else if (v.getId() == R.id.btnPlus) {
                    mAutoIncrement = true;
                    repeatUpdateHandler.post(new RptUpdater());
                }

                return false;
            }
        };

        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (v.getId() == R.id.btnMin) {
                    if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                            && mAutoDecrement) {
                        mAutoDecrement = false;
                    }
                } else if (v.getId() == R.id.btnPlus) {
                    if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                            && mAutoIncrement) {
                        mAutoIncrement = false;
                    }
                }

                // Returning false lets the button still handle the event itself, so press state,
                // clicks and long presses keep working.
                return false;
            }
        };

        btnMin.setOnClickListener(onClickListener);
        btnMin.setOnLongClickListener(onLongClickListener);
        btnMin.setOnTouchListener(onTouchListener);

        btnPlus.setOnClickListener(onClickListener);
        btnPlus.setOnLongClickListener(onLongClickListener);
        btnPlus.setOnTouchListener(onTouchListener);

        // textWatcher is a field initializer, which runs before this constructor body, so it is
        // already set here.
        editText.addTextChangedListener(textWatcher);
    }

    /**
     * EditText Text Watcher
     */
    private TextWatcher textWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            // ignore
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // ignore
        }

        public void afterTextChanged(Editable s) {

            // An empty field, for example while the user deletes every digit, leaves mValue
            // unchanged.
            if (s.length() > 0) {
                NumberFormat nf = NumberFormat.getInstance();
                try{
                    // NumberFormat parses the leading number in the default locale, so "12abc"
                    // reads as 12; negative results are skipped and non-numeric text throws
                    // ParseException.
                    if(nf.parse(s.toString()).floatValue() > -1) {
                        mValue = nf.parse(s.toString()).floatValue();
                        if(listener != null)
                            listener.onValueChangeListener(mValue);
                        if (mValue < mMinValue) {
                            // Replacing the text re-runs afterTextChanged with the bound, so with
                            // a minimum of 5 and a typed 3 the listener first gets 3, then 5.
                            s.replace(0, s.length(), mMinValue + "", 0,
                                    String.valueOf(mMinValue).length());
                        } else if (mValue > mMaxValue) {
                            s.replace(0, s.length(), mMaxValue + "", 0,
                                    String.valueOf(mMaxValue).length());
                        }
                    }

                }catch (ParseException e){
                    e.printStackTrace();
                }

            }

        }
    };

    private void loadViews(){
        btnMin = (Button) this.findViewById(R.id.btnMin);
        editText = (EditText) this.findViewById(R.id.editText);
        btnPlus = (Button) this.findViewById(R.id.btnPlus);
    }

    private void decrement(){
        // Not clamped here; the listener sees the raw result, e.g. 0 minus a step of 1 gives -1,
        // before updateEditTextView pulls it back to the minimum.
        mValue -= stepSize;
        if(listener != null)
            listener.onValueChangeListener(mValue);
        updateEditTextView();
    }

    private void increment() {
        mValue += stepSize;
        if(listener != null)
            listener.onValueChangeListener(mValue);
        updateEditTextView();
    }

    /**
     * Clamps the value to the allowed range and updates the EditText view
     */
    private void updateEditTextView() {
        // A value past a bound becomes that bound, e.g. 1000 with the default maximum becomes 999.
        if (mValue < mMinValue) {
            mValue = mMinValue;
        } else if (mValue > mMaxValue) {
            mValue = mMaxValue;
        }

        // setText here runs textWatcher, which parses the shown text back into mValue and notifies
        // the listener again.
        setEditText();
        invalidate();

    }

    /**
     * Set the value to the EditText
     */
    private void setEditText(){

        // %.2f formats in the default locale, so 2.5 shows as "2.50"; in integer mode Math.round
        // turns 2.5 into "3".
        editText.setText(showDecimals
            ? String.format("%.2f", mValue)
            : String.format("%s", Math.round(mValue))
        );
    }

    /**
     * Runnable to update value of number picker
     */
    class RptUpdater implements Runnable {
        /**
         * Each run steps once and posts a fresh runnable; once both flags are false nothing new is
         * posted and the chain ends.
         */
        public void run() {
            if(mAutoIncrement){
                increment(); repeatUpdateHandler.postDelayed( new RptUpdater(), REP_DELAY); }
            else if(mAutoDecrement){
                decrement(); repeatUpdateHandler.postDelayed( new RptUpdater(), REP_DELAY); }
        }
    }

    /**
     * Not clamped here, but the text set by setEditText passes through textWatcher, which replaces
     * a non-negative value outside the range with the nearer bound, e.g. 1500 becomes 999.
     */
    public void setValue(float newValue) {
        mValue = newValue;
        setEditText();
        invalidate();
    }

    public float getValue() {
        return mValue;
    }

    public int getIntValue() {
        // The cast truncates toward zero, so 2.75 gives 2 while integer mode displays Math.round's
        // 3.
        return (int) mValue;
    }

}
