/*
 * Tests of AddBankActivity. fill launches it, types a first and last name, an account number and
 * an IFSC code, answers the bank picker with bank id 4 and taps submit. confirm waits for the
 * dialog showing the bank's account holder name and accepts it. The tests then check the linked
 * record read back through server, the verification and field error messages, and the result of
 * pressing back.
 */
package com.solnonia.minkspayaepslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The add bank screen: bank picker, beneficiary verification, confirmation and the linked account.
 */
public class AddBankTest extends FlowSupport {

    private static AddBankActivity fill(String agentId, String accountNo) {
        // developer_key is KEY and agent_id is the given string.
        return fill(new Intent(RuntimeEnvironment.getApplication(), AddBankActivity.class)
                .putExtra("developer_key", KEY).putExtra("agent_id", agentId), accountNo);
    }

    static AddBankActivity fill(Intent intent, String accountNo) {
        AddBankActivity activity = Robolectric.buildActivity(AddBankActivity.class, intent).setup().get();
        ((TextView) activity.findViewById(R.id.edt_first_name)).setText("Meena");
        ((TextView) activity.findViewById(R.id.edt_last_name)).setText("Iyer");
        ((TextView) activity.findViewById(R.id.edt_account_no)).setText(accountNo);
        ((TextView) activity.findViewById(R.id.edt_ifsc_code)).setText("CNRB0004567");
        // The bank field opens SolnoniaBanksListsActivity. The test answers in its place, with the
        // same extras returnPick would set.
        activity.findViewById(R.id.txt_bank_name).performClick();
        Intent picker = nextStarted(activity);
        assertEquals(SolnoniaBanksListsActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("id", 4).putExtra("name", "Canara Bank"));
        // Submit is tapped before returning, so callers only wait for what follows it.
        activity.findViewById(R.id.btn_submit).performClick();
        return activity;
    }

    static void confirm() {
        // The dialog appears only after a reply is delivered, so the looper is idled until one
        // exists.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The name that the bank holds is shown beside the one entered
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Account Holder Name : MEENA IYER"));
        // Accepting the dialog sends the link request.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void verifiedAccountIsLinkedAndFlowGoesOn() throws Exception {
        AddBankActivity activity = fill("2", "50100200300");
        confirm();
        idleUntil(activity::isFinishing);
        // A successful link finishes the activity with the tag extra "done".
        assertEquals("done", shadowOf(activity).getResultIntent().getStringExtra("tag"));
        // The stored record holds the typed number, the picked bank id 4 and the name in the case
        // it was typed, not the upper-case form shown in the dialog.
        JSONObject bank = server.banks(2).getJSONObject(0);
        assertEquals("50100200300", bank.getString("account_no"));
        assertEquals(4, bank.getInt("bank_list_id"));
        assertEquals("Meena Iyer", bank.getString("account_holder_name"));
    }

    @Test
    public void unknownAccountShowsTheVerificationMessage() {
        AddBankActivity activity = fill("2", "99999999999");
        idleUntil(() -> shown(activity, R.id.txt_error_message));
        assertEquals("Beneficiary account not found", text(activity, R.id.txt_error_message));
        // The form layout stays shown alongside the message.
        assertTrue(shown(activity, R.id.linearlayout));
    }

    @Test
    public void rejectedLinkShowsTheFieldMessages() {
        AddBankActivity activity = fill("99", "50100200300");
        confirm();
        idleUntil(() -> shown(activity, R.id.txt_error_message));
        // The field messages come back joined, each followed by a newline.
        assertEquals("The selected agent id is invalid.\n", text(activity, R.id.txt_error_message));
    }

    @Test
    public void leavingReturnsBack() {
        AddBankActivity activity = fill("2", "");
        // An empty account number puts the required-field error on the field itself.
        assertEquals("The account No field is required.", ((TextView) activity.findViewById(R.id.edt_account_no)).getError().toString());
        activity.onBackPressed();
        // Pressing back sets a result with the tag "back" instead of leaving no result.
        assertEquals("back", shadowOf(activity).getResultIntent().getStringExtra("tag"));
    }
}
