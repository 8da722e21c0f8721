/*
 * Two static helpers for the screens. One closes the soft keyboard for an activity or any other
 * context. The other turns a failed Volley request into the sentence shown in an error view. The
 * error mapping tests specific Volley error types in order and falls back to the error's own
 * message.
 */
package com.solnonia.minkspayaepslibrary;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

/**
 * Keyboard and error-message helpers.
 */
public class Utils {

    protected static void hideKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no input service there is nothing to hide.
        if (imm == null) {
            return;
        }
        View view = context instanceof Activity ? ((Activity) context).getCurrentFocus() : null;
        if (view != null) {
            // With a focused view, its window token closes the keyboard directly.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else if (imm.isAcceptingText()) {
            // Without a focused view (an application context), the open keyboard is toggled shut
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    // The message shown to the user for a failed request
    protected static String checkConnectionError(VolleyError volleyError) {
        // NoConnectionError is a NetworkError, so it is tested first
        if (volleyError instanceof NoConnectionError) {
            return "No internet connection. Please check your connection and try again.";
        } else if (volleyError instanceof TimeoutError) {
            return "Connection timed out. Please try again.";
        } else if (volleyError instanceof AuthFailureError) {
            // statusOf adds the HTTP code when a reply came back, for example "Server error
            // (500)". With no reply, the text ends without a code.
            return "Authentication failed" + statusOf(volleyError);
        } else if (volleyError instanceof ServerError) {
            return "Server error" + statusOf(volleyError);
        } else if (volleyError instanceof NetworkError) {
            return "Network error. Please try again.";
        } else if (volleyError instanceof ParseError) {
            return "Unable to read the server's reply.";
        }
        // Any other error, including a plain VolleyError, shows its own message, or a generic
        // sentence when that message is null.
        return volleyError.getMessage() != null ? volleyError.getMessage() : "Something went wrong";
    }

    private static String statusOf(VolleyError volleyError) {
        return volleyError.networkResponse != null ? " (" + volleyError.networkResponse.statusCode + ")" : "";
    }
}
