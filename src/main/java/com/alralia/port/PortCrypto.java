/*
 * Prepares the game's storage before anything is read from or written to it.
 */
package com.alralia.port;

import java.io.File;
import java.io.IOException;

/** Storage setup for the game's files; it holds no cipher, key or decoder. */
final class PortCrypto {
    private PortCrypto() {}

    /**
     * Makes sure the external files folder exists and can be written, creating it when missing; a
     * null folder (no external storage) or one that can't be made or written throws.
     */
    static void init(File folder) throws IOException {
        if (folder == null) {
            throw new IOException("external storage is not available");
        }
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        if (!folder.canWrite()) {
            throw new IOException(folder + " is not writable");
        }
    }
}
