package com.melvinex.wvos2tx;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.torsavio.partial.DatabaseManagerV1;

/**
 * The about screen: the app's version and the camera's firmware (extra "FW").
 */
public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(40, 40, 40, 40);
        text.setText(getString(R.string.app_name) + "\n\nApp Version : " + DatabaseManagerV1.get_appver(this)
                + "\nF/W Version : " + getIntent().getStringExtra("FW"));
        setContentView(text);
    }
}
