/*
 * onCreate checks the customer and merchant extras, then for TYPE 2 parses AMOUNT and debits the
 * static per-Aadhaar balance map, which every instance shares for the life of the process and
 * which starts at 10000, while TYPE 4 only reports the balance; every failure still returns
 * RESULT_OK, with TRANS_STATUS false and a MESSAGE.
 */
package com.tapits.fingpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * STAND-IN for the AEPS component's HomeScreen (biometric device and bank switch), which is not
 * served. It captures no fingerprint and calls no bank: it reads the extras that
 * SolnoniaRegisterActivity sends, keeps its own balance per Aadhaar number in memory, and returns
 * RESULT_OK with TRANS_STATUS, MESSAGE, RRN, TRANS_TYPE, TRANS_AMOUNT and BALANCE_AMOUNT.
 * Leaving it without a result gives RESULT_CANCELED, as for any activity.
 */
public class HomeScreen extends Activity {

    private static final double OPENING_BALANCE = 10000.00;
    private static final Map<String, Double> BALANCES = new HashMap<>();
    private static final Random RANDOM = new Random();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        int type = in.getIntExtra("TYPE", 0);
        String aadhaar = in.getStringExtra("AADHAAR_NUMBER");
        Intent result = new Intent();
        result.putExtra("TRANS_TYPE", type);
        result.putExtra("TRANS_STATUS", false);
        if (blank(aadhaar) || blank(in.getStringExtra("MOBILE_NUMBER"))) {
            result.putExtra("MESSAGE", "Aadhaar number and customer mobile number are required");
        } else if (blank(in.getStringExtra("MERCHANT_USERID")) || blank(in.getStringExtra("MERCHANT_PASSWORD"))
                || blank(in.getStringExtra("SUPER_MERCHANTID")) || blank(in.getStringExtra("TXN_ID"))) {
            result.putExtra("MESSAGE", "Invalid merchant credentials");
        } else {
            double balance = BALANCES.containsKey(aadhaar) ? BALANCES.get(aadhaar) : OPENING_BALANCE;
            double amount = 0;
            String error = null;
            if (type == 2) {
                try {
                    amount = Double.parseDouble(in.getStringExtra("AMOUNT"));
                } catch (RuntimeException e) {
                    amount = 0;
                }
                if (amount <= 0) {
                    error = "Invalid amount";
                } else if (amount > balance) {
                    error = "Insufficient balance";
                } else {
                    balance -= amount;
                    BALANCES.put(aadhaar, balance);
                }
            } else if (type != 4) {
                error = "Unsupported transaction type";
            }
            if (error != null) {
                result.putExtra("MESSAGE", error);
            } else {
                result.putExtra("TRANS_STATUS", true);
                result.putExtra("MESSAGE", "Transaction Successful");
                result.putExtra("RRN", String.format("%012d", (long) (RANDOM.nextDouble() * 1e12)));
                result.putExtra("TRANS_AMOUNT", amount);
                result.putExtra("BALANCE_AMOUNT", balance);
            }
        }
        setResult(RESULT_OK, result);
        finish();
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
