/*
 * Static screen that only sets its layout and the title. Nothing is read from the intent and no
 * result is set.
 */
package com.solnonia.minkspayaepslibrary;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown while the agent's application is PROCESSING: it tells the agent that the application is
 * under review.
 */
public class SolnoniaStatusActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solnonia_status);
        setTitle("Application Status");
    }
}
