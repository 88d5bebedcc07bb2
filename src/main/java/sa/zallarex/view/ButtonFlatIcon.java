package sa.zallarex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A flat button with an icon beside its text (the icon is the button's compound drawable).
 */
public class ButtonFlatIcon extends Button {

    public ButtonFlatIcon(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.borderlessButtonStyle);
    }

    public void setButtonText(String text) {
        setText(text);
    }
}
