/*
 * Button created with the platform's borderless button style as its default style attribute.
 */
package sa.zallarex.materialdesign;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A flat text button.
 */
public class ButtonFlat extends Button {

    public ButtonFlat(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.borderlessButtonStyle);
    }
}
