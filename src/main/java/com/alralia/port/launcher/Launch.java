/*
 * The game's link back to the launcher: it carries the launcher's choices into the process
 * environment, hands over the renderer, reports the game's progress to the log and reopens the
 * launcher screen.
 */
package com.alralia.port.launcher;

import android.app.Activity;
import android.content.Intent;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.View;

import com.alralia.port.GameWatchActivity;

import java.util.Locale;
import java.util.Properties;

public final class Launch {
    private final Activity game;

    private Launch(Activity game) {
        this.game = game;
    }

    /**
     * Puts each launcher choice option.name into the environment as PORT_OPTION_NAME; an option
     * the launcher offers but left empty is removed, so an earlier game's value does not linger.
     */
    public static Launch attach(Activity game) {
        Properties choices = GameWatchActivity.choices(game);
        try {
            for (String[] choice : LauncherActivity.CHOICES) {
                if (choice[0].startsWith("option.") && choices.getProperty(choice[0], "").isEmpty()) {
                    Os.unsetenv(variable(choice[0]));
                }
            }
            for (String name : choices.stringPropertyNames()) {
                String value = choices.getProperty(name);
                if (name.startsWith("option.") && !value.isEmpty()) {
                    Os.setenv(variable(name), value, true);
                }
            }
        } catch (ErrnoException error) {
            throw new RuntimeException("cannot set the launcher's options", error);
        }
        return new Launch(game);
    }

    private static String variable(String option) {
        return "PORT_OPTION_" + option.substring("option.".length()).toUpperCase(Locale.ROOT);
    }

    /** The renderer the launcher chose, or null. */
    public String renderer() {
        return game.getIntent().getStringExtra("renderer");
    }

    public void starting() {
        Log.i("RIsen", "launcher: game thread started");
    }

    public void firstFrame(View root) {
        Log.i("RIsen", "launcher: first frame on " + root.getWidth() + "x" + root.getHeight());
    }

    public void exited(int code) {
        Log.i("RIsen", "launcher: game exited with code " + code);
    }

    /** Opens the launcher screen, passing the distribution back when there is one. */
    public static void openLauncher(Activity from, String distribution) {
        Intent intent = new Intent(from, LauncherActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (distribution != null) {
            intent.putExtra("launcher.distribution", distribution);
        }
        from.startActivity(intent);
    }
}
