package com.melvinex.wvos2tx;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A radio button that a second tap unchecks again, like a check box.
 */
public class CheckRadioButton extends RadioButton {
    public CheckRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }
}
