/*
 * Engine stand-in: a plain replacement for the native game engine that GameActivity loads
 * (System.loadLibrary("risen")). The real engine is the host's side and is not rebuilt here; this
 * library only lets the Java side run. It stores the settings, runs a game thread that counts
 * frames at the configured rate while not paused, reports the first frame and the exit code
 * through nativeStatus, and appends one line to the game log for every call that carries input or
 * state. It draws nothing: only the "gles" renderer is accepted, any other ends the game with a
 * crash text. Escape (virtual key 27) ends the game cleanly.
 */
#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

/* PortConfig.LOG_FILE and PortConfig.CRASH_FILE, and the text CrashReport.clean accepts. */
#define LOG_FILE "risen.log"
#define CRASH_FILE "risen-crash.txt"
#define CLEAN_EXIT "clean exit"
#define TIMES 120

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t thread;
static int running, quit, ended, exitCode, firstFrame, firstReported, exitReported;
static int targetFps = 60, paused;
static char renderer[64], crashPath[4096];
static long long frames;
static int frameTimes[TIMES];
static FILE *logFile;
/* Lines from before the game's log is open wait here, e.g. configure and the first surface. */
static char pending[16384];

static void logLine(const char *format, ...) {
  char line[256];
  va_list args;
  va_start(args, format);
  vsnprintf(line, sizeof line, format, args);
  va_end(args);
  pthread_mutex_lock(&lock);
  if (logFile) {
    fprintf(logFile, "%s\n", line);
    fflush(logFile);
  } else if (strlen(pending) + strlen(line) + 2 < sizeof pending) {
    strcat(pending, line);
    strcat(pending, "\n");
  }
  pthread_mutex_unlock(&lock);
}

static void writeCrash(const char *text) {
  FILE *crash = fopen(crashPath, "w");
  if (crash) {
    fputs(text, crash);
    fclose(crash);
  }
}

static long long nowUs(void) {
  struct timespec now;
  clock_gettime(CLOCK_MONOTONIC, &now);
  return now.tv_sec * 1000000LL + now.tv_nsec / 1000;
}

static void *game(void *unused) {
  (void) unused;
  if (strcmp(renderer, "gles") != 0) {
    char text[160];
    snprintf(text, sizeof text, "Renderer %s is not available: the engine stand-in draws with gles only\n", renderer);
    writeCrash(text);
    logLine("renderer %s not available", renderer);
    pthread_mutex_lock(&lock);
    exitCode = 3;
    ended = 1;
    pthread_mutex_unlock(&lock);
    return NULL;
  }
  long long last = nowUs();
  for (;;) {
    pthread_mutex_lock(&lock);
    int fps = targetFps, stop = quit, hold = paused;
    pthread_mutex_unlock(&lock);
    if (stop) break;
    struct timespec wait = {0, 1000000000L / fps};
    nanosleep(&wait, NULL);
    long long now = nowUs();
    pthread_mutex_lock(&lock);
    if (!hold) {
      frameTimes[frames % TIMES] = (int) (now - last);
      frames++;
      firstFrame = 1;
    }
    pthread_mutex_unlock(&lock);
    last = now;
  }
  logLine("game thread ended: code %d", exitCode);
  pthread_mutex_lock(&lock);
  ended = 1;
  pthread_mutex_unlock(&lock);
  return NULL;
}

