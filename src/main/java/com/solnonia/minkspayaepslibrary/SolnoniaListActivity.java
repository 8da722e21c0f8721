/*
 * Base of the pickers. onCreate lays out the list screen, takes developer_key from the launch
 * intent, installs the subclass's adapter and filters it on each keystroke. A subclass calls
 * fetchList after super.onCreate. The reply's data array is handed entry by entry to addItem and
 * the current search text is then applied. A non-success status, a malformed reply or a failed
 * request shows a message instead. A tap ends in returnPick, which sets the result and finishes
 * the activity.
 */
package com.solnonia.minkspayaepslibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Filterable;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A picker: loads a list from the server, narrows it through the adapter's filter as the user
 * types, and returns the tapped entry as RESULT_OK with the int extra "id" and the string extra
 * "name".
 */
public abstract class SolnoniaListActivity extends AppCompatActivity {

    /**
     * Sent as the developer-key header of every list request, and null when the launch intent
     * lacks it.
     */
    String developer_key;
    private ProgressBar progressBar;
    private TextView txt_error_message;
    private EditText edt_search;
    /**
     * The same object as the RecyclerView's adapter, held through Filterable for searching.
     */
    private Filterable mAdapter;

    /** The adapter, Filterable, over the list that addItem fills. */
    protected abstract RecyclerView.Adapter<?> createAdapter();

    /** Adds one entry of the server's list. */
    protected abstract void addItem(JSONObject item) throws JSONException;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solnonia_list);
        developer_key = getIntent().getStringExtra("developer_key");

        progressBar = findViewById(R.id.progressbar);
        txt_error_message = findViewById(R.id.txt_error_message);
        edt_search = findViewById(R.id.edt_search);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerView.Adapter<?> adapter = createAdapter();
        // The cast throws ClassCastException at startup if a subclass's adapter isn't Filterable.
        mAdapter = (Filterable) adapter;
        recyclerView.setAdapter(adapter);

        edt_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change filters the whole list with the full current text, not just the
                // edited part.
                mAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    protected void fetchList(String url) {
        // The progress bar stays visible until one of the listeners runs, and any earlier error is
        // hidden for the new attempt.
        progressBar.setVisibility(View.VISIBLE);
        txt_error_message.setVisibility(View.GONE);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.setVisibility(View.GONE);
                        try {
                            // Only a status of "success", in any letter case, is read as data. A
                            // missing status or data field lands in the JSONException branch,
                            // which shows its message.
                            if (response.getString("status").equalsIgnoreCase("success")) {
                                JSONArray data = response.getJSONArray("data");
                                for (int i = 0; i < data.length(); i++) {
                                    // If addItem throws, the loop stops, but the entries added
                                    // before it stay in the list.
                                    addItem(data.getJSONObject(i));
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

        // A 40-second timeout and zero retries, so a slow request fails once instead of being sent
        // again.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(40000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The shared queue delivers both listeners on the main thread, where the views can be
        // changed.
        MinksSingletone.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    protected void returnPick(int id, String name) {
        Intent intent = new Intent();
        // The result always carries both extras: the id as an int and the name as a string.
        intent.putExtra("id", id);
        intent.putExtra("name", name);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
