/*
 * Starts the app in its host, Robolectric: the launcher intent opens the MAIN activity, Play is
 * pressed, the game runs for a few seconds on a 1920x1080 surface, then the texts on the screen
 * and the game log's tail are printed. Run by: mvn -q test -Dtest=Start
 */
package com.alralia.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent resolves the package's MAIN activity, and its class is loaded by name,
        // so the run follows whichever activity the manifest declares.
        Intent main = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main)
                .setup().get();
        print("Launcher", launcher.getWindow().getDecorView());
        // Play is found by its text rather than its position; find returns null when no view
        // matches, and the click would then throw.
        find(launcher.getWindow().getDecorView(), "Play").performClick();
        GameActivity game = Host.game(shadowOf(launcher).getNextStartedActivity()).get();
        // The condition is never true, so this always runs the full 3000 ms, idling the main
        // looper in 50 ms steps while the game thread works.
        Host.until(() -> false, 3000);
        print("Game", game.getWindow().getDecorView());
        TextView status = Host.status(game);
        // getChildAt returns null past the last child, and null is never an ImageView, so a
        // removed splash prints "gone".
        System.out.println("Status label: " + (status.isShown() ? "shown" : "hidden") + ", text: " + status.getText()
                + "; splash: " + (Host.root(game).getChildAt(2) instanceof ImageView ? "shown" : "gone"));
        String log = Host.log(game);
        // Only the last 2000 characters are printed; Math.max keeps the start index at 0 when the
        // log is shorter than that.
        System.out.println("--- game log (tail) ---\n" + log.substring(Math.max(0, log.length() - 2000)));
    }

    /**
     * The search is depth-first with the parent checked before its children, so the first match in
     * tree order wins. contentEquals compares characters, so styled text also matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void print(String screen, View view) {
        // Only the decor view is its own root, so the header prints once per screen even though
        // the method recurses.
        if (view == view.getRootView()) {
            System.out.println("--- " + screen + " screen ---");
        }
        // A hidden view returns before its children are visited, which skips the whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println(view.getContentDescription());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(screen, ((ViewGroup) view).getChildAt(i));
        }
    }
}
