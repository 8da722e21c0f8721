/*
 * Each test launches the pending agent AG1003, waits for the pager, and submits the personal page
 * to reach the KYC page. It then holds on to that page's KYCFragment. Photos are JPEG files that
 * the tests build themselves and hand back as gallery or camera results. The tests poll the
 * fragment's isPanVerified, isDLVerified, isVoterVerified and isAddressProofVerified flags, then
 * inspect the agent record and documents the server stored.
 */
package com.solnonia.minkspayaepslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The KYC page of a pending agent: photos from the gallery or the camera, the PAN, licence and
 * voter id checks, and the update that sends the application for review.
 */
public class KycTest extends FlowSupport {
    SolnoniaRegisterActivity activity;
    KYCFragment kyc;

    @Before
    public void openKycPage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // AG1003 comes back prefilled from the server, so tapping next submits the personal page
        // without typing anything.
        activity = launch("partner_agent_id=AG1003", "retailer_mobile_number=9876543212");
        idleUntil(() -> shown(activity, R.id.container));
        // The activity-level next button submits the personal details. Page 1 of the pager is the
        // KYC page.
        activity.findViewById(R.id.next).performClick();
        ViewPager pager = activity.findViewById(R.id.container);
        idleUntil(() -> pager.getCurrentItem() == 1);
        // kyc stays null if no KYCFragment is attached, and every test would then fail with a
        // NullPointerException.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof KYCFragment) kyc = (KYCFragment) fragment;
        }
    }

    /** The PAN and the licence from the gallery, each checked by the server. */
    private void verifyPanAndLicence() throws Exception {
        type(R.id.edt_pancard_number, "GHIPS7890R");
        type(R.id.edt_name_as_per_pan, "Anil Sharma");
        // Option 0 in the photo chooser is the gallery. A photo without a QR code is enough for
        // the PAN check.
        pick(R.id.relative_layout_pancard, 0, photo(null));
        idleUntil(() -> kyc.isPanVerified);

        type(R.id.edt_driving_number, "WB0120120005678");
        type(R.id.edt_name_as_per_ID, "Anil Sharma");
        // The licence front carries a QR code whose number matches the typed licence number and
        // whose name matches the typed name in upper case.
        pick(R.id.relative_layout_front, 0, photo("{\"number\":\"WB0120120005678\",\"name\":\"ANIL SHARMA\",\"dob\":\"05/11/1992\",\"issueDate\":\"10/01/2012\"}"));
        idleUntil(() -> kyc.isDLVerified);
        // No separate address photo is picked, so this flag is set by the licence check.
        assertTrue(kyc.isAddressProofVerified);
    }

    @Test
    public void galleryPhotosAreCheckedAndSentForReview() throws Exception {
        verifyPanAndLicence();
        // This next button belongs to the KYC fragment's view, not to the personal page.
        kyc.getView().findViewById(R.id.next).performClick();
        Intent started = nextStarted(activity);
        assertEquals(SolnoniaStatusActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(ShadowToast.showedToast("Register Successfully"));
        // The update has reached the server, so the agent is now under review rather than PENDING.
        JSONObject agent = server.agent("AG1003");
        assertEquals("PROCESSING", agent.getString("fingpay_aeps_approval_status"));
        assertEquals("GHIPS7890R", agent.getString("pan_no"));
        assertEquals("WB0120120005678", agent.getString("driving_license_no"));
        assertTrue(agent.getBoolean("address_proof_verified"));
        // Agent id 3 is AG1003's record, which PersonalDetailsTest confirms. The bytes 0xFF 0xD8
        // are the JPEG start-of-image marker, so the stored PAN image is a JPEG.
        byte[] pan = server.document(3, "pan_image");
        assertEquals((byte) 0xFF, pan[0]);
        assertEquals((byte) 0xD8, pan[1]);
    }

    @Test
    public void cameraPhotoComesThroughTheFileProvider() throws Exception {
        // A made-up camera app is registered for ACTION_IMAGE_CAPTURE so the package manager
        // resolves the capture Intent.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        type(R.id.edt_pancard_number, "GHIPS7890R");
        type(R.id.edt_name_as_per_pan, "Anil Sharma");

        kyc.getView().findViewById(R.id.relative_layout_pancard).performClick();
        // Option 1 in the chooser is the camera.
        chooseOption(1);
        Intent capture = nextStarted(activity);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture output goes through the library's FileProvider authority, not a file Uri.
        assertEquals("com.solnonia.minkspayaepslibrary.provider", output.getAuthority());
        assertEquals(activity.getExternalFilesDir("Pictures"), kyc.panimage.getParentFile());
        // The test writes the photo into the fragment's own file, as a camera app would. The
        // result then arrives with null data, so the fragment must read its own file.
        try (OutputStream out = new FileOutputStream(kyc.panimage)) {
            image(null).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        idleUntil(() -> kyc.isPanVerified);

        // A page made anew while the camera was open has lost the back side's file
        kyc.onActivityResult(KYCFragment.RESULT_CAMERA_BACK, Activity.RESULT_OK, null);
        // RESULT_CAMERA_BACK is delivered here without its file having been set up first.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed!"));
    }

    @Test
    public void unverifiedPanIsNotSent() throws Exception {
        // The server does not verify this PAN, so the fragment shows its error message instead of
        // setting isPanVerified.
        type(R.id.edt_pancard_number, "ZZZPZ9999Z");
        type(R.id.edt_name_as_per_pan, "Anil Sharma");
        pick(R.id.relative_layout_pancard, 0, photo(null));
        idleUntil(() -> kyc.getView().findViewById(R.id.txt_error_message).getVisibility() == View.VISIBLE);
        type(R.id.edt_driving_number, "WB0120120005678");
        kyc.getView().findViewById(R.id.next).performClick();
        // This is checked right after the click with no looper idle, so the page is held back
        // locally before any reply could arrive.
        assertEquals(View.VISIBLE, kyc.getView().findViewById(R.id.linearlayout).getVisibility());
    }

    @Test
    public void switchingToVoterIdDropsTheLicencePhoto() throws Exception {
        verifyPanAndLicence();
        // Voter id is chosen after the licence was already verified, and no voter photo is picked.
        kyc.getView().findViewById(R.id.radio_voter_id).performClick();
        type(R.id.edt_epic_numbers, "WBV2468135");
        kyc.getView().findViewById(R.id.next).performClick();
        // Here the update does go out, so the looper is idled until linearlayout shows again.
        idleUntil(() -> kyc.getView().findViewById(R.id.linearlayout).getVisibility() == View.VISIBLE);
        // No photo is stored under aadhar_card_img after the switch, and the agent stays PENDING
        // instead of moving to PROCESSING.
        assertNull(server.document(3, "aadhar_card_img"));
        assertEquals("PENDING", server.agent("AG1003").getString("fingpay_aeps_approval_status"));
    }

    @Test
    public void voterIdIsCheckedAgainstNameAndHomeState() throws Exception {
        kyc.getView().findViewById(R.id.radio_voter_id).performClick();
        // Choosing voter id shows the back-side photo area.
        assertTrue(kyc.getView().findViewById(R.id.relative_layout_back).getVisibility() == View.VISIBLE);
        type(R.id.edt_name_as_per_ID, "Anil Sharma");
        type(R.id.edt_epic_numbers, "WBV2468135");
        // This front photo has no QR code, so the voter check rests on the typed name and EPIC
        // number.
        pick(R.id.relative_layout_front, 0, photo(null));
        idleUntil(() -> kyc.isVoterVerified);
        assertTrue(kyc.isAddressProofVerified);
    }

    private void type(int id, String text) {
        ((EditText) kyc.getView().findViewById(id)).setText(text);
    }

    private void chooseOption(int which) {
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the dialog's list row at that position. The row id is the same number, and no row
        // view is needed.
        options.performItemClick(null, which, which);
    }

    /** Taps a photo area, chooses the gallery and hands back the picked file. */
    private void pick(int area, int which, File file) {
        kyc.getView().findViewById(area).performClick();
        chooseOption(which);
        Intent gallery = nextStarted(activity);
        // The picked file comes back as a file Uri in the result's data, as a gallery result
        // would.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** A photo, with a QR code carrying the given text when there is one. */
    private static Bitmap image(String qr) throws Exception {
        // A 600x400 white image. The 360x360 QR code is drawn at offset 20, so it spans x 20–379
        // and y 20–379 and fits inside the image.
        Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (qr != null) {
            BitMatrix matrix = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 360, 360);
            for (int x = 0; x < 360; x++) {
                for (int y = 0; y < 360; y++) {
                    if (matrix.get(x, y)) bitmap.setPixel(x + 20, y + 20, Color.BLACK);
                }
            }
        }
        return bitmap;
    }

    private static File photo(String qr) throws Exception {
        // A temp file in the app's files directory. Each call makes a new file, so the two picks
        // never share one.
        File file = File.createTempFile("photo", ".jpg", RuntimeEnvironment.getApplication().getFilesDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            image(qr).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }
}
