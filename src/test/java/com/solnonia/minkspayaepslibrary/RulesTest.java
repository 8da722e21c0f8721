package com.solnonia.minkspayaepslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules that the flows rest on.
 */
public class RulesTest extends FlowSupport {

    @Test
    public void validatorsAcceptAndRefuseAtTheirEdges() {
        assertTrue(DefineMethods.isInvalidValidData(null));
        assertTrue(DefineMethods.isInvalidValidData("  "));
        assertFalse(DefineMethods.isInvalidValidData("null"));
        assertFalse(DefineMethods.isInValidMobileNumber("6000000000"));
        assertTrue(DefineMethods.isInValidMobileNumber("5999999999"));
        assertTrue(DefineMethods.isInValidMobileNumber("987654321"));
        assertTrue(DefineMethods.isInValidMobileNumber("98765432100"));
        assertFalse(DefineMethods.isInValidPinCode("560001"));
        assertTrue(DefineMethods.isInValidPinCode("56000a"));
        assertFalse(DefineMethods.isInValidPanNo("ABCPK1234K"));
        assertTrue(DefineMethods.isInValidPanNo("ABCP12345K"));
        assertFalse(DefineMethods.isInValidEmailId("ravi@example.com"));
        assertTrue(DefineMethods.isInValidEmailId("ravi@example"));
    }

    @Test
    public void datesRoundTripBetweenPickerFormAndServer() {
        String shown = DefineMethods.parseDateDDMMYY("5/3/1990");
        assertEquals(shown, DefineMethods.parseServerDateDDMMYY("1990-03-05"));
        assertEquals("1990-03-05", DefineMethods.parseDateYYMMDD(shown));
        assertEquals("", DefineMethods.parseServerDateDDMMYY(""));
        assertEquals("", DefineMethods.parseDateYYMMDD(""));
    }

