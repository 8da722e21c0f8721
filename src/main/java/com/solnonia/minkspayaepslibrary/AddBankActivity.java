/*
 * Collects a beneficiary's first and last name, IFSC code, account number and a bank picked on a
 * separate list screen, then checks them with the server in two network steps. Submit checks each
 * field locally and, only when every check passes, posts a verify request; the details the server
 * returns are shown in a Yes/No dialog. Yes sends a JSON request that registers the account, and
 * success returns RESULT_OK with tag "done" and closes the screen. The picker result, the submit
 * handler and the verify response fill fields that the later request bodies read, so the bank must
 * be picked and verification must succeed before add_bank has the values it sends. Both requests
 * go through the queue from MinksSingletone and carry the launching intent's developer key in a
 * "developer-key" header.
 */
package com.solnonia.minkspayaepslibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AddBankActivity extends AppCompatActivity {

    /**
     * Replaced in onCreate by the launching intent's "agent_id" extra. It is sent with both
     * requests, and add_bank trims it first.
     */
    String agent_id = "";
    private EditText edt_fname, edt_lname, edt_ifsc_code, edt_account_no;
    private TextView txt_bank_name, txt_error_message;
    private ProgressBar progressBar;
    private LinearLayout linearLayout;
    /**
     * Taken from the launching intent. It is passed on to the bank picker and sent as the
     * "developer-key" header of both requests.
     */
    String developer_key;

    /**
     * first_name and last_name are copied from the form on each submit. bank_name is set only by
     * the picker result in onActivityResult, never by typing.
     */
    private String first_name, last_name, bank_name;
    /**
     * Stays 0 until the picker returns a bank. It is sent as beneficiary_bank_id when verifying
     * and as bank_list_id when adding.
     */
    private int bank_id = 0;
    /**
     * Copied from the form on each submit and read again when the verify request body is built.
     */
    private String account_no, ifsc_code;

    /**
     * beneficiary_name is built from the typed names. The other four are filled from the verify
     * response, so add_bank sends the account number and IFSC that the server returned, not the
     * typed ones.
     */
    String beneficiary_name, beneficiary_account_no = "", beneficiary_bank_name = "", beneficiary_ifsc = "", beneficiary_name_fetch = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_add_bank);

        // Both extras are null if the caller did not put them, because getStringExtra returns null
        // for an absent key.
        if (getIntent() != null) {
            developer_key = getIntent().getStringExtra("developer_key");
            agent_id = getIntent().getStringExtra("agent_id");
        }

        edt_fname = findViewById(R.id.edt_first_name);
        linearLayout = findViewById(R.id.linearlayout);
        edt_lname = findViewById(R.id.edt_last_name);
        txt_bank_name = findViewById(R.id.txt_bank_name);
        edt_account_no = findViewById(R.id.edt_account_no);
        edt_ifsc_code = findViewById(R.id.edt_ifsc_code);
        // AllCaps upper-cases the IFSC as it is typed, and getParams upper-cases it again before
        // sending.
        edt_ifsc_code.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        progressBar = findViewById(R.id.progressbar);
        txt_error_message = findViewById(R.id.txt_error_message);

        Button btn_submit = findViewById(R.id.btn_submit);

        txt_bank_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AddBankActivity.this, SolnoniaBanksListsActivity.class);
                i.putExtra("developer_key", developer_key);
                // Request code 122 is the one onActivityResult checks to take the picked bank.
                startActivityForResult(i, 122);
            }
        });

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The values are stored in fields rather than locals because getParams reads them
                // later, when Volley builds the request body.
                first_name = edt_fname.getText().toString();
                last_name = edt_lname.getText().toString();
                ifsc_code = edt_ifsc_code.getText().toString();
                account_no = edt_account_no.getText().toString();

                // Every check runs rather than stopping at the first failure, so each bad field
                // shows its own error at once.
                boolean isError = false;

                if (DefineMethods.isInvalidValidData(first_name)) {
                    isError = true;
                    edt_fname.setError("The first name field is required.");
                }

                if (DefineMethods.isInvalidValidData(last_name)) {
                    isError = true;
                    edt_lname.setError("The last name field is required.");
                }

                if (DefineMethods.isInvalidValidData(ifsc_code)) {
                    isError = true;
                    edt_ifsc_code.setError("The Ifsc code field is required.");
                }

                if (DefineMethods.isInvalidValidData(account_no)) {
                    isError = true;
                    edt_account_no.setError("The account No field is required.");
                }

                // The error is set on the bank TextView because this value can only come from the
                // picker.
                if (DefineMethods.isInvalidValidData(bank_name)) {
                    isError = true;
                    txt_bank_name.setError("The bank name field is required.");
                }

                // Built even when validation fails. "Asha" and "Rao" give "Asha Rao". This value
                // is sent as account_holder_name.
                beneficiary_name = first_name + " " + last_name;

                if (!isError) {
                    // A new 100-letter id is made for each submit and sent as txn_req_id with the
                    // verify request.
                    String txn_req_id = getRandomLowercaseString(100);
                    verify_bank_details("https://prod-mt-api.sdkpay.example/api/v1/sdk/beneficiary/verify", txn_req_id);
                }
            }
        });

    }

    // Generates a random string of n lowercase letters ('a'..'z')
    static String getRandomLowercaseString(int n) {
        int lowerLimit = 97;
        int upperLimit = 122;
        Random random = new Random();
        StringBuffer sb = new StringBuffer(n);

        for (int i = 0; i < n; i++) {
            // nextFloat is in [0, 1), so the product truncates to 0..25 and the code to 97..122.
            // For example, 0.5 gives 97 + 13 = 110, the letter 'n'.
            int nextRandomChar = lowerLimit + (int) (random.nextFloat() * (upperLimit - lowerLimit + 1));
            sb.append((char) nextRandomChar);
        }
        return sb.toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK results are handled. A cancelled picker keeps any bank chosen earlier.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 122:
                    // The id falls back to 0 when the picker puts no "id" extra.
                    bank_id = data.getIntExtra("id", 0);
                    bank_name = data.getStringExtra("name");
                    txt_bank_name.setText(bank_name);
                    break;
            }
        }
    }

    private void verify_bank_details(String verify_URL, String txn_req_id) {

        // The form stays hidden behind the spinner until a callback or a dialog button restores
        // it.
        progressBar.setVisibility(View.VISIBLE);
        linearLayout.setVisibility(View.GONE);

        // The listener receives the raw NetworkResponse, so its bytes are parsed into JSON by hand
        // below. The body fields come from getParams further down.
        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, verify_URL,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse resData) {
                        if (resData != null) {
                            try {
                                // new String(byte[]) decodes the bytes with the platform default
                                // charset.
                                JSONObject response = new JSONObject(new String(resData.data));

                                String status = response.getString("status");

                                // The status is compared ignoring case, so "SUCCESS" also counts
                                // as success.
                                if (status.equalsIgnoreCase("success")) {

                                    if (response.has("data")) {
                                        JSONObject jsonData = response.getJSONObject("data");
                                        if (jsonData.has("beneficiary_data")) {
                                            JSONObject beneficiary_data = jsonData.getJSONObject("beneficiary_data");
                                            // The name the bank reports is read from "data"
                                            // itself. The name as entered comes from the nested
                                            // beneficiary_data, so the dialog can show both for
                                            // the user to compare.
                                            beneficiary_name_fetch = jsonData.getString("beneficiary_name");

                                            String benef_enter_by_you = beneficiary_data.getString("beneficiary_name");
                                            beneficiary_account_no = beneficiary_data.getString("beneficiary_account_no");
                                            beneficiary_bank_name = beneficiary_data.getString("bank_name");
                                            beneficiary_ifsc = beneficiary_data.getString("beneficiary_ifsc");

                                            final AlertDialog.Builder builder = new AlertDialog.Builder(AddBankActivity.this);
                                            builder.setTitle("Verification Status : " + response.getString("message"));
                                            builder.setMessage("Account Holder Name enter by you: " + benef_enter_by_you + "\n"
                                                    + "Account Holder Name : " + beneficiary_name_fetch + "\n"
                                                    + "Bank A/c no : " + beneficiary_account_no + "\n"
                                                    + "Bank Name : " + beneficiary_bank_name + "\n"
                                                    + "IFSC : " + beneficiary_ifsc + "\n" + "Is this your valid bank account?");
                                            builder.setCancelable(true);

                                            builder.setPositiveButton(
                                                    "Yes",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                            // add_bank shows the spinner again and sends the
                                                            // values stored just above.
                                                            add_bank();
                                                        }
                                                    });

                                            builder.setNegativeButton(
                                                    "No",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                            // No brings the form back so the user can edit the
                                                            // fields and submit again.
                                                            progressBar.setVisibility(View.GONE);
                                                            linearLayout.setVisibility(View.VISIBLE);
                                                        }
                                                    });

                                            AlertDialog alert = builder.create();
                                            alert.show();

                                        } else {
                                            // A success status without beneficiary_data has
                                            // nothing to confirm, so the server message is shown
                                            // instead.
                                            String message = response.getString("message");
                                            txt_error_message.setText(message);
                                            txt_error_message.setVisibility(View.VISIBLE);
                                            progressBar.setVisibility(View.GONE);
                                            linearLayout.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        String message = response.getString("message");
                                        txt_error_message.setText(message);
                                        txt_error_message.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);
                                        linearLayout.setVisibility(View.VISIBLE);
                                    }

                                } else {
                                    String message = response.getString("message");
                                    txt_error_message.setText(message);
                                    txt_error_message.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                    linearLayout.setVisibility(View.VISIBLE);
                                }

                            } catch (JSONException e) {
                                // A missing key or a body that is not JSON ends here. The
                                // exception text goes into the error view and the form comes back.
                                e.printStackTrace();
                                txt_error_message.setText(e.getMessage());
                                progressBar.setVisibility(View.GONE);
                                linearLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // A failed host lookup is shown as a readable message. Any other error message is
                // shown as it is.
                if (error.getMessage() != null && error.getMessage().contains("java.net.UnknownHostException")) {
                    txt_error_message.setText("Internet connection not available !!");
                } else {
                    txt_error_message.setText(error.getMessage());
                }
                txt_error_message.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                linearLayout.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("beneficiary_first_name", first_name.trim());
                params.put("beneficiary_last_name", last_name.trim());
                // The bank id is sent as text, which is "0" if no bank was picked.
                params.put("beneficiary_bank_id", bank_id + "");
                // The bank picked in the bank picker.
                params.put("beneficiary_bank_name", bank_name + "");
                params.put("beneficiary_account_no", account_no.trim());
                // The IFSC is trimmed and upper-cased again here, even though the AllCaps filter
                // already applies while typing.
                params.put("beneficiary_ifsc", ifsc_code.trim().toUpperCase());
                params.put("agent_id", agent_id);
                params.put("txn_req_id", txn_req_id);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> mHeaders = new HashMap<>();
                mHeaders.put("developer-key", developer_key);
                return mHeaders;
            }
        };

        // Timeout 40000 ms with 0 retries, so a verify request that times out is not sent again.
        volleyMultipartRequest.setRetryPolicy(new DefaultRetryPolicy(40000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MinksSingletone.getInstance(this).addToRequestQueue(volleyMultipartRequest);

    }

    /**
     * Registers the verified account with the typed holder name, the IFSC and account number
     * returned by verification, and the picked bank id. On success it closes the screen with tag
     * "done". Otherwise it shows the server's reason and brings the form back.
     */
    private void add_bank() {

        progressBar.setVisibility(View.VISIBLE);
        linearLayout.setVisibility(View.GONE);

        JSONObject jsonObject = new JSONObject();
        try {
            // beneficiary_name was built at submit time from the two name fields.
            jsonObject.put("account_holder_name", beneficiary_name.trim());
            jsonObject.put("ifsc_code", beneficiary_ifsc.trim().toUpperCase());
            jsonObject.put("account_no", beneficiary_account_no + "");
            jsonObject.put("bank_list_id", bank_id);
            jsonObject.put("agent_id", agent_id.trim());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                "https://prod-mt-api.sdkpay.example/api/v1/aeps/sdk/agent_bank", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // On success the caller receives RESULT_OK with tag "done" and the
                            // screen finishes.
                            if (response.getString("status").equalsIgnoreCase("success")) {

                                Toast.makeText(AddBankActivity.this, "Details Added Successfully", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent();
                                intent.putExtra("tag", "done");
                                setResult(Activity.RESULT_OK, intent);
                                finish();

                            } else {
                                String message = response.getString("message");
                                txt_error_message.setText(message);
                                progressBar.setVisibility(View.GONE);
                                linearLayout.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            txt_error_message.setText(e.getMessage());
                            progressBar.setVisibility(View.GONE);
                            linearLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String msg;
                // No HTTP response at all, or a status of 200, is reported from the error's own
                // message. If that message is null, the exception from contains lands in the
                // catch, and its message is shown instead.
                if (error.networkResponse == null || error.networkResponse.statusCode == 200) {
                    error.printStackTrace();
                    try {
                        if (error.getMessage().contains("java.net.UnknownHostException")) {
                            msg = "Internet connection not available !!";
                            txt_error_message.setText(msg);
                        } else {
                            msg = error.getMessage();
                            txt_error_message.setText(msg);
                        }
                        txt_error_message.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        linearLayout.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        msg = e.getMessage();
                        txt_error_message.setText(msg);
                        txt_error_message.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        linearLayout.setVisibility(View.VISIBLE);
                    }
                } else if (error.networkResponse.statusCode == 400) {

                    try {
                        String json = new String(error.networkResponse.data);

                        JSONObject jsonobj = new JSONObject(json);

                        // Collect the per-field validation messages from "data"
                        if (jsonobj.has("data")) {
                            String dataMsg = "";
                            JSONObject jsonData = jsonobj.getJSONObject("data");
                            if (jsonData.has("account_holder_name")) {
                                // For example, data {"ifsc_code":"Invalid IFSC"} alone makes
                                // dataMsg "Invalid IFSC\n".
                                dataMsg = dataMsg + jsonData.getString("account_holder_name") + "\n";
                            }
                            if (jsonData.has("ifsc_code")) {
                                dataMsg = dataMsg + jsonData.getString("ifsc_code") + "\n";
                            }
                            if (jsonData.has("account_no")) {
                                dataMsg = dataMsg + jsonData.getString("account_no") + "\n";
                            }
                            if (jsonData.has("agent_id")) {
                                dataMsg = dataMsg + jsonData.getString("agent_id") + "\n";
                            }
                            txt_error_message.setText(dataMsg);
                        } else {
                            // A 400 body without "data" is shown as raw JSON text.
                            txt_error_message.setText(json);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body that is not JSON is shown as it came
                        txt_error_message.setText(new String(error.networkResponse.data));
                    }

                } else {
                    // Any other status, such as 500, is shown as "500  Server Code".
                    msg = error.networkResponse.statusCode + "  Server Code";
                    txt_error_message.setText(msg);
                }
                // These three steps run after every branch above, so the form always comes back
                // after a failed add.
                txt_error_message.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                linearLayout.setVisibility(View.VISIBLE);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("developer-key", developer_key);

                return params;
            }
        };

        // Timeout 40000 ms with 2 retries. With the default multiplier of 1, each retry doubles
        // the timeout, so the three attempts wait 40, 80 and 160 seconds.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(40000,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MinksSingletone.getInstance(this).addToRequestQueue(jsonObjectRequest);

    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("tag", "back");
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
