/*
 * Lists the audio card readers that are both in the local bbpos/unimag list and in
 * VelsafenInterface's supported-reader list, and lets the user pick one. Each onResume reloads
 * Setting, rebuilds the adapter and marks the saved reader. Tapping a row maps its displayed label
 * back to a reader key, updates the adapter's selection, and saveAudioReaderSetting switches the
 * shared AudioReader from PaymentController to the new key only when it differs from the saved
 * one.
 */
package com.lanmenex.swiffpay.activity;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.device.AudioReader;
import com.lanmenex.swiffpay.device.PaymentController;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.Helper;
import com.lanmenex.swiffpay.utils.ReaderListViewAdapter;
import com.velsafen.sdk.VelsafenInterface;

import java.util.ArrayList;

public class ReaderSupportA extends ActionBarActivity {

    private ListView audioReaderListView;

    /**
     * Rebuilt on every resume, so it reflects the stored preference whenever the page reappears.
     */
    private Setting setting;
    /**
     * Fixed reader keys used only to filter the SDK's supported list down to audio readers.
     */
    private ArrayList<String> audioReaders;
    /**
     * Starts as the saved reader on each resume and changes on each row tap.
     */
    private String readerSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("ReaderSupportA", "onCreate");
        setContentView(R.layout.readersupportview);
        Helper.initActionBar(this, getResources().getString(R.string.audio_reader_support_label));

        audioReaderListView = (ListView) findViewById(R.id.audioreaderlistview);

        audioReaders = new ArrayList<>();

        audioReaders.add("bbpos");
        audioReaders.add("unimag");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveAudioReaderSetting() {
        AudioReader audioReader = PaymentController.getInstance().getAudioReader();
        Log.d("setting.reader", setting.reader);
        Log.d("readerSelected", readerSelected);

        // if changed
        if (!readerSelected.equals(setting.reader)) {
            // Stop the old audio reader
            audioReader.stopListen();
            // The old reader stops listening and is released before the new key is saved, then
            // initReader is called on the same AudioReader object. Tapping the already-saved
            // reader changes nothing.
            audioReader.release();

            // Save to preference
            setting.reader = readerSelected;
            setting.saveAudioReaderSetting(setting.reader);
            setting.refresh();
            audioReader.initReader(setting.reader);
        }
    }

    @Override
    protected void onResume() {
        initializeReaderSupportPage();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        super.onResume();
    }

    private void initializeReaderSupportPage() {
        setting = new Setting(this);
        // The old adapter is detached before a new one is built from freshly loaded settings.
        audioReaderListView.setAdapter(null);

        ArrayList<String> supportedReaderList = VelsafenInterface.getInstance()
                .getReaderSupportList();
        readerSelected = setting.reader;

        // filter out the readers which are not audio reader
        final ArrayList<String> supportedAudioReaderList = new ArrayList<String>(supportedReaderList);
        // Filtering a copy leaves the SDK's list untouched; order follows the SDK list, so a
        // supported list of "unimag", some other key and "bbpos" becomes "unimag", "bbpos".
        supportedAudioReaderList.retainAll(audioReaders);

        final ReaderListViewAdapter adapter = new ReaderListViewAdapter(this, supportedAudioReaderList, readerSelected);
        audioReaderListView.setAdapter(adapter);

        audioReaderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The label is compared with localized strings; a label matching none of them
                // leaves adapter.selectedAudioReader unchanged, so readerSelected takes its
                // previous value.
                String readerDisplay = ((TextView) view.findViewById(R.id.readername)).getText()
                        .toString();

                if (readerDisplay.equals(getResources().getString(R.string.bbpos_label))) {
                    adapter.selectedAudioReader = "bbpos";
                } else if (readerDisplay.equals(getResources().getString(R.string.unimag_label))) {
                    adapter.selectedAudioReader = "unimag";
                } else if (readerDisplay.equals(getResources().getString(R.string.goldenseed_label))) {
                    adapter.selectedAudioReader = "goldenseed";
                }

                readerSelected = adapter.selectedAudioReader;
                // The list is redrawn to move the selection mark before the choice is saved.
                adapter.notifyDataSetChanged();
                saveAudioReaderSetting();
            }
        });
    }

}
