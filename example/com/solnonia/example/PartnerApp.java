/*
 * Drives SolnoniaRegisterActivity under Robolectric the way a partner app would. main packs the
 * command-line arguments into a system property and runs the single test through JUnitCore. run()
 * turns each key=value pair into a launch extra or the server override, builds the activity, and
 * then pumps the main looper. While it pumps, a started HomeScreen is built and its result fed
 * straight back, and any other started screen ends the run. The loop also ends once the activity
 * finishes or the progress bar has stayed hidden for three seconds. Afterwards it prints the
 * latest toast, a visible error, the visible pager page and, if the activity finished, its result
 * code and extras.
 */
package com.solnonia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.solnonia.minkspayaepslibrary.MinksSingletone;
import com.solnonia.minkspayaepslibrary.R;
import com.solnonia.minkspayaepslibrary.SolnoniaRegisterActivity;
import com.tapits.fingpay.HomeScreen;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Example partner app: starts SolnoniaRegisterActivity for a result with the launch extras given on
 * the command line (key=value, and server=http://host:port for the back-end replacement), plays
 * Android where the flow starts another activity, and prints what the screen shows when the flow
 * rests, or the result when the activity finishes. Android itself is Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerApp {

    public static void main(String[] args) {
        // The sandbox loads its own copy of this class, so the arguments travel as a system property
        System.setProperty("partner.args", String.join("\n", args));
        // Running through JUnitCore lets the @RunWith runner set up the Android environment before
        // run() starts.
        Result result = new JUnitCore().run(PartnerApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit status is 0 only when run() passed, and every failure trace is printed before
        // exiting.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SolnoniaRegisterActivity.class);
        // Each argument is split at its first '=' only, so a value may itself hold '=' signs, as a
        // URL query does. Arguments without '=' are skipped, including the single empty string
        // left when no arguments were given.
        for (String arg : System.getProperty("partner.args", "").split("\n")) {
            String[] kv = arg.split("=", 2);
            if (kv.length < 2) continue;
            // server is not an extra: it sets the property MinksSingletone reads when rewriting
            // each request URL, so it has to be set before the activity sends its first request.
            // latitude and longitude go in as doubles and type as an int, and a value that doesn't
            // parse throws NumberFormatException and fails the run. All other keys stay strings.
            if (kv[0].equals("server")) System.setProperty(MinksSingletone.SERVER_PROPERTY, kv[1]);
            else if (kv[0].equals("latitude") || kv[0].equals("longitude")) intent.putExtra(kv[0], Double.parseDouble(kv[1]));
            else if (kv[0].equals("type")) intent.putExtra(kv[0], Integer.parseInt(kv[1]));
            else intent.putExtra(kv[0], kv[1]);
        }
        // setup() takes the activity through create, start and resume, so any request it sends on
        // creation is already queued when the loop begins.
        SolnoniaRegisterActivity activity = Robolectric.buildActivity(SolnoniaRegisterActivity.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        View progress = activity.findViewById(R.id.progressbar);
        // quietSince is the last moment the progress bar was seen visible, and the loop ends after
        // 3000 ms without it.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 3000) {
            // Runs the main-thread work posted during the previous 50 ms sleep, such as Volley
            // response deliveries.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadow.peekNextStartedActivity();
            // peek leaves the intent queued. Only a HomeScreen start is taken out with
            // getNextStartedActivityForResult, so that receiveResult can match it to the original
            // request.
            if (started != null && started.getComponent().getClassName().equals(HomeScreen.class.getName())) {
                started = shadow.getNextStartedActivityForResult().intent;
                Activity home = Robolectric.buildActivity(HomeScreen.class, started).setup().get();
                System.out.println("HomeScreen ran with TXN_ID " + started.getStringExtra("TXN_ID"));
                // HomeScreen's result code and data are handed back to the register activity as
                // though that screen had finished, so the flow continues in its onActivityResult.
                shadow.receiveResult(started, shadowOf(home).getResultCode(), shadowOf(home).getResultIntent());
            } else if (started != null) {
                System.out.println("Opened screen: " + started.getComponent().getShortClassName() + " (for the person to use)");
                // Any other screen waits for a person, so the run stops here and reports what was
                // opened.
                break;
            }
            if (activity.isFinishing()) break;
            // While requests are under way, the visible progress bar keeps resetting the quiet
            // timer.
            if (progress.getVisibility() == View.VISIBLE) quietSince = System.currentTimeMillis();
            Thread.sleep(50);
        }
        if (ShadowToast.shownToastCount() > 0) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        TextView error = activity.findViewById(R.id.txt_error_message);
        if (error.getVisibility() == View.VISIBLE) System.out.println("Error shown: " + error.getText());
        ViewPager pager = activity.findViewById(R.id.container);
        if (pager.getVisibility() == View.VISIBLE) System.out.println("Registration pager shown, page " + pager.getCurrentItem()
                + ": " + pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        // A result code and extras exist only once the activity has called finish(). Any code
        // other than RESULT_OK is printed as RESULT_CANCELED.
        if (activity.isFinishing()) {
            System.out.println("Finished with result code " + (shadow.getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));
            Intent data = shadow.getResultIntent();
            if (data != null && data.getExtras() != null) {
                for (String key : data.getExtras().keySet()) System.out.println("  " + key + " = " + data.getExtras().get(key));
            }
        }
    }
}
