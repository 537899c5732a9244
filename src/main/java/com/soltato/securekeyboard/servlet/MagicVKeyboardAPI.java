/*
 * Serves a three-step virtual keyboard protocol to a JSP. Each doGetJSP call reads the op
 * parameter and runs setSessionKey, exchangeData or getSecureKeyboard, then records a result code
 * and a reply string in instance lists that the JSP reads back with getCode and getMessage.
 * Session state travels in the encrypted token parameter: each step decrypts it into a
 * MagicKeyInfo, checks the client's challenge against it, and usually answers with a freshly
 * encrypted token. init(String) must load the configuration and install the crypto provider before
 * any request is handled. Replies are JSON, or JSONP when a valid callback name is supplied.
 */
package com.soltato.securekeyboard.servlet;

import com.common.util.ConfigLoader;
import com.common.util.LogManager;
import com.soltato.JCAOSProvider;
import com.soltato.securekeyboard.util.HexDump;
import com.soltato.securekeyboard.EnvelopeBase;
import com.soltato.securekeyboard.EnvelopeDecryptor;
import com.soltato.securekeyboard.KeyDeriver;
import com.soltato.securekeyboard.KeyNameSource;
import com.soltato.securekeyboard.KeypadImageGenerator;
import com.soltato.securekeyboard.MagicKeyInfo;
import com.soltato.securekeyboard.KeyboardConfig;
import com.soltato.securekeyboard.KeyboardException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 서버 가상 키보드 API for Servlet-based servers.
 *
 * <p>Manages the full secure keyboard session:
 * <ol>
 *   <li>setSessionKey &mdash; start a session, return a random challenge and the server certificate</li>
 *   <li>getSecureKeyboard &mdash; render shuffled keypad images as base64 PNG</li>
 *   <li>exchangeData &mdash; decrypt client-submitted data, return encrypted response</li>
 * </ol>
 *
 * <p>Session state is carried in a {@code token} parameter between requests
 * (stateless &mdash; no server-side session object required).</p>
 */

public class MagicVKeyboardAPI extends HttpServlet {
    /**
     * Starts at 0 and is set to 1 only by processMessages for the multi-message form of
     * exchangeData; doGetJSP never resets it, so it stays 1 for later calls on the same instance.
     */
    private int dataType;
    private String callback;
    /**
     * Result codes, index-aligned with strMessages. doGetJSP seeds a 0 and on failure inserts the
     * error code at index 0, so getCode() reports the error while the seed shifts to index 1;
     * processMessages instead rebuilds both lists with one entry per message.
     */
    private ArrayList<Integer> Codes;
    /**
     * Reply texts for the JSP to write out: buildResponseBytes appends each finished JSON or JSONP
     * string here, and processMessages stores one decrypted value or error message per message.
     */
    private ArrayList<String> strMessages;

    /**
     * Allowed referers as host or host:port, compared case-insensitively against the Referer
     * header; while the list is empty, doGetJSP skips the referer check entirely.
     */
    private ArrayList<String> validReferers;

    public MagicVKeyboardAPI() {
        // callback starts as an empty string, so getMessage(code, message) answers plain JSON
        // until doGetJSP has read a callback parameter.
        this.dataType = 0;
        this.Codes = new ArrayList<Integer>();
        this.strMessages = new ArrayList<String>();
        this.validReferers = new ArrayList<String>();
        this.callback = "";
    }

    /**
     * Overload that takes the configuration path; the servlet container calls init() or
     * init(ServletConfig), not this method, so the caller must invoke it. It does nothing while
     * ConfigLoader.getLoadTime() is non-zero, so only the first call before loading does any work.
     */
    public void init(final String WEB_INF_INFO) {
        String webinf_info = "";

        if (ConfigLoader.getLoadTime() == 0L)
            webinf_info = WEB_INF_INFO;

        try {
            if (ConfigLoader.getLoadTime() == 0L) {
                // Location of the jar or class directory that holds JCAOSProvider, used to find
                // the web application root on disk.
                final String packaged_path = JCAOSProvider.class.getProtectionDomain()
                        .getCodeSource().getLocation().getPath();
                String server_path;
                // Keeps everything before "WEB-INF/", so a provider at /srv/app/WEB-INF/lib/x.jar
                // yields /srv/app/ as the server path; without WEB-INF the whole location is used.
                if((server_path = packaged_path).indexOf("WEB-INF") >= 0)
                    server_path = packaged_path.substring(0,
                            packaged_path.indexOf("WEB-INF/"));

                // Case-insensitive prefix test: "/WEB-INF/conf.properties" or
                // "/web-inf/conf.properties" is resolved against the web root, and any other value
                // is read as a file path as given.
                if (webinf_info.regionMatches(true, 0, "/WEB-INF", 0, 8))
                    ConfigLoader.loadFromWebRoot(server_path, webinf_info);
                else
                    ConfigLoader.loadFromFile(webinf_info);

                // Created once the configuration is loaded, because the license lookup just below
                // reads from KeyboardConfig.
                KeyboardConfig.getInstance();

                try {
                    // The license path is set through reflection, so there is no compile-time
                    // reference to the environment class; both catches ignore every failure, a
                    // missing class included, and setup continues to provider installation.
                    final Class<?> clzz = Class.forName("com.soltato.jcaos.Environment");
                    final Method meth = clzz.getMethod("setLicensePath",
                            new Class[] { String.class });
                    meth.invoke(clzz, new Object[] { new String(KeyboardConfig.getLicense()) });
                } catch (InvocationTargetException e) {

                } catch (Exception e) {

                }

                // Runs after the license step, so the provider is installed whether or not the
                // license path could be set.
                JCAOSProvider.installProvider(false);

                LogManager.logger.debug(this, String.format("[%s] %s",
                        Thread.currentThread().getName(), "Servlet InitParameter"));
                LogManager.logger.debug(this, String.format("[%s] configFilePath = %s",
                        Thread.currentThread().getName(), webinf_info));
                // Reached only when every step above succeeded or had its failure ignored; any
                // other exception skips it and is rethrown unchecked below.
                ConfigLoader.finishInit();
            }
        } catch (Exception e) {
            // no settings or provider: the API can't serve
            throw sneakyThrow(e);
        }
    }

    /**
     * Does nothing, so the configuration and provider set up through the static loaders stay in
     * place.
     */
    public void destroy() {
    }

    /* ====================================================================
     * 유틸리티 메소드
     * ==================================================================== */

    private static Hashtable<String, String> parseParams(final String s) throws KeyboardException {
        // Splits a decrypted "key=value$key=value" string into a table. A pair is kept only when
        // split("=") gives exactly two parts: "a=1$b=2$c$d=x=y$e=" yields {a=1, b=2}, because "c"
        // has one part, "d=x=y" has three and "e=" loses its trailing empty part. StringTokenizer
        // skips the empty tokens in "$$", a repeated key keeps its last value, and an empty string
        // gives an empty table.
        final Hashtable<String, String> hashtable = new Hashtable<String, String>();

        try {
            if (!s.equals("")) {
                final StringTokenizer tokenizer = new StringTokenizer(s, "$");
                while (tokenizer.hasMoreElements()) {
                    final String param = (String)tokenizer.nextElement();
                    final String[] dataArray = param.split("=");
                    if (dataArray.length == 2) {
                        hashtable.put(dataArray[0], dataArray[1]);
                    }
                }
            }
        }
        catch (Exception e) {
            // Any runtime failure, such as a null input reaching s.equals, surfaces as a
            // KeyboardException.
            throw new KeyboardException(e);
        }

        return hashtable;
    }