/* A configure begins a new game: a thread left from an earlier one in this process is ended. */
static void endGame(void) {
  if (running) {
    pthread_mutex_lock(&lock);
    quit = 1;
    pthread_mutex_unlock(&lock);
    pthread_join(thread, NULL);
    running = 0;
  }
  pthread_mutex_lock(&lock);
  if (logFile) fclose(logFile);
  logFile = NULL;
  pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_alralia_port_GameActivity_nativeConfigure(
    JNIEnv *env, jclass cls, jint fps, jint queryWaitUs, jint precacheWaitUs, jboolean widescreen) {
  endGame();
  logLine("configure fps=%d queryWaitUs=%d precacheWaitUs=%d widescreen=%d", fps, queryWaitUs,
          precacheWaitUs, widescreen);
  if (fps < 1) return 22;
  targetFps = fps;
  return 0;
}

JNIEXPORT jint JNICALL Java_com_alralia_port_GameActivity_nativeStart(
    JNIEnv *env, jclass cls, jstring savePath, jstring rendererName, jboolean capture, jint width,
    jint height, jint characterIndex) {
  endGame();
  const char *path = (*env)->GetStringUTFChars(env, savePath, NULL);
  const char *name = (*env)->GetStringUTFChars(env, rendererName, NULL);
  char logPath[4096];
  snprintf(logPath, sizeof logPath, "%s/%s", path, LOG_FILE);
  snprintf(crashPath, sizeof crashPath, "%s/%s", path, CRASH_FILE);
  snprintf(renderer, sizeof renderer, "%s", name);
  (*env)->ReleaseStringUTFChars(env, savePath, path);
  (*env)->ReleaseStringUTFChars(env, rendererName, name);
  FILE *opened = fopen(logPath, "w");
  if (!opened) return 2;
  pthread_mutex_lock(&lock);
  logFile = opened;
  fputs(pending, logFile);
  pending[0] = 0;
  quit = ended = exitCode = firstFrame = firstReported = exitReported = 0;
  frames = 0;
  pthread_mutex_unlock(&lock);
  logLine("start renderer=%s capture=%d size=%dx%d character=%d", renderer, capture, width, height,
          characterIndex);
  int error = pthread_create(&thread, NULL, game, NULL);
  if (error) return error;
  running = 1;
  return 0;
}

JNIEXPORT jint JNICALL Java_com_alralia_port_GameActivity_nativeStatus(JNIEnv *env, jclass cls) {
  jint status = INT_MIN;
  pthread_mutex_lock(&lock);
  if (firstFrame && !firstReported) {
    firstReported = 1;
    status = INT_MAX;
  } else if (ended && !exitReported) {
    exitReported = 1;
    status = exitCode;
  }
  pthread_mutex_unlock(&lock);
  return status;
}

JNIEXPORT void JNICALL Java_com_alralia_port_GameActivity_nativeSurface(
    JNIEnv *env, jclass cls, jobject surface) {
  logLine("surface %s", surface ? "set" : "null");
}

JNIEXPORT void JNICALL Java_com_alralia_port_GameActivity_nativePointer(
    JNIEnv *env, jclass cls, jfloat x, jfloat y, jint kind) {
  logLine("pointer %.3f %.3f %d", x, y, kind);
}

JNIEXPORT void JNICALL Java_com_alralia_port_GameActivity_nativeKey(
    JNIEnv *env, jclass cls, jint keyCode, jboolean down) {
  logLine("key %d %s", keyCode, down ? "down" : "up");
  pthread_mutex_lock(&lock);
  int quitting = keyCode == 27 && down && running && !quit && !ended;
  if (quitting) quit = 1;
  pthread_mutex_unlock(&lock);
  if (quitting) writeCrash(CLEAN_EXIT "\n");
}

JNIEXPORT jboolean JNICALL Java_com_alralia_port_GameActivity_nativeGamepad(
    JNIEnv *env, jclass cls, jboolean seen, jint buttons, jint leftTrigger, jint rightTrigger,
    jint lx, jint ly, jint rx, jint ry) {
  logLine("gamepad seen=%d buttons=0x%x lt=%d rt=%d lx=%d ly=%d rx=%d ry=%d", seen, buttons,
          leftTrigger, rightTrigger, lx, ly, rx, ry);
  return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_alralia_port_GameActivity_nativePause(
    JNIEnv *env, jclass cls, jboolean pause) {
  logLine("pause %d", pause);
  pthread_mutex_lock(&lock);
  paused = pause;
  pthread_mutex_unlock(&lock);
}

/* Frames shown so far; out gets the latest frame times in microseconds, newest first. */
JNIEXPORT jlong JNICALL Java_com_alralia_port_GameActivity_nativeFrameTimes(
    JNIEnv *env, jclass cls, jintArray out) {
  pthread_mutex_lock(&lock);
  long long count = frames;
  jsize size = out ? (*env)->GetArrayLength(env, out) : 0;
  for (jsize i = 0; i < size && i < TIMES && i < count; i++) {
    jint time = frameTimes[(count - 1 - i) % TIMES];
    (*env)->SetIntArrayRegion(env, out, i, 1, &time);
  }
  pthread_mutex_unlock(&lock);
  return count;
}

JNIEXPORT jstring JNICALL Java_com_alralia_port_GameActivity_nativeGpuStrings(JNIEnv *env, jclass cls) {
  return (*env)->NewStringUTF(env, "Engine stand-in, no GPU");
}
