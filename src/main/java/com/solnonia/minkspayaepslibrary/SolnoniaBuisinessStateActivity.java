/*
 * State picker built on SolnoniaListActivity. It requests the state list, turns each entry into a
 * StateListModel.Data in stateList, which the adapter shows, and returns the tapped state through
 * returnPick.
 */
package com.solnonia.minkspayaepslibrary;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State picker: returns the tapped state's id and name.
 */
public class SolnoniaBuisinessStateActivity extends SolnoniaListActivity implements StateListsAdapter.StateListsAdapterListener {

    private final List<StateListModel.Data> stateList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Select State");
        // Runs after super.onCreate so that the views fetchList changes already exist.
        fetchList(BuildConfig.SERVER_URL + "/api/v1/aeps/sdk/states");
    }

    @Override
    protected StateListsAdapter createAdapter() {
        return new StateListsAdapter(stateList, this);
    }

    @Override
    protected void addItem(JSONObject item) throws JSONException {
        // A missing id or name field throws JSONException, which the base class shows as an error
        // message.
        stateList.add(new StateListModel.Data(item.getInt("id"), item.getString("name")));
    }

    @Override
    public void onPostClicked(StateListModel.Data data) {
        returnPick(data.getId(), data.getName());
    }
}
