/*
 * Subclasses the framework time picker so that time-change listeners receive this subclass as the
 * view.
 */
package sa.zallarex.pickers;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The framework time picker, whose time change listener is handed this picker.
 */
public class TimePicker extends android.widget.TimePicker {

    public interface OnTimeChangedListener {
        void onTimeChanged(TimePicker view, int hourOfDay, int minute);
    }

    public TimePicker(Context context) {
        super(context);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTimeChangedListener(final OnTimeChangedListener listener) {
        // Wraps the listener in a framework listener that forwards hour and minute with
        // TimePicker.this in place of the base-class view; each call replaces the wrapper set
        // before.
        super.setOnTimeChangedListener(new android.widget.TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(android.widget.TimePicker view, int hourOfDay, int minute) {
                listener.onTimeChanged(TimePicker.this, hourOfDay, minute);
            }
        });
    }
}
