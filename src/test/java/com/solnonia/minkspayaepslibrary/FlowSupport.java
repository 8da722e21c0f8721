/*
 * Gives each Robolectric test a new BackendServer, seeded from stubs/seed.json, and points the
 * library's server system property at that server's port. It also clears the preferences singleton
 * so the next lookup is built for the current test's application. The helpers build the launch
 * Intent, start SolnoniaRegisterActivity, and pump the main looper until a condition holds,
 * because network replies are delivered on that looper. A test relies on this order: startServer
 * runs first, then launch, then idleUntil or nextStarted, and stopServer runs last.
 */
package com.solnonia.minkspayaepslibrary;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubserver.BackendServer;

/**
 * Starts a fresh back-end replacement for each test and points the library at it through the
 * setting; launches SolnoniaRegisterActivity as a partner app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FlowSupport {
    /**
     * Developer key sent by every default launch and by the pickers; a test swaps it out with
     * "developer_key=..." to get an error reply.
     */
    static final String KEY = "DEVKEY-0001";
    BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = new BackendServer(0, "stubs/seed.json");
        // The URL is built from server.port() rather than the 0 passed in, so requests reach
        // whichever port the server ended up on.
        System.setProperty(MinksSingletone.SERVER_PROPERTY, "http://127.0.0.1:" + server.port());
        // The preferences singleton keeps the first context it gets; each test has a new application
        Field instance = SharedPrefManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Passing null as the target works because mInstance is static; the next
        // SharedPrefManager.getInstance call then builds a new instance.
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The launch extras of an approved agent's withdrawal, with key=value pairs replacing or adding some. */
    static Intent launchIntent(String... extras) {
        // The defaults describe an approved agent's cash withdrawal (type 2). txn_req_id takes
        // System.nanoTime() so each launch carries a distinct request id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SolnoniaRegisterActivity.class)
                .putExtra("retailer_mobile_number", "9876543210").putExtra("developer_key", KEY)
                .putExtra("partner_agent_id", "AG1001").putExtra("txn_req_id", "TXN" + System.nanoTime())
                .putExtra("latitude", 12.97).putExtra("longitude", 77.59).putExtra("imei", "356938035643809")
                .putExtra("type", 2).putExtra("amount", "500").putExtra("customer_mobile_no", "9123456789")
                .putExtra("aadhar_no", "123456789012").putExtra("remark", "test");
        // Each argument either removes or replaces one default. "imei" has no '=', so the imei
        // extra is removed. "type=102" is stored as an int, matching the default. Anything else,
        // such as "amount=600", is stored as a String. The split limit of 2 keeps any later '=' as
        // part of the value.
        for (String extra : extras) {
            String[] kv = extra.split("=", 2);
            if (kv.length == 1) intent.removeExtra(kv[0]);
            else if (kv[0].equals("type")) intent.putExtra("type", Integer.parseInt(kv[1]));
            else intent.putExtra(kv[0], kv[1]);
        }
        return intent;
    }

    static SolnoniaRegisterActivity launch(String... extras) {
        // setup() takes the activity through create, start and resume, so its first request is
        // already under way when this returns.
        return Robolectric.buildActivity(SolnoniaRegisterActivity.class, launchIntent(extras)).setup().get();
    }

    /** Runs the main looper, where network replies arrive, until the condition holds. */
    static void idleUntil(BooleanSupplier condition) {
        // Deadline of 15 seconds. fail throws an AssertionError, which is the only way out of the
        // loop other than the condition holding.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idle runs every task queued on the main looper so far, such as delivered replies.
            // The condition is then checked before waiting again.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                // The 20 ms pause gives background network threads time to post their next reply.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static boolean shown(Activity activity, int id) {
        // An id missing from the layout makes findViewById return null, so this throws rather than
        // returning false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the next activity that the given one starts and returns its Intent. */
    static Intent nextStarted(Activity activity) {
        // peek leaves the Intent queued; get then removes it, so the next call waits for the
        // activity started after this one.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }
}
