package com.solnonia.minkspayaepslibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bank picker: loads the banks from the server, narrows them as the user types and returns the
 * tapped one as RESULT_OK with the int extra "id" and the bank's name as the string extra "name".
 */
public class SolnoniaBanksListsActivity extends AppCompatActivity implements BankListsAdapter.BankListsAdapterListener {

    String developer_key;
    private ProgressBar progressBar;
    private TextView txt_error_message;
    private EditText edt_search;
    private BankListsAdapter mAdapter;
    private final List<BankListModel.Data> bankList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solnonia_list);
        setTitle("Select Bank");
        developer_key = getIntent().getStringExtra("developer_key");

        progressBar = findViewById(R.id.progressbar);
        txt_error_message = findViewById(R.id.txt_error_message);
        edt_search = findViewById(R.id.edt_search);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new BankListsAdapter(bankList, this);
        recyclerView.setAdapter(mAdapter);

        edt_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        fetchBanks();
    }

    private void fetchBanks() {
        progressBar.setVisibility(View.VISIBLE);
        txt_error_message.setVisibility(View.GONE);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                BuildConfig.SERVER_URL + "/api/v1/aeps/sdk/banks", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.setVisibility(View.GONE);
                        try {
                            if (response.getString("status").equalsIgnoreCase("success")) {
                                JSONArray data = response.getJSONArray("data");
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject bank = data.getJSONObject(i);
                                    bankList.add(new BankListModel.Data(bank.getInt("id"), bank.getString("bank_name")));
                                }
                                // Applies whatever was typed while the list was loading
                                mAdapter.getFilter().filter(edt_search.getText().toString());
                            } else {
                                txt_error_message.setText(response.getString("message"));
                                txt_error_message.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            txt_error_message.setText(e.getMessage());
                            txt_error_message.setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                progressBar.setVisibility(View.GONE);
                txt_error_message.setText(Utils.checkConnectionError(error));
                txt_error_message.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("developer-key", developer_key);
                return params;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(40000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MinksSingletone.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public void onPostClicked(BankListModel.Data data) {
        Intent intent = new Intent();
        intent.putExtra("id", data.getId());
        intent.putExtra("name", data.getBank_name());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
