package sa.zallarex.materialdesign;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A round floating button with an icon.
 */
public class ButtonFloat extends ImageButton {

    public ButtonFloat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
