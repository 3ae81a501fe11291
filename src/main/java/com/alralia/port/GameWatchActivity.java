/*
 * Launches the game activity as a child and decides afterwards whether its process ended
 * abnormally. A session file holds the start time, so a run that never returned is still checked
 * on the next start. The check combines three sources: the crash text the game leaves under
 * userdata, the exit code in the game's result, and Android's process exit records newer than the
 * session start. On a crash it writes a text report with device data, the log tail and any system
 * trace, then shows a dialog that can copy the report. Otherwise it deletes the session file and
 * reopens the launcher.
 */
package com.alralia.port;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.alralia.port.launcher.Launch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Locale;
import java.util.Properties;

import port.app.CrashReport;

/** Parent activity that starts the game and reports how its process ended. */
public final class GameWatchActivity extends Activity {
  /**
   * Int extra the game returns in its result; a null result or missing extra counts as 0.
   */
  static final String EXTRA_EXIT_CODE = "crash.exitCode";
  /**
   * Boolean extra set on the game intent before launch.
   */
  static final String EXTRA_WATCHED = "crash.watched";

  /**
   * Session start in wall-clock milliseconds; exit records older than this are ignored by
   * exitInfo.
   */
  private long started;
  /**
   * returned is set once the game's result arrives; shown ensures that at most one report dialog
   * appears.
   */
  private boolean returned, shown;
  private int exitCode;
  /**
   * Language code resolved lazily by say, then cached.
   */
  private String language;

  /**
   * A missing or malformed file yields empty properties, so callers fall back to their defaults.
   */
  public static Properties choices(Context context) {
    var properties = new Properties();
    var file = new File(context.getFilesDir(), "launcher/choices.properties");
    try (var input = new FileInputStream(file)) {
      properties.load(input);
    } catch (IOException | IllegalArgumentException ignored) {
    }
    return properties;
  }

  static boolean wanted(Context context) {
    // Only "1" or "true" turn monitoring on; an absent key defaults to "0", which is off.
    var value = choices(context).getProperty("option.crash_monitor", "0");
    return "1".equals(value) || "true".equals(value);
  }

  private File userdata() {
    return new File(getExternalFilesDir(null), "userdata");
  }

  private File session() {
    return new File(getFilesDir(), "crash-session.txt");
  }

