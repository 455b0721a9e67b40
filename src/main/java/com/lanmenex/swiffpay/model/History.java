/*
 * Holds one payment transaction as public string fields and moves it between a detail HashMap, the
 * SQLCipher table history, and Android Parcels. The map constructor, initWithDB and initWithCursor
 * build or load records, and saveToDB inserts one as a new row. The static methods update or sum
 * table rows, picking them by type ('pay', 'refund', 'void', 'cash'), response_code '0' and status
 * ('approved', 'settled', 'voided', 'refunded'). Rows that the settle methods or voidTransaction
 * move out of 'approved' stop counting in the totals, and settled or voided rows are what
 * deleteHistory removes. The Parcel constructor and writeToParcel share one fixed 39-slot order.
 */
package com.lanmenex.swiffpay.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.lanmenex.swiffpay.utils.Helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class History implements Parcelable {

    public String response_code;
    public String response_msg;
    public String type;
    public String transaction_date;
    public String ccname;
    public String ccnum;
    public String currency_code;
    public String amount;
    public String initial_amount;
    public String auth_code;
    public String user;
    public String order_info;
    public String card_type;
    public String transaction_num;
    /**
     * Only the no-arg constructor, or the map constructor given a null map, keeps this lowercase
     * default. Every other construction path overwrites it, and the map path always stores an
     * uppercase mode.
     */
    public String transaction_mode = "card";
    public String transaction_ref;
    public String status;
    /**
     * Kept as a string flag. It is changed later through updateChargeSlipStatus, which matches
     * rows by transaction_ref.
     */
    public String requireChargeSlip;
    public String ref1_label;
    public String ref2_label;
    public String ref3_label;
    public String ref4_label;
    public String ref1_value;
    public String ref2_value;
    public String ref3_value;
    public String ref4_value;
    public String merchant_id;
    public String terminal_id;
    public String tax;
    public String tax_rate;
    public String tip;
    public String tsi;
    public String tvr;
    public String tc;
    public String cvm_result;
    public String application_label;
    public String aid;
    public String history_id;
    public String local_mid;

    /**
     * Every field except transaction_mode starts null. initWithCursor fills the fields column by
     * column, and saveToDB turns any null it still finds into an empty string.
     */
    public History(){

    }

    /**
     * Slots are read by position, so this order must match writeToParcel exactly; adding a field
     * means growing the array to the new count on both sides.
     */
    public History(Parcel in){
        // readStringArray fills this preallocated array and fails when the written count differs
        // from its length, so 39 here must equal the entry count in writeToParcel.
        String[] data = new String[39];
        in.readStringArray(data);
        this.type = data[0];
        this.status = data[1];
        this.response_code = data[2];
        this.response_msg = data[3];
        this.currency_code = data[4];
        this.amount = data[5];
        this.transaction_date = data[6];
        this.transaction_num = data[7];
        this.transaction_ref = data[8];
        this.transaction_mode = data[9];
        this.ccname = data[10];
        this.ccnum = data[11];
        this.order_info = data[12];
        this.auth_code = data[13];
        this.card_type = data[14];
        this.requireChargeSlip = data[15];
        this.tsi = data[16];
        this.tvr = data[17];
        this.cvm_result = data[18];
        this.application_label = data[19];
        this.aid = data[20];
        this.ref1_label = data[21];
        this.ref2_label = data[22];
        this.ref3_label = data[23];
        this.ref4_label = data[24];
        this.ref1_value = data[25];
        this.ref2_value = data[26];
        this.ref3_value = data[27];
        this.ref4_value = data[28];
        this.merchant_id = data[29];
        this.terminal_id = data[30];
        this.tip = data[31];
        this.initial_amount = data[32];
        this.user = data[33];
        this.tax = data[34];
        this.tax_rate = data[35];
        this.history_id = data[36];
        this.local_mid = data[37];
        this.tc = data[38];
    }
    /**
     * A null map leaves every field null and transaction_mode at "card". Keys present in the map
     * but missing a value yield null fields, except the amounts, which are always passed through
     * the currency formatter.
     */
    public History(HashMap<String, String> history_detail){
        if (history_detail != null){
            this.response_code = history_detail.get("transaction_response_code");
            this.response_msg = history_detail.get("transaction_message");
            this.type = history_detail.get("type");
            // The date comes from the device clock when this object is built, not from the map.
            // The settledAutoTransaction methods later compare this stored value against a cutoff
            // time.
            this.transaction_date = Helper.getCurrentDeviceTime();
            this.ccname = history_detail.get("cc_name");
            this.ccnum = history_detail.get("cc_number");
            this.currency_code = history_detail.get("currency");
            this.auth_code = history_detail.get("auth_code");
            if (history_detail.containsKey("user")) this.user = history_detail.get("user").toString();
            this.order_info = history_detail.get("order_info");
            this.card_type = history_detail.get("card_type");
            this.transaction_num = history_detail.get("transaction_number");
            this.transaction_ref = history_detail.get("transaction_ref");
            this.status = history_detail.get("status");
            this.requireChargeSlip = history_detail.get("requireChargeSlip");
            this.ref1_label = history_detail.get("ref1_label");
            this.ref2_label = history_detail.get("ref2_label");
            this.ref3_label = history_detail.get("ref3_label");
            this.ref4_label = history_detail.get("ref4_label");
            this.ref1_value = history_detail.get("ref_1");
            this.ref2_value = history_detail.get("ref_2");
            this.ref3_value = history_detail.get("ref_3");
            this.ref4_value = history_detail.get("ref_4");
            this.merchant_id = history_detail.get("merchant_id");
            this.terminal_id = history_detail.get("terminal_id");
            if (history_detail.containsKey("tax")) this.tax = history_detail.get("tax").toString();
            if (history_detail.containsKey("tax_rate")) this.tax_rate = history_detail.get("tax_rate").toString();
            // currency_code is assigned earlier in this constructor so the formatter can use it
            // here. The total methods read this stored string back with Double.parseDouble, so
            // they depend on the formatted text being readable as a plain number.
            this.amount = Helper.formatNumberToCurrencyDisplay(history_detail.get("amount"),this.currency_code, true);
            if (history_detail.containsKey("tip")){
                this.tip = Helper.formatNumberToCurrencyDisplay(history_detail.get("tip"),this.currency_code, true);
            }
            if (history_detail.containsKey("initial_amount")){
                this.initial_amount = Helper.formatNumberToCurrencyDisplay(history_detail.get("initial_amount"), this.currency_code, true);
            }
            // The mode is chosen in priority order: an explicit transaction_mode key, then
            // card_type, then the literal "CARD", and every branch uppercases. For example, a map
            // with no transaction_mode and card_type "visa" gives "VISA".
            if (history_detail.containsKey("transaction_mode")) {
                this.transaction_mode = history_detail.get("transaction_mode").toString().toUpperCase();
            } else if(this.card_type != null && !TextUtils.isEmpty(this.card_type) ){
                this.transaction_mode = this.card_type.toUpperCase();
            } else {
                this.transaction_mode = "card".toUpperCase();
            }
            // The map keys for these EMV values are uppercase or camel case. The matching database
            // columns (tsi, tvr, tc, cvm_result, aid) are lowercase.
            if (history_detail.containsKey("TSI")) this.tsi = history_detail.get("TSI");
            if (history_detail.containsKey("TVR")) this.tvr = history_detail.get("TVR");
            if (history_detail.containsKey("TC")) this.tc = history_detail.get("TC");
            if (history_detail.containsKey("CVMResult")) this.cvm_result = history_detail.get("CVMResult");
            if (history_detail.containsKey("application_label")) this.application_label = history_detail.get("application_label");
            if (history_detail.containsKey("AID")) this.aid = history_detail.get("AID");
            if (history_detail.containsKey("history_id")) this.history_id = history_detail.get("history_id").toString();
            if (history_detail.containsKey("local_mid")) this.local_mid = history_detail.get("local_mid").toString();
        }
    }
    /**
     * Loads only the newest row. The query sorts by id descending, so position 0 in the cursor is
     * the highest id. reset runs first so that an empty table leaves empty strings instead of
     * values from an earlier load. This method owns the cursor and closes it, whereas the Cursor
     * overload does not.
     */
    public History initWithDB(SQLiteDatabase db){
        reset();
        // Every row is fetched even though only the first is read.
        String sql = "SELECT * FROM history ORDER by id DESC";
        Cursor cursor = db.rawQuery(sql, null);
        this.initWithDB(cursor);
        cursor.close();
        return this;
    }
    /**
     * Sets all 39 fields to "". This includes requireChargeSlip, which initWithDB(Cursor) never
     * reads, so after initWithDB(db) that field is always the empty string.
     */
    private void reset(){
        this.type = "";
        this.status = "";
        this.response_code = "";
        this.response_msg = "";
        this.currency_code = "";
        this.amount = "";
        this.tax = "";
        this.tax_rate = "";
        this.tip = "";
        this.initial_amount = "";
        this.transaction_date = "";
        this.transaction_num = "";
        this.transaction_ref = "";
        this.ccname = "";
        this.ccnum = "";
        this.order_info = "";
        this.auth_code = "";
        this.user = "";
        this.transaction_mode = "";
        this.card_type = "";
        this.requireChargeSlip = "";
        this.tsi = "";
        this.tvr = "";
        this.tc = "";
        this.cvm_result = "";
        this.application_label = "";
        this.aid = "";
        this.history_id = "";
        this.local_mid = "";
        this.ref1_label = "";
        this.ref2_label = "";
        this.ref3_label = "";
        this.ref4_label = "";
        this.ref1_value = "";
        this.ref2_value = "";
        this.ref3_value = "";
        this.ref4_value = "";
        this.merchant_id = "";
        this.terminal_id = "";
    }
    /**
     * Reads only row 0 and leaves the cursor open for the caller to close. When the cursor is null
     * or empty, moveToPosition(0) fails and the fields keep whatever they held before. Every
     * column named below must be present in the result set.
     */
    public History initWithDB(Cursor cursor){
        if (cursor != null && cursor.moveToPosition(0)) {
            this.type = cursor.getString(cursor.getColumnIndex("type"));
            this.status = cursor.getString(cursor.getColumnIndex("status"));
            this.response_code = cursor.getString(cursor.getColumnIndex("response_code"));
            this.response_msg = cursor.getString(cursor.getColumnIndex("response_msg"));
            this.currency_code = cursor.getString(cursor.getColumnIndex("currency_code"));
            this.amount = cursor.getString(cursor.getColumnIndex("amount"));
            this.tax = cursor.getString(cursor.getColumnIndex("tax"));
            this.tax_rate = cursor.getString(cursor.getColumnIndex("tax_rate"));
            this.tip = cursor.getString(cursor.getColumnIndex("tip"));
            this.initial_amount = cursor.getString(cursor.getColumnIndex("initial_amount"));
            this.transaction_date = cursor.getString(cursor.getColumnIndex("transaction_date"));
            this.transaction_num = cursor.getString(cursor.getColumnIndex("transaction_num"));
            this.transaction_ref = cursor.getString(cursor.getColumnIndex("transaction_ref"));
            this.ccname = cursor.getString(cursor.getColumnIndex("ccname"));
            this.ccnum = cursor.getString(cursor.getColumnIndex("ccnum"));
            this.order_info = cursor.getString(cursor.getColumnIndex("order_info"));
            this.auth_code = cursor.getString(cursor.getColumnIndex("auth_code"));
            this.user = cursor.getString(cursor.getColumnIndex("user"));
            this.transaction_mode = cursor.getString(cursor.getColumnIndex("transaction_mode"));
            this.card_type = cursor.getString(cursor.getColumnIndex("card_type"));
            this.tsi = cursor.getString(cursor.getColumnIndex("tsi"));
            this.tvr = cursor.getString(cursor.getColumnIndex("tvr"));
            this.tc = cursor.getString(cursor.getColumnIndex("tc"));
            this.cvm_result = cursor.getString(cursor.getColumnIndex("cvm_result"));
            this.application_label = cursor.getString(cursor.getColumnIndex("application_label"));
            this.aid = cursor.getString(cursor.getColumnIndex("aid"));
            this.ref1_label = cursor.getString(cursor.getColumnIndex("ref1_label"));
            this.ref2_label = cursor.getString(cursor.getColumnIndex("ref2_label"));
            this.ref3_label = cursor.getString(cursor.getColumnIndex("ref3_label"));
            this.ref4_label = cursor.getString(cursor.getColumnIndex("ref4_label"));
            this.ref1_value = cursor.getString(cursor.getColumnIndex("ref1_value"));
            this.ref2_value = cursor.getString(cursor.getColumnIndex("ref2_value"));
            this.ref3_value = cursor.getString(cursor.getColumnIndex("ref3_value"));
            this.ref4_value = cursor.getString(cursor.getColumnIndex("ref4_value"));
            this.merchant_id = cursor.getString(cursor.getColumnIndex("merchant_id"));
            this.terminal_id = cursor.getString(cursor.getColumnIndex("terminal_id"));
            this.history_id = cursor.getString(cursor.getColumnIndex("history_id"));
            this.local_mid = cursor.getString(cursor.getColumnIndex("local_mid"));
        }
        return this;
    }
    /**
     * Builds one History per row, in cursor order, and closes the cursor itself, so callers must
     * not use it afterwards. A null cursor gives an empty list. Unlike initWithDB(Cursor), this
     * method also reads requireChargeSlip.
     */
    public static List<History> initWithCursor(Cursor cursor){
        List<History> list = new ArrayList<History>();
        if (cursor != null){
            for (int i=0; i<cursor.getCount(); i++){
                cursor.moveToPosition(i);
                History history = new History();

                history.type = cursor.getString(cursor.getColumnIndex("type"));
                history.status = cursor.getString(cursor.getColumnIndex("status"));
                history.response_code = cursor.getString(cursor.getColumnIndex("response_code"));
                history.response_msg = cursor.getString(cursor.getColumnIndex("response_msg"));
                history.currency_code = cursor.getString(cursor.getColumnIndex("currency_code"));
                history.amount = cursor.getString(cursor.getColumnIndex("amount"));
                history.tax = cursor.getString(cursor.getColumnIndex("tax"));
                history.tax_rate = cursor.getString(cursor.getColumnIndex("tax_rate"));
                history.tip = cursor.getString(cursor.getColumnIndex("tip"));
                history.initial_amount = cursor.getString(cursor.getColumnIndex("initial_amount"));
                history.transaction_date = cursor.getString(cursor.getColumnIndex("transaction_date"));
                history.transaction_num = cursor.getString(cursor.getColumnIndex("transaction_num"));
                history.transaction_ref = cursor.getString(cursor.getColumnIndex("transaction_ref"));
                history.ccname = cursor.getString(cursor.getColumnIndex("ccname"));
                history.ccnum = cursor.getString(cursor.getColumnIndex("ccnum"));
                history.order_info = cursor.getString(cursor.getColumnIndex("order_info"));
                history.auth_code = cursor.getString(cursor.getColumnIndex("auth_code"));
                history.user = cursor.getString(cursor.getColumnIndex("user"));
                history.transaction_mode = cursor.getString(cursor.getColumnIndex("transaction_mode"));
                history.requireChargeSlip = cursor.getString(cursor.getColumnIndex("requireChargeSlip"));
                history.tsi = cursor.getString(cursor.getColumnIndex("tsi"));
                history.tvr = cursor.getString(cursor.getColumnIndex("tvr"));
                history.tc = cursor.getString(cursor.getColumnIndex("tc"));
                history.cvm_result = cursor.getString(cursor.getColumnIndex("cvm_result"));
                history.application_label = cursor.getString(cursor.getColumnIndex("application_label"));
                history.aid = cursor.getString(cursor.getColumnIndex("aid"));
                history.card_type = cursor.getString(cursor.getColumnIndex("card_type"));
                history.ref1_label = cursor.getString(cursor.getColumnIndex("ref1_label"));
                history.ref2_label = cursor.getString(cursor.getColumnIndex("ref2_label"));
                history.ref3_label = cursor.getString(cursor.getColumnIndex("ref3_label"));
                history.ref4_label = cursor.getString(cursor.getColumnIndex("ref4_label"));
                history.ref1_value = cursor.getString(cursor.getColumnIndex("ref1_value"));
                history.ref2_value = cursor.getString(cursor.getColumnIndex("ref2_value"));
                history.ref3_value = cursor.getString(cursor.getColumnIndex("ref3_value"));
                history.ref4_value = cursor.getString(cursor.getColumnIndex("ref4_value"));
                history.merchant_id = cursor.getString(cursor.getColumnIndex("merchant_id"));
                history.terminal_id = cursor.getString(cursor.getColumnIndex("terminal_id"));
                history.history_id = cursor.getString(cursor.getColumnIndex("history_id"));
                history.local_mid = cursor.getString(cursor.getColumnIndex("local_mid"));
                list.add(history);
            }
            // Closing here means ownership of the cursor passes to this method.
            cursor.close();
        }
        return list;
    }
    /**
     * Inserts this object as a new row. Null fields are replaced with "" on the object itself
     * before binding, so the instance stays changed after the call. The method returns false only
     * when SQLCipher throws SQLException. Any other exception propagates to the caller.
     */
    public boolean saveToDB(SQLiteDatabase db) {
        try {

            // prevent null to database
            if(this.type == null) this.type = "";
            if(this.status == null) this.status = "";
            if(this.response_code == null) this.response_code = "";
            if(this.response_msg == null) this.response_msg = "";
            if(this.currency_code == null) this.currency_code = "";
            if(this.amount == null) this.amount = "";
            if(this.tax == null) this.tax = "";
            if(this.tax_rate == null) this.tax_rate = "";
            if(this.tip == null) this.tip = "";
            if(this.initial_amount == null) this.initial_amount = "";
            if(this.transaction_date == null) this.transaction_date = "";
            if(this.transaction_num == null) this.transaction_num = "";
            if(this.transaction_ref == null) this.transaction_ref = "";
            if(this.ccname == null) this.ccname = "";
            if(this.ccnum == null) this.ccnum = "";
            if(this.order_info == null) this.order_info = "";
            if(this.auth_code == null) this.auth_code = "";
            if(this.user == null) this.user = "";
            if(this.transaction_mode == null) this.transaction_mode = "";
            if(this.card_type == null) this.card_type = "";
            if(this.requireChargeSlip == null) this.requireChargeSlip = "";
            if(this.tsi == null) this.tsi = "";
            if(this.tvr == null) this.tvr = "";
            if(this.tc == null) this.tc = "";
            if(this.cvm_result == null) this.cvm_result = "";
            if(this.application_label == null) this.application_label = "";
            if(this.aid == null) this.aid = "";
            if(this.ref1_label == null) this.ref1_label = "";
            if(this.ref2_label == null) this.ref2_label = "";
            if(this.ref3_label == null) this.ref3_label = "";
            if(this.ref4_label == null) this.ref4_label = "";
            if(this.ref1_value == null) this.ref1_value = "";
            if(this.ref2_value == null) this.ref2_value = "";
            if(this.ref3_value == null) this.ref3_value = "";
            if(this.ref4_value == null) this.ref4_value = "";
            if(this.merchant_id == null) this.merchant_id = "";
            if(this.terminal_id == null) this.terminal_id = "";
            if(this.history_id == null) this.history_id = "";
            if(this.local_mid == null) this.local_mid = "";

            // values are bound as parameters, so quotes in them cannot break the statement
            String sql = "INSERT INTO history (type,status,response_code,response_msg,currency_code,amount,tax,tax_rate,tip,initial_amount,transaction_date,transaction_num,transaction_ref,ccname,ccnum,order_info" +
                    ",auth_code,user,transaction_mode,card_type,requireChargeSlip,tsi,tvr,tc,cvm_result,application_label,aid,merchant_id,terminal_id" +
                    ",ref1_label,ref1_value,ref2_label,ref2_value,ref3_label,ref3_value,ref4_label,ref4_value,history_id,local_mid) VALUES ("
                    + "?,?,?,?,?,?,?,?,?,?,"
                    + "?,?,?,?,?,?,?,?,?,?,"
                    + "?,?,?,?,?,?,?,?,?,"
                    + "?,?,?,?,?,?,?,?,?,?)";
            // Only the placeholder statement is logged, so the bound values do not reach the log.
            Log.d("History", "save to db, sql:" + sql);
            // Binding is by position. The 39 values must follow the column list exactly, including
            // its interleaved ref label/value pairs. The placeholder groups add up to 10 + 10 + 9
            // + 10 = 39.
            db.execSQL(sql, new Object[]{
                    type,
                    status,
                    response_code,
                    response_msg,
                    currency_code,
                    amount,
                    tax,
                    tax_rate,
                    tip,
                    initial_amount,
                    transaction_date,
                    transaction_num,
                    transaction_ref,
                    ccname,
                    ccnum,
                    order_info,
                    auth_code,
                    user,
                    transaction_mode,
                    card_type,
                    requireChargeSlip,
                    tsi,
                    tvr,
                    tc,
                    cvm_result,
                    application_label,
                    aid,
                    merchant_id,
                    terminal_id,
                    ref1_label,
                    ref1_value,
                    ref2_label,
                    ref2_value,
                    ref3_label,
                    ref3_value,
                    ref4_label,
                    ref4_value,
                    history_id,
                    local_mid});
            return true;
        } catch (SQLException se) {
            Log.e("History:saveToDB", se.getMessage());
            return false;
        }
    }
    /**
     * Deletes a row when any one of three conditions holds: its type is void, refund or cash; its
     * response_code is not '0'; or its status is settled or voided. Only pay rows with response
     * code '0' and a status such as 'approved' or 'refunded' survive. For example, a pay row with
     * '0' and 'refunded' is kept, while the same row marked 'settled' is removed.
     */
    public static boolean deleteHistory(SQLiteDatabase db){
        try{
            String sql = "DELETE FROM history WHERE" +
                    "(type='void' OR type='refund' OR type='cash')" +
                    " OR response_code!='0'" +
                    " OR (status='settled' OR status='voided')";

            Log.i("History", "delete to db, sql:" + sql);
            db.execSQL(sql);
            return true;

        } catch (SQLException se){
            Log.e("History:delete", se.getMessage());
            return false;
        }
    }
    /**
     * Marks successful approved pay rows as settled when their transaction_date is earlier than
     * the cutoff. The cutoff is the given time after Helper.formatDate converts it. Stored dates
     * and the converted cutoff must share a format whose order follows time, or the < comparison
     * picks the wrong rows.
     */
    public static boolean settledAutoTransaction(SQLiteDatabase db, String settledDateandTime){

        try{
            String sql = "UPDATE history SET status='settled' " +
                    "WHERE " +
                    "type='pay'" +
                    " AND " +
                    "response_code='0'" +
                    " AND " +
                    "status='approved'" +
                    " AND " +
                    "transaction_date <?";
                    // The cutoff is bound as a parameter instead of being placed in the SQL text.
                    db.execSQL(sql, new Object[]{Helper.formatDate(settledDateandTime)});
                    return true;

        } catch (SQLException se){
            Log.e("History:unsettledTransactionExist", se.getMessage());
            return false;
        }
    }
    /**
     * Same settlement rule as the String overload, but the cutoff is the current time minus
     * settleMinutes. For example, a value of 60 at 14:30 settles approved pays dated before 13:30,
     * and 0 settles everything dated before now.
     */
    public static boolean settledAutoTransaction(SQLiteDatabase db, int settleMinutes){

        try{
            // The pattern includes the zone offset (Z). Helper.formatDate turns this string into
            // the form compared against transaction_date.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

            Calendar cal = Calendar.getInstance();
            // Multiplying by -1 moves the calendar back in time. A negative settleMinutes would
            // push the cutoff into the future instead.
            cal.add(Calendar.MINUTE, settleMinutes*-1);
            String currentDateTime = sdf.format(cal.getTime());

            String sql = "UPDATE history SET status='settled' " +
                    "WHERE " +
                    "type='pay'" +
                    " AND " +
                    "response_code='0'" +
                    " AND " +
                    "status='approved'" +
                    " AND " +
                    "transaction_date < '" + Helper.formatDate(currentDateTime) + "'";
            db.execSQL(sql);
            return true;

        } catch (SQLException se){
            Log.e("History:unsettledTransactionExist", se.getMessage());
            return false;
        }
    }
    /**
     * Sums the amount of every approved row with response code '0' whose type is pay or refund.
     * Both types are added as positive values, so a 10.00 pay and a 3.00 refund give 13.0. The
     * method returns 0 when no rows match, and on SQLException it returns whatever had been summed
     * so far.
     */
    public static double totalAmountForSale(SQLiteDatabase db){
        double saleAmount = 0;
        String amount = "0.00";

        try{
            String sql = "SELECT * FROM history WHERE" +
                    " ((type='pay' OR type='refund')" +
                    " AND response_code='0'" +
                    " AND status='approved')";
            Cursor cursor = db.rawQuery(sql, null);
            // moveToFirst succeeds only when a row exists, so the count test adds nothing. Each
            // later moveToFirst rewinds to row 0 before the do-while loop, so every row is summed
            // once.
            if (cursor.moveToFirst() && cursor.getCount() != 0) {
                cursor.moveToFirst();
                int amountIndex = cursor.getColumnIndex("amount");
                Log.i("History", "index of amount=>" + String.valueOf(amountIndex));
                if (cursor.moveToFirst()) {
                    do {
                        amount = cursor.getString(amountIndex);
                        saleAmount = saleAmount + Double.parseDouble(amount);
                    } while (cursor.moveToNext());
                }
                // Only the last row's amount string is logged here.
                Log.i("History", "saleAmount = " + amount);
            }
            cursor.close();

        } catch (SQLException se){
            Log.e("History:saleAmount", se.getMessage());
            return saleAmount;
        }
        return saleAmount;
    }
    /**
     * Same summing approach as totalAmountForSale, restricted to approved void rows. Pay rows
     * cancelled through voidTransaction have status 'voided', so they are excluded by the status
     * filter.
     */
    public static double totalAmountVoided(SQLiteDatabase db){
        double voidAmount = 0;
        String amount = "0.00";

        try{
            String sql = "SELECT * FROM history WHERE" +
                    " ((type='void')" +
                    " AND response_code='0'" +
                    " AND status='approved')";

            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst() && cursor.getCount() != 0) {
                cursor.moveToFirst();
                int amountIndex = cursor.getColumnIndex("amount");
                Log.i("History", "index of amount=>" + String.valueOf(amountIndex));
                if (cursor.moveToFirst()) {
                    do {
                        amount = cursor.getString(amountIndex);
                        voidAmount = voidAmount + Double.parseDouble(amount);
                    } while (cursor.moveToNext());
                }
                Log.i("History", "voidAmount = " + amount);
            }
            cursor.close();

        } catch (SQLException se){
            Log.e("History:voidAmount", se.getMessage());
            return voidAmount;
        }
        return voidAmount;
    }
    /**
     * Sums the amount of approved, successful refund rows, using the same loop as the other
     * totals. It returns 0 for an empty match.
     */
    public static double totalAmountRefunded(SQLiteDatabase db){
        double refundAmount = 0;
        String amount = "0.00";

        try{
            String sql = "SELECT * FROM history WHERE" +
                    " ((type='refund')" +
                    " AND response_code='0'" +
                    " AND status='approved')";

            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst() && cursor.getCount() != 0) {
                cursor.moveToFirst();
                int amountIndex = cursor.getColumnIndex("amount");
                Log.i("History", "index of amount=>" + String.valueOf(amountIndex));
                if (cursor.moveToFirst()) {
                    do {
                        amount = cursor.getString(amountIndex);
                        refundAmount = refundAmount + Double.parseDouble(amount);
                    } while (cursor.moveToNext());
                }
                Log.i("History", "refundAmount = " + amount);
            }
            cursor.close();

        } catch (SQLException se){
            Log.e("History:refundAmount", se.getMessage());
            return refundAmount;
        }
        return refundAmount;
    }

    /**
     * Uses the same filter as totalAmountForSale: approved pay or refund rows with response code
     * '0'. Void rows are not counted, even though settledAllTransaction also settles them.
     */
    public static boolean unsettledTransactionExist(SQLiteDatabase db){
        try{
            String sql = "SELECT COUNT(*) FROM history WHERE" +
                    " ((type='pay' OR type='refund')" +
                    " AND response_code='0'" +
                    " AND status='approved')";

            Cursor cursor = db.rawQuery(sql, null);
            // COUNT(*) always returns exactly one row, so moving to the first row needs no check.
            cursor.moveToFirst();
            int totalCount = cursor.getInt(0);
            cursor.close();
            if (totalCount > 0) return true;


        } catch (SQLException se){
            Log.e("History:unsettledTransactionExist", se.getMessage());
            return false;
        }
        return false;
    }

    /**
     * Settles every approved, successful pay, refund or void row, whatever its date. The
     * parentheses around the type tests matter, because AND binds tighter than OR. Without them, a
     * pay row of any status or response code would also be marked settled.
     */
    public static boolean settledAllTransaction(SQLiteDatabase db){

        try{
            String sql = "UPDATE history SET status='settled' " +
                    "WHERE " +
                    "(type='pay'" +
                    " OR type='refund'" +
                    " OR type='void')" + " AND " +
                    "response_code='0'" +
                    " AND " +
                    "status='approved'";

            db.execSQL(sql);
            return true;

        } catch (SQLException se){
            Log.e("History:unsettledTransactionExist", se.getMessage());
            return false;
        }
    }

    /**
     * Updates every row that shares the transaction_ref, not just one. execSQL does not report how
     * many rows changed, so the method returns true even when nothing matched.
     */
    public static boolean updateChargeSlipStatus(SQLiteDatabase db, String query_transaction_ref, String requireChargeSlip){
        try{
            String sql = "UPDATE history SET requireChargeSlip=? " +
                    "WHERE " +
                    "transaction_ref=?";

            Log.i("History", "updateChargeSlipStatus, sql:" + sql);
            db.execSQL(sql, new Object[]{requireChargeSlip, query_transaction_ref});
            return true;

        } catch (SQLException se){
            Log.e("History:updateChargeSlipStatus", se.getMessage());
            return false;
        }
    }
    /**
     * Marks every row with this transaction_ref as voided, whatever its type or current status.
     * Those rows then drop out of the totals, which require 'approved', and become eligible for
     * deleteHistory.
     */
    public static boolean voidTransaction(SQLiteDatabase db, String query_transaction_ref){
        try{
            String sql = "UPDATE history SET status='voided' " +
                    "WHERE " +
                    "transaction_ref=?";

            Log.i("History", "voidTransaction, sql:" + sql);
            db.execSQL(sql, new Object[]{query_transaction_ref});
            return true;

        } catch (SQLException se){
            Log.e("History:voidTransaction", se.getMessage());
            return false;
        }
    }
    /**
     * Only a settled pay with response code '0' can become refunded. An approved pay that is not
     * yet settled is left unchanged, and the method still returns true.
     */
    public static boolean refundTransaction(SQLiteDatabase db, String query_transaction_ref){
        try{
            String sql = "UPDATE history SET status='refunded' " +
                    "WHERE " +
                    "type='pay'" +
                    " AND " +
                    "response_code='0'" +
                    " AND " +
                    "status='settled'" +
                    " AND " +
                    "transaction_ref=?";

            Log.i("History", "refundTransaction, sql:" + sql);
            db.execSQL(sql, new Object[]{query_transaction_ref});
            return true;

        } catch (SQLException se){
            Log.e("History:refundTransaction", se.getMessage());
            return false;
        }
    }

    /**
     * Finds cash rows by exact string equality on both transaction_date and amount. The caller
     * must therefore pass the same formatted text that was stored, such as the currency-formatted
     * amount from the map constructor. This method is the only one here that logs nothing when
     * SQLException is caught.
     */
    public static boolean cashRefundTransaction(SQLiteDatabase db,  String date, String amount){
        try{
            String sql = "UPDATE history SET status='refunded' " +
                    "WHERE " +
                    "type='cash'" +
                    " AND " +
                    "response_code=0" +
                    " AND " +
                    "transaction_date=?" +
                    " AND " +
                    "amount=?";

            Log.i("History", "refundTransaction, sql:" + sql);
            db.execSQL(sql, new Object[]{date, amount});
            return true;

        } catch (SQLException se){
            return false;
        }
    }

    /**
     * Returns 0 because the parcel holds only strings and no file descriptors.
     */
    public int describeContents(){
        return 0;
    }
    public void writeToParcel(Parcel dest, int flags){
        // Index order here is the contract with History(Parcel): 39 entries, from type at 0 to
        // tc at 38. Inserting or reordering one entry shifts every later field on the reading
        // side.
        dest.writeStringArray(new String[]{
                this.type,
                this.status,
                this.response_code,
                this.response_msg,
                this.currency_code,
                this.amount,
                this.transaction_date,
                this.transaction_num,
                this.transaction_ref,
                this.transaction_mode,
                this.ccname,
                this.ccnum,
                this.order_info,
                this.auth_code,
                this.card_type,
                this.requireChargeSlip,
                this.tsi,
                this.tvr,
                this.cvm_result,
                this.application_label,
                this.aid,
                this.ref1_label,
                this.ref2_label,
                this.ref3_label,
                this.ref4_label,
                this.ref1_value,
                this.ref2_value,
                this.ref3_value,
                this.ref4_value,
                this.merchant_id,
                this.terminal_id,
                this.tip,
                this.initial_amount,
                this.user,
                this.tax,
                this.tax_rate,
                this.history_id,
                this.local_mid,
                this.tc,
        });
    }
    /**
     * Both the Parcel constructor and writeToParcel must stay in step for this to rebuild an equal
     * object.
     */
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                // Rebuilding relies entirely on the Parcel constructor reading the 39 slots in
                // write order.
                public History createFromParcel(Parcel in){
                    return new History(in);
                }
                // Returns an array of nulls of the requested size, as Parcelable.Creator requires.
                public History[] newArray(int size){
                    return new History[size];
                }
            };

}
