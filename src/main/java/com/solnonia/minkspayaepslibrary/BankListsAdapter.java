/*
 * Shows a list of banks in a RecyclerView, lets the user narrow it with a name search, and reports
 * the tapped bank to a listener. The list passed in is kept as the fixed source. The filter builds
 * each result from it off the UI thread, and publishResults swaps that result into the list that
 * item count and binding read, then redraws. Until a filter runs, both references point at the
 * same list object.
 */
package com.solnonia.minkspayaepslibrary;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class BankListsAdapter extends RecyclerView.Adapter<BankListsAdapter.MyViewHolder> implements Filterable {

    /**
     * The caller's own list, kept as given. Every filter pass starts from it.
     */
    private final List<BankListModel.Data> bankLists;
    private final BankListsAdapterListener listener;
    /**
     * The list that rows and item count read. It starts as the same object as bankLists.
     */
    private List<BankListModel.Data> mFilteredBankList;
    /**
     * Created once from the first parent's context and reused for every row.
     */
    private LayoutInflater layoutInflater;

    public BankListsAdapter(List<BankListModel.Data> bankLists, BankListsAdapterListener listener) {
        this.bankLists = bankLists;
        this.mFilteredBankList = bankLists;
        this.listener = listener;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                // The match is a case-insensitive substring test. "nat" matches "National Bank",
                // and an empty query restores the full list.
                // This runs on a worker thread, so the result is kept local until publishResults
                // hands it to the list that the rows read.
                String charString = charSequence.toString();
                charString = charString.toLowerCase();
                List<BankListModel.Data> result;
                if (charString.isEmpty()) {
                    result = bankLists;
                } else {
                    List<BankListModel.Data> filteredList = new ArrayList<>();
                    for (BankListModel.Data data : bankLists) {
                        if (data.getBank_name().toLowerCase().contains(charString)) {
                            filteredList.add(data);
                        }
                    }
                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

                // An empty query hands back bankLists itself, so this cast needs the caller's list
                // to be an ArrayList.
                mFilteredBankList = (ArrayList<BankListModel.Data>) filterResults.values;
                // Redraws every row, because the filtered list can differ anywhere from the one
                // before.
                notifyDataSetChanged();
            }
        };
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView txt_name;

        MyViewHolder(View view) {
            super(view);
            txt_name = view.findViewById(R.id.txt_name);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(parent.getContext());
        }
        // The row layout must contain a TextView with id txt_name, which MyViewHolder looks up.
        View view = layoutInflater.inflate(R.layout.item_state_list, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        try {
            holder.txt_name.setText(mFilteredBankList.get(position).getBank_name());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's current position, which is unknown while a new filter result
                    // waits to be laid out.
                    int current = holder.getAdapterPosition();
                    if (listener != null && current != RecyclerView.NO_POSITION) {
                        // A null listener is allowed; taps are then ignored. The bank is looked up
                        // in the filtered list, so it matches what the row shows.
                        listener.onPostClicked(mFilteredBankList.get(current));
                    }
                }
            });

        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mFilteredBankList.size();
    }

    /**
     * Receives the bank behind a tapped row.
     */
    public interface BankListsAdapterListener {
        void onPostClicked(BankListModel.Data postModel);
    }
}
