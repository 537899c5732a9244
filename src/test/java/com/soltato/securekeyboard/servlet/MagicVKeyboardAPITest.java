/*
 * Runs the protocol against MagicVKeyboardAPI, whose answer TestClient renders as the data type
 * followed by each message, all joined by '|'.
 */
package com.soltato.securekeyboard.servlet;

import static com.soltato.securekeyboard.servlet.TestClient.code;
import static com.soltato.securekeyboard.servlet.TestClient.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltato.securekeyboard.MagicKeyInfo;

import org.junit.jupiter.api.Test;

class MagicVKeyboardAPITest {
    private final TestClient client = TestClient.api();

    @Test
    void setSessionKeyThroughDoGetJSP() throws Exception {
        String answer = client.start();
        assertTrue(answer.startsWith("0|{\"code\": 0,"), answer);
        assertTrue(client.challenge.matches("[0-9a-f]{40}"), answer);
        MagicKeyInfo info = new MagicKeyInfo();
        info.decrypt(client.token);
        assertEquals(client.challenge, info.challenge);
    }

    @Test
    void decryptedTypeServerGivesOnePlainResultPerMessage() throws Exception {
        client.start();
        // ARIA/CBC keys are exchanged first so that the client can build messages and key names
        // the server decrypts.
        assertEquals("success", field(client.exchange("challenge=" + client.challenge + "$algo=ARIA/CBC"), "message"));
        String typed = client.message("challenge=" + client.challenge + "$data=" + client.keyName("7") + "," + client.keyName("x"));
        String passed = client.message("challenge=" + client.challenge + "$dataType=client$data=as-is");
        // Two messages joined by '$' with decryptedType=server give data type 1, the key names
        // read as "7x", and the dataType=client data passed back as-is; the same suffix with
        // decryptedType=client gives 201.
        assertEquals("1|7x|as-is", client.send(typed + "$" + passed + "&decryptedType=server"));
        assertEquals(201, code(client.send(typed + "&decryptedType=client")));
    }
}
