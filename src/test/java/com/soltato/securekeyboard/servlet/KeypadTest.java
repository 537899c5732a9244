/*
 * Drives the keypad side of the servlet through TestClient. Each test starts from a session with
 * SEED/CBC keys, asks for keypad scripts or images, and sends chosen key names back to see what
 * the server reads them as. Where the expected order exists only inside the token, the test
 * decrypts the token with MagicKeyInfo to compute it.
 */
package com.soltato.securekeyboard.servlet;

import static com.soltato.securekeyboard.servlet.TestClient.code;
import static com.soltato.securekeyboard.servlet.TestClient.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltato.securekeyboard.KeyNameSource;
import com.soltato.securekeyboard.KeypadImageGenerator;
import com.soltato.securekeyboard.MagicKeyInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KeypadTest {
    private final TestClient client = TestClient.servlet();

    /**
     * Runs before every test, so each one has a fresh challenge and a token whose keys the client
     * also holds; typed() and KeyNameSource rely on those keys.
     */
    @BeforeEach
    void exchangeKeys() throws Exception {
        client.start();
        client.exchange("challenge=" + client.challenge + "$algo=SEED/CBC");
    }

    /**
     * Collects group 1 of every match, in order, so each regex must capture exactly the part
     * wanted.
     */
    private static List<String> all(String regex, String text) {
        List<String> found = new ArrayList<>();
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) {
            found.add(m.group(1));
        }
        return found;
    }

    private static BufferedImage image(String answer, String name) throws Exception {
        String uri = field(answer, name);
        assertTrue(uri.startsWith("data:image/png;base64,"), name);
        // Skips the 22 characters of the data-URI prefix and decodes the rest as a PNG.
        return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(uri.substring(22))));
    }

    // the key names sent back as data, decrypted by the server and read with the server write key
    private String typed(List<String> keyNames) throws Exception {
        // Names are joined by ',' as the data field expects; the answer's message comes back under
        // the server write key, so plain() turns it into the typed text.
        String data = String.join(",", keyNames);
        String answer = client.send(client.message("challenge=" + client.challenge + "$data=" + data));
        return client.plain(field(answer, "message"));
    }

    @Test
    void tableScriptNamesEachKeyAndShufflesTheToken() throws Exception {
        String table = client.keyboard("qwerty", "table");
        assertEquals(0, code(table), table);
        String script = new String(HexFormat.of().parseHex(field(table, "message")), StandardCharsets.UTF_8);
        // Each name is 32 hex digits: an 8-byte timestamp plus a short value pads to a single
        // 16-byte block.
        List<String> names = all("keyname = '([0-9a-f]{32})'", script);
        // The script must hold 58 names; the first one and the last ten are sent below.
        assertEquals(48 + 10, names.size());
        MagicKeyInfo info = new MagicKeyInfo();
        info.decrypt(client.token);
        assertEquals(4, info.keyPositions[1].length);
        // The expected text is "0" followed by the token's digitOrder, so digitOrder 3,1,… gives
        // "031…"; the first name must read "0" and names 48 to 57 must read the digits in that
        // order.
        StringBuilder digits = new StringBuilder("0");
        for (int digit : info.digitOrder) {
            digits.append(digit);
        }
        List<String> sent = new ArrayList<>(names.subList(0, 1));
        sent.addAll(names.subList(48, 58));
        assertEquals(digits.toString(), typed(sent));
    }

    @Test
    void aBlankDigitSlotLeavesTheDigitsAfterItOnTheNumberKeypad() throws Exception {
        MagicKeyInfo info = new MagicKeyInfo();
        info.decrypt(client.token);
        info.initKeyPositions();
        KeypadImageGenerator generator = new KeypadImageGenerator();
        generator.blankSlots = info.keyPositions;
        // The fifth entry is 10, and the expected "123456789" requires all nine digits to still
        // come out in order around that slot.
        generator.digitSlots = new int[] {1, 2, 3, 4, 10, 5, 6, 7, 8, 9};
        KeyNameSource names = new KeyNameSource();
        // The names are made with the token's client write key, so the server in typed() can read
        // them.
        names.setCipher(info.algorithm, info.clientWriteKey, info.clientWriteIv);
        // 11 and 33 are the x and y that TestClient.keyboard sends.
        String script = generator.generateKeypadScript(11, 33, names);
        // Keeps only names whose key block has four pushPoint lines followed by a line starting
        // with "number".
        List<String> digits = all("keyname = '([0-9a-f]{32})';\n(?:keypad.pushPoint.*\n){4}number", script);
        assertEquals("123456789", typed(digits));
    }

    @Test
    void imagesAreComposedFromTheToken() throws Exception {
        client.keyboard("number", "table");
        // Several images are asked for at once by joining their names with '$'; each one comes
        // back as its own field.
        String images = client.keyboard("qwerty", "normal$shift$bground");
        assertEquals(0, code(images));
        assertEquals(580, image(images, "normal").getWidth());
        assertEquals(240, image(images, "shift").getHeight());
        // bground_size is matched as raw text because field() stops an unquoted value at the first
        // comma.
        assertTrue(images.contains("\"bground_size\":[580,240]"));
        assertEquals(220, image(client.keyboard("number", "normal"), "normal").getWidth());
        String session = client.call("op", "setSessionKey", "sessionTimeout", "300", "initParam", "bground");
        assertEquals(580, image(session, "bground").getWidth());
    }

    @Test
    void mobileKeypadsNameTheirKeys() throws Exception {
        String qwerty = client.keyboard("qwertyMobile", "lower$upper$other");
        assertEquals(0, code(qwerty), qwerty);
        assertEquals("48", field(qwerty, "count"));
        assertTrue(qwerty.contains("\"close\":{\"image\":\"data:image/png;base64,"));
        // Captures the keyname after each lower image: 49 matches against a count of 48.
        List<String> lower = all("\"lower\":\\{\"image\":\"data:image/png;base64,[^\"]+\", \"keyname\":\"([^\"]*)\"", qwerty);
        assertEquals(49, lower.size());
        // Indices 11 to 21 plus 47, with empty names dropped, must read as the top letter row
        // followed by a space.
        List<String> sent = new ArrayList<>(lower.subList(11, 22));
        sent.add(lower.get(47));
        sent.removeIf(String::isEmpty);
        assertEquals("qwertyuiop ", typed(sent));

        client.keyboard("qwerty", "table");
        String number = client.keyboard("numberMobile", "normal");
        assertEquals("14", field(number, "count"));
        List<String> keys = all("\"keyname\":\"([^\"]*)\"", number);
        assertEquals(List.of("refresh", "backspace", "enter", "close"), keys.subList(12, 16));
        MagicKeyInfo info = new MagicKeyInfo();
        info.decrypt(client.token);
        StringBuilder digits = new StringBuilder();
        // Only symbols below 10 add a digit, so symbolOrder 3,10,1 gives "31".
        for (int symbol : info.symbolOrder) {
            digits.append(symbol < 10 ? String.valueOf(symbol) : "");
        }
        keys = new ArrayList<>(keys.subList(0, 12));
        keys.removeIf(String::isEmpty);
        assertEquals(digits.toString(), typed(keys));
    }

    @Test
    void keyboardErrors() {
        // Without a token and challenge the answer is 300, a challenge of forty zeros gives 302,
        // and a missing func gives 303.
        assertEquals(300, code(client.call("op", "getSecureKeyboard", "callback", "cb", "type", "qwerty", "func", "table")));
        assertEquals(302, code(client.call("op", "getSecureKeyboard", "token", client.token, "challenge", "0".repeat(40),
                "type", "qwerty", "func", "table")));
        assertEquals(303, code(client.call("op", "getSecureKeyboard", "token", client.token, "challenge", client.challenge,
                "type", "qwerty")));
    }
}
