/*
 * Shows a list of state names in a RecyclerView, lets a search string narrow it, and passes the
 * tapped state to a listener. It keeps two lists: the full list it was given and the list
 * currently shown, and both start as the same list. The filter always scans the full list in the
 * background, and its publish step swaps in the result and redraws. Binding, item count and clicks
 * all read the shown list, so they follow the latest filter.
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

public class StateListsAdapter extends RecyclerView.Adapter<StateListsAdapter.MyViewHolder> implements Filterable {

    /**
     * Never changed here; every filter pass scans it, so a shorter query after a longer one still
     * finds the wider set.
     */
    private final List<StateListModel.Data> stateList;
    private final StateListsAdapterListener listener;
    /**
     * The rows on screen; replaced on each publishResults and read by binding, clicks and
     * getItemCount.
     */
    private List<StateListModel.Data> mFilteredstateList;
    /**
     * Created from the first parent's context and reused for later rows.
     */
    private LayoutInflater layoutInflater;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView txt_name;

        MyViewHolder(View view) {
            super(view);
            txt_name = view.findViewById(R.id.txt_name);
        }
    }

    public StateListsAdapter(List<StateListModel.Data> stateList, StateListsAdapterListener listener) {
        this.stateList = stateList;
        this.mFilteredstateList = stateList;
        this.listener = listener;
    }

    /**
     * Each call returns a new Filter that shares this adapter's lists.
     */
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                // Matching is a case-insensitive substring test on getName(). For example, "ra"
                // matches "Kerala". An empty query brings back the full list.
                // On this worker thread the result stays local; publishResults hands it to the rows.
                charString = charString.toLowerCase();
                List<StateListModel.Data> result;
                if (charString.isEmpty()) {
                    result = stateList;
                } else {
                    List<StateListModel.Data> filteredList = new ArrayList<>();
                    for (StateListModel.Data state : stateList) {
                        if (state.getName().toLowerCase().contains(charString)) {
                            filteredList.add(state);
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
                // Runs on the main thread; replaces the shown list and redraws every row.
                mFilteredstateList = (ArrayList<StateListModel.Data>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (layoutInflater == null) layoutInflater = LayoutInflater.from(parent.getContext());

        View view = layoutInflater.inflate(R.layout.item_state_list, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {

        // If the position is past the end of the shown list, the IndexOutOfBoundsException is
        // swallowed and the row keeps its earlier text and click handler.
        try {


            holder.txt_name.setText(mFilteredstateList.get(position).getName());


            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // pass the clicked state to the listener
                    // Uses the row's current position, which is unknown while a new filter result
                    // waits to be laid out.
                    int current = holder.getAdapterPosition();
                    if (listener != null && current != RecyclerView.NO_POSITION) {
                        listener.onPostClicked(mFilteredstateList.get(current));
                    }
                }
            });

        } catch (IndexOutOfBoundsException ignored) {


        }

    }




    @Override
    public int getItemCount() {
        // Follows the shown list; a query with no match, such as "xyz", gives 0 rows.
        return mFilteredstateList.size();
    }

    /**
     * Receives the Data object from the shown list at the tapped row.
     */
    public interface StateListsAdapterListener {
        void onPostClicked(StateListModel.Data data);
    }

}
