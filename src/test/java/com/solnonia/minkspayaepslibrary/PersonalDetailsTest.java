/*
 * Opens SolnoniaRegisterActivity as a new registration (type 102) and fills every text field of
 * the personal and business page. Birth date and states are picked through the real date dialog
 * and a simulated state-picker result. The tests then submit and check the agent record stored on
 * the server, the field errors, or that nothing was sent. The ActivityController is kept so a test
 * can take the activity down while a request is still running.
 */
package com.solnonia.minkspayaepslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/**
 * The personal and business details page of a new agent: the date and state pickers, the POST and
 * the server's answers.
 */
public class PersonalDetailsTest extends FlowSupport {

    private ActivityController<SolnoniaRegisterActivity> controller;

    private SolnoniaRegisterActivity open(String partnerAgentId, String mobile) {
        // Type 102 is the registration flow. The controller is stored in a field so
        // failureAfterTheUserLeftIsNoCrash can pause, stop and destroy the activity later.
        controller = Robolectric.buildActivity(SolnoniaRegisterActivity.class,
                launchIntent("partner_agent_id=" + partnerAgentId, "retailer_mobile_number=" + mobile, "type=102")).setup();
        SolnoniaRegisterActivity activity = controller.get();
        idleUntil(() -> shown(activity, R.id.container));
        // The fields are listed by resource name and resolved at run time. A misspelt name would
        // give id 0, and setText would then throw a NullPointerException.
        String[][] fields = {{"edt_first_name", "Priya"}, {"edt_last_name", "Singh"}, {"edt_email_id", "priya@example.com"},
                {"edt_address", "45 Hazratganj"}, {"edt_area", "Hazratganj"}, {"edt_city", "Lucknow"}, {"edt_district", "Lucknow"},
                {"edt_pincode", "226001"}, {"edt_business_name", "Singh Mobiles"}, {"edt_business_address", "47 Hazratganj"},
                {"edt_business_area", "Hazratganj"}, {"edt_business_city", "Lucknow"}, {"edt_business_district", "Lucknow"},
                {"edt_business_pincode", "226001"}};
        for (String[] field : fields) {
            int id = activity.getResources().getIdentifier(field[0], "id", activity.getPackageName());
            ((TextView) activity.findViewById(id)).setText(field[1]);
        }
        return activity;
    }

    private static void pickBirthDate(Activity activity, int year, int month, int day) {
        activity.findViewById(R.id.txt_date_of_birth).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0. For example, (1994, 2, 14) becomes updateDate(1994,
        // 1, 14), which the page shows as "14-02-1994".
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the OK click posted, so the date text or the refusal toast is in place
        // when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickState(Activity activity, int field, int id, String name) {
        activity.findViewById(field).performClick();
        // The state fields open SolnoniaBuisinessStateActivity. Its result is faked with the same
        // "id" and "name" extras the real picker returns in PickersTest.
        Intent picker = nextStarted(activity);
        assertEquals(SolnoniaBuisinessStateActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("id", id).putExtra("name", name));
    }

    @Test
    public void newAgentIsOnboardedAndGoesToKyc() throws Exception {
        SolnoniaRegisterActivity activity = open("AG2001", "9988776655");
        pickBirthDate(activity, 1994, 2, 14);
        assertEquals("14-02-1994", text(activity, R.id.txt_date_of_birth));
        pickState(activity, R.id.txt_state, 5, "Uttar Pradesh");
        // Different ids for the home state (5) and the shop state (2) show that each field keeps
        // its own id.
        pickState(activity, R.id.txt_business_state, 2, "Kerala");
        assertEquals("Kerala", text(activity, R.id.txt_business_state));

        activity.findViewById(R.id.next).performClick();
        idleUntil(() -> ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem() == 1);
        JSONObject agent = server.agent("AG2001");
        assertEquals("Priya Singh", agent.getString("name"));
        // The page shows dd-MM-yyyy, but the server receives yyyy-MM-dd.
        assertEquals("1994-02-14", agent.getString("dob"));
        assertEquals(5, agent.getInt("state_id"));
        assertEquals(2, agent.getInt("shop_state_id"));
        assertEquals("PENDING", agent.getString("fingpay_aeps_approval_status"));
    }

    @Test
    public void failureAfterTheUserLeftIsNoCrash() {
        SolnoniaRegisterActivity activity = open("AG2001", "9988776655");
        pickBirthDate(activity, 1994, 2, 14);
        pickState(activity, R.id.txt_state, 5, "Uttar Pradesh");
        pickState(activity, R.id.txt_business_state, 2, "Kerala");
        Fragment page = activity.getSupportFragmentManager().getFragments().get(0);
        // The view is taken before the activity is destroyed, so its visibility can still be read
        // afterwards.
        View progress = page.getView().findViewById(R.id.progressbar);
        // With the server stopped, the request fails. The activity is destroyed before the looper
        // delivers that failure, so the failure handler runs against a destroyed page. The test
        // passes if hiding the progress bar does not throw.
        server.stop();
        activity.findViewById(R.id.next).performClick();
        controller.pause().stop().destroy();
        idleUntil(() -> progress.getVisibility() == View.GONE);
    }

    @Test
    public void birthDateMustBeMoreThanTenYearsAgo() {
        SolnoniaRegisterActivity activity = open("AG2001", "9988776655");
        // Eleven years ago plus one day gives an age of 10, so the date is refused and the field
        // stays empty. One day earlier gives exactly 11, and the date is accepted.
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -11);
        birth.add(Calendar.DAY_OF_MONTH, 1);
        pickBirthDate(activity, birth.get(Calendar.YEAR), birth.get(Calendar.MONTH) + 1, birth.get(Calendar.DAY_OF_MONTH));
        assertTrue(ShadowToast.showedToast("Invalid Date of Birth"));
        assertEquals("", text(activity, R.id.txt_date_of_birth));
        birth.add(Calendar.DAY_OF_MONTH, -1);
        pickBirthDate(activity, birth.get(Calendar.YEAR), birth.get(Calendar.MONTH) + 1, birth.get(Calendar.DAY_OF_MONTH));
        // The accepted date is shown zero-padded as dd-MM-yyyy.
        assertEquals(String.format("%02d-%02d-%d", birth.get(Calendar.DAY_OF_MONTH), birth.get(Calendar.MONTH) + 1,
                birth.get(Calendar.YEAR)), text(activity, R.id.txt_date_of_birth));
    }

