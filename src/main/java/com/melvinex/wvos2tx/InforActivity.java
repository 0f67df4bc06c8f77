package com.melvinex.wvos2tx;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * The info screen: how the phone and the camera find each other.
 */
public class InforActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(40, 40, 40, 40);
        text.setText(getString(R.string.app_name) + "\n\nConnect the phone to the camera's Wi-Fi."
                + " The camera finds the app on its own and the live view starts.");
        setContentView(text);
    }
}
