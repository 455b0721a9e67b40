/*
 * Lists saved gateway merchants and opens the merchant form to add or edit one. Rows come from a
 * MerchantLoader run through the support LoaderManager. Each result replaces the adapter's data
 * and is also stored in GlobalVariables.merchantList. Tapping a row passes its position and record
 * to the form, while the add-new section starts the form with no extras, which the form reads as
 * add mode. The load is forced again on every resume, so changes made in the form show up on
 * return.
 */
package com.lanmenex.swiffpay.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.GlobalVariables;
import com.lanmenex.swiffpay.utils.Helper;
import com.lanmenex.swiffpay.utils.MerchantLoader;
import com.lanmenex.swiffpay.widgets.MerchantListViewAdapter;
import com.velsafen.sdk.MerchantInfo;

import java.util.List;

public class SettingMerchantListA extends ActionBarActivity implements LoaderManager.LoaderCallbacks<List<MerchantInfo>> {

    private Setting setting;
    private LinearLayout addnew_merchant_section;
    private ListView allMerchantList;
    private MerchantListViewAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingmerchantlist);

        Helper.initActionBar(this, getResources().getString(R.string.merchant_gateway_header));

        addnew_merchant_section = (LinearLayout) findViewById(R.id.addnew_merchant_section);
        allMerchantList = (ListView) findViewById(R.id.merchantlistview);

        addnew_merchant_section.setOnClickListener(addNewMerchantButtonListener);

        mAdapter = new MerchantListViewAdapter(this);
        allMerchantList.setAdapter(mAdapter);

        allMerchantList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position,
                                    long id) {
                final MerchantInfo merchant = (MerchantInfo) allMerchantList.getItemAtPosition(position);
                Intent intent = new Intent(SettingMerchantListA.this, SettingGatewayMerchantA.class);
                // A row index is zero or more, which is what switches the form into edit mode.
                intent.putExtra("position", position);
                intent.putExtra("merchantinfo", merchant);
                startActivity(intent);
            }
        });

        initializeAddNewMerchantPage();
    }


    /**
     * initLoader with id 0 reuses the existing loader after the first call, and forceLoad starts a
     * new load each time. onCreate and onResume both call this method.
     */
    private void initializeAddNewMerchantPage() {
        setting = new Setting(this);

        getSupportLoaderManager().initLoader(0, null, this).forceLoad();

    }


    @Override
    protected void onResume() {
        // Reloading here refreshes the list after the form screen finishes.
        initializeAddNewMerchantPage();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !getResources().getBoolean(R.bool.is_tablet)) {
            // Only lock orientation on smaller devices
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);

            case android.R.id.home:
                finish();
                return true;

        }
    }

    private View.OnClickListener addNewMerchantButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // No position extra is sent, so the form reads -1 and opens in add mode.
            Intent intent = new Intent(SettingMerchantListA.this, SettingGatewayMerchantA.class);
            startActivity(intent);
        }
    };

    @Override
    public Loader<List<MerchantInfo>> onCreateLoader(int i, Bundle bundle) {
        return new MerchantLoader(SettingMerchantListA.this);
    }

    @Override
    public void onLoadFinished(Loader<List<MerchantInfo>> listLoader, List<MerchantInfo> merchants) {
        Log.d("SettingMerchantListA", "onLoadFinished");
        // Shared copy of the latest list, overwritten on each finished load.
        GlobalVariables.merchantList = merchants;
        mAdapter.setData(merchants);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<MerchantInfo>> loader) {
        // Only logs, so the adapter and GlobalVariables.merchantList keep the last list they were
        // given.
        Log.d("SettingMerchantListA", "onLoaderReset");
    }

}