    @Test
    public void localValidationMarksEveryBadFieldWithoutSending() {
        // The email lacks a domain and the pincode has only 5 digits; no birth date or state is
        // picked. Every bad field gets its error from one click.
        SolnoniaRegisterActivity activity = open("AG2001", "9988776655");
        ((TextView) activity.findViewById(R.id.edt_email_id)).setText("priya@");
        ((TextView) activity.findViewById(R.id.edt_pincode)).setText("22600");
        activity.findViewById(R.id.next).performClick();
        assertEquals("The email id field is required.", ((TextView) activity.findViewById(R.id.edt_email_id)).getError().toString());
        assertEquals("Enter valid pincode", ((TextView) activity.findViewById(R.id.edt_pincode)).getError().toString());
        assertEquals("Invalid State", ((TextView) activity.findViewById(R.id.txt_state)).getError().toString());
        assertEquals("The dob field is required.", ((TextView) activity.findViewById(R.id.txt_date_of_birth)).getError().toString());
        // The checks run with no looper idle, and no record exists for AG2001, so nothing was
        // sent.
        assertNull(server.agent("AG2001"));
    }

    @Test
    public void serverFieldErrorsLandOnTheirFields() {
        SolnoniaRegisterActivity activity = open("AG2001", "9988776655");
        pickBirthDate(activity, 1994, 2, 14);
        // A state name typed in, never picked, leaves its id at 0
        ((TextView) activity.findViewById(R.id.txt_state)).setText("Uttar Pradesh");
        pickState(activity, R.id.txt_business_state, 2, "Kerala");
        // The state id is sent as 0, so the server answers with a field error instead of a record.
        activity.findViewById(R.id.next).performClick();
        TextView state = activity.findViewById(R.id.txt_state);
        idleUntil(() -> state.getError() != null);
        // The server's message keeps its trailing newline on the field and in the page's error
        // text.
        assertEquals("The selected state id is invalid.\n", state.getError().toString());
        assertEquals("The selected state id is invalid.\n", text(activity, R.id.txt_error_message));
        assertNull(((TextView) activity.findViewById(R.id.txt_business_state)).getError());
        // A field error keeps the pager on page 0.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem());
        assertNull(server.agent("AG2001"));
    }

    @Test
    public void takenMobileNumberIsRetriedAsAnUpdate() throws Exception {
        // 9876543212 belongs to the pending agent AG1003
        SolnoniaRegisterActivity activity = open("AG3001", "9876543212");
        // The mobile number is already taken, so the library resends the same details as an
        // update.
        pickBirthDate(activity, 1994, 2, 14);
        pickState(activity, R.id.txt_state, 5, "Uttar Pradesh");
        pickState(activity, R.id.txt_business_state, 5, "Uttar Pradesh");
        activity.findViewById(R.id.next).performClick();
        idleUntil(() -> ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem() == 1);
        JSONObject agent = server.agent("AG3001");
        // The record now belongs to AG3001 but keeps AG1003's agent id 3, so no lookup for AG1003
        // finds it any more.
        assertEquals(3, agent.getInt("agent_id"));
        assertEquals("Priya Singh", agent.getString("name"));
        assertNull(server.agent("AG1003"));
    }
}
