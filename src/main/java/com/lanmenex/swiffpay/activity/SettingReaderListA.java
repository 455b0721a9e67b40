/*
 * Shows a list of card reader types in which each row opens another screen. The Bluetooth row
 * opens RKIActivity and the audio row opens ReaderSupportA. Nothing is stored here, so home and
 * back simply close the screen.
 */
package com.lanmenex.swiffpay.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.utils.Helper;

public class SettingReaderListA extends ActionBarActivity {

    private LinearLayout bluetooth_reader_section, audio_reader_section;

    /**
     * Despite its name, this listener is attached to the Bluetooth reader row and opens
     * RKIActivity.
     */
    private View.OnClickListener rkiSectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("rkiSectionClickListener", "onClick");
            Intent intent = new Intent(SettingReaderListA.this, RKIActivity.class);
            startActivity(intent);
        }
    };


    private View.OnClickListener audioReaderSectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("audioReaderSectionClickListener", "onClick");
            Intent intent = new Intent(SettingReaderListA.this, ReaderSupportA.class);
            startActivity(intent);
        }
    };

    /**
     * Sets the layout and action bar title, then binds each row to the screen it opens.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingreaderform);
        Log.v("SettingReaderListA", "onCreate");

        Helper.initActionBar(this, getResources().getString(R.string.card_reader_support_label));

        bluetooth_reader_section = (LinearLayout) findViewById(R.id.bluetooth_reader_section);
        audio_reader_section = (LinearLayout) findViewById(R.id.audio_reader_section);




        bluetooth_reader_section.setOnClickListener(rkiSectionClickListener);
        audio_reader_section.setOnClickListener(audioReaderSectionClickListener);

    }


    /**
     * Home just finishes; there is no state to save.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;

        }
        return result;
    }

    /**
     * Portrait is forced on phones and below Honeycomb; tablets on Honeycomb or later may rotate.
     */
    @Override
    protected void onResume() {
        //force to be in portrait mode
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        super.onResume();



    }


    /**
     * Adds nothing to the default back behaviour.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

}
