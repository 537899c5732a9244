/*
 * Tests the servlet's session start, key exchange and typed-data paths through TestClient,
 * checking answers as JSON fields and, where the token carries the result, by decrypting the token
 * with MagicKeyInfo.
 */
package com.soltato.securekeyboard.servlet;

import static com.soltato.securekeyboard.servlet.TestClient.code;
import static com.soltato.securekeyboard.servlet.TestClient.field;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltato.securekeyboard.MagicKeyInfo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class MagicVKeyboardServletTest {
    private final TestClient client = TestClient.servlet();

    @Test
    void setSessionKeyAnswersChallengeCertificateAndToken() throws Exception {
        String answer = client.start();
        assertEquals(0, code(answer));
        assertTrue(client.challenge.matches("[0-9a-f]{40}"), answer);
        assertTrue(answer.contains("\"initParam\":{\"initParam\":\"none\"}"), answer);
        Properties settings = new Properties();
        // The certificate the servlet sends must equal the soltato.vkeyboard.public value from the
        // same settings file the servlet was started with.
        settings.load(Files.newInputStream(Paths.get(TestClient.SETTINGS)));
        assertEquals(settings.getProperty("soltato.vkeyboard.public"), field(answer, "servercert"));
        MagicKeyInfo info = new MagicKeyInfo();
        info.decrypt(client.token);
        assertEquals(client.challenge, info.challenge);
        // The token carries the sessionTimeout that start() sent.
        assertEquals(300, info.timeoutSeconds);

        // Each setSessionKey call gets a new challenge, a callback parameter wraps the JSON as
        // cb(...), and a sessionTimeout that is not a number gives 102.
        assertNotEquals(client.challenge, field(client.call("op", "setSessionKey", "sessionTimeout", "300"), "challenge"));
        assertTrue(client.call("op", "setSessionKey", "sessionTimeout", "300", "callback", "cb").startsWith("cb({\"code\":0,"));
        assertEquals(102, code(client.call("op", "setSessionKey", "sessionTimeout", "soon")));
    }

    @Test
    void aRequestThatComesMeanwhileKeepsToItsOwnAnswer() throws Exception {
        // second[0] receives the answer to a request with callback b, run on another thread.
        String[] second = new String[1];
        Thread other = new Thread(() -> second[0] = client.endpoint.apply(
                Map.of("op", "setSessionKey", "sessionTimeout", "300", "callback", "b")));
        // When the servlet reads the first request's sessionTimeout, this map starts the second
        // request and waits up to a second, so the second request runs to its end in the middle of
        // the first.
        Map<String, String> first = new HashMap<>(Map.of("op", "setSessionKey", "callback", "a")) {
            @Override
            public String get(Object key) {
                if ("sessionTimeout".equals(key)) {
                    other.start();
                    try {
                        other.join(1000);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    return "300";
                }
                return super.get(key);
            }
        };
        String answer = client.endpoint.apply(first);
        other.join();
        // Each answer must carry its own callback, so nothing from one request ends up in the
        // other's answer.
        assertTrue(answer.startsWith("a({\"code\":0,"), answer);
        assertTrue(second[0].startsWith("b({\"code\":0,"), second[0]);
    }

    @Test
    void keyExchangeSetsTheDerivedKeysInTheToken() throws Exception {
        // The lower-case name checks that the token stores the algorithm upper-cased.
        for (String algo : new String[] {"SEED/CBC", "aria/cbc"}) {
            client.start();
            String answer = client.exchange("challenge=" + client.challenge + "$algo=" + algo);
            assertEquals("success", field(answer, "message"), answer);
            MagicKeyInfo info = new MagicKeyInfo();
            info.decrypt(client.token);
            assertEquals(algo.toUpperCase(), info.algorithm);
            // Keys the client derived from its own content key, IV and random must equal the
            // token's four keys: client key, client IV, server key, server IV.
            assertArrayEquals(client.keys[0], info.clientWriteKey);
            assertArrayEquals(client.keys[1], info.clientWriteIv);
            assertArrayEquals(client.keys[2], info.serverWriteKey);
            assertArrayEquals(client.keys[3], info.serverWriteIv);
        }
    }

    @Test
    void typedDataComesBackUnderTheServerKey() throws Exception {
        client.start();
        client.exchange("challenge=" + client.challenge + "$algo=ARIA/CBC");
        String data = client.keyName("4") + "," + client.keyName("2") + "," + client.keyName("a");
        String answer = client.send(client.message("challenge=" + client.challenge + "$data=" + data));
        assertEquals(0, code(answer), answer);
        // Key names for 4, 2 and a come back as "42a" once the message field is decrypted with the
        // server write key.
        assertEquals("42a", client.plain(field(answer, "message")));
    }

    @Test
    void exchangeErrors() throws Exception {
        client.start();
        // Before any exchange succeeds, a challenge of forty zeros gives 220, a missing algo 221,
        // DES/CBC 222, and content type 0x07 230.
        assertEquals(220, code(client.exchange("challenge=" + "0".repeat(40) + "$algo=SEED/CBC")));
        assertEquals(221, code(client.exchange("challenge=" + client.challenge)));
        assertEquals(222, code(client.exchange("challenge=" + client.challenge + "$algo=DES/CBC")));
        assertEquals(230, code(client.send("07" + "00".repeat(16))));
        client.exchange("challenge=" + client.challenge + "$algo=SEED/CBC");
        String wrong = client.message("challenge=" + "0".repeat(40) + "$data=" + client.keyName("1"));
        // After a SEED/CBC exchange, a message carrying the wrong challenge gives 210.
        assertEquals(210, code(client.send(wrong)));
        String several = client.message("challenge=" + client.challenge + "$data=" + client.keyName("1"));
        // Unlike the API entry point, the servlet answers two '$'-joined messages under
        // decryptedType=server with 201 and "not support function".
        String answer = client.send(several + "$" + several + "&decryptedType=server");
        assertEquals(201, code(answer));
        assertEquals("not support function", field(answer, "message"));
    }
}
