/*
 * Runs remote key injection (RKI) on a connected Bluetooth card reader. On creation it registers
 * itself with the PaymentController singleton as the reader status listener and asks for a
 * connection check; readerConnected callbacks then switch between the RKI button and a "no reader"
 * button. Pressing RKI shows a confirmation, after which processRKI hands the reader's device
 * object to VelsafenInterface.startRKI, with this activity as both the RKI and server-verify
 * listener. Numbered stages arrive through onReceiveStatus and are posted to the handler, which
 * replaces one shared ProgressDialog or shows success, retry or disconnect dialogs.
 */
package com.lanmenex.swiffpay.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.device.PaymentController;
import com.lanmenex.swiffpay.listener.ReaderStatusListener;
import com.lanmenex.swiffpay.utils.GlobalVariables;
import com.lanmenex.swiffpay.utils.Helper;
import com.velsafen.sdk.RemoteKeyInterfaceListener;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.VerifyServerInterfaceListener;

/**
 * Handles the Remote Key Injection process.
 */
public class RKIActivity extends ActionBarActivity implements RemoteKeyInterfaceListener,
        VerifyServerInterfaceListener, ReaderStatusListener {

    /**
     * Created in init on the thread that runs onCreate; every callback posts its UI work through
     * it instead of touching views directly.
     */
    private Handler handler;
    /**
     * The single progress dialog; each new stage dismisses a showing one before creating its
     * replacement, so at most one is visible at a time.
     */
    private ProgressDialog pd;
    /**
     * Set only when status 3 arrives and cleared by the success, error and disconnect runnables;
     * enableContinueButton uses it to tell a disconnect during the reader update apart from an
     * ordinary one.
     */
    private boolean isRKIUpdatingReader = false;
    private PaymentController paymentController;
    private Button btnRki;
    private Button btnReaderNone;

    /**
     * Initialize RKI Activity.
     * Initialize OnClickListener for RKI and none reader button
     * @param savedInstanceState Bundle savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("ReaderSupportA", "onCreate");
        setContentView(R.layout.rkiview);
        Helper.initActionBar(this, getResources().getString(R.string.bluetooth_reader_support_label));

        btnRki = (Button) findViewById(R.id.rki_button);
        btnReaderNone = (Button) findViewById(R.id.reader_none);

        btnRki.setOnClickListener(rkiButtonClickListener);
        btnReaderNone.setOnClickListener(readerConnectBtnListener);

        // Runs after the buttons are looked up, because the reader status callbacks it enables end
        // in enableContinueButton, which changes their visibility.
        init();
    }

    /**
     * Initialize Handler and ReaderStatusListener
     */
    private void init() {
        // The handler exists before the listener is registered, so a readerConnected callback
        // always has a handler to post to.
        handler = new Handler();
        paymentController = PaymentController.getInstance();
        paymentController.setReaderStatusListener(this);
        paymentController.checkReaderConnection();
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

    /**
     * Confirm Message for the RKI function
     */
    private String getConfirmMessage() {
        String message = getResources().getString(R.string.alert_confirm_rki);
        // The resource string holds a format placeholder filled with the reader enum's constant
        // name, for example "miura" or "ST100".
        return String.format(message, paymentController.getReaderConnected().name());
    }

    /**
     * Calls a function in VelsafenInterface to proceed with RKI.
     * Change the input parameter depends on the reader type.
     */
    private void processRKI() {
        // Only miura and ST100 readers are handled, each passing its own device object; any other
        // reader type gets the not-connected dialog and no RKI starts. The initializing dialog is
        // posted before startRKI so the first stage is visible.
        if (PaymentController.getInstance().getReaderConnected() ==
                GlobalVariables.ReaderType.miura) {
            handler.post(showProgressDialog(getResources().getString(R.string.rki_initialize_device),
                    getResources().getString(R.string.rki_please_wait)));
            VelsafenInterface.getInstance().startRKI(this, PaymentController.getInstance()
                    .getBluetoothReader().miuraDevice, this, this);
        } else if (PaymentController.getInstance().getReaderConnected() ==
                GlobalVariables.ReaderType.ST100) {
            handler.post(showProgressDialog(getResources().getString(R.string.rki_initialize_device),
                    getResources().getString(R.string.rki_please_wait)));
            VelsafenInterface.getInstance().startRKI(this, PaymentController.getInstance()
                    .getBluetoothReader().st100Device, this, this);
        } else {
            Helper.showDialog(this, "",
                    getResources().getString(R.string.rki_bluetooth_notconnected));
        }
    }

    /**
     * Resolve landscape and portrait problem on phone and tablet
     */
    @Override
    protected void onResume() {
        // Phones and pre-Honeycomb devices are locked to sensor portrait; tablets on Honeycomb or
        // later keep free rotation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        super.onResume();
    }

    @Override
    public void onReceiveStatus(int status) {
        Log.d("RKIActivity", String.valueOf(status));
        // Status values other than 0 to 4 are only logged; each handled value posts its dialog
        // work to the handler.
        switch (status) {
            case 0:
                //error
                handler.post(showErrorDialog);
                break;
            case 1:
                //getting data
                handler.post(showProgressDialog(getResources().getString(R.string.rki_getting_data), getResources().getString(R.string.rki_please_wait)));
                break;
            case 2:
                //Sending files
                handler.post(showProgressDialog("", getResources().getString(R.string.rki_sending_files)));
                break;
            case 3:
                //updating reader
                isRKIUpdatingReader = true;
                handler.post(showProgressDialog(getResources().getString(R.string.rki_updating_reader), getResources().getString(R.string.rki_please_wait)));
                break;
            case 4:
                //successful
                handler.post(showSuccessfulMessage);
                break;
        }
    }

    /**
     * Returns a Runnable so callers can post it through the handler; the title and message are
     * captured when it is built, not when it runs.
     */
    private Runnable showProgressDialog(final String title, final String message) {
        return new Runnable() {
            @Override
            public void run() {
                // Nothing is shown once the activity is finishing, so no dialog is attached to a
                // window that is going away.
                if (!isFinishing()) {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    pd = new ProgressDialog(RKIActivity.this);
                    pd.setTitle(title);
                    pd.setMessage(message);
                    // Not cancelable, so the user cannot close it mid-injection; only the success,
                    // error and disconnect runnables dismiss it.
                    pd.setCancelable(false);
                    pd.show();
                }
            }
        };
    }

    @Override
    public void onReceiveVerifyServerResponse(int responseCode) {
        // Every response code is turned into a message by Helper and shown in the close-app
        // dialog; this method does not branch on the code.
        Helper.showCustomCloseAppDialog(this, "", Helper.getVerifyServerErrorMsg(this, responseCode));
    }

    @Override
    public void readerConnected(boolean isConnected) {
        Log.d("RKIActivity.readerConnected", String.valueOf(isConnected));
        handler.post(readerStatus(isConnected));
    }

    private Runnable readerStatus(final boolean status) {
        return new Runnable() {
            @Override
            public void run() {
                enableContinueButton(status);
            }
        };
    }

    /**
     * When the reader is disconnected, button will be changed into none
     */
    private void enableContinueButton(boolean value) {
        // The RKI button appears only when connected and the reader is miura or ST100; a connected
        // reader of any other type still shows the "no reader" button.
        if (value && (PaymentController.getInstance().getReaderConnected() == GlobalVariables.ReaderType.miura
                ||
                PaymentController.getInstance().getReaderConnected() ==
                        GlobalVariables.ReaderType.ST100)
                ) {
            btnRki.setVisibility(View.VISIBLE);
            btnReaderNone.setVisibility(View.GONE);
        } else {
            btnRki.setVisibility(View.GONE);
            btnReaderNone.setVisibility(View.VISIBLE);
        }
        // A disconnect while the reader is being updated also posts the disconnect error; at any
        // other stage a disconnect only swaps the buttons.
        if (isRKIUpdatingReader && !value) {
            handler.post(showErrorDisconnected);
        }
    }

    /**
     * RKI OnClickListener
     */
    private View.OnClickListener rkiButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Confirming runs processRKI through confirmBtnListener, which rechecks the reader
            // type at that moment.
            Helper.showDialogWithCancel(RKIActivity.this, getResources().getString(R.string.header_confirm_rki), getConfirmMessage(), confirmBtnListener, getResources().getString(R.string.ok));
        }
    };

    private DialogInterface.OnClickListener confirmBtnListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            processRKI();
        }
    };

    /**
     * Reader Connected Button Action Listener
     */
    private View.OnClickListener readerConnectBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Helper.showDialog(RKIActivity.this, "", getResources().getString(R.string.rki_bluetooth_notconnected));
        }
    };

    private Runnable showSuccessfulMessage = new Runnable() {
        @Override
        public void run() {
            // Cleared so a later disconnect is not reported as an update failure.
            if (isRKIUpdatingReader) {
                isRKIUpdatingReader = false;
            }
            // Closes the progress dialog left by the previous stage before the result dialog
            // appears.
            pd.dismiss();
            Helper.showDialog(RKIActivity.this, getResources().getString(R.string.rki_successful), getResources().getString(R.string.rki_reader_ready));
        }
    };

    private Runnable showErrorDisconnected = new Runnable() {
        @Override
        public void run() {
            Log.d("RKIActivity", "RKI disconnected");
            if (isRKIUpdatingReader) {
                isRKIUpdatingReader = false;
            }
            pd.dismiss();
            Helper.showDialog(RKIActivity.this, getResources().getString(R.string.rki_error_title), getResources().getString(R.string.rki_bluetooth_notconnected));
        }
    };

    /**
     * Retry dialog
     */
    private Runnable showErrorDialog = new Runnable() {
        @Override
        public void run() {
            if (isRKIUpdatingReader) {
                isRKIUpdatingReader = false;
            }
            pd.dismiss();
            // The retry listener reruns processRKI, starting again from the initializing stage.
            Helper.showDialogWithCancel(RKIActivity.this, getResources().getString(R.string.rki_error_title), getResources().getString(R.string.rki_tap_retry), retry, getResources().getString(R.string.rki_retry_label));
        }
    };

    private DialogInterface.OnClickListener retry = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The error dialog is closed before the new attempt opens its own progress dialog.
            dialog.dismiss();
            processRKI();
        }
    };
}
