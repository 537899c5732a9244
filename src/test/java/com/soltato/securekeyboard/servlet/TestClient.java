/*
 * Speaks the keypad protocol from the client side with Bouncy Castle, against either
 * MagicVKeyboardServlet or MagicVKeyboardAPI, both hidden behind endpoint as a function from
 * request parameters to answer text. Every request goes through call(), which keeps the latest
 * non-empty token. State builds in order: start() stores the challenge and certificate, exchange()
 * derives keys and algorithm, and only after that can crypt(), message(), keyName() and plain()
 * work.
 */
package com.soltato.securekeyboard.servlet;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.util.Arrays;

// A client of the protocol that the README writes down, made with Bouncy Castle, for both entry points.
final class TestClient {
    static final String SETTINGS = "src/main/webapp/WEB-INF/vkeyboard.properties";
    static final BouncyCastleProvider BC = new BouncyCastleProvider();

    final Function<Map<String, String>, String> endpoint;
    String challenge;
    String token;
    X509Certificate cert;
    String algorithm;
    /**
     * Four 16-byte arrays from deriveKeys: client write key, client write IV, server write key,
     * server write IV.
     */
    byte[][] keys;

    TestClient(Function<Map<String, String>, String> endpoint) {
        this.endpoint = endpoint;
    }

