package sa.zallarex.pickers;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The framework date picker, under the name the layouts use.
 */
public class DatePicker extends android.widget.DatePicker {

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
