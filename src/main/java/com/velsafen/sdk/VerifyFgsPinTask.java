/*
 * Decides what runs after a staff PIN check whose outcome is already stored in the RequestState
 * singleton. doInBackground only reads that stored passcode. onPostExecute, on the main thread,
 * checks it while the device is not activated. An empty or marker value reports the stored error
 * code, or for a merchant-code settlement runs the settlement anyway, and a second marker value
 * reports -1. Otherwise the first non-null follow-up task is executed in a fixed order, falling
 * back to a pass callback. Each constructor sets one listener and at most one task, and the fields
 * left null pick the branch.
 */
package com.velsafen.sdk;

import android.app.Activity;
import android.os.AsyncTask;

final class VerifyFgsPinTask extends AsyncTask<Object, Void, Object>
{
    private TransactionInterfaceListener transactionListener;
    private SettlementInterfaceListener settlementListener;
    private LinkDeviceInterfaceListener linkDeviceListener;
    private NetworkTaskInterfaceListener networkListener;

    private SecureSocketTask cardTask;
    private String staffPin;
    private Activity activity;
    private TransactionTask transactionTask;
    private SettlementTask settlementTask;
    private LinkDeviceTask linkDeviceTask;
    private LocationTask locationTask;

    /**
     * Method doInBackground.
     * 
     * @param params
     *            The parameters of the task.
     * @return Object
     * @see android.os.AsyncTask#doInBackground(Object[])
     */
    @Override
    protected final Object doInBackground(final Object... params)
    {

        // The task verifies nothing itself, so the passcode must already be stored before execute
        // is called.
        return RequestState.getInstance().fgsPasscode;
    }

    /**
     * Method onPostExecute.
     * 
     * @param result
     *            Object
     * @see android.os.AsyncTask#onPostExecute(Object)
     */
    @Override
    protected final void onPostExecute(final Object result)
    {
        String resultPin = (String) result;

        String logInfo = AesCipher.decrypt("") + resultPin;
        // The checks below apply only to a device that is not activated; on an activated device
        // any value, even empty, goes straight to the dispatch further down.
        if (!SettingsStore.getInstance(activity).isActivated())
        {
            // Trimming makes a whitespace-only value such as "  " count as empty; the marker
            // comparison ignores case.
            if (resultPin.trim().equals("")
                    || resultPin.trim().equalsIgnoreCase(AesCipher.decrypt("")))
            {
                // For one reader type the reader manager's card-check thread is resumed before the
                // failure is reported.
                if (SdkState.readerType.equals(AesCipher.decrypt("")))
                {
                    VelsafenController.getInstance().getReaderManager().cr.continueCheckCardThread();
                }
                int errCode = RequestState.getInstance().fgsErrorCode;

                // A settlement on a merchant-code device runs despite the failure. Here it is
                // started with execute() directly, while the success path goes through
                // ConfigUtils.executeTask.
                if (settlementTask != null && !VelsafenInterface.getInstance().isMerchantCode(activity))
                {
                    settlementListener.onReceiveFailedVerifyFgsPin(errCode);
                }
                else if (settlementTask != null && VelsafenInterface.getInstance().isMerchantCode(activity))
                {
                    settlementTask.execute();
                }
                else if (linkDeviceTask != null)
                {
                    linkDeviceListener.onReceiveFailedVerifyFgsPin(errCode);
                }
                else if (cardTask != null)
                {
                    networkListener.onReceiveFailedVerifyFgsPin(errCode);
                }
                else
                {
                    transactionListener.onReceiveFailedVerifyFgsPin(errCode);
                }
                return;
            }
            else if (resultPin.trim().equals(AesCipher.decrypt("")))
            {
                if (settlementTask != null)
                {
                    settlementListener
                            .onReceiveFailedVerifyFgsPin(-1);
                }
                else if (linkDeviceTask != null)
                {
                    linkDeviceListener.onReceiveFailedVerifyFgsPin(-1);
                }
                else if (cardTask != null)
                {
                    networkListener.onReceiveFailedVerifyFgsPin(-1);
                }
                else
                {
                    transactionListener.onReceiveFailedVerifyFgsPin(-1);
                }
                return;
            }
        }

        // The value read is stored back unchanged. The follow-ups are then tried in a fixed order,
        // so the settlement constructor leads to its settlement task and the link-device
        // constructor to its pairing task.
        RequestState.getInstance().fgsPasscode = resultPin;
        if (transactionTask != null)
        {
            ConfigUtils.executeTask(transactionTask);
        }
        else if (locationTask != null)
        {
            ConfigUtils.executeTask(locationTask);
        }
        else if (settlementTask != null)
        {
            ConfigUtils.executeTask(settlementTask);
        }
        else if (linkDeviceTask != null)

        {
            ConfigUtils.executeTask(linkDeviceTask);

        }
        else if (cardTask != null)
        {
            ConfigUtils.executeTask(cardTask);

        }
        else
        {
            // The transaction-listener constructor sets no task, so its caller gets a pass
            // callback instead of a follow-up task.
            transactionListener.onReceivePassVerifyFgsPin(true);
        }

    }

    /**
     * Method onPreExecute.
     * 
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected final void onPreExecute()
    {

    }

    /**
     * Constructor for VerifyFgsPinTask.
     * 
     * @param myContext
     *            Activity
     * @param listener
     *            TransactionInterfaceListener
     * @param myPin
     *            String
     */
    public VerifyFgsPinTask(final Activity myContext,
            final TransactionInterfaceListener listener, final String myPin)
    {
        // Fields this constructor leaves unset stay null, which steers onPostExecute to the
        // transaction listener branches.
        this.activity = myContext;
        this.transactionListener = listener;
        this.transactionTask = null;
        this.staffPin = myPin;
        this.locationTask = null;
    }

    /**
     * Constructor for VerifyFgsPinTask.
     * 
     * @param myContext
     *            Activity
     * @param listener
     *            SettlementInterfaceListener
     * @param settTask
     *            SettlementTask
     * @param myPin
     *            String
     */
    public VerifyFgsPinTask(final Activity myContext,
            final SettlementInterfaceListener listener, final SettlementTask settTask, final String myPin)
    {

        this.activity = myContext;
        this.settlementListener = listener;
        this.locationTask = null;
        this.staffPin = myPin;
        this.transactionTask = null;
        this.settlementTask = settTask;
    }

    /**
     * Constructor for VerifyFgsPinTask.
     * 
     * @param myContext
     *            Activity
     * @param listener
     *            LinkDeviceInterfaceListener
     * @param pairTask
     *            LinkDeviceTask
     * @param myPin
     *            String
     */
    public VerifyFgsPinTask(final Activity myContext,
            final LinkDeviceInterfaceListener listener, final LinkDeviceTask pairTask, final String myPin)
    {
        this.activity = myContext;
        this.linkDeviceListener = listener;
        this.locationTask = null;
        this.transactionTask = null;
        this.staffPin = myPin;
        this.linkDeviceTask = pairTask;
    }
}
