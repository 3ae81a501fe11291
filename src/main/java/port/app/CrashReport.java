/*
 * File helpers and texts for the crash journal and the crash watcher's reports.
 */
package port.app;

import android.app.ApplicationExitInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public final class CrashReport {
    /** What the engine leaves in the crash file when the game ended on purpose. */
    public static final String CLEAN_EXIT = "clean exit";

    private CrashReport() {}

    /** Replaces the file with the text as UTF-8, making its parent folders first. */
    public static void write(File file, String text) throws IOException {
        File parent = file.getParentFile();
        // A path with no folder part has a null parent and skips this step; isDirectory is checked
        // first because mkdirs returns false for a folder that already exists.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        // Files.write with no options creates the file or truncates it, so no part of a longer
        // earlier text is left behind.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** At most the last maxBytes of the file as text; "" when the file does not exist. */
    public static String tail(File file, int maxBytes) throws IOException {
        if (!file.exists()) {
            return "";
        }
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            // For a 15-byte file and maxBytes 9, start is 6 and the last 9 bytes are read; a file
            // shorter than maxBytes gives start 0 and is read whole.
            long start = Math.max(0, input.length() - maxBytes);
            // The size is at most maxBytes, so the narrowing cast to int keeps it.
            byte[] bytes = new byte[(int) (input.length() - start)];
            input.seek(start);
            input.readFully(bytes);
            // The cut falls on a byte offset, so a multi-byte UTF-8 character split at the start
            // decodes to a replacement character.
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /** True only for the clean-exit text; "" and any crash text are not clean. */
    public static boolean clean(String stored) {
        // trim lets "clean exit" followed by a newline or spaces match, while any text after the
        // marker fails; stored must not be null.
        return CLEAN_EXIT.equals(stored.trim());
    }

    /** One sentence for an ApplicationExitInfo reason, with its status and description if any. */
    public static String exitReason(int reason, int status, String description, boolean russian) {
        String text;
        // Each known reason picks one fixed sentence, Russian or English by the flag; an unknown
        // reason keeps its raw number so the report still names it.
        switch (reason) {
            case ApplicationExitInfo.REASON_EXIT_SELF:
                text = russian ? "Игра завершила свой процесс сама" : "The game ended its own process";
                break;
            case ApplicationExitInfo.REASON_SIGNALED:
                text = russian ? "Процесс игры остановлен сигналом" : "The game process was stopped by a signal";
                break;
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                text = russian ? "Система закрыла игру из-за нехватки памяти" : "Android closed the game because memory ran low";
                break;
            case ApplicationExitInfo.REASON_CRASH:
                text = russian ? "Игра завершилась с ошибкой Java" : "The game crashed in Java code";
                break;
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                text = russian ? "Игра завершилась с ошибкой в нативном коде" : "The game crashed in native code";
                break;
            case ApplicationExitInfo.REASON_ANR:
                text = russian ? "Игра не отвечала, и система её закрыла" : "The game stopped responding and Android closed it";
                break;
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                text = russian ? "Процесс игры не смог запуститься" : "The game process failed to start";
                break;
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                text = russian ? "Игра закрыта после изменения разрешений" : "The game was closed after a permission change";
                break;
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                text = russian ? "Система закрыла игру за чрезмерное потребление ресурсов" : "Android closed the game for using too many resources";
                break;
            case ApplicationExitInfo.REASON_USER_REQUESTED:
                text = russian ? "Игра закрыта по запросу пользователя" : "The game was closed at the user's request";
                break;
            case ApplicationExitInfo.REASON_USER_STOPPED:
                text = russian ? "Пользователь остановил игру" : "The user stopped the game";
                break;
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                text = russian ? "Игра закрыта, потому что завершился нужный ей процесс" : "The game was closed because a process it depends on died";
                break;
            case ApplicationExitInfo.REASON_OTHER:
                text = russian ? "Система закрыла игру по иной причине" : "Android closed the game for another reason";
                break;
            case ApplicationExitInfo.REASON_FREEZER:
                text = russian ? "Игра закрыта, пока была заморожена" : "The game was closed while it was frozen";
                break;
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:
                text = russian ? "Игра закрыта после изменения состояния пакета" : "The game was closed after its package state changed";
                break;
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED:
                text = russian ? "Игра закрыта из-за обновления" : "The game was closed because it was updated";
                break;
            default:
                text = (russian ? "Процесс игры завершился по неизвестной причине (" : "The game process ended for an unknown reason (")
                        + reason + ")";
                break;
        }
        // A status of 0 is left out; status 9 adds ", status 9" (", статус 9" in Russian).
        if (status != 0) {
            text += (russian ? ", статус " : ", status ") + status;
        }
        // A null or empty description adds nothing; "kill" adds ": kill".
        if (description != null && !description.isEmpty()) {
            text += ": " + description;
        }
        // The closing period is always added, e.g. REASON_LOW_MEMORY, status 9, "kill", Russian
        // gives "Система закрыла игру из-за нехватки памяти, статус 9: kill.".
        return text + ".";
    }
}
