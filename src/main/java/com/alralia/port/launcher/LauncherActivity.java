/*
 * The app's main screen: one text field for each launcher choice the game reads, and Play, which
 * saves them to files/launcher/choices.properties and starts the game with the chosen renderer.
 */
package com.alralia.port.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alralia.port.GameActivity;
import com.alralia.port.GameWatchActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Each row of CHOICES is a key and a default, and onCreate and play both walk the rows in this
 * order.
 */
public final class LauncherActivity extends Activity {
    /** Each choice's key and the default the game uses without it. */
    static final String[][] CHOICES = {
        {"renderer", "gles"},
        {"option.touch_controls", "auto"},
        {"option.touch_controls_alpha", "60"},
        {"option.fps_limit", "60"},
        {"option.fps_counter", "0"},
        {"option.crash_monitor", "0"},
        {"language", ""},
    };
    /**
     * fields[i] edits CHOICES[i], so adding a choice needs only a new row in CHOICES.
     */
    private final EditText[] fields = new EditText[CHOICES.length];

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Properties saved = GameWatchActivity.choices(this);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // Turns 16 density-independent pixels into pixels; at a density of 2.0 the padding is 32
        // px on each side.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad, pad, pad);
        for (int i = 0; i < CHOICES.length; i++) {
            TextView label = new TextView(this);
            label.setText(CHOICES[i][0]);
            form.addView(label);
            fields[i] = new EditText(this);
            fields[i].setSingleLine(true);
            // The default applies only when the key is absent from the saved file; a key saved
            // with an empty value shows as an empty field.
            fields[i].setText(saved.getProperty(CHOICES[i][0], CHOICES[i][1]));
            form.addView(fields[i]);
        }
        Button play = new Button(this);
        play.setText("Play");
        play.setOnClickListener(view -> play());
        form.addView(play);
        // The ScrollView wraps the form so that rows which don't fit on a short screen can still
        // be reached.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        setContentView(scroll);
    }

    private void play() {
        Properties choices = new Properties();
        for (int i = 0; i < CHOICES.length; i++) {
            // Every choice is saved, empty ones too, so Launch.attach sees an emptied option and
            // unsets its environment variable instead of keeping an earlier value.
            choices.setProperty(CHOICES[i][0], fields[i].getText().toString().trim());
        }
        try {
            // A failed save is only logged and the game still starts; the options the game reads
            // back from this file are then whatever was saved before.
            save(this, choices);
        } catch (IOException error) {
            Log.e("RIsen", "launcher: cannot save the choices", error);
        }
        // An empty renderer is left out, so the game falls back to its default.
        String renderer = choices.getProperty("renderer");
        // The distribution is copied from the intent that opened this screen, or is null when
        // there was none.
        Intent game = new Intent(this, GameActivity.class)
                .putExtra("renderer", renderer.isEmpty() ? null : renderer)
                .putExtra("launcher.distribution", getIntent().getStringExtra("launcher.distribution"));
        startActivity(game);
    }

    /** Saves the choices where GameWatchActivity.choices reads them. */
    public static void save(Context context, Properties choices) throws IOException {
        File file = new File(context.getFilesDir(), "launcher/choices.properties");
        // The result of mkdirs is ignored: it is false when the folder already exists, and a
        // folder that can't be made makes the FileOutputStream below throw an IOException.
        file.getParentFile().mkdirs();
        try (OutputStream output = new FileOutputStream(file)) {
            choices.store(output, "Launcher choices");
        }
    }
}
