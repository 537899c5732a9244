/*
 * Feeds an EnvelopeDecryptor a hand-built type 0x20 envelope while a handler collects what
 * SignedKeyData logs, then checks that the data decodes to "ok" and that the client random never
 * shows up in those log lines.
 */
package com.soltato.securekeyboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class EnvelopeDecryptorTest {
    @Test
    void signedKeyDataOfType32IsReadAndItsRandomStaysOutOfTheDebugLog() throws Exception {
        List<String> lines = new ArrayList<>();
        Logger logger = Logger.getLogger(SignedKeyData.class.getName());
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                lines.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // FINE lets debug records reach the handler; the finally block removes the handler and
        // sets the level back to null so later tests inherit it again.
        logger.setLevel(Level.FINE);
        logger.addHandler(handler);
        try {
            // type 0x20, then [2-byte random length][random][4-byte data length][data]
            EnvelopeDecryptor envelope = new EnvelopeDecryptor("20" + "0004" + "a1b2c3d4" + "00000002" + "6f6b");
            assertEquals("ok", new String(envelope.decryptEnvelope(), StandardCharsets.UTF_8));
        } finally {
            logger.removeHandler(handler);
            logger.setLevel(null);
        }
        // Five lines are expected, and the joined lines serve as the failure message; the search
        // is for the random's four bytes as spaced hex pairs.
        assertEquals(5, lines.size());
        assertFalse(String.join("\n", lines).contains("a1 b2 c3 d4"), String.join("\n", lines));
    }
}