    private static Hashtable<String, String> collectParams(final HttpServletRequest req) throws KeyboardException {
        // Flattens the request parameters to one value per name, keeping the first value when a
        // name repeats, so the replay check and keypad options can read plain strings.
        final Hashtable<String, String> hashtable = new Hashtable<String, String>();
        final Map<String, String> dataMap = new HashMap<String, String>();

        try {
            final Enumeration<String> parameters = req.getParameterNames();
            while (parameters.hasMoreElements()) {
                final String key = parameters.nextElement();
                // getParameter also returns the first value, so both branches store the same
                // string; the table is filled from the HashMap in a single putAll once all names
                // have been read.
                if (req.getParameterValues(key).length > 1) {
                    dataMap.put(key, req.getParameterValues(key)[0]);
                }
                else {
                    dataMap.put(key, req.getParameter(key));
                }
            }
            hashtable.putAll(dataMap);
        }
        catch (Exception e) {
            throw new KeyboardException(e);
        }

        return hashtable;
    }

    /**
     * Accepts a message only when the token held a non-empty challenge, the client sent the same
     * non-empty challenge and mki.isExpired() is false. Otherwise it throws a KeyboardException
     * whose message is a JSON object: 2000 when the token has no challenge, 2001 when the client
     * sent none, 2002 on a mismatch and 2003 when expired. buildResponseBytes embeds messages
     * starting with "{" unquoted, so callers that forward e.getMessage() send that object nested.
     * On success it returns an empty string, which callers ignore.
     */
    private static String checkReplay(final MagicKeyInfo mki, final Hashtable<String, String> hashtable) throws KeyboardException {
        String strRet = "";
        if (!mki.equals("") && mki.challenge != null && !mki.challenge.equals("")) {
            // The empty-table test also covers a parse that kept no pairs, which then fails with
            // 2001.
            if (hashtable.size() != 0 && hashtable.get("challenge") != null && !hashtable.get("challenge").equals("")) {
                if (!mki.challenge.equals(hashtable.get("challenge"))) {
                    throw new KeyboardException(String.format("{'code': %d, 'message': '%s'}", 2002, "Replay attack..").replace("'", "\""));
                }
                if (mki.isExpired()) {
                    throw new KeyboardException(String.format("{'code': %d, 'message': '%s'}", 2003, "Replay attack.. (timeout)").replace("'", "\""));
                }
            }
            else {
                throw new KeyboardException(String.format("{'code': %d, 'message': '%s'}", 2001, "Replay check -> challenge is null or empty : client challenge").replace("'", "\""));
            }
        }
        else {
            throw new KeyboardException(String.format("{'code': %d, 'message': '%s'}", 2000, "Replay check -> challenge is null or empty : client challenge").replace("'", "\""));
        }

        return strRet;
    }

    /**
     * Formats the reply for one result and appends it to strMessages. With a callback the reply is
     * wrapped as JSONP, and a Message starting with "{" goes in as a raw object rather than a
     * quoted string. Every single quote in the finished text becomes a double quote, including any
     * inside Message or Token. Example: callback "cb", Code 0, Message "success" and Token "T"
     * give cb({"code":0, "message":"success", "token":"T"}).
     */
    private byte[] buildResponseBytes(final HttpServletResponse res, final String callback, final int Code, final String Message, final String Token) {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] resultBytes;

        if (callback != null && callback.length() > 0) {
            // String.valueOf turns a null Message, such as an exception without a message, into
            // the quoted text "null" instead of failing.
            if (String.valueOf(Message).startsWith("{")) {
                resultBytes = String.format(
                        "%s({'code':%d, 'message':%s, 'token':'%s'})",
                        callback, Code, Message, Token).replace("'", "\"").getBytes();
            }
            else {
                resultBytes = String.format(
                        "%s({'code':%d, 'message':'%s', 'token':'%s'})",
                        callback, Code, Message, Token).replace("'", "\"").getBytes();
            }
        }
        else {
            if (String.valueOf(Message).startsWith("{")) {
                resultBytes =
                        String.format("{'code': %d, 'message':%s, 'token':'%s'}",
                                Code, Message, Token).replace("'", "\"").getBytes();
            }
            else {
                resultBytes =
                        String.format("{'code': %d, 'message':'%s', 'token':'%s'}",
                                Code, Message, Token).replace("'", "\"").getBytes();
            }
        }

        try {
            // Round-trips through the stream; getBytes and toString both use the platform default
            // charset, so the stored text keeps the same characters.
            bos.write(resultBytes);
            this.strMessages.add(bos.toString());
        }
        catch (IOException e) {
            // On a write failure an empty reply is still appended, so strMessages still gets an
            // entry for this result.
            this.strMessages.add("");
        }

