/*
 * Bank picker built on SolnoniaListActivity. onCreate sets the title and requests the bank list,
 * and each entry's id and bank_name become a BankListModel.Data in bankList, which the adapter
 * shows. A tap hands the entry's id and name to returnPick.
 */
package com.solnonia.minkspayaepslibrary;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bank picker: returns the tapped bank's id and its name.
 */
public class SolnoniaBanksListsActivity extends SolnoniaListActivity implements BankListsAdapter.BankListsAdapterListener {

    /**
     * Shared with the adapter made in createAdapter; addItem fills it.
     */
    private final List<BankListModel.Data> bankList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Select Bank");
        // Has to come after super.onCreate, which finds the progress bar and error views that
        // fetchList uses.
        fetchList(BuildConfig.SERVER_URL + "/api/v1/aeps/sdk/banks");
    }

    @Override
    protected BankListsAdapter createAdapter() {
        return new BankListsAdapter(bankList, this);
    }

    @Override
    protected void addItem(JSONObject item) throws JSONException {
        bankList.add(new BankListModel.Data(item.getInt("id"), item.getString("bank_name")));
    }

    @Override
    public void onPostClicked(BankListModel.Data data) {
        returnPick(data.getId(), data.getBank_name());
    }
}
