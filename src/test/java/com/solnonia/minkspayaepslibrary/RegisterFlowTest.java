/*
 * Launches SolnoniaRegisterActivity with different agents from the seed data and checks where each
 * status leads. New and pending agents get the registration pager, a rejected agent sees the
 * remark, and a processing agent gets the status screen. An approved agent either finishes, is
 * sent to add a bank first, or goes on to HomeScreen. Results from the started screens are fed
 * back by hand with receiveResult, and the activity's own result Intent is then checked.
 */
package com.solnonia.minkspayaepslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.tapits.fingpay.HomeScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The launch, the routing by the agent's status, the settlement bank check and the transaction.
 */
public class RegisterFlowTest extends FlowSupport {

    @Test
    public void refusesMissingExtraAndUnknownType() {
        // Removing the imei extra, or giving an unknown type such as 7, makes the activity finish
        // at once with a toast and no request.
        Activity missing = launch("imei");
        assertTrue(missing.isFinishing());
        assertTrue(ShadowToast.showedToast("Kindly Pass Required Fields"));

        Activity unknown = launch("type=7");
        assertTrue(unknown.isFinishing());
        assertTrue(ShadowToast.showedToast("Invalid Transaction Type"));
    }

    @Test
    public void newAgentGetsEmptyRegistrationPager() {
        // AG2001 is not in the seed, so page 0 starts empty. Only the mobile number from the
        // launch extras is filled in.
        SolnoniaRegisterActivity activity = launch("partner_agent_id=AG2001", "type=102");
        idleUntil(() -> shown(activity, R.id.container));
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem());
        assertEquals("", text(activity, R.id.edt_first_name));
        assertEquals("9876543210", text(activity, R.id.txt_mobile_number));
    }

    @Test
    public void pendingAgentGetsPrefilledPagerWithSavedStates() {
        // AG1003 is pending, so its saved details and state names are filled in. With no remark,
        // the approval message stays hidden.
        SolnoniaRegisterActivity activity = launch("partner_agent_id=AG1003", "retailer_mobile_number=9876543212");
        idleUntil(() -> shown(activity, R.id.container));
        assertEquals("Anil", text(activity, R.id.edt_first_name));
        assertEquals("05-11-1992", text(activity, R.id.txt_date_of_birth));
        assertEquals("West Bengal", text(activity, R.id.txt_state));
        assertEquals("West Bengal", text(activity, R.id.txt_business_state));
        assertFalse(shown(activity, R.id.txt_aeps_approval_msg));
    }

    @Test
    public void rejectedAgentSeesRemarkAndResendsSavedStateIds() throws Exception {
        // AG1004 was rejected, and the remark from the server is shown above its prefilled form.
        SolnoniaRegisterActivity activity = launch("partner_agent_id=AG1004", "retailer_mobile_number=9876543213");
        idleUntil(() -> shown(activity, R.id.container));
        assertTrue(text(activity, R.id.txt_aeps_approval_msg).contains("PAN photo is not readable"));
        assertEquals("Maharashtra", text(activity, R.id.txt_state));

        // Sent back unchanged, the form keeps the states and the agent goes back to PENDING
        activity.findViewById(R.id.next).performClick();
        ViewPager pager = activity.findViewById(R.id.container);
        idleUntil(() -> pager.getCurrentItem() == 1);
        // The saved state id 3 and birth date go back unchanged, although the states were never
        // picked again.
        assertEquals(3, server.agent("AG1004").getInt("state_id"));
        assertEquals(3, server.agent("AG1004").getInt("shop_state_id"));
        assertEquals("1988-03-09", server.agent("AG1004").optString("dob"));
        assertEquals("PENDING", server.agent("AG1004").optString("fingpay_aeps_approval_status"));
    }

    @Test
    public void processingAgentSeesStatusScreen() {
        // AG1005 is under review. The activity starts SolnoniaStatusActivity and finishes itself
        // instead of showing a form.
        SolnoniaRegisterActivity activity = launch("partner_agent_id=AG1005");
        Intent started = nextStarted(activity);
        assertEquals(SolnoniaStatusActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        Activity status = Robolectric.buildActivity(SolnoniaStatusActivity.class, started).setup().get();
        // The status screen's first content child is a TextView carrying the message.
        TextView message = (TextView) ((ViewGroup) status.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(message.getText().toString().contains("under review"));
    }

    @Test
    public void approvedAgentRegistrationReturnsRegistered() {
        // The default agent AG1001 is approved. Registration (type 102) then finishes with
        // RESULT_OK and a message, with no form shown.
        SolnoniaRegisterActivity activity = launch("type=102");
        idleUntil(activity::isFinishing);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("Register Successfully", shadow.getResultIntent().getStringExtra("message"));
    }

    @Test
    public void errorReplyShowsItsMessage() {
        // The error reply's message is shown, and the pager stays hidden.
        SolnoniaRegisterActivity activity = launch("developer_key=UNKNOWN");
        idleUntil(() -> shown(activity, R.id.txt_error_message));
        assertEquals("Invalid developer key", text(activity, R.id.txt_error_message));
        assertFalse(shown(activity, R.id.container));
    }

    @Test
    public void approvedAgentWithoutBankAddsOneAndGoesOn() {
        // AG1002 is approved but has no settlement bank, so AddBankActivity is started with
        // agent_id "2" as a String.
        SolnoniaRegisterActivity leaving = launch("partner_agent_id=AG1002", "retailer_mobile_number=9876543211");
        Intent first = nextStarted(leaving);
        assertEquals(AddBankActivity.class.getName(), first.getComponent().getClassName());
        assertEquals("2", first.getStringExtra("agent_id"));
        // A result tagged "back" ends the whole flow instead of going on to the transaction.
        shadowOf(leaving).receiveResult(first, Activity.RESULT_OK, new Intent().putExtra("tag", "back"));
        assertTrue(leaving.isFinishing());
        // Closed without its tag (a back gesture that skips onBackPressed), the add bank screen ends the flow too
        SolnoniaRegisterActivity cancelled = launch("partner_agent_id=AG1002", "retailer_mobile_number=9876543211");
        shadowOf(cancelled).receiveResult(nextStarted(cancelled), Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());

        // Third run: the bank is really added through AddBankTest's helpers. The add-bank screen's
        // result is relayed, and the withdrawal then moves on to HomeScreen.
        SolnoniaRegisterActivity activity = launch("partner_agent_id=AG1002", "retailer_mobile_number=9876543211");
        Intent started = nextStarted(activity);
        AddBankActivity addBank = AddBankTest.fill(started, "50100200300");
        AddBankTest.confirm();
        idleUntil(addBank::isFinishing);
        shadowOf(activity).receiveResult(started, shadowOf(addBank).getResultCode(), shadowOf(addBank).getResultIntent());
        assertEquals(HomeScreen.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void withdrawalRunsThroughHomeScreenAndIsRelayed() {
        SolnoniaRegisterActivity activity = launch();
        Intent started = nextStarted(activity);
        assertEquals(HomeScreen.class.getName(), started.getComponent().getClassName());
        // MERCHANT_USERID is "MU" followed by the retailer mobile number, and SUB_MERCHANTID is
        // the bare number.
        assertEquals("MU9876543210", started.getStringExtra("MERCHANT_USERID"));
        assertEquals("9876543210", started.getStringExtra("SUB_MERCHANTID"));

        Activity home = Robolectric.buildActivity(HomeScreen.class, started).setup().get();
        // HomeScreen's own result is fed back. The activity turns it into its result: type name,
        // status, amount, balance and a 12-character RRN.
        shadowOf(activity).receiveResult(started, shadowOf(home).getResultCode(), shadowOf(home).getResultIntent());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Cash Withdrawal", result.getStringExtra("transType"));
        assertTrue(result.getBooleanExtra("status", false));
        assertEquals(500.0, result.getDoubleExtra("transAmount", 0), 0.001);
        assertEquals(9500.0, result.getDoubleExtra("balAmount", 0), 0.001);
        assertEquals(12, result.getStringExtra("bankRrn").length());
    }
}