  /**
   * English, Russian, German or Polish, based on the launcher language choice or, without one, the
   * device locale.
   */
  private String say(String en, String ru, String de, String pl) {
    if (language == null) {
      language = choices(this).getProperty("language", "");
      if (language.isEmpty()) language = Locale.getDefault().getLanguage();
    }
    // Prefix match, so "de-AT" selects German; any other code, including an empty one, gets
    // English.
    return language.startsWith("ru") ? ru
        : language.startsWith("de") ? de
            : language.startsWith("pl") ? pl
                : en;
  }

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    GameActivity.fadeIn(this);
    // On recreation the fields are restored and the method returns early, so the game is not
    // started a second time.
    if (state != null) {
      started = state.getLong("started");
      returned = state.getBoolean("returned");
      exitCode = state.getInt("exitCode");
      return;
    }
    try {
      // The session file holds only the start time as text; if it parses, the earlier run never
      // retired it.
      var recorded = CrashReport.tail(session(), 128).trim();
      if (!recorded.isEmpty()) {
        // A session left behind by an earlier run: report how that run ended before starting anew.
        started = Long.parseLong(recorded);
        // report(false) returns false when there is no evidence, and then a fresh session starts;
        // a shown report skips launching the game.
        if (report(false)) return;
      }
      started = System.currentTimeMillis();
      CrashReport.write(session(), Long.toString(started));
      // Clears the crash file so text left by an earlier run is not blamed on this one.
      CrashReport.write(new File(userdata(), PortConfig.CRASH_FILE), "");
    } catch (IOException | NumberFormatException exception) {
      Log.e(PortConfig.LOG_TAG, "crash monitor storage", exception);
      // If storage fails, the game still launches with an in-memory start time only.
      started = System.currentTimeMillis();
    }
    var game = new Intent(this, GameActivity.class);
    // Forwards the launcher's extras, such as the renderer the report reads later.
    if (getIntent().getExtras() != null) game.putExtras(getIntent().getExtras());
    game.putExtra(EXTRA_WATCHED, true);
    // Request code 1 is the only one onActivityResult handles.
    startActivityForResult(game, 1);
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putLong("started", started);
    state.putBoolean("returned", returned);
    state.putInt("exitCode", exitCode);
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != 1) return;
    returned = true;
    exitCode = data != null ? data.getIntExtra(EXTRA_EXIT_CODE, 0) : 0;
    // A result of RESULT_OK with exit code 0 is a normal end and goes straight back to the
    // launcher.
    if (result == RESULT_OK && exitCode == 0) {
      close();
      return;
    }
    // Wait briefly so the game's crash evidence is on disk before it is read.
    new Handler()
        .postDelayed(
            () -> {
              // Skipped if the activity is already finishing; when report finds nothing, close
              // returns to the launcher.
              if (!isFinishing() && !report(true)) close();
            },
            600);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Back from the game without a report yet: check again after a short delay.
    if (returned && !shown)
      new Handler()
          .postDelayed(
              () -> {
                // This check and the one in onActivityResult can both fire; shown and report's own
                // guard keep it to one dialog.
                if (!isFinishing() && !shown && !report(true)) close();
              },
              650);
  }

  private ApplicationExitInfo exitInfo() {
    // Asks for up to 16 recent records and takes the first one for this package's main process at
    // or after the session start.
    for (var info :
        ((ActivityManager) getSystemService(ACTIVITY_SERVICE))
            .getHistoricalProcessExitReasons(getPackageName(), 0, 16))
      if (getPackageName().equals(info.getProcessName()) && info.getTimestamp() >= started)
        return info;
    return null;
  }

  // Exits requested by the user, caused by a package change, or a clean self exit are not crashes.
  private static boolean playerEnded(ApplicationExitInfo info) {
    var reason = info.getReason();
    return reason == ApplicationExitInfo.REASON_USER_REQUESTED
        || reason == ApplicationExitInfo.REASON_USER_STOPPED
        || reason == ApplicationExitInfo.REASON_PACKAGE_UPDATED
        || reason == ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE
        || (reason == ApplicationExitInfo.REASON_EXIT_SELF && info.getStatus() == 0);
  }

  /**
   * Returns true once a dialog has been shown, now or earlier, and false when nothing is reported.
   * With required false it reports only when there is evidence; with required true it always
   * produces a dialog, even for an exception.
   */
  private boolean report(boolean required) {
    if (shown) return true;
    try {
      var log = new File(userdata(), PortConfig.LOG_FILE);
      var stored = CrashReport.tail(new File(userdata(), PortConfig.CRASH_FILE), 8192).trim();
      var exit = exitInfo();
      // Stored text that CrashReport.clean accepts means no report.
      if (CrashReport.clean(stored)) return false;
      // An exit the player or a package change caused, with no crash text and code 0, is not
      // reported.
      if (exit != null && playerEnded(exit) && stored.isEmpty() && exitCode == 0) return false;
      // On the startup check, having no crash text and no exit record stays silent; after a return
      // (required) a generic report is still made.
      if (!required && stored.isEmpty() && exit == null) return false;
      // Flag for CrashReport.exitReason; German and Polish map to "en" and get English text there.
      boolean russian = say("en", "ru", "en", "en").equals("ru");
      // Order of fallback messages: a nonzero exit code, then the system exit reason, then a
      // generic localized line.
      if (stored.isEmpty())
        stored =
            exitCode != 0
                ? "Game exited with code " + exitCode
                : exit != null
                    ? CrashReport.exitReason(
                        exit.getReason(), exit.getStatus(), exit.getDescription(), russian)
                    : say(
                        "The game process stopped unexpectedly",
                        "Процесс игры неожиданно завершился",
                        "Der Spielprozess wurde unerwartet beendet",
                        "Proces gry nieoczekiwanie się zakończył");
      stored += exit != null ? "\nAndroid exit reason: " + exit.getReason() + ", status: " + exit.getStatus() : "";
      var report = new StringBuilder();
      report
          .append("Risen crash report\n")
          .append("Time: ")
          .append(Instant.now())
          .append('\n')
          .append("Version: ")
          .append(getPackageManager().getPackageInfo(getPackageName(), 0).versionName)
          .append('\n')
          .append("Device: ")
          .append(Build.MANUFACTURER)
          .append(' ')
          .append(Build.MODEL)
          .append('\n')
          .append("Android: ")
          .append(Build.VERSION.RELEASE)
          .append(" (API ")
          .append(Build.VERSION.SDK_INT)
          .append(")\n")
          .append("Renderer: ")
          .append(getIntent().getStringExtra("renderer"))
          .append("\n\n")
          .append(stored);
      // Memory figures come only from the exit record.
      if (exit != null)
        report
            .append("\nLast PSS (KiB): ")
            .append(exit.getPss())
            .append("\nLast RSS (KiB): ")
            .append(exit.getRss());
      // Keep the most recent part of the game log.
      report.append("\n\n--- ").append(log.getName()).append(" (tail) ---\n");
      try {
        report.append(CrashReport.tail(log, 65536));
      } catch (IOException unreadable) {
        // An unreadable log adds its exception text instead of aborting the report.
        report.append(unreadable);
      }
      // Millisecond timestamp in the name keeps each report file separate.
      var reportFile = new File(userdata(), "crashes/risen-" + System.currentTimeMillis() + ".txt");
      if (exit != null)
        try (var trace = exit.getTraceInputStream()) {
          if (trace != null) {
            // Native crash traces are binary tombstones, so they are copied next to the report
            // rather than inlined as text.
            if (exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
              var tombstone = new File(reportFile.getPath() + ".tombstone.pb");
              // The crashes directory is created here because the text report is not written until
              // later.
              if (!tombstone.getParentFile().isDirectory() && !tombstone.getParentFile().mkdirs())
                throw new IOException("Cannot create " + tombstone.getParent());
              Files.copy(trace, tombstone.toPath());
              report
                  .append("\n\nAndroid native tombstone (protobuf): ")
                  .append(tombstone.getAbsolutePath());
            } else {
              // Each read asks only for the space left, so at most 131072 bytes are kept; for
              // example, after 129024 bytes the next read asks for at most 2048.
              var output = new ByteArrayOutputStream();
              var buffer = new byte[4096];
              int read;
              // Read at most 128 KiB of the trace.
              while (output.size() < 131072
                  && (read = trace.read(buffer, 0, Math.min(buffer.length, 131072 - output.size())))
                      >= 0) output.write(buffer, 0, read);
              report
                  .append("\n\n--- Android trace ---\n")
                  .append(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
          }
        } catch (IOException unreadable) {
          report.append("\nAndroid trace: ").append(unreadable);
        }
      var complete = report.toString();
      CrashReport.write(reportFile, complete);
      // Retired only after the report is saved, so a failed save leaves the session to be checked
      // on the next start.
      retireSession();
      shown = true;
      show(
          stored
              + "\n\n"
              + say("Report saved: ", "Отчёт сохранён: ", "Bericht gespeichert: ", "Raport zapisany: ")
              + reportFile.getAbsolutePath(),
          complete);
      return true;
    } catch (Exception exception) {
      // Any failure lands here, including the package version lookup; the startup check gives up
      // quietly, a required check shows the exception.
      Log.e(PortConfig.LOG_TAG, "crash report", exception);
      if (!required) return false;
      shown = true;
      show(exception.toString(), exception.toString());
      return true;
    }
  }

  /**
   * The dialog cannot be cancelled, so leaving it always goes through close.
   */
  private void show(String message, String fullReport) {
    var dialog =
        new AlertDialog.Builder(this)
            .setTitle(say("The game crashed", "Игра завершилась с ошибкой", "Das Spiel ist abgestürzt", "Gra uległa awarii"))
            .setMessage(message)
            .setPositiveButton(
                say("Copy to clipboard", "Скопировать в буфер обмена", "In die Zwischenablage kopieren", "Kopiuj do schowka"),
                null)
            .setNegativeButton(
                say("Back to the launcher", "В лаунчер", "Zurück zum Launcher", "Wróć do launchera"),
                (ignored, which) -> close())
            .setCancelable(false)
            .create();
    // The copy button keeps the dialog open.
    dialog.setOnShowListener(
        ignored ->
            dialog
                .getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(
                    view -> {
                      ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                          .setPrimaryClip(
                              ClipData.newPlainText("Risen crash report", fullReport));
                      // Confirms the copy without dismissing the dialog.
                      Toast.makeText(
                              this,
                              say(
                                  "Report copied",
                                  "Отчёт скопирован",
                                  "Bericht kopiert",
                                  "Raport skopiowany"),
                              Toast.LENGTH_SHORT)
                          .show();
                    }));
    // The positive button exists only after show, which is why its listener is replaced in the
    // show listener.
    dialog.show();
  }

  /**
   * A failed delete is only logged, and the old session will be examined again on the next start.
   */
  private void retireSession() {
    if (session().exists() && !session().delete())
      Log.w(PortConfig.LOG_TAG, "Cannot retire the crash session");
  }

  private void close() {
    // A finished session must not be reported again on the next start.
    retireSession();
    // Passes the distribution extra received from the launcher back when reopening it.
    Launch.openLauncher(this, getIntent().getStringExtra("launcher.distribution"));
    finish();
  }
}
