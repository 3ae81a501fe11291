/*
 * Runs the crash watcher end to end under Robolectric. A game whose renderer fails or whose
 * process crashed is reported in a dialog, and the report is saved under userdata/crashes. Its
 * buttons copy the report or go back to the launcher. Results and crashes that a real device would
 * route on its own are handed over by hand: the child's result is delivered to the watcher
 * directly, and the game's installed uncaught-exception handler is called directly. The last test
 * pins the text rules of CrashReport.
 */
package com.alralia.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.alralia.port.launcher.LauncherActivity;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import port.app.CrashReport;

@RunWith(RobolectricTestRunner.class)
public class CrashWatchTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Reports and the crash file are looked for in this folder, which sits under the app's
     * external files folder.
     */
    private final File userdata = new File(context.getExternalFilesDir(null), "userdata");

    /**
     * setup() moves the activity through create, start and resume, so the watcher has already
     * decided whether to start a game or show a report.
     */
    private GameWatchActivity watcher(Intent intent) {
        return Robolectric.buildActivity(GameWatchActivity.class, intent).setup().get();
    }

    @Test
    public void aFailedRendererUnderTheWatcherIsReportedCopiedAndLeft() throws Exception {
        // With language set to ru, the watcher's own notes are expected in Russian, while the
        // game's failure sentence below stays English.
        Host.choose(context, "option.crash_monitor", "1", "language", "ru");
        Intent play = new Intent(context, GameActivity.class).putExtra("renderer", "vulkan")
                .putExtra("launcher.distribution", "gog");
        // An activity that finishes in onCreate goes no further.
        Activity redirected = Robolectric.buildActivity(GameActivity.class, play).create().get();
        assertTrue(redirected.isFinishing());
        // The watcher is built from the intent the finished game started, so the renderer and
        // distribution extras reach it.
        GameWatchActivity watcher = watcher(shadowOf(redirected).getNextStartedActivity());
        // peek leaves the intent queued, unlike the get used elsewhere.
        Intent child = shadowOf(watcher).peekNextStartedActivityForResult().intent;
        GameActivity game = Host.game(child).get();
        assertTrue(Host.until(game::isFinishing, 3000));
        ShadowActivity ended = shadowOf(game);
        // RESULT_FIRST_USER is the code that marks the failed start which the watcher must report.
        assertEquals(Activity.RESULT_FIRST_USER, ended.getResultCode());
        // Robolectric doesn't pass results between activities, so the child's code and data are
        // given to the watcher here.
        shadowOf(watcher).receiveResult(child, ended.getResultCode(), ended.getResultIntent());
        assertTrue(Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.startsWith("Renderer vulkan is not available"));
        assertTrue(message, message.contains("Отчёт сохранён: " + userdata + "/crashes/risen-"));
        File[] reports = new File(userdata, "crashes").listFiles();
        assertEquals(1, reports.length);
        // 1 << 16 is 65536 bytes, read with the expectation that this covers the whole report, so
        // the clipboard check below can compare the full text.
        String report = CrashReport.tail(reports[0], 1 << 16);
        assertTrue(report, report.contains("Version: 1.0\n"));
        assertTrue(report, report.contains("Renderer: vulkan\n"));
        assertTrue(report, report.contains("--- risen.log (tail) ---\n"));
        assertTrue(report, report.contains("start renderer=vulkan"));

        // Copying keeps the dialog open; only the negative button leaves it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        assertEquals(report, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Отчёт скопирован", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // The queue is emptied so that the next started activity read after the negative button is
        // the launcher and not the earlier game.
        shadowOf(watcher).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.until(watcher::isFinishing, 500));
        Intent back = shadowOf(watcher).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("gog", back.getStringExtra("launcher.distribution"));
        // Leaving the report also removes the watcher's session marker, so the next start doesn't
        // report the same crash again.
        assertFalse(new File(context.getFilesDir(), "crash-session.txt").exists());
    }

    @Test
    public void aJavaCrashLeftByAnEarlierRunIsReportedOnTheNextStart() throws Exception {
        Host.choose(context, "option.crash_monitor", "1");
        // A fresh process: no journal handler yet, and no earlier one to hand on to.
        Field installed = GameActivity.class.getDeclaredField("crashHandlerInstalled");
        installed.setAccessible(true);
        installed.setBoolean(null, false);
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            Intent child = shadowOf(watcher(new Intent())).getNextStartedActivityForResult().intent;
            Host.game(child);
            // Calls the handler the game installed, on the test thread, in place of a real crash
            // that would end the process.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("boom"));
        } finally {
            // The runner's own handler is put back even when a step above fails.
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
        // The process died with the game: the next start finds the session and reports it instead.
        GameWatchActivity next = watcher(new Intent());
        // Null means the watcher started no game and showed the earlier crash instead.
        assertNull(shadowOf(next).getNextStartedActivityForResult());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.startsWith("Java crash on "));
        assertTrue(message, message.contains("java.lang.IllegalStateException: boom"));
        assertTrue(message, message.contains("Report saved: "));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // A session whose game ended with Escape is not reported: a new game starts.
        assertNotNull(shadowOf(watcher(new Intent())).getNextStartedActivityForResult());
        // Writes the marker that a purposeful end leaves, with a trailing newline that
        // CrashReport.clean trims away.
        CrashReport.write(new File(userdata, PortConfig.CRASH_FILE), CrashReport.CLEAN_EXIT + "\n");
        assertNotNull(shadowOf(watcher(new Intent())).getNextStartedActivityForResult());
        // The same dialog object means that no new report was shown for the clean session.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void reportTextsFollowTheirRules() throws Exception {
        File file = new File(userdata, "tail.txt");
        assertEquals("", CrashReport.tail(file, 10));
        CrashReport.write(file, "first line\nlast");
        // The file is 15 bytes long, so the last 9 start at offset 6, just after "first ".
        assertEquals("line\nlast", CrashReport.tail(file, 9));
        assertTrue(CrashReport.clean(" clean exit\n"));
        assertFalse(CrashReport.clean(""));
        assertFalse(CrashReport.clean("clean exit\nJava crash"));
        assertEquals("Система закрыла игру из-за нехватки памяти, статус 9: kill.",
                CrashReport.exitReason(ApplicationExitInfo.REASON_LOW_MEMORY, 9, "kill", true));
        // Status 0 and the empty description are both dropped, leaving only the sentence with the
        // raw reason 99.
        assertEquals("The game process ended for an unknown reason (99).", CrashReport.exitReason(99, 0, "", false));
    }
}