    static TestClient servlet() {
        // One servlet, initialised once from the settings file, serves every call of this client.
        MagicVKeyboardServlet servlet = new MagicVKeyboardServlet();
        ServletConfig config = mock(ServletConfig.class);
        when(config.getInitParameter("configFilePath")).thenReturn(SETTINGS);
        servlet.init(config);
        return new TestClient(params -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            HttpServletResponse response = mock(HttpServletResponse.class);
            try {
                // Each call gets a fresh response whose output stream copies bytes into out; the
                // answer is those bytes read as UTF-8.
                when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
                    public void write(int b) {
                        out.write(b);
                    }

                    public boolean isReady() {
                        return true;
                    }

                    public void setWriteListener(WriteListener listener) {
                    }
                });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            servlet.doGet(request(params), response);
            return out.toString(StandardCharsets.UTF_8);
        });
    }

    static TestClient api() {
        return new TestClient(params -> {
            // A new API object is built and initialised for every call, and its messages are
            // joined after the data type with '|', e.g. "1|7x|as-is".
            MagicVKeyboardAPI api = new MagicVKeyboardAPI();
            api.init(SETTINGS);
            api.doGetJSP(request(params));
            List<String> messages = new ArrayList<>();
            for (int i = 0; i < api.getMessageSize(); i++) {
                messages.add(api.getMessage(i));
            }
            return api.getDataType() + "|" + String.join("|", messages);
        });
    }

    static HttpServletRequest request(Map<String, String> params) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        // A missing name gives null from getParameter and a one-element array holding null from
        // getParameterValues.
        when(request.getParameter(anyString())).thenAnswer(call -> params.get((String) call.getArgument(0)));
        when(request.getParameterValues(anyString())).thenAnswer(call -> new String[] {params.get((String) call.getArgument(0))});
        when(request.getParameterNames()).thenAnswer(call -> Collections.enumeration(params.keySet()));
        return request;
    }

    String call(String... keyValues) {
        Map<String, String> params = new HashMap<>();
        // Arguments alternate name and value, so their count must be even.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        String answer = endpoint.apply(params);
        String next = field(answer, "token");
        // An answer without a token, or with an empty one, leaves the last token in place.
        if (next != null && !next.isEmpty()) {
            token = next;
        }
        return answer;
    }

    static String field(String json, String name) {
        // Takes the first "name": value, either quoted (no escaped quotes inside) or bare up to
        // the next ',' or '}'. For example, {"code": 0,"message":"success"} gives "0" for code and
        // "success" for message; the result is null when the name is absent.
        Matcher m = Pattern.compile("\"" + name + "\":\\s*(?:\"([^\"]*)\"|([^,}]*))").matcher(json);
        return !m.find() ? null : m.group(1) != null ? m.group(1) : m.group(2);
    }

    static int code(String json) {
        return Integer.parseInt(field(json, "code"));
    }

    // op=setSessionKey, keeping the challenge, the certificate and the token
    String start() throws Exception {
        String answer = call("op", "setSessionKey", "sessionTimeout", "300");
        challenge = field(answer, "challenge");
        cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(field(answer, "servercert"))));
        return answer;
    }

    // content type 0x15: a CMS envelope to the server certificate of [2-byte random length][random][message]
    String exchange(String message) throws Exception {
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        // Bytes 0 and 32 form the big-endian 2-byte length the server reads before the random; the
        // cast keeps only the low byte, which holds the length while it stays under 256.
        byte[] content = Arrays.concatenate(new byte[] {0, (byte) random.length}, random, body);

        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider(BC));
        // The content is encrypted with AES-128-CBC under a fresh key that is wrapped for the
        // certificate's public key.
        OutputEncryptor encryptor = new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider(BC).build();
        byte[] envelope = generator.generate(new CMSProcessableByteArray(content), encryptor).getEncoded();
        String answer = send("15" + HexFormat.of().formatHex(envelope));
        // Only a successful exchange replaces keys and algorithm, so a failed one leaves the
        // earlier session keys in use.
        if (code(answer) == 0) {
            // The content-encryption key and its IV, together with the random, are the inputs to
            // deriveKeys.
            byte[] cek = (byte[]) encryptor.getKey().getRepresentation();
            byte[] iv = ASN1OctetString.getInstance(encryptor.getAlgorithmIdentifier().getParameters()).getOctets();
            keys = deriveKeys(cek, iv, random);
            // The algorithm is the text after the last "algo=", upper-cased, so "…$algo=aria/cbc"
            // gives "ARIA/CBC".
            algorithm = message.replaceAll(".*algo=", "").toUpperCase();
        }
        return answer;
    }

    String keyboard(String type, String func) {
        return call("op", "getSecureKeyboard", "token", token, "challenge", challenge, "type", type, "func", func, "x", "11", "y", "33");
    }

    String send(String encoded) {
        // The whole string, including any "&decryptedType=…" appended to it, is Base64-encoded
        // into encryptedData, so such options travel inside the data.
        return call("op", "exchangeData", "token", token,
                "encryptedData", Base64.getEncoder().encodeToString(encoded.getBytes(StandardCharsets.UTF_8)));
    }

    // the README's key derivation: client write key and IV, server write key and IV
    static byte[][] deriveKeys(byte[] cek, byte[] iv, byte[] random) throws Exception {
        // The master is cek then iv, and the random is hashed once with SHA-256. For each label,
        // SHA-1 of label, master and that hash feeds a double SHA-256 of master plus the SHA-1
        // result, adding 32 bytes. The four keys are the first 64 of the 128 bytes, cut into
        // 16-byte pieces.
        byte[] master = Arrays.concatenate(cek, iv);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(random);
        byte[] block = new byte[0];
        for (String label : new String[] {"A", "BB", "CCC", "DDDD"}) {
            byte[] inner = MessageDigest.getInstance("SHA-1").digest(Arrays.concatenate(label.getBytes(), master, digest));
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            block = Arrays.concatenate(block, sha256.digest(sha256.digest(Arrays.concatenate(master, inner))));
        }
        byte[][] keys = new byte[4][];
        for (int i = 0; i < 4; i++) {
            keys[i] = Arrays.copyOfRange(block, 16 * i, 16 * i + 16);
        }
        return keys;
    }

    byte[] crypt(int mode, boolean client, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm + "/PKCS5Padding", BC);
        // The client flag picks keys 0 and 1, otherwise 2 and 3; the key algorithm is the part
        // before '/', e.g. "SEED" from "SEED/CBC".
        cipher.init(mode, new SecretKeySpec(keys[client ? 0 : 2], algorithm.split("/")[0]),
                new IvParameterSpec(keys[client ? 1 : 3]));
        return cipher.doFinal(data);
    }

    // content type 0: "00" and the hex of the message under the client write key
    String message(String text) throws Exception {
        return "00" + HexFormat.of().formatHex(crypt(Cipher.ENCRYPT_MODE, true, text.getBytes(StandardCharsets.UTF_8)));
    }

    // a key name as the server makes it: [8-byte timestamp][what the key stands for] under the client write key
    String keyName(String value) throws Exception {
        // ByteBuffer writes the time big-endian, and the server drops these first 8 bytes when it
        // reads the name back, as KeyNameSource.decryptData does.
        byte[] plain = Arrays.concatenate(ByteBuffer.allocate(8).putLong(System.currentTimeMillis()).array(), value.getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(crypt(Cipher.ENCRYPT_MODE, true, plain));
    }

    // the server's answer, decrypted with the server write key
    String plain(String hex) throws Exception {
        return new String(crypt(Cipher.DECRYPT_MODE, false, HexFormat.of().parseHex(hex)), StandardCharsets.UTF_8);
    }
}