    @Test
    public void ageCountsWholeYearsToToday() {
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -11);
        assertEquals(11, DefineMethods.getAge(birth.get(Calendar.YEAR), birth.get(Calendar.MONTH) + 1, birth.get(Calendar.DAY_OF_MONTH)));
        birth.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(10, DefineMethods.getAge(birth.get(Calendar.YEAR), birth.get(Calendar.MONTH) + 1, birth.get(Calendar.DAY_OF_MONTH)));
    }

    @Test
    public void savedProfileIsReadBackAndCleared() {
        SharedPrefManager prefs = SharedPrefManager.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(prefs.saveUserDetails("update", "Ravi Kumar", "ravi@example.com", "1990-08-15", "12 MG Road", "Shivajinagar",
                "Bengaluru", "Bengaluru Urban", 1, "560001", "Ravi Stores", "", "14 MG Road", "Shivajinagar", "Bengaluru", 4,
                "Bengaluru Urban", "560001", "Tamil Nadu", "Karnataka", "9876543210", "AG1001", "PENDING"));
        Map<?, ?> details = prefs.getPersonalDetailsUpdate();
        assertEquals("Ravi Kumar", details.get("name"));
        assertEquals("15-08-1990", details.get("dob"));
        assertEquals("1", details.get("state_id"));
        assertEquals("4", details.get("shop_state_id"));
        assertEquals("Karnataka", prefs.getState());
        assertEquals("update", prefs.getKeyRedirectType());
        prefs.clearData();
        assertEquals("", prefs.getKeyRedirectType());
        assertEquals("0", prefs.getPersonalDetailsUpdate().get("state_id"));
    }

    @Test
    public void listFiltersAreCaseInsensitiveSubstringsAndEmptyRestores() {
        StateListsAdapter states = new StateListsAdapter(new ArrayList<>(Arrays.asList(new StateListModel.Data(1, "Karnataka"),
                new StateListModel.Data(2, "Kerala"), new StateListModel.Data(3, "Maharashtra"))), null);
        states.getFilter().filter("RA");
        idleUntil(() -> states.getItemCount() == 2);
        states.getFilter().filter("kar");
        idleUntil(() -> states.getItemCount() == 1);
        states.getFilter().filter("");
        idleUntil(() -> states.getItemCount() == 3);
        BankListsAdapter banks = new BankListsAdapter(new ArrayList<>(Arrays.asList(new BankListModel.Data(1, "Canara Bank"),
                new BankListModel.Data(2, "Bank of Baroda"))), null);
        banks.getFilter().filter("CANARA");
        idleUntil(() -> banks.getItemCount() == 1);
        banks.getFilter().filter("");
        idleUntil(() -> banks.getItemCount() == 2);
    }

    /** Points the library at a server that gives one fixed reply to every request. */
    private static HttpServer replying(String json) throws Exception {
        HttpServer fixed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fixed.createContext("/", exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        fixed.start();
        System.setProperty(MinksSingletone.SERVER_PROPERTY, "http://127.0.0.1:" + fixed.getAddress().getPort());
        return fixed;
    }

    @Test
    public void statusDecidesOverError() throws Exception {
        HttpServer fixed = replying("{\"error\":true,\"status\":\"success\",\"message\":\"Success\","
                + "\"data\":{\"fingpay_aeps_approval_status\":\"APPROVED\",\"agent_id\":\"1\"}}");
        SolnoniaRegisterActivity registered = launch("type=102");
        idleUntil(registered::isFinishing);
        assertEquals("Register Successfully", shadowOf(registered).getResultIntent().getStringExtra("message"));
        fixed.stop(0);

        fixed = replying("{\"error\":false,\"status\":\"fail\",\"message\":\"Agent blocked\"}");
        SolnoniaRegisterActivity blocked = launch();
        idleUntil(() -> shown(blocked, R.id.txt_error_message));
        assertEquals("Agent blocked", text(blocked, R.id.txt_error_message));
        fixed.stop(0);
    }

    @Test
    public void transactionTypesAreNamedAndCancelEndsTheFlow() {
        SolnoniaRegisterActivity activity = launch();
        String[] names = {"Aadhaar Pay", "Cash Withdrawal", "Cash Deposit", "Balance Enquiry", "", "UPI", "UPI QR"};
        int[] codes = {1, 2, 3, 4, 5, 8, 9};
        for (int i = 0; i < codes.length; i++) {
            activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("TRANS_TYPE", codes[i]));
            assertEquals(names[i], shadowOf(activity).getResultIntent().getStringExtra("transType"));
        }
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent());
        assertEquals("Aadhaar Pay", shadowOf(activity).getResultIntent().getStringExtra("transType"));

        SolnoniaRegisterActivity cancelled = launch();
        cancelled.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void connectionErrorsAreNamedByKind() {
        NetworkResponse unavailable = new NetworkResponse(503, new byte[0], false, 0, Collections.emptyList());
        assertTrue(Utils.checkConnectionError(new NoConnectionError()).startsWith("No internet connection"));
        assertTrue(Utils.checkConnectionError(new TimeoutError()).startsWith("Connection timed out"));
        assertEquals("Server error (503)", Utils.checkConnectionError(new ServerError(unavailable)));
        assertEquals("Authentication failed", Utils.checkConnectionError(new AuthFailureError()));
        assertEquals("refused", Utils.checkConnectionError(new VolleyError("refused")));
    }

    @Test
    public void multipartBodyCarriesEachTextAndFilePart() throws Exception {
        VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, "https://host.example/x", null, null) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("pan_no", "ABCPK1234K");
                params.put("name", "Ravi Kumar");
                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> parts = new HashMap<>();
                parts.put("pan_image", new DataPart("1.JPEG", new byte[]{1, 2, 3}));
                return parts;
            }
        };
        String boundary = request.getBodyContentType().replaceFirst("multipart/form-data;\\s*boundary=", "");
        String body = new String(request.getBody(), StandardCharsets.ISO_8859_1);
        List<String> parts = Arrays.asList(body.split("--" + boundary));
        assertEquals(5, parts.size());
        assertTrue(parts.contains("\r\nContent-Disposition: form-data; name=\"pan_no\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nABCPK1234K\r\n"));
        assertTrue(parts.contains("\r\nContent-Disposition: form-data; name=\"name\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nRavi Kumar\r\n"));
        assertTrue(parts.contains("\r\nContent-Disposition: form-data; name=\"pan_image\"; filename=\"1.JPEG\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n\u0001\u0002\u0003\r\n"));
        assertEquals("--\r\n", parts.get(4));
    }
}
