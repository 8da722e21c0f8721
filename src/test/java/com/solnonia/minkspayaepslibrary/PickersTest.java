/*
 * Opens the state or bank picker with the developer key, waits for the server's list, and narrows
 * it through the search box. It then taps the last remaining row and reads the id and name the
 * picker sets as its result. A stopped server checks that a failed load shows the connection error
 * text.
 */
package com.solnonia.minkspayaepslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/**
 * The state and bank pickers: loaded from the server, narrowed by the search, returning the tapped row.
 */
public class PickersTest extends FlowSupport {

    /**
     * Requires the full list to have more than rows entries, so the wait ends only once loading
     * has finished. After the search, exactly rows entries must remain, and the last one is
     * tapped.
     */
    private static Activity pickFrom(Class<? extends Activity> picker, String search, int rows) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), picker).putExtra("developer_key", KEY);
        Activity activity = Robolectric.buildActivity(picker, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        idleUntil(() -> list.getAdapter().getItemCount() > rows);
        // The filter's worker-thread part leaves the rows' list alone; only its publishing changes it
        int all = list.getAdapter().getItemCount();
        // performFiltering is protected in Filter, so it is called by reflection. This lets the
        // test show that the filtering step alone leaves the adapter's count unchanged.
        Method performFiltering = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        performFiltering.setAccessible(true);
        performFiltering.invoke(((Filterable) list.getAdapter()).getFilter(), search);
        assertEquals(all, list.getAdapter().getItemCount());
        ((EditText) activity.findViewById(R.id.edt_search)).setText(search);
        idleUntil(() -> list.getAdapter().getItemCount() == rows);
        // Returns null if that row has not been laid out, and the click would then throw.
        RecyclerView.ViewHolder last = list.findViewHolderForAdapterPosition(rows - 1);
        last.itemView.performClick();
        return activity;
    }

    @Test
    public void statePickerFiltersAndReturnsTheState() throws Exception {
        // "KA" leaves only Karnataka, so matching ignores case; its id is 1.
        Activity activity = pickFrom(SolnoniaBuisinessStateActivity.class, "KA", 1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("id", 0));
        assertEquals("Karnataka", shadowOf(activity).getResultIntent().getStringExtra("name"));
    }

    @Test
    public void bankPickerFiltersAndReturnsTheBank() throws Exception {
        // "nat" leaves two banks, and the last of them is National Co-operative Bank with id 5.
        Activity activity = pickFrom(SolnoniaBanksListsActivity.class, "nat", 2);
        assertEquals(5, shadowOf(activity).getResultIntent().getIntExtra("id", 0));
        assertEquals("National Co-operative Bank", shadowOf(activity).getResultIntent().getStringExtra("name"));
    }

    @Test
    public void failedLoadShowsTheConnectionError() {
        // The server is stopped before launch, so the first load fails with the no-connection
        // message, as Utils.checkConnectionError words it.
        server.stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SolnoniaBanksListsActivity.class).putExtra("developer_key", KEY);
        Activity activity = Robolectric.buildActivity(SolnoniaBanksListsActivity.class, intent).setup().get();
        idleUntil(() -> shown(activity, R.id.txt_error_message));
        assertTrue(text(activity, R.id.txt_error_message).startsWith("No internet connection"));
    }
}
