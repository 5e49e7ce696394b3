package com.solnovio.dailymotionsaver;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.solnovio.dailymotionsaver.Toolbox.TokService;

/**
 * The launcher. Starts TokService unless it answers the alive check, and hands a text that it was
 * given (a copied link) to Megaris.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A running TokService takes the PING; sendBroadcast tells whether any receiver matched.
        Intent ping = new Intent(TokService.class.getName() + ".PING");
        if (!LocalBroadcastManager.getInstance(this).sendBroadcast(ping)) {
            ContextCompat.startForegroundService(this, new Intent(this, TokService.class));
        }

        String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            Intent save = new Intent(this, Megaris.class);
            save.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(save);
        }
    }
}
