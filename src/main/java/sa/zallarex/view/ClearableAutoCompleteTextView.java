/*
 * Keeps an end drawable in step with the text: a TextWatcher calls showClearButton after every
 * edit, and onTouchEvent empties the field on a lift over the drawable. Until setClearButton is
 * called the drawable is null, so nothing shows and every touch gets the normal handling.
 */
package sa.zallarex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * An AutoCompleteTextView that shows a clear button at its end while it holds text; a tap on the
 * button clears the text.
 */
public class ClearableAutoCompleteTextView extends AutoCompleteTextView {
    private Drawable clearButton;

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showClearButton();
            }
        });
    }

    public void setClearButton(Drawable drawable) {
        clearButton = drawable;
        // setCompoundDrawables draws with the bounds the drawable already has, so without this it
        // would not appear.
        clearButton.setBounds(0, 0, clearButton.getIntrinsicWidth(), clearButton.getIntrinsicHeight());
        showClearButton();
    }

    private void showClearButton() {
        setCompoundDrawables(null, null, length() > 0 ? clearButton : null, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lift of a touch counts, and only within the drawable's width inside the right
        // padding. Example: with width 400, right padding 16 and an icon 48 wide, an x above 336
        // clears.
        if (clearButton != null && length() > 0 && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() > getWidth() - getPaddingRight() - clearButton.getIntrinsicWidth()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