        return resultBytes;
    }

    /**
     * Handles the multi-message form of exchangeData, where the messages are separated by "$" and
     * each is decrypted with the session's client write key and IV. For each message it appends
     * one code and one text at the same index: 0 with the value, 1 with a KeyboardException
     * message (replay failures included), or 2 with any other exception's message. No reply is
     * built, so the JSP walks getMessageSize() with getCode(i) and getMessage(i).
     */
    private void processMessages(final MagicKeyInfo mki, final String encryptedData) {
        final String[] encMsgs = encryptedData.split("\\$");

        // Sets the instance field, which getDataType exposes to mark the multi-result form.
        this.dataType = 1;

        // Drops the 0 seeded by doGetJSP so the indexes match message positions: the result of
        // message i is at index i.
        this.Codes.clear();
        this.strMessages.clear();

        for (final String encMsg : encMsgs) {
            try {
                final KeyNameSource kns = new KeyNameSource(encMsg);
                // Each message gets its own KeyNameSource keyed with the client write pair, and
                // its own try, so one failing message does not stop the others.
                kns.setCipher(mki.algorithm, mki.clientWriteKey, mki.clientWriteIv);

                final String decryptedData = new String(kns.decryptMessage(), "UTF-8");

                LogManager.logger.debug(this,
                        "[" + Thread.currentThread().getName() + "] " + "원본 메시지\n" +
                        HexDump.hexDump(decryptedData.getBytes(), 0L, decryptedData.getBytes().length));

                final Hashtable<String, String> kvs = parseParams(decryptedData);

                // Every message must carry its own challenge field equal to the token's challenge.
                checkReplay(mki, kvs);

                final String dataType = kvs.get("dataType");
                String data;
                // This local shadows the field. Unless it is "client" in any case, the data field
                // is decrypted a second time with the same cipher; with "client" the field is
                // stored as sent. A missing dataType counts as not client.
                if (dataType == null || dataType.compareToIgnoreCase("client") != 0) {
                    data = kns.decryptData(kvs.get("data"));
                }
                else {
                    data = kvs.get("data");
                }

                this.Codes.add(0);
                this.strMessages.add(data);
            }
            catch (KeyboardException e) {
                this.Codes.add(1);
                this.strMessages.add(e.getMessage());
            }
            catch (Exception e) {
                this.Codes.add(2);
                this.strMessages.add(e.getMessage());
            }
        }
    }

    /* ====================================================================
     * Public API — JSP 접근
     * ==================================================================== */

    /** 첫 번째 결과의 에러 코드를 반환. */
    public int getCode() {
        // Precondition: at least one code is recorded; with an empty list ArrayList.get throws
        // IndexOutOfBoundsException, whereas getCode(int) returns sentinels.
        return this.Codes.get(0);
    }

    /** 인덱스 지정으로 에러 코드를 반환. */
    public int getCode(final int index) {
        // Sentinels instead of exceptions: -1 when nothing is recorded and -2 for an index past
        // the end; a negative index still throws from ArrayList.get.
        if (this.Codes.size() == 0) {
            return -1;
        }
        if (index >= this.Codes.size()) {
            return -2;
        }
        return this.Codes.get(index);
    }

    public int getDataType() {
        return this.dataType;
    }

    /**
     * After a multi-message exchangeData this equals the number of parts produced by splitting
     * encryptedData on "$".
     */
    public int getMessageSize() {
        return this.strMessages.size();
    }

    /** 첫 번째 결과 메시지를 반환. */
    public String getMessage() {
        // Returns an empty string rather than throwing when nothing is recorded, for example
        // before any request has run.
        if (this.strMessages.size() == 0) {
            return "";
        }
        return this.strMessages.get(0);
    }

    /** 인덱스 지정으로 메시지를 반환. */
    public String getMessage(final int index) {
        // Out-of-range indexes give an empty string; a negative index still throws from
        // ArrayList.get.
        if (this.strMessages.size() == 0) {
            return "";
        }
        if (index >= this.strMessages.size()) {
            return "";
        }
        return this.strMessages.get(index);
    }

    /** JSON 형식의 메시지를 생성하여 반환. */
    public String getMessage(final int code, final String message) {
        // Builds a status reply outside the doGetJSP flow, using the callback left by the last
        // doGetJSP call (empty before any call, so plain JSON) and no token. For example, code 5
        // and message "bad" with callback "cb" give cb({"code": 5, "message": "bad"}).
        String json = "";
        final ByteArrayOutputStream bao = new ByteArrayOutputStream();
        byte[] buff;

        if (this.callback != null && this.callback.length() > 0) {
            json = String.format(
                    "%s({'code': %d, 'message': '%s'})",
                    this.callback, code, message);
            buff = json.replace("'", "\"").getBytes();
        }
        else {
            json = String.format(
                    "{'code': %d, 'message': '%s'}", code, message);
            buff = json.replace("'", "\"").getBytes();
        }

        try {
            bao.write(buff);
        }
        catch (IOException e) {

        }
        return bao.toString();
    }

    /** 허용된 Referer를 추가. */
    public void addValidReferer(final String referer) {
        // Empty strings are ignored, so an empty configured value does not turn the check on; an
        // entry only matches when it is written as host or host:port, the form doGetJSP builds
        // from the Referer.
        if (referer.length() > 0) {
            this.validReferers.add(referer);
        }
    }

    /* ====================================================================
     * Public API — Client 요청 처리 (서버 가상키보드 플로우)
     * ==================================================================== */

    /**
     * JSP의 GET 핸들러.
     *
     * <p>요청 파라미터:
     * <ul>
     *   <li>{@code callback}: JSONP 콜백 함수명 (선택)</li>
     *   <li>{@code op}: 작업 명령
     *     <ul>
     *       <li>{@code "setSessionKey"} &mdash; 세션 키 초기화 (challenge, 서버 인증서 반환)</li>
     *       <li>{@code "exchangeData"} &mdash; 클라이언트 데이터 교환</li>
     *       <li>{@code "getSecureKeyboard"} &mdash; 가상 키보드 이미지 생성</li>
     *     </ul>
     *   </li>
     *   <li>{@code token}: 암호화된 MagicKeyInfo 세션 토큰</li>
     *   <li>{@code encryptedData}: (exchangeData 시) Base64 인코딩된 클라이언트 암호화 전송 데이터</li>
     *   <li>{@code sessionTimeout}: (setSessionKey 시) 세션 타임아웃</li>
     *   <li>{@code initParam}: (setSessionKey 시) 초기 이미지 파라미터</li>
     *   <li>{@code type}: (getSecureKeyboard 시) 키패드 타입 (qwerty, number, qwertyMobile, numberMobile)</li>
     *   <li>{@code func}: (getSecureKeyboard 시) 키패드 함수 (normal/shift 등)</li>
     *   <li>{@code x}: (getSecureKeyboard 시) 키패드 생성에 쓰이는 x 값</li>
     *   <li>{@code y}: (getSecureKeyboard 시) 키패드 생성에 쓰이는 y 값</li>
     * </ul>
     */
    public void doGetJSP(final HttpServletRequest req) {
        // Resets the result lists and seeds code 0. A request normally ends with one reply
        // appended by buildResponseBytes, with the lists rebuilt by processMessages, or with an
        // exception; an op that matches none of the three names adds nothing and leaves only the
        // seeded 0. Results stay in the instance fields, so callers read them from the same
        // instance after the call returns.
        try {
            this.Codes.clear();
            this.strMessages.clear();
            this.Codes.add(0);

            try {
                // The regex accepts JavaScript-style identifiers and dotted paths: "cb" and
                // "app.done" pass, while "x(1)" does not and becomes an empty string, which
                // selects plain JSON. A missing parameter leaves callback null, which also selects
                // plain JSON.
                this.callback = req.getParameter("callback");
                if (this.callback != null && !this.callback.matches("[A-Za-z_$][\\w$.]*")) {
                    // not a function name: answered as plain JSON
                    this.callback = "";
                }
            }
            catch (Exception e) {

            }

            // Fresh session object: setSessionKey fills it directly, and the other ops load it
            // from the token.
            MagicKeyInfo mki = new MagicKeyInfo();

            String referer = "";
            // The check runs only after addValidReferer has stored a value. A missing header is
            // rejected with code -1 and a non-matching one with -2; in both cases the exception
            // message is the complete JSON or JSONP reply text and nothing is added to
            // strMessages.
            if (this.validReferers.size() > 0) {
                boolean match = false;
                if ((referer = req.getHeader("referer")) == null) {
                    if (this.callback != null && this.callback.length() > 0) {
                        throw new Exception(String.format(
                                "%s({'code': -1, 'message': 'unknown referer'})",
                                this.callback).replace("'", "\""));
                    }
                    throw new Exception(String.format("{'code': -1, 'message': 'unknown referer'}").replace("'", "\""));
                }

                // Only host and port count: a referer for host h with explicit port 8443 becomes
                // "h:8443", and one with no port written becomes "h", because getPort returns -1
                // even where the scheme implies a default. A malformed referer makes new URL throw
                // MalformedURLException, which is rethrown from the outer catch.
                final URL url = new URL(referer);

                final String host = url.getHost();
                String requestUrl;
                if (url.getPort() == -1) {
                    requestUrl = String.format("%s", host);
                }
                else {
                    requestUrl = String.format("%s:%s", host, url.getPort());
                }

                for (int i = 0; i < this.validReferers.size(); i++) {
                    if (this.validReferers.get(i).compareToIgnoreCase(requestUrl) == 0) {
                        match = true;
                        break;
                    }
                }

                if (!match) {
                    if (this.callback != null && this.callback.length() > 0) {
                        throw new Exception(String.format(
                                "%s({'code': -2, 'message': 'invalid referer'})",
                                this.callback).replace("'", "\""));
                    }
                    throw new Exception(String.format("{'code': -2, 'message': 'invalid referer'}").replace("'", "\""));
                }
            }

            String op = null;
            try {
                // requireNonNull turns a missing op into an exception, so it lands in the code-100
                // reply.
                op = Objects.requireNonNull(req.getParameter("op"));
            }
            catch (Exception e) {
                // Inserting at index 0 places 100 before the seeded 0, so Codes becomes [100, 0]
                // and getCode() returns 100.
                this.Codes.add(0, 100);
                this.buildResponseBytes(null, this.callback, this.Codes.get(0), "Invalid request message (op)", "");
                return;
            }

            /* ==============================================================
             * OP: setSessionKey — 세션 시작
             * 클라이언트가 보낸 timeout, initParam을 파싱하고,
             * 난수 challenge + 서버 인증서를 빌드하여 응답.
             * ============================================================== */
            if (op.compareToIgnoreCase("setSessionKey") == 0) {
                // Creates the first token: a new random challenge, the client's timeout in seconds
                // and the creation time go into mki, which is encrypted into the reply token; no
                // keys exist yet. The challenge is also sent in clear, because checkReplay on
                // every later request expects the client to send it back.
                String strInitParam = "";

                // 20 random bytes from SecureRandom, hex-encoded; the same string goes into the
                // token and into the reply.
                final byte[] bytesChallenge = new byte[20];
                final SecureRandom secureRandom = new SecureRandom();
                secureRandom.nextBytes(bytesChallenge);
                final String strChallenge = HexDump.bytesToHex(bytesChallenge);

                // Any exception from reading the parameter answers code 101; a missing parameter
                // simply gives null, which fails later at Long.parseLong with code 102.
                String strSessionTimeout;
                try {
                    strSessionTimeout = req.getParameter("sessionTimeout");
                }
                catch (Exception e) {
                    this.Codes.add(0, 101);
                    this.buildResponseBytes(null, this.callback, this.Codes.get(0), "Invalid request parameter (sessionTimeout)", "");
                    return;
                }

                String strInitParamValue;
                try {
                    strInitParamValue = req.getParameter("initParam");
                }
                catch (Exception e) {
                    strInitParamValue = "";
                }

                try {
                    // initParam lists images joined by "$", each either "name.ext" or a bare name,
                    // all taken from the qwerty set. For "logo.gif$bg" the result is
                    // "logo":"data:image/gif;base64,...", "logo_size":"[w,h]",
                    // "bg":"data:image/png;base64,...", "bg_size":[w,h]; the two-part form sends
                    // its size as a quoted string and the bare form as an array. A value of length
                    // 0 or 1 gives "initParam":"none".
                    if (strInitParamValue != null && strInitParamValue.length() > 1) {
                        final KeypadImageGenerator kig = new KeypadImageGenerator();
                        final String[] arrInitParam;
                        final int length = (arrInitParam = strInitParamValue.split("\\$")).length;

                        for (int i = 0; i < length; ++i) {
                            final String imgType;
                            // split takes a regex, so the dot is escaped; "a.b.c" has three parts
                            // and is treated as a bare name.
                            final String[] arrInitParamItem = (imgType = arrInitParam[i]).split("\\.");

                            final int[] WH = new int[2];
                            // The full entry, extension included, names the image; WH is passed
                            // in, and its two entries are then written out as the _size pair.
                            final byte[] imageBytes = kig.getImageBytesWithSize("qwerty", imgType, WH);

                            if (arrInitParamItem.length == 2) {
                                strInitParam += String.format("'%s':'data:image/%s;base64,%s',",
                                        arrInitParamItem[0], arrInitParamItem[1], KeyDeriver.toBase64(imageBytes));
                                strInitParam += String.format("'%s_size':'[%d,%d]',",
                                        arrInitParamItem[0], WH[0], WH[1]);
                            }
                            else {
                                strInitParam += String.format("'%s':'data:image/png;base64,%s',",
                                        imgType, KeyDeriver.toBase64(imageBytes));
                                strInitParam += String.format("'%s_size':[%d,%d],",
                                        imgType, WH[0], WH[1]);
                            }
                        }
                        // Drops the comma after the last entry, then converts the quotes; the
                        // "none" branch keeps its single quotes, which buildResponseBytes converts
                        // later along with the rest of the reply.
                        strInitParam = strInitParam.substring(0, strInitParam.length() - 1);
                        strInitParam = strInitParam.replace("'", "\"");
                    }
                    else {
                        strInitParam += String.format("'initParam':'none'");
                    }

                    // A missing or non-numeric timeout makes Long.parseLong throw
                    // NumberFormatException, which is answered as code 102 with that exception's
                    // message.
                    final long seconds = Long.parseLong(strSessionTimeout);
                    mki.timeoutSeconds = seconds;
                    // The challenge set here is what checkReplay compares against on every later
                    // request carrying this session's token.
                    mki.setChallenge(strChallenge);
                    mki.timestamp = System.currentTimeMillis();
                }
                catch (KeyboardException e) {
                    this.Codes.add(0, 102);
                    this.buildResponseBytes(null, this.callback, this.Codes.get(0), e.getMessage(), "");
                    return;
                }
                catch (Exception e2) {
                    this.Codes.add(0, 102);
                    this.buildResponseBytes(null, this.callback, this.Codes.get(0), e2.getMessage(), "");
                    return;
                }

                final String strJson;
                try {
                    // The server certificate is sent as base64 of its encoded form next to the
                    // challenge, and the initParam fragment is wrapped in braces to make a nested
                    // object; a KeyboardException here answers code 103.
                    final String cert = KeyDeriver.toBase64(KeyboardConfig.getCertificate().getEncoded());
                    strJson = String.format(
                            "{'challenge':'%s', 'servercert':'%s', 'initParam':{%s}}",
                            strChallenge, cert, strInitParam);
                }
                catch (KeyboardException e) {
                    this.Codes.add(0, 103);
                    this.buildResponseBytes(null, this.callback, this.Codes.get(0), "setMagicKeyInfo Error", "");
                    return;
                }

                // The message starts with "{", so buildResponseBytes embeds it as an object; the
                // token is mki encrypted with the new challenge and timeout.
                this.buildResponseBytes(null, this.callback, this.Codes.get(0), strJson, mki.encrypt());
                return;
            }

            /* ==============================================================
             * OP: exchangeData — 클라이언트 데이터 교환
             * contentType 21/31 봉투로 세션 키를 교환하고,
             * contentType 0 데이터는 복호화 후 서버 키로 다시 암호화하여 반환.
             * decryptedType=server 이면 여러 메시지를 복호화하여 보관.
             * ============================================================== */
            if (op.compareToIgnoreCase("exchangeData") == 0) {
                // encryptedData is base64 whose decoded text is either a single envelope or
                // "messages&decryptedType=server"; the token carries the session from
                // setSessionKey or from an earlier exchange.
                final String strToken = req.getParameter("token");
                String strEncryptedData = req.getParameter("encryptedData");
                String[] encryptedDataArray = null;

                if (strEncryptedData != null) {
                    // Decoded as UTF-8 and split on "&": one part takes the envelope path below,
                    // while two or more parts take processMessages after the decryptedType check.
                    strEncryptedData = new String(KeyDeriver.fromBase64(strEncryptedData), "UTF-8");
                    encryptedDataArray = strEncryptedData.split("\\&");
                }

                // When callback is not null and data is present, only an empty token is rejected.
                // Otherwise, since && binds tighter than ||, the second test rejects missing data,
                // or a null token when the split did not give exactly two parts; both cases answer
                // code 200.
                if (this.callback != null && encryptedDataArray != null) {
                    if (strToken == null || strToken.length() == 0) {
                        this.Codes.add(0, 200);
                        this.buildResponseBytes(null, this.callback,
                                this.Codes.get(0),
                                "session keyInfoToken challege is null, need client page reload", "");
                        return;
                    }
                } else if (encryptedDataArray == null || strToken == null && encryptedDataArray.length != 2) {
                    this.Codes.add(0, 200);
                    this.buildResponseBytes(null, this.callback, this.Codes.get(0),
                            "session keyinfo challege is null, need client page reload", "");
                    return;
                } else {
                    mki.decrypt(strToken);
                }

                // The second part must be exactly "decryptedType=server"; anything else answers
                // code 201 before any message is decrypted.
                if (encryptedDataArray.length >= 2) {
                    String[] field = encryptedDataArray[1].split("=");
                    if (field[0].compareTo("decryptedType") != 0 ||
                        field[1].compareTo("server") != 0) {
                        this.Codes.add(0, 201);
                        this.buildResponseBytes(null, this.callback, this.Codes.get(0), "decryptedType is not defined", "");
                        return;
                    }
                }

                // Loads the session from the token for both paths below; the multi-message path
                // then returns with its results in the lists and no token reply.
                mki.decrypt(strToken);

                if (encryptedDataArray.length >= 2) {
                    this.processMessages(mki, encryptedDataArray[0]);
                    return;
                }

                /* === 클라이언트 인코딩된 봉투 처리 === */
                final EnvelopeBase eb = new EnvelopeBase(strEncryptedData);
                // Read from the envelope before a decryptor is chosen: 0x15 and 0x1f go to
                // EnvelopeDecryptor for key setup, 0x00 is data under the session keys, and any
                // other type answers code 230.
                final byte contentType = eb.getContentType();

                LogManager.logger.debug(this, String.format("[%s] encryptedData\n%s", Thread.currentThread().getName(), strEncryptedData));
                LogManager.logger.debug(this, String.format("[%s] contenType = %d(0x%02X)", Thread.currentThread().getName(), contentType, contentType));

                if (contentType != 0x00) {
                    switch (contentType) {
                        case 0x15:
                        case 0x1f: {
                            // Decrypts the key-exchange envelope into "key=value$..." text that
                            // must carry the token's challenge and an algo field; a replay failure
                            // answers 220 with checkReplay's JSON nested.
                            final EnvelopeDecryptor envlp = new EnvelopeDecryptor(strEncryptedData);

                            final String decryptedData = new String(envlp.decryptEnvelope(), "UTF-8");

                            LogManager.logger.debug(this,
                                    "[" + Thread.currentThread().getName() + "] " + "원본 메시지\n" +
                                    HexDump.hexDump(decryptedData.getBytes(), 0L, decryptedData.getBytes().length));

                            final Hashtable<String, String> kvs = parseParams(decryptedData);
                            try {
                                checkReplay(mki, kvs);
                            }
                            catch (KeyboardException e) {
                                this.Codes.add(0, 220);
                                this.buildResponseBytes(null, this.callback, this.Codes.get(0), e.getMessage(), "");
                                return;
                            }

                            if (kvs.get("algo") != null && !kvs.get("algo").equals("")) {
                                // The algorithm is compared upper-cased, so "seed/cbc" is accepted
                                // and stored as "SEED/CBC"; a missing or empty value answers 221
                                // and an unlisted one 222.
                                if (kvs.get("algo").toUpperCase().equals("NEAT/CBC") ||
                                    kvs.get("algo").toUpperCase().equals("SEED/CBC") ||
                                    kvs.get("algo").toUpperCase().equals("ARIA/CBC")) {

                                    final KeyDeriver kd = new KeyDeriver();
                                    // The session key, IV and client random all come from the
                                    // decrypted envelope; KeyDeriver derives separate client-write
                                    // and server-write key and IV pairs from them.
                                    kd.init(envlp.sessionKey, envlp.sessionIv, envlp.getClientRandom());

                                    final MagicKeyInfo cki = kd.deriveKeyInfo();

                                    // Copies the derived keys into the session loaded from the
                                    // token, leaving its challenge as it was, and refreshes the
                                    // timestamp, so the reply token carries both the original
                                    // challenge and the new keys.
                                    mki.setAlgorithm(kvs.get("algo").toUpperCase());
                                    mki.setClientWriteKey(cki.clientWriteKey);
                                    mki.setClientWriteIv(cki.clientWriteIv);
                                    mki.setServerWriteKey(cki.serverWriteKey);
                                    mki.setServerWriteIv(cki.serverWriteIv);
                                    mki.timestamp = System.currentTimeMillis();

                                    // The code here is still the seeded 0, so a successful key
                                    // exchange reports 0 with message "success".
                                    this.buildResponseBytes(null, this.callback, this.Codes.get(0), "success", mki.encrypt());
                                }
                                else {
                                    this.Codes.add(0, 222);
                                    this.buildResponseBytes(null, this.callback, this.Codes.get(0), "not supported algorithm", "");
                                    return;
                                }
                            }
                            else {
                                this.Codes.add(0, 221);
                                this.buildResponseBytes(null, this.callback, this.Codes.get(0), "not found algorithm", "");
                                return;
                            }

                            return;
                        }
                        default: {
                            this.Codes.add(0, 230);
                            this.buildResponseBytes(null, this.callback, this.Codes.get(0), "Invalid contentType", "");
                            return;
                        }
                    }
                }
                else {
                    // Data path: the message is decrypted with the client write key and IV from
                    // the token, so a key exchange must have stored them first.
                    final KeyNameSource kns = new KeyNameSource(strEncryptedData);
                    kns.setCipher(mki.algorithm, mki.clientWriteKey, mki.clientWriteIv);

                    final String decryptedData = new String(kns.decryptMessage(), "UTF-8");

                    LogManager.logger.debug(this,
                            "[" + Thread.currentThread().getName() + "] " + "원본 메시지\n" +
                            HexDump.hexDump(decryptedData.getBytes(), 0L, decryptedData.getBytes().length));

                    final Hashtable<String, String> kvs = parseParams(decryptedData);

                    String decryptedPassword = null;
                    try {
                        // The replay check and the decryption of the data field share one catch,
                        // so either failure answers code 210.
                        checkReplay(mki, kvs);
                        decryptedPassword = kns.decryptData(kvs.get("data"));
                    }
                    catch (KeyboardException ke) {
                        this.Codes.add(0, 210);
                        this.buildResponseBytes(null, this.callback, this.Codes.get(0), ke.getMessage(), "");
                        return;
                    }

                    // The refreshed timestamp is carried into the reply token on every successful
                    // data exchange.
                    mki.timestamp = System.currentTimeMillis();

                    // Rekeys the same KeyNameSource with the server write pair. This must come
                    // after decryptData, which used the client pair, and the value goes back to
                    // the client re-encrypted rather than in clear.
                    kns.setCipher(mki.algorithm, mki.serverWriteKey, mki.serverWriteIv);

                    final String plain = kns.encryptData(decryptedPassword);

                    // No return follows; control reaches the getSecureKeyboard test, which cannot
                    // match because op already matched exchangeData.
                    this.buildResponseBytes(null, this.callback, this.Codes.get(0), plain, mki.encrypt());
                }
            }

            /* ==============================================================
             * OP: getSecureKeyboard — 가상 키보드 이미지 생성
             * 셔플된 키패드 이미지를 Base64 PNG로 반환.
             * 각 키에는 암호화된 키 이름(keyname)도 포함.
             * ============================================================== */
            if (op.compareToIgnoreCase("getSecureKeyboard") == 0) {
                // Builds keypad images for the session; x and y fall back to 11 and 33 when
                // missing or not numeric.
                final KeypadImageGenerator kig = new KeypadImageGenerator();
                String strToken = "";
                String strJson = "";
                String type = "";
                String func = "";
                int x = 11;
                int y = 33;

                strToken = req.getParameter("token");

                // With a callback, an empty token answers code 300; when callback is null the
                // token is decrypted even if empty.
                if (this.callback != null && (strToken == null || strToken.length() == 0)) {
                    this.Codes.add(0, 300);
                    this.buildResponseBytes(null, this.callback, this.Codes.get(0),
                            "session keyInfoToken challege is null, need client page reload", "");
                    return;
                }
                else {
                    mki.decrypt(strToken);
                }

                Hashtable<String, String> requestParams = null;
                try {
                    // The challenge must arrive as a plain request parameter for checkReplay, and
                    // a mismatch answers 302 with its JSON nested.
                    requestParams = collectParams(req);
                }
                catch (KeyboardException ke) {
                    this.Codes.add(0, 301);
                    this.buildResponseBytes(null, this.callback, this.Codes.get(0), "Invalid request parameter", "");
                    return;
                }

                try {
                    checkReplay(mki, requestParams);
                }
                catch (KeyboardException e) {
                    this.Codes.add(0, 302);
                    this.buildResponseBytes(null, this.callback, this.Codes.get(0), e.getMessage(), "");
                    return;
                }

                // Parsing stops at the first failure and the catch ignores it, so x can be parsed
                // while y keeps 33; type and func are read first and stay null only when absent.
                try {
                    type = requestParams.get("type");
                    func = requestParams.get("func");
                    x = Integer.parseInt(requestParams.get("x"));
                    y = Integer.parseInt(requestParams.get("y"));
                }
                catch (Exception e) {

                }

                if (type == null || func == null) {
                    this.Codes.add(0, 303);
                    this.buildResponseBytes(null, this.callback, this.Codes.get(0), "Invalid request parameter (null)", "");
                    return;
                }

                /* === table 타입: 전체 키패드 테이블 생성 === */
                if (func.compareToIgnoreCase("table") == 0) {
                    // "table" reshuffles the layout: key positions are reset and digits and
                    // symbols shuffled inside mki, so the layout travels in the reply token, and
                    // later image requests for this session read it from there. The generated
                    // keypad script is hex-encoded before it goes into the reply.
                    final KeyNameSource kns = new KeyNameSource();

                    try {
                        mki.initKeyPositions();
                        mki.shuffleDigits();
                        mki.shuffleSymbols();

                        mki.timestamp = System.currentTimeMillis();

                        kig.blankSlots  = mki.keyPositions;
                        kig.digitSlots = mki.digitOrder;

                        kns.setCipher(mki.algorithm, mki.clientWriteKey, mki.clientWriteIv);

                        this.buildResponseBytes(null, this.callback, this.Codes.get(0),
                                HexDump.bytesToHex(kig.generateKeypadScript(x, y, kns).getBytes()),
                                mki.encrypt());
                    }
                    catch (KeyboardException e) {
                        this.Codes.add(0, 310);
                        // Even on failure the reply carries a token, encrypted from mki as it
                        // stood when the failure happened.
                        this.buildResponseBytes(null, this.callback, this.Codes.get(0), "EncryptedData create fail", mki.encrypt());
                        return;
                    }
                }
                else {
                    // Image requests reuse the layout stored in the token by an earlier "table"
                    // request; nothing is shuffled on this path.
                    kig.blankSlots  = mki.keyPositions;
                    kig.digitSlots = mki.digitOrder;

                    // func may list several variants separated by "$"; the mobile QWERTY reads the
                    // first three as the lower, upper and other image sets.
                    final String[] featureSets = func.split("\\$");

                    String strResult = "";

                    try {
                        // For "qwerty" and "number", "normal" and "shift" render whole keypads at
                        // x and y, and other entries are single images named and sized exactly
                        // like the initParam entries in setSessionKey.
                        if (type.compareToIgnoreCase("qwerty") == 0 || type.compareToIgnoreCase("number") == 0) {
                            /* === PC 키패드 png 리스트 생성 === */
                            for (final String funcValue : featureSets) {
                                if (funcValue.compareToIgnoreCase("normal") == 0 || funcValue.compareToIgnoreCase("shift") == 0) {
                                    final byte[] keypadImageBytes = kig.renderKeypadPng(type, funcValue, x, y);
                                    strResult += String.format("'%s':'data:image/png;base64,%s',",
                                            funcValue, KeyDeriver.toBase64(keypadImageBytes));
                                }
                                else {
                                    final String[] arrFuncValue = funcValue.split("\\.");
                                    final int[] WH = new int[2];
                                    final byte[] imageBytes = kig.getImageBytesWithSize(type, funcValue, WH);
                                    if (arrFuncValue.length == 2) {
                                        strResult += String.format("'%s':'data:image/%s;base64,%s',",
                                                arrFuncValue[0], arrFuncValue[1], KeyDeriver.toBase64(imageBytes));
                                        strResult += String.format("'%s_size':'[%d,%d]',",
                                                arrFuncValue[0], WH[0], WH[1]);
                                    }
                                    else {
                                        strResult += String.format("'%s':'data:image/png;base64,%s',",
                                                funcValue, KeyDeriver.toBase64(imageBytes));
                                        strResult += String.format("'%s_size':[%d,%d],",
                                                funcValue, WH[0], WH[1]);
                                    }
                                }
                            }
                        }
                        else if (type.compareToIgnoreCase("qwertyMobile") == 0) {
                            // Builds the mobile QWERTY key by key: four rows of 11 slots and a
                            // bottom row of 5, each slot numbered by cntIdx with an image and a
                            // keyname for the lower, upper and other layers. Blank slots have
                            // empty keynames, control keys send their plain names, and every
                            // encrypted keyname uses the same timestamp. featureSets needs at
                            // least three entries, or the index error is answered as code 320.
                            final KeyNameSource kns = new KeyNameSource();

                            int cntIdx = 0;
                            int keyNumber = 0;

                            final long timestamp = System.currentTimeMillis();

                            String strName = "";
                            String strEnData = "";
                            String strEnShiftData = "";
                            String strEnSpecialData = "";

                            kns.setCipher(mki.algorithm, mki.clientWriteKey, mki.clientWriteIv);

                            /* === 중복되지 않는 정수 값을 배열에서 2개 랜덤으로 뽑음 === */
                            int[] blankKeys = MagicKeyInfo.pickTwoBelowEleven(12);

                            String strOrgData = "1234567890";
                            String strShiftData = "1234567890";
                            String strSpecialData = "!@#$%^&*()";

                            // k walks the current row's characters and advances only on character
                            // keys, while keyNumber keeps counting across rows to name the images.
                            int k = 0;

                            for (int i = 0; i < 11; i++) {
                                String lowerImgData = "";
                                String upperImgData = "";
                                String otherImgData = "";

                                if (i == blankKeys[0]) {
                                    strEnData = "";
                                    strEnShiftData = "";
                                    strEnSpecialData = "";
                                    strName = "blank";

                                    lowerImgData = String.format("data:image/png;base64,%s", KeyDeriver.toBase64(kig.getKeypadImageBytes(type, "common", strName)));
                                    upperImgData = lowerImgData;
                                    otherImgData = lowerImgData;
                                }
                                else {
                                    // Image names run on across rows: 10 digits, 10 letters, 9
                                    // letters and 7 letters give names 00 to 35 when every row
                                    // gets its expected blanks.
                                    strName = String.format("%02d", keyNumber++);
                                    strEnData = kns.keyName(strOrgData.charAt(k), timestamp);
                                    strEnShiftData = kns.keyName(strShiftData.charAt(k), timestamp);
                                    strEnSpecialData = kns.keyName(strSpecialData.charAt(k), timestamp);

                                    lowerImgData = String.format("data:image/png;base64,%s", KeyDeriver.toBase64(kig.getKeypadImageBytes(type, featureSets[0], strName)));
                                    upperImgData = String.format("data:image/png;base64,%s", KeyDeriver.toBase64(kig.getKeypadImageBytes(type, featureSets[1], strName)));
                                    otherImgData = String.format("data:image/png;base64,%s", KeyDeriver.toBase64(kig.getKeypadImageBytes(type, featureSets[2], strName)));

                                    k++;
                                }

                                // Each slot adds one entry keyed by its two-digit index; the
                                // trailing comma stays because the count, close and result fields
                                // follow.
                                strResult += String.format("'%02d':{'lower':{'image':'%s', 'keyname':'%s'},'upper':{'image':'%s', 'keyname':'%s'},'other':{'image':'%s', 'keyname':'%s'}},",
                                        cntIdx, lowerImgData, strEnData, upperImgData, strEnShiftData, otherImgData, strEnSpecialData);

                                cntIdx++;
                            }

                            /* === 중복되지 않는 정수 값을 배열에서 2개 랜덤으로 뽑음 === */
                            blankKeys = MagicKeyInfo.pickTwoBelowEleven(12);

                            // Row 2 again has one blank among 11 slots for the ten letters.
                            strOrgData = "qwertyuiop";
                            strShiftData = "QWERTYUIOP";
                            strSpecialData = "`~-_=+[{]}";

                            k = 0;

                            for (int i = 0; i < 11; i++) {
                                String lowerImgData = "";
                                String upperImgData = "";
                                String otherImgData = "";

                                if (i == blankKeys[0]) {
                                    strEnData = "";
                                    strEnShiftData = "";
                                    strEnSpecialData = "";
                                    strName = "blank";

                                    lowerImgData = String.format("data:image/png;base64,%s", KeyDeriver.toBase64(kig.getKeypadImageBytes(type, "common", strName)));
                                    upperImgData = lowerImgData;
                                    otherImgData = lowerImgData;
                                }
                                else {
                                    strName = String.format("%02d", keyNumber++);
                                    strEnData = kns.keyName(strOrgData.charAt(k), timestamp);
                                    strEnShiftData = kns.keyName(strShiftData.charAt(k), timestamp);
                                    strEnSpecialData = kns.keyName(strSpecialData.charAt(k), timestamp);

                                    lowerImgData = String.format("data:image/png;base64,%s", KeyDeriver.toBase64(kig.getKeypadImageBytes(type, featureSets[0], strName)));
                                    upperImgData = String.format("data:image/png;base64,%s", KeyDeriver.toBase64(kig.getKeypadImageBytes(type, featureSets[1], strName)));
                                    otherImgData = String.format("data:image/png;base64,%s", KeyDeriver.toBase64(kig.getKeypadImageBytes(type, featureSets[2], strName)));

                                    k++;
                                }

                                strResult += String.format("'%02d':{'lower':{'image':'%s', 'keyname':'%s'},'upper':{'image':'%s', 'keyname':'%s'},'other':{'image':'%s', 'keyname':'%s'}},",
                                        cntIdx, lowerImgData, strEnData, upperImgData, strEnShiftData, otherImgData, strEnSpecialData);

                                cntIdx++;
                            }

                            /* === 중복되지 않는 정수 값을 배열에서 2개 랜덤으로 뽑음 === */
                            blankKeys = MagicKeyInfo.pickTwoBelowEleven(12);

                            // Row 3 has only nine letters, so both picked values become blank
                            // slots: 9 letters plus 2 blanks fill 11 slots when the two values
                            // differ.
                            strOrgData = "asdfghjkl";
                            strShiftData = "ASDFGHJKL";
                            strSpecialData = "!@#;:'\"\\|";

                            k = 0;

                            for (int i = 0; i < 11; i++) {
                                String lowerImgData = "";
                                String upperImgData = "";
                                String otherImgData = "";

                                if (i == blankKeys[0] || i == blankKeys[1]) {
                                    strEnData = "";
                                    strEnShiftData = "";
                                    strEnSpecialData = "";
                                    strName = "blank";

                                    lowerImgData = String.format("data:image/png;base64,%s", KeyDeriver.toBase64(kig.getKeypadImageBytes(type, "common", strName)));
                                    upperImgData = lowerImgData;
                                    otherImgData = lowerImgData;
                                }
                                else {
                                    strName = String.format("%02d", keyNumber++);
                                    strEnData = kns.keyName(strOrgData.charAt(k), timestamp);
                                    strEnShiftData = kns.keyName(strShiftData.charAt(k), timestamp);
                                    strEnSpecialData = kns.keyName(strSpecialData.charAt(k), timestamp);

                                    lowerImgData = String.format("data:image/png;base64,%s", KeyDeriver.toBase64(kig.getKeypadImageBytes(type, featureSets[0], strName)));
                                    upperImgData = String.format("data:image/png;base64,%s", KeyDeriver.toBase64(kig.getKeypadImageBytes(type, featureSets[1], strName)));
                                    otherImgData = String.format("data:image/png;base64,%s", KeyDeriver.toBase64(kig.getKeypadImageBytes(type, featureSets[2], strName)));

                                    k++;
                                }

                                strResult += String.format("'%02d':{'lower':{'image':'%s', 'keyname':'%s'},'upper':{'image':'%s', 'keyname':'%s'},'other':{'image':'%s', 'keyname':'%s'}},",
                                        cntIdx, lowerImgData, strEnData, upperImgData, strEnShiftData, otherImgData, strEnSpecialData);

                                cntIdx++;
                            }

                            /* === 중복되지 않는 정수 값을 배열에서 2개 랜덤으로 뽑음 === */
                            blankKeys = MagicKeyInfo.pickTwoBelowEleven(0, 10);

                            // Row 4 fixes shift at slot 0 and backspace at slot 10; with two
                            // distinct blanks among slots 1 to 9, seven slots remain for the seven
                            // letters.
                            strOrgData = "zxcvbnm";
                            strShiftData = "ZXCVBNM";
                            strSpecialData = "#,<.>/?";

                            k = 0;

                            for (int i = 0; i < 11; i++) {
                                String lowerImgData = "";
                                String upperImgData = "";
                                String otherImgData = "";

                                // Slot 0 is tested first, so it stays shift even if a picked value
                                // is 0, while slot 10 is tested after the blanks, so a picked
                                // value of 10 would show a blank there instead of backspace.
                                if (i == 0) {
                                    strEnData = "shift";
                                    strEnShiftData = "shift";
                                    strEnSpecialData = "shift";
                                    strName = "shift";

                                    lowerImgData = String.format("data:image/png;base64,%s", KeyDeriver.toBase64(kig.getKeypadImageBytes(type, "common", strName)));
                                    upperImgData = lowerImgData;
                                    otherImgData = lowerImgData;
                                }
                                else if (i == blankKeys[0] || i == blankKeys[1]) {
                                    strEnData = "";
                                    strEnShiftData = "";
                                    strEnSpecialData = "";
                                    strName = "blank";

                                    lowerImgData = String.format("data:image/png;base64,%s", KeyDeriver.toBase64(kig.getKeypadImageBytes(type, "common", strName)));
                                    upperImgData = lowerImgData;
                                    otherImgData = lowerImgData;
                                }
                                else if (i == 10) {
                                    strEnData = "backspace";
                                    strEnShiftData = "backspace";
                                    strEnSpecialData = "backspace";
                                    strName = "del";

                                    lowerImgData = String.format("data:image/png;base64,%s", KeyDeriver.toBase64(kig.getKeypadImageBytes(type, "common", strName)));
                                    upperImgData = lowerImgData;
                                    otherImgData = lowerImgData;
                                }
                                else {
                                    strName = String.format("%02d", keyNumber++);
                                    strEnData = kns.keyName(strOrgData.charAt(k), timestamp);
                                    strEnShiftData = kns.keyName(strShiftData.charAt(k), timestamp);
                                    strEnSpecialData = kns.keyName(strSpecialData.charAt(k), timestamp);

                                    lowerImgData = String.format("data:image/png;base64,%s", KeyDeriver.toBase64(kig.getKeypadImageBytes(type, featureSets[0], strName)));
                                    upperImgData = String.format("data:image/png;base64,%s", KeyDeriver.toBase64(kig.getKeypadImageBytes(type, featureSets[1], strName)));
                                    otherImgData = String.format("data:image/png;base64,%s", KeyDeriver.toBase64(kig.getKeypadImageBytes(type, featureSets[2], strName)));

                                    k++;
                                }

                                strResult += String.format("'%02d':{'lower':{'image':'%s', 'keyname':'%s'},'upper':{'image':'%s', 'keyname':'%s'},'other':{'image':'%s', 'keyname':'%s'}},",
                                        cntIdx, lowerImgData, strEnData, upperImgData, strEnShiftData, otherImgData, strEnSpecialData);

                                cntIdx++;
                            }

                            strOrgData = " ";
                            strShiftData = " ";
                            strSpecialData = " ";

                            k = 0;

                            // Bottom row of five: refresh, clear, special, space and enter. Only
                            // space gets an encrypted keyname, from the character " "; the others
                            // send their names as plain text.
                            for (int i = 0; i < 5; i++) {
                                if (i == 0) {
                                    strName = "refresh";
                                    strEnData = "refresh";
                                    strEnShiftData = "refresh";
                                    strEnSpecialData = "refresh";
                                }
                                else if (i == 1) {
                                    strName = "clear";
                                    strEnData = "clear";
                                    strEnShiftData = "clear";
                                    strEnSpecialData = "clear";
                                }
                                else if (i == 2) {
                                    strName = "special";
                                    strEnData = "special";
                                    strEnShiftData = "special";
                                    strEnSpecialData = "special";
                                }
                                else if (i == 3) {
                                    strName = "space";
                                    strEnData = kns.keyName(strOrgData.charAt(k), timestamp);
                                    strEnShiftData = kns.keyName(strShiftData.charAt(k), timestamp);
                                    strEnSpecialData = kns.keyName(strSpecialData.charAt(k), timestamp);
                                    k++;
                                }
                                else if (i == 4) {
                                    strName = "enter";
                                    strEnData = "enter";
                                    strEnShiftData = "enter";
                                    strEnSpecialData = "enter";
                                }

                                String lowerImgData = "";
                                String upperImgData = "";
                                String otherImgData = "";

                                if (i != 2) {
                                    lowerImgData = String.format("data:image/png;base64,%s", KeyDeriver.toBase64(kig.getKeypadImageBytes(type, "common", strName)));
                                    upperImgData = lowerImgData;
                                    otherImgData = lowerImgData;
                                }
                                else {
                                    // The special key shows special1 on the lower and upper layers
                                    // and special2 on the other layer.
                                    lowerImgData = String.format("data:image/png;base64,%s", KeyDeriver.toBase64(kig.getKeypadImageBytes(type, "common", "special1")));
                                    upperImgData = lowerImgData;
                                    otherImgData = String.format("data:image/png;base64,%s", KeyDeriver.toBase64(kig.getKeypadImageBytes(type, "common", "special2")));
                                }

                                strResult += String.format("'%02d':{'lower':{'image':'%s', 'keyname':'%s'},'upper':{'image':'%s', 'keyname':'%s'},'other':{'image':'%s', 'keyname':'%s'}},",
                                        cntIdx, lowerImgData, strEnData, upperImgData, strEnShiftData, otherImgData, strEnSpecialData);

                                cntIdx++;
                            }

                            // count is the last slot index, not the total: 44 row slots plus 5
                            // give cntIdx 49 and count 48. The close key is a separate entry
                            // outside the numbered slots.
                            strResult += String.format("'count':%d,", cntIdx - 1);
                            strName = "close";
                            strEnData = "close";

                            final String closeImgData = String.format("data:image/png;base64,%s", KeyDeriver.toBase64(kig.getKeypadImageBytes(type, "common", strName)));
                            strResult += String.format("'%s':{'image':'%s', 'keyname':'%s'},", strName, closeImgData, strEnData);
                        }
                        else if (type.compareToIgnoreCase("numberMobile") == 0) {
                            // numberMobile follows mki.symbolOrder from the token, so the shuffle
                            // from a "table" request decides key positions. Values 10 and 11 are
                            // blanks; any other value names image "%02d", and its keyname encrypts
                            // the first character of its decimal text, so 7 gives image "07" and
                            // the encrypted '7'.
                            final KeyNameSource kns = new KeyNameSource();

                            int cntIdx = 0;
                            final int[] order = mki.symbolOrder;
                            final long timestamp = System.currentTimeMillis();

                            kns.setCipher(mki.algorithm, mki.clientWriteKey, mki.clientWriteIv);

                            for (int j = 0; j < order.length; j++) {
                                String strEnData = "";
                                String strName = "";

                                if (order[j] == 10 || order[j] == 11) {
                                    strName = "blank";
                                    strEnData = "";
                                }
                                else {
                                    strName = String.format("%02d", order[j]);
                                    strEnData = kns.keyName(Integer.toString(order[j]).charAt(0), timestamp);
                                }

                                // Key images use the whole func string as their set, unlike the
                                // mobile QWERTY, which splits it; only close below uses "common".
                                final String imgData = String.format("data:image/png;base64,%s", KeyDeriver.toBase64(kig.getKeypadImageBytes(type, func, strName)));
                                strResult += String.format("'%02d':{'lower':{'image':'%s', 'keyname':'%s'}},",
                                        cntIdx, imgData, strEnData);
                                cntIdx++;
                            }

                            String strName = "";
                            String strEnData = "";

                            // Refresh, backspace and enter follow the shuffled keys with plain
                            // keynames; with a twelve-entry order the keys take indexes 00 to 14
                            // and count is 14.
                            strName = "refresh";
                            strEnData = "refresh";
                            final String refreshImgData = String.format("data:image/png;base64,%s", KeyDeriver.toBase64(kig.getKeypadImageBytes(type, func, strName)));
                            strResult += String.format("'%02d':{'lower':{'image':'%s', 'keyname':'%s'}},",
                                    cntIdx, refreshImgData, strEnData);
                            cntIdx++;

                            strName = "del";
                            strEnData = "backspace";
                            final String delImgData = String.format("data:image/png;base64,%s", KeyDeriver.toBase64(kig.getKeypadImageBytes(type, func, strName)));
                            strResult += String.format("'%02d':{'lower':{'image':'%s', 'keyname':'%s'}},",
                                    cntIdx, delImgData, strEnData);
                            cntIdx++;

                            strName = "enter";
                            strEnData = "enter";
                            final String enterImgData = String.format("data:image/png;base64,%s", KeyDeriver.toBase64(kig.getKeypadImageBytes(type, func, strName)));
                            strResult += String.format("'%02d':{'lower':{'image':'%s', 'keyname':'%s'}},",
                                    cntIdx, enterImgData, strEnData);
                            cntIdx++;

                            strResult += String.format("'count':%d,", cntIdx - 1);
                            strName = "close";
                            strEnData = "close";

                            final String closeImgData = String.format("data:image/png;base64,%s", KeyDeriver.toBase64(kig.getKeypadImageBytes(type, "common", strName)));
                            strResult += String.format("'%s':{'image':'%s', 'keyname':'%s'},", strName, closeImgData, strEnData);
                        }
                        // Always appended, so an unrecognised type still answers
                        // {"result":"success"} with a token; the braces make strJson start with
                        // "{", so it is embedded as an object.
                        strResult += String.format("'result':'success'");
                        strJson = String.format("{%s}", strResult);
                    }
                    catch (Exception e3) {
                        // Any failure while building the images, an index error on featureSets
                        // included, answers code 320 with the exception's message.
                        this.Codes.add(0, 320);
                        this.buildResponseBytes(null, this.callback, this.Codes.get(0), e3.getMessage(), "");
                        return;
                    }

                    // On this path no mki field is assigned, so the reply token carries the
                    // session as it was loaded from the request.
                    this.buildResponseBytes(null, this.callback, this.Codes.get(0), strJson, mki.encrypt());
                }
            }
        }
        catch (Throwable t) {
            // Rethrows everything not answered above, checked exceptions included, without
            // wrapping, so the caller receives, for example, the referer rejection with its reply
            // text as the message.
            throw sneakyThrow(t);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, and the cast is erased at runtime, so
        // the original throwable is thrown unchanged; the declared return type only lets callers
        // write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
