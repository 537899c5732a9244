/*
 * Serves a browser-side secure keyboard over HTTP, choosing the work by the "op" request
 * parameter: setSessionKey issues a challenge and the server certificate, exchangeData either sets
 * up session keys from an envelope or decrypts and re-encrypts data, and getSecureKeyboard returns
 * keypad images and key names. The servlet keeps no per-session map; each request builds a fresh
 * MagicKeyInfo, restores it with decrypt() from the client's "token" parameter, and every
 * successful reply carries a new token from encrypt(). init must run first, loading configuration
 * once per process and installing the crypto provider. doGet is synchronized because it builds
 * each reply in the instance fields codes, messages and callback, which writeResponse and the
 * getCode and getMessage accessors also read. Replies are JSON, wrapped as a JSONP call when the
 * request named a valid callback function.
 */
package com.soltato.securekeyboard.servlet;

import com.common.util.ConfigLoader;
import com.common.util.Logging;
import com.soltato.JCAOSProvider;
import com.soltato.securekeyboard.EnvelopeBase;
import com.soltato.securekeyboard.EnvelopeDecryptor;
import com.soltato.securekeyboard.KeyDeriver;
import com.soltato.securekeyboard.KeyNameSource;
import com.soltato.securekeyboard.KeyboardConfig;
import com.soltato.securekeyboard.KeyboardException;
import com.soltato.securekeyboard.KeypadImageGenerator;
import com.soltato.securekeyboard.MagicKeyInfo;
import com.soltato.securekeyboard.util.HexDump;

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
import java.util.Objects;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MagicVKeyboardServlet extends HttpServlet {

    private int lastCode = 0;

    /**
     * JSONP function name for the current request, set at the start of doGet. A null or empty
     * value means the reply is plain JSON. getMessage(int, String) also reads it, so between
     * requests it still holds the last request's value.
     */
    private String callback = "";

    /**
     * Result codes of the current request. doGet seeds the list with 0 for success, and each
     * failure inserts its code at index 0 with add(0, ...), so index 0 is always the latest code.
     * For example, a request with no "op" leaves [100, 0].
     */
    private ArrayList<Integer> codes = new ArrayList<Integer>();

    /**
     * Every reply text that writeResponse built during the current request, in order. doGet clears
     * it at the start of each request.
     */
    private ArrayList<String> messages = new ArrayList<String>();

    /**
     * Allowed Referer hosts, each written as "host" or "host:port" and filled by addValidReferer.
     * While the list is empty, doGet does no Referer check at all.
     */
    private ArrayList<String> validReferers = new ArrayList<String>();

    public MagicVKeyboardServlet() {
        super();

    }

    /**
     * Loads configuration and installs the provider only while ConfigLoader.getLoadTime() is 0, so
     * setup runs once per process and later init calls do nothing. Any failure is rethrown
     * unchanged, and the container then treats the servlet as failed to start.
     */
    public void init(ServletConfig servletConfig) {
        String configFilePath = "";
        String realWebAppPath = "";

        if (ConfigLoader.getLoadTime() == 0L) {
            configFilePath = servletConfig.getInitParameter("configFilePath");
        }

        try {
            if (ConfigLoader.getLoadTime() == 0L) {
                // Takes the code location of the jar or classes directory that holds JCAOSProvider
                // and cuts the path just before "WEB-INF/" to get the web app root. For example,
                // "/srv/app/WEB-INF/lib/k.jar" becomes "/srv/app/". A path without WEB-INF is used
                // as it is.
                URL jarRoot = JCAOSProvider.class.getProtectionDomain().getCodeSource().getLocation();
                realWebAppPath = jarRoot.getPath();
                if (realWebAppPath.indexOf("WEB-INF") >= 0) {
                    realWebAppPath = realWebAppPath.substring(0, realWebAppPath.indexOf("WEB-INF/"));
                }

                // Compares the first 8 characters with "/WEB-INF" while ignoring case. A value
                // such as "/web-inf/keyboard.conf" is therefore resolved against the web root
                // found above, and any other value is read as a plain file path. If the init
                // parameter is missing, configFilePath is null, this call throws, and the outer
                // catch rethrows.
                if (configFilePath.regionMatches(true, 0, "/WEB-INF", 0, 8)) {
                    ConfigLoader.loadFromWebRoot(realWebAppPath, configFilePath);
                } else {
                    ConfigLoader.loadFromFile(configFilePath);
                }

                // Called only for its effect, and its result is discarded. It has to run after the
                // configuration load above and before KeyboardConfig.getLicense() is read below.
                KeyboardConfig.getInstance();

                try {
                    // Looks up the Environment class and its setLicensePath method by name at run
                    // time, so the servlet still starts when that class is not on the classpath.
                    // Every failure here, including one thrown inside setLicensePath, is
                    // swallowed. Passing the Class object as the receiver works only because the
                    // reflective call is used on a static method, where the receiver is ignored.
                    Class jcaosEnvironment = Class.forName("com.soltato.jcaos.Environment");
                    Method setLicensePath = jcaosEnvironment.getMethod("setLicensePath", String.class);
                    setLicensePath.invoke(jcaosEnvironment, new String(KeyboardConfig.getLicense()));
                } catch (InvocationTargetException ite) {
                    // just ignore !!
                } catch (Exception e) {
                    // just ignore !!
                }

                // Installed only after the configuration and license steps above have run.
                JCAOSProvider.installProvider(false);

                Logging.logger.log(this, String.format("[%s] Servlet InitParameter", Thread.currentThread().getName()));
                Logging.logger.log(this, String.format("[%s] configFilePath = %s", Thread.currentThread().getName(), configFilePath));
                
                // Runs last, after the provider is installed and the settings are logged, so
                // everything before it has finished when it is called.
                ConfigLoader.finishInit();
            }

        } catch (Exception e) {
            // no settings or provider: the servlet can't serve
            throw sneakyThrow(e);
        }
    }

    public void destroy() {
    }

    /**
     * Turns "$"-separated "key=value" text into a table. Each token is split on "=", and only
     * tokens with exactly two parts are kept. "challenge=ab$data=xy$junk" gives {challenge=ab,
     * data=xy}. "k=v=w" is dropped, and "k=" is also dropped because split removes trailing empty
     * strings, leaving one part. For a repeated key the later token wins. Empty input returns an
     * empty table. A null input throws, and that error is wrapped in a KeyboardException like any
     * other.
     */
    private static Hashtable<String, String> parseKeyValues(String srcString) throws KeyboardException {
        Hashtable<String, String> result = new Hashtable<String, String>();

        try {
            if (!srcString.equals("")) {
                StringTokenizer st = new StringTokenizer(srcString, "$");

                while (st.hasMoreElements()) {
                    String nextToken = (String) st.nextElement();
                    String[] splitToken = nextToken.split("=");
                    if (splitToken.length == 2) {
                        result.put(splitToken[0], splitToken[1]);
                    }
                }
            }
        } catch (Exception e) {
            throw new KeyboardException(e);
        }

        return result;
    }

    /**
     * Copies each request parameter into a Hashtable, keeping one value per name. The HashMap is
     * filled first and then copied over with putAll, so the result has no particular order. Any
     * exception, such as a null value that Hashtable rejects, comes back as a KeyboardException.
     */
    private static Hashtable<String, String> collectRequestParams(HttpServletRequest request) throws KeyboardException {
        Hashtable<String, String> result = new Hashtable<String, String>();
        HashMap<String, String> sortedParam = new HashMap<String, String>();

        try {
            Enumeration e = request.getParameterNames();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                // When a name is repeated, the first of its values is taken. In the other branch
                // getParameter also returns the first value, so both branches give the same result
                // for every name.
                if (request.getParameterValues(key).length > 1) {
                    sortedParam.put(key, request.getParameterValues(key)[0]);
                } else {
                    sortedParam.put(key, request.getParameter(key));
                }
            }

            result.putAll(sortedParam);
        } catch (Exception e) {
            throw new KeyboardException(e);
        }

        return result;
    }

    /**
     * Runs four checks in a fixed order and stops at the first failure with a JSON error string:
     * the token's challenge is missing (2000), the request's challenge is missing (2001), the two
     * challenges differ (2002), or the session has expired by MagicKeyInfo.isExpired (2003).
     * Callers hand ke.getMessage() to writeResponse, which nests it as an object because it starts
     * with "{". The returned empty string is never used by callers, so success simply means no
     * exception was thrown.
     */
    private static String checkReplay(MagicKeyInfo magicKeyInfo, Hashtable<String, String> reqParam) throws KeyboardException {
        String result = "";

        if (magicKeyInfo.equals("") || magicKeyInfo.challenge == null || magicKeyInfo.challenge.equals("")) {
            // Single quotes are swapped for double quotes after formatting, which turns the
            // template into valid JSON: {"code": 2000, "message": "..."}.
            String errMsg = String.format("{'code': %d, 'message': '%s'}", 2000, "Replay check -> challenge is null or empty : client challenge").replace("'", "\"");
            throw new KeyboardException(errMsg);
        }

        if (reqParam.size() == 0 || reqParam.get("challenge") == null || reqParam.get("challenge").equals("")) {
            String errMsg = String.format("{'code': %d, 'message': '%s'}", 2001, "Replay check -> challenge is null or empty : client challenge").replace("'", "\"");
            throw new KeyboardException(errMsg);
        }

        // Compared exactly, with case mattering. The request must send back the same challenge
        // that setSessionKey put into the token.
        if (!magicKeyInfo.challenge.equals(reqParam.get("challenge"))) {
            String errMsg = String.format("{'code': %d, 'message': '%s'}", 2002, "Replay attack..").replace("'", "\"");
            throw new KeyboardException(errMsg);
        }

        // The expiry check comes last, so a wrong challenge is always reported as 2002 even when
        // the session has also expired.
        if (magicKeyInfo.isExpired()) {
            String errMsg = String.format("{'code': %d, 'message': '%s'}", 2003, "Replay attack.. (timeout)").replace("'", "\"");
            throw new KeyboardException(errMsg);
        }

        return result;
    }

    /**
     * Builds one of four reply shapes, JSON or JSONP and nested or quoted message, records the
     * text in messages, and writes it to the response when one is given. A message starting with
     * "{" is nested as raw JSON, and any other message is quoted. Every single quote, including
     * any inside the message or token, becomes a double quote. For example, callback "cb", code 0,
     * message "success" and token "T" give cb({"code":0, "message":"success", "token":"T"}). A
     * null message turns into the quoted text "null" through String.valueOf.
     */
    private byte[] writeResponse(HttpServletResponse response, String jsonpCallback, int statusCode, String message, String keyInfoToken) {
        byte[] responseData;
        ByteArrayOutputStream bao = new ByteArrayOutputStream();

        if (jsonpCallback != null && jsonpCallback.length() > 0) {
            if (String.valueOf(message).startsWith("{")) {
                responseData = String.format("%s({'code':%d, 'message':%s, 'token':'%s'})",
                        jsonpCallback, statusCode, message, keyInfoToken).replace("'", "\"").getBytes();
            } else {
                responseData = String.format("%s({'code':%d, 'message':'%s', 'token':'%s'})",
                        jsonpCallback, statusCode, message, keyInfoToken).replace("'", "\"").getBytes();
            }
        } else {
            if (String.valueOf(message).startsWith("{")) {
                responseData = String.format("{'code': %d, 'message':%s, 'token':'%s'}", statusCode, message, keyInfoToken).replace("'", "\"").getBytes();
            } else {
                responseData = String.format("{'code': %d, 'message':'%s', 'token':'%s'}", statusCode, message, keyInfoToken).replace("'", "\"").getBytes();
            }
        }

        // The reply is added to messages before it is sent. If writing to the response stream
        // fails, an extra "" entry is added after the real text rather than in its place.
        try {
            bao.write(responseData);
            messages.add(bao.toString());

            // A null response only records the text in messages. The bytes are returned in both
            // cases.
            if (response != null) {
                response.getOutputStream().write(responseData);
            }

        } catch (IOException ie) {
            messages.add("");
        }

        return responseData;
    }

    /**
     * getCode : get last result code
     *
     * @return int : Error Code return
     */
    public int getCode() {
        // Reads the latest code, which is always at index 0. Before the first request the list is
        // empty and get(0) throws IndexOutOfBoundsException, whereas getCode(int) returns -1 in
        // that case.
        return (codes.get(0));
    }

    /**
     * getCode : get request result code
     *
     * @param requestMessageSequence int : request sequence number
     * @return int : Error Code return
     */
    public int getCode(int requestMessageSequence) {
        // Returns -1 when no request has run and -2 when the index is past the end; a negative
        // index throws. Index 0 is the latest code, and higher indexes hold older ones, down to
        // the seeded 0.
        if (codes.size() == 0) {
            return (-1);
        } else if (requestMessageSequence >= codes.size()) {
            return (-2);
        } else {
            return (codes.get(requestMessageSequence));
        }
    }

    /**
     * getDataType
     *
     * @return int : always 0
     */
    public int getDataType() {
        return (0);
    }

    /**
     * getMessageSize
     *
     * @return int : return size of message List
     */
    public int getMessageSize() {
        return (messages.size());
    }

    /**
     * getMessage
     *
     * @return String : return first request result message
     */
    public String getMessage() {
        // Index 0 is the first reply written for the current request. Because every path in doGet
        // writes at most one reply, this is normally the whole reply. Before any request it
        // returns "".
        if (messages.size() == 0) {
            return ("");
        } else {
            return (messages.get(0));
        }
    }

    /**
     * getMessage
     *
     * @param requestMessageSequence int : request sequence number
     *
     * @return String : return request result message
     */
    public String getMessage(int requestMessageSequence) {
        // Both an empty list and an index past the end return "", so a caller cannot tell the two
        // cases apart. A negative index throws.
        if (messages.size() == 0) {
            return ("");
        } else if (requestMessageSequence >= messages.size()) {
            return ("");
        } else {
            return (messages.get(requestMessageSequence));
        }
    }

    /**
     * Builds an error reply in the same shape writeResponse uses, but with no token field. It is
     * wrapped in the callback from the most recent request, if that request had one. The
     * ByteArrayOutputStream only round-trips the bytes through the platform default charset, and
     * nothing is written to any response.
     */
    public String getMessage(int errorCode, String errorMessage) {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        byte[] ret;

        if (this.callback != null && this.callback.length() > 0) {
            ret = String.format("%s({'code': %d, 'message': '%s'})", this.callback, errorCode, errorMessage).replace("'", "\"").getBytes();
        } else {
            ret = String.format("{'code': %d, 'message': '%s'}", errorCode, errorMessage).replace("'", "\"").getBytes();
        }

        try {
            bao.write(ret);
        } catch (IOException ie) {
        }

        return (bao.toString());
    }

    public void addValidReferer(String validReferer) {
        if (validReferer.length() > 0) {
            this.validReferers.add(validReferer);
        }
    }

    // one request at a time: the answer is built in the fields codes, messages and callback
    protected synchronized void doGet(HttpServletRequest request,
            HttpServletResponse response) {
        try {
            // Resets the shared state for this request. The 0 put at index 0 stands for success
            // until a failure inserts its own code in front of it.
            this.codes.clear();
            this.messages.clear();
            this.codes.add(0);

            try {
                // Only names made of word characters, dollar signs and dots, and not starting with
                // a digit or dot, are kept as callbacks. "app.onKeys" passes, while "f(1)" or
                // "1cb" becomes "" and gets a plain JSON reply. A missing parameter leaves null,
                // which writeResponse handles the same as "".
                this.callback = request.getParameter("callback");
                if (this.callback != null && !this.callback.matches("[A-Za-z_$][\\w$.]*")) {
                    // not a function name: answered as plain JSON
                    this.callback = "";
                }
            } catch (Exception e) {
            }

            // Starts empty on every request. Each branch below fills it from a token or from fresh
            // values before using it.
            MagicKeyInfo magicKeyInfo = new MagicKeyInfo();

            if (this.validReferers.size() > 0) {
                String headerReferer = null;
                headerReferer = request.getHeader("referer");

                if (headerReferer == null) {
                    this.codes.add(0, -1);
                    this.writeResponse(response, this.callback, this.codes.get(0), "unknown referer", "");
                    return;
                } else {
                    // A Referer that is not a valid URL throws MalformedURLException here. The
                    // outer catch rethrows it, so the client gets a container error rather than a
                    // JSON reply.
                    URL reqUrl = new URL(headerReferer);
                    headerReferer = reqUrl.getHost();
                    int port = reqUrl.getPort();

                    if (port == -1) {
                        headerReferer = String.format("%s", headerReferer);
                    } else {
                        headerReferer = String.format("%s:%s", headerReferer, port);
                    }

                    boolean validReferer = false;

                    for (int i = 0; i < this.validReferers.size(); i++) {
                        if (this.validReferers.get(i).compareToIgnoreCase(headerReferer) == 0) {
                            validReferer = true;
                            break;
                        }
                    }

                    if (!validReferer) {
                        this.codes.add(0, -2);
                        this.writeResponse(response, this.callback, this.codes.get(0), "invalid referer", "");
                        return;
                    }
                }
            }

            String requestOperation;

            try {
                // requireNonNull turns a missing "op" into an exception so it can be reported as
                // code 100.
                requestOperation = Objects.requireNonNull(request.getParameter("op"));
            } catch (Exception e) {
                this.codes.add(0, 100);
                this.writeResponse(response, this.callback, this.codes.get(0), "Invalid request message (op)", "");
                return;
            }

            // Operation names ignore case. An unknown op matches no branch, so nothing is written
            // and codes stays [0].
            if (requestOperation.compareToIgnoreCase("setSessionKey") == 0) {
                String imageJson = "";
                // A new random challenge for each setSessionKey call, sent to the client in hex
                // form. Later requests must repeat it for checkReplay to pass.
                byte[] challengeBytes = new byte[20];
                SecureRandom random = new SecureRandom();
                random.nextBytes(challengeBytes);
                String initParam = "";
                String sessionTimeout = null;
                String challenge = HexDump.bytesToHex(challengeBytes);

                try {
                    // getParameter returns null rather than throwing when the parameter is
                    // missing. A missing sessionTimeout therefore shows up later, when
                    // Long.parseLong(null) throws and the request is answered with code 102.
                    sessionTimeout = request.getParameter("sessionTimeout");
                } catch (Exception e) {
                    this.codes.add(0, 101);
                    this.writeResponse(response, this.callback, this.codes.get(0), "Invalid request parameter (sessionTimeout)", "");
                    return;
                }

                try {
                    initParam = request.getParameter("initParam");
                } catch (Exception e) {
                    initParam = "";
                }

                String initParamJson;

                try {
                    // An initParam longer than one character is a "$"-separated list of image
                    // names, each loaded for type "qwerty". A name with exactly one dot, such as
                    // "logo.gif", gives key "logo", MIME type image/gif and a quoted size "[w,h]".
                    // Any other name is sent as png under its full name, with an unquoted array
                    // size.
                    if (initParam != null && initParam.length() > 1) {
                        KeypadImageGenerator generator = new KeypadImageGenerator();
                        String[] initParams = initParam.split("\\$");

                        for (String imageParam : initParams) {
                            String[] imageExt = imageParam.split("\\.");
                            int[] imageSize = new int[2];
                            byte[] imageData = generator.getImageBytesWithSize("qwerty", imageParam, imageSize);

                            if (imageExt.length == 2) {
                                imageJson += String.format("'%s':'data:image/%s;base64,%s',",
                                        imageExt[0], imageExt[1], KeyDeriver.toBase64(imageData));
                                imageJson += String.format("'%s_size':'[%d,%d]',", imageExt[0], imageSize[0], imageSize[1]);
                            } else {
                                imageJson += String.format("'%s':'data:image/png;base64,%s',", imageParam, KeyDeriver.toBase64(imageData));
                                imageJson += String.format("'%s_size':[%d,%d],", imageParam, imageSize[0], imageSize[1]);
                            }
                        }

                        // Removes the trailing comma left by the last image entry. Every entry
                        // ends with one, so this is correct even for a single image.
                        initParamJson = imageJson.substring(0, imageJson.length() - 1);
                        initParamJson = initParamJson.replace("'", "\"");
                    } else {
                        // imageJson is still empty here, so the fragment is just
                        // 'initParam':'none'. writeResponse converts its quotes later.
                        initParamJson = imageJson + String.format("'initParam':'none'");
                    }

                    // These are set only after the images were built, so any failure above stops
                    // the request before a token is issued. sessionTimeout must parse as a long,
                    // for example "300".
                    magicKeyInfo.timeoutSeconds = Long.parseLong(sessionTimeout);
                    magicKeyInfo.setChallenge(challenge);
                    magicKeyInfo.timestamp = System.currentTimeMillis();
                } catch (KeyboardException ke) {
                    this.codes.add(0, 102);
                    this.writeResponse(response, this.callback, this.codes.get(0), ke.getMessage(), "");
                    return;
                } catch (Exception e) {
                    this.codes.add(0, 102);
                    this.writeResponse(response, this.callback, this.codes.get(0), e.getMessage(), "");
                    return;
                }

                String responseData;

                try {
                    // The server certificate in encoded form, as Base64, goes to the client along
                    // with the challenge.
                    String certString = KeyDeriver.toBase64(KeyboardConfig.getCertificate().getEncoded());

                    // This starts with "{", so writeResponse nests it as an object. The token sent
                    // with it carries the challenge, timeout and timestamp just set.
                    responseData = String.format("{'challenge':'%s', 'servercert':'%s', 'initParam':{%s}}",
                            challenge, certString, initParamJson);

                } catch (KeyboardException ke) {
                    this.codes.add(0, 103);
                    this.writeResponse(response, this.callback, this.codes.get(0), "setMagicKeyInfo Error", "");
                    return;
                }

                this.writeResponse(response, this.callback, this.codes.get(0), responseData, magicKeyInfo.encrypt());

            } else if (requestOperation.compareToIgnoreCase("exchangeData") == 0) {
                // encryptedData arrives Base64-encoded. It is decoded as UTF-8 text and split on
                // "&". A single part is treated as an envelope, and two or more parts must have
                // "decryptedType=server" as the second part.
                String keyInfoToken = request.getParameter("token");
                String encryptedData = request.getParameter("encryptedData");
                String[] encodedParams = null;

                if (encryptedData != null) {
                    byte[] decodeBytes = KeyDeriver.fromBase64(encryptedData);
                    encryptedData = new String(decodeBytes, "UTF-8");

                    encodedParams = encryptedData.split("\\&");
                }

                // When the request carried a callback parameter and data was sent, an empty or
                // missing token is refused with code 200.
                if (this.callback != null && encodedParams != null) {
                    if (keyInfoToken == null || keyInfoToken.length() == 0) {
                        this.codes.add(0, 200);
                        this.writeResponse(response, this.callback, this.codes.get(0), "session keyInfoToken challege is null, need client page reload", "");
                        return;
                    }
                } else {
                    // Because && binds tighter than ||, this refuses the request when there is no
                    // data, or when there is no token and the data does not have exactly two
                    // parts.
                    if (encodedParams == null || keyInfoToken == null && encodedParams.length != 2) {
                        this.codes.add(0, 200);
                        this.writeResponse(response, this.callback, this.codes.get(0), "session keyinfo challege is null, need client page reload", "");
                        return;
                    }

                    magicKeyInfo.decrypt(keyInfoToken);
                }

                // The second "&" part must be exactly "decryptedType=server", compared with case
                // mattering. Anything else gets code 201.
                if (encodedParams.length >= 2) {
                    String[] decryptedType = encodedParams[1].split("=");

                    if (decryptedType[0].compareTo("decryptedType") != 0 || decryptedType[1].compareTo("server") != 0) {
                        this.codes.add(0, 201);
                        this.writeResponse(response, this.callback, this.codes.get(0), "decryptedType is not defined", "");
                        return;
                    }
                }

                magicKeyInfo.decrypt(keyInfoToken);

                try {
                    // The multi-part form gets as far as this point only to be answered with code
                    // 201. Only the single-part envelope form is processed further.
                    if (encodedParams.length >= 2) {
                        this.codes.add(0, 201);
                        this.writeResponse(response, this.callback, this.codes.get(0), "not support function", "");
                        return;
                    } else {
                        // Reads only the content type from the decoded text, and that type selects
                        // the handling. 0 means data under keys already in the token, 21 or 31
                        // means an envelope that sets up new keys, and any other value gets code
                        // 230.
                        EnvelopeBase ev = new EnvelopeBase(encryptedData);
                        byte contentType = ev.getContentType();

                        Logging.logger.log(this, String.format("[%s] encryptedData\n%s", Thread.currentThread().getName(), encryptedData));
                        Logging.logger.log(this, String.format("[%s] contenType = %d(0x%02X)", Thread.currentThread().getName(), contentType, contentType));

                        if (contentType == 0) {

                            // Decrypts the message with the client write key and IV from the
                            // token. The plaintext is "$"-separated key=value text that must
                            // include the challenge, for checkReplay, and "data".
                            KeyNameSource keyPad = new KeyNameSource(encryptedData);
                            keyPad.setCipher(magicKeyInfo.algorithm, magicKeyInfo.clientWriteKey, magicKeyInfo.clientWriteIv);

                            String message = new String(keyPad.decryptMessage(), "UTF-8");
                            Logging.logger.log(this, "[" + Thread.currentThread().getName() + "] 원본 메시지\n" + HexDump.hexDump(message.getBytes(), 0, message.getBytes().length));

                            Hashtable<String, String> kvs = MagicVKeyboardServlet.parseKeyValues(message);
                            String originalMessage;

                            try {
                                MagicVKeyboardServlet.checkReplay(magicKeyInfo, kvs);
                                // The data is decrypted only after the replay check has passed, so
                                // an old or mismatched challenge never reaches decryptData.
                                originalMessage = keyPad.decryptData(kvs.get("data"));
                            } catch (KeyboardException ke) {
                                this.codes.add(0, 210);
                                this.writeResponse(response, this.callback, this.codes.get(0), ke.getMessage(), "");
                                return;
                            }

                            // Refreshes the timestamp so that the token issued with this reply
                            // starts a new expiry period.
                            magicKeyInfo.timestamp = System.currentTimeMillis();

                            // Switches the same KeyNameSource to the server write key and IV, so
                            // the data is sent back encrypted under the server-side keys.
                            keyPad.setCipher(magicKeyInfo.algorithm, magicKeyInfo.serverWriteKey, magicKeyInfo.serverWriteIv);

                            String responseData = keyPad.encryptData(originalMessage);
                            this.writeResponse(response, this.callback, this.codes.get(0), responseData, magicKeyInfo.encrypt());

                        } else if (contentType == 21 || contentType == 31) {

                            // An envelope of type 21 or 31 is opened by EnvelopeDecryptor. Its
                            // plaintext is key=value text carrying the challenge and "algo".
                            EnvelopeDecryptor ed = new EnvelopeDecryptor(encryptedData);
                            String message = new String(ed.decryptEnvelope(), "UTF-8");

                            Logging.logger.log(this, "[" + Thread.currentThread().getName() + "] 원본 메시지\n" + HexDump.hexDump(message.getBytes(), 0, message.getBytes().length));

                            Hashtable<String, String> kvs = MagicVKeyboardServlet.parseKeyValues(message);

                            try {
                                MagicVKeyboardServlet.checkReplay(magicKeyInfo, kvs);
                            } catch (KeyboardException ke) {
                                this.codes.add(0, 220);
                                this.writeResponse(response, this.callback, this.codes.get(0), ke.getMessage(), "");
                                return;
                            }

                            // After the replay check, "algo" must be one of three names, matched
                            // regardless of case. It is stored in upper case so later setCipher
                            // calls see the normalized form.
                            if (kvs.get("algo") == null || kvs.get("algo").equals("")) {
                                this.codes.add(0, 221);
                                this.writeResponse(response, this.callback, this.codes.get(0), "not found algorithm", "");
                                return;
                            }

                            if (!kvs.get("algo").toUpperCase().equals("NEAT/CBC")
                                    && !kvs.get("algo").toUpperCase().equals("SEED/CBC")
                                    && !kvs.get("algo").toUpperCase().equals("ARIA/CBC")) {
                                this.codes.add(0, 222);
                                this.writeResponse(response, this.callback, this.codes.get(0), "not supported algorithm", "");
                                return;
                            }

                            // Derives the four key and IV values from the envelope's session key,
                            // session IV and client random. Only those values, the algorithm and
                            // the timestamp are copied into the token-backed info, so the
                            // challenge and timeout from setSessionKey carry over unchanged.
                            KeyDeriver kd = new KeyDeriver();
                            kd.init(ed.sessionKey, ed.sessionIv, ed.getClientRandom());
                            MagicKeyInfo keyInfo = kd.deriveKeyInfo();

                            magicKeyInfo.setAlgorithm(kvs.get("algo").toUpperCase());
                            magicKeyInfo.setClientWriteKey(keyInfo.clientWriteKey);
                            magicKeyInfo.setClientWriteIv(keyInfo.clientWriteIv);
                            magicKeyInfo.setServerWriteKey(keyInfo.serverWriteKey);
                            magicKeyInfo.setServerWriteIv(keyInfo.serverWriteIv);
                            magicKeyInfo.timestamp = System.currentTimeMillis();

                            this.writeResponse(response, this.callback, this.codes.get(0), "success", magicKeyInfo.encrypt());
                        } else {
                            this.codes.add(0, 230);
                            this.writeResponse(response, this.callback, this.codes.get(0), "Invalid contentType", "");
                            return;
                        }
                    }
                } catch (Exception e) {
                    // Any exception in the exchange branches is answered with code 202 and the
                    // exception message. A null message appears as "null".
                    this.codes.add(0, 202);
                    this.writeResponse(response, this.callback, this.codes.get(0), e.getMessage(), "");
                    return;
                }
            } else if (requestOperation.compareToIgnoreCase("getSecureKeyboard") == 0) {
                KeypadImageGenerator imageGen = new KeypadImageGenerator();
                Hashtable<String, String> requestParams;
                String sessionKeyToken = request.getParameter("token");
                String type = "";
                String func = "";
                // Defaults used when x or y is missing or not an integer, because parse errors are
                // swallowed below. If x fails to parse, y is never read and stays 33, while type
                // and func, which were read first, are still set.
                int x = 11;
                int y = 33;

                // The token is required only when a callback parameter was present. The token is
                // then restored before the request parameters are checked against its challenge.
                if (this.callback != null && (sessionKeyToken == null || sessionKeyToken.length() == 0)) {
                    this.codes.add(0, 300);
                    this.writeResponse(response, this.callback, this.codes.get(0), "session keyInfoToken challege is null, need client page reload", "");
                    return;
                }

                magicKeyInfo.decrypt(sessionKeyToken);

                try {
                    // make hashtable with http/https getParameter request.
                    requestParams = MagicVKeyboardServlet.collectRequestParams(request);

                } catch (KeyboardException ke) {
                    this.codes.add(0, 301);
                    this.writeResponse(response, this.callback, this.codes.get(0), "Invalid request parameter", "");
                    return;
                }

                try {
                    MagicVKeyboardServlet.checkReplay(magicKeyInfo, requestParams);
                } catch (KeyboardException ke) {
                    this.codes.add(0, 302);
                    this.writeResponse(response, this.callback, this.codes.get(0), ke.getMessage(), "");
                    return;
                }

                try {
                    type = requestParams.get("type");
                    func = requestParams.get("func");
                    x = Integer.parseInt(requestParams.get("x"));
                    y = Integer.parseInt(requestParams.get("y"));
                } catch (Exception e) {
                }

                if (type == null || func == null) {
                    this.codes.add(0, 303);
                    this.writeResponse(response, this.callback, this.codes.get(0), "Invalid request parameter (null)", "");
                    return;
                }

                // "table" shuffles a new layout, saves its timestamp and answers with the
                // generated keypad script as hex text. The hex text does not start with "{", so it
                // is quoted. Even on failure (310) the reply carries a token.
                if (func.compareToIgnoreCase("table") == 0) {
                    KeyNameSource keyPad = new KeyNameSource();

                    try {
                        magicKeyInfo.initKeyPositions();
                        magicKeyInfo.shuffleDigits();
                        magicKeyInfo.shuffleSymbols();
                        magicKeyInfo.timestamp = System.currentTimeMillis();

                        // The new positions and digit order are given to the generator before the
                        // script is produced. Key names use the client write key and IV from the
                        // token.
                        imageGen.blankSlots = magicKeyInfo.keyPositions;
                        imageGen.digitSlots = magicKeyInfo.digitOrder;
                        keyPad.setCipher(magicKeyInfo.algorithm, magicKeyInfo.clientWriteKey, magicKeyInfo.clientWriteIv);

                        String responseData = imageGen.generateKeypadScript(x, y, keyPad);

                        byte[] responseBytes = responseData.getBytes();
                        this.writeResponse(response, this.callback, this.codes.get(0), HexDump.bytesToHex(responseBytes), magicKeyInfo.encrypt());

                    } catch (KeyboardException ke) {
                        this.codes.add(0, 310);
                        this.writeResponse(response, this.callback, this.codes.get(0), "EncryptedData create fail", magicKeyInfo.encrypt());
                        return;
                    }

                } else {
                    // Image requests reuse the layout stored in the token instead of shuffling
                    // again, so the images match the layout from the last "table" call.
                    imageGen.blankSlots = magicKeyInfo.keyPositions;
                    imageGen.digitSlots = magicKeyInfo.digitOrder;
                    // func is a "$"-separated list of feature names. qwertyMobile reads entries 0,
                    // 1 and 2 as the lower, upper and other layers, so fewer than three entries
                    // end in code 320.
                    String[] featureSets = func.split("\\$");
                    String responseJson = "";

                    try {
                        if (type.compareToIgnoreCase("qwerty") == 0 || type.compareToIgnoreCase("number") == 0) {
                            for (String func_element : featureSets) {
                                // "normal" and "shift" render a whole keypad PNG at the requested
                                // x and y. Any other name is loaded as a single image and keyed by
                                // name, following the same one-dot rule as setSessionKey.
                                if (func_element.compareToIgnoreCase("normal") == 0 || func_element.compareToIgnoreCase("shift") == 0) {
                                    byte[] buf = imageGen.renderKeypadPng(type, func_element, x, y);

                                    responseJson += String.format("'%s':'data:image/png;base64,%s',",
                                            func_element, KeyDeriver.toBase64(buf));

                                } else {
                                    String[] imageExt = func_element.split("\\.");
                                    int[] imageSize = new int[2];
                                    byte[] imageData = imageGen.getImageBytesWithSize(type, func_element, imageSize);

                                    if (imageExt.length == 2) {
                                        responseJson += String.format("'%s':'data:image/%s;base64,%s',",
                                                imageExt[0], imageExt[1], KeyDeriver.toBase64(imageData));
                                        responseJson += String.format("'%s_size':'[%d,%d]',", imageExt[0], imageSize[0], imageSize[1]);
                                    } else {
                                        responseJson += String.format("'%s':'data:image/png;base64,%s',", func_element, KeyDeriver.toBase64(imageData));
                                        responseJson += String.format("'%s_size':[%d,%d],", func_element, imageSize[0], imageSize[1]);
                                    }
                                }
                            }
                        } else if (type.compareToIgnoreCase("qwertyMobile") == 0) {
                            // Builds a mobile QWERTY keypad of 49 numbered slots over five rows of
                            // 11, 11, 11, 11 and 5. Each slot has lower, upper and other images
                            // with key names. realKeySeq numbers every slot, blanks included,
                            // while adjustKeySeq numbers only character keys to pick their PNGs:
                            // 00–09 in row 1, 10–19 in row 2, 20–28 in row 3 and 29–35 in row 4.
                            KeyNameSource keyPad = new KeyNameSource();
                            int adjustKeySeq = 0;
                            int realKeySeq = 0;
                            int[] blankKeys = new int[1];
                            // One timestamp is shared by every keyName call in this reply.
                            long timeMillis = System.currentTimeMillis();

                            String lowerImgData = "";
                            String upperImgData = "";
                            String otherImgData = "";

                            String lowerKeyName = "";
                            String upperKeyName = "";
                            String otherKeyName = "";
                            String pngFile = "";
                            keyPad.setCipher(magicKeyInfo.algorithm, magicKeyInfo.clientWriteKey, magicKeyInfo.clientWriteIv);

                            // 1st row (1234567890)
                            blankKeys = MagicKeyInfo.pickTwoBelowEleven(12);

                            // Row 1 has 11 slots and one blank, which leaves exactly the 10
                            // characters of each string for the other slots.
                            String lowerString = "1234567890";
                            String upperString = "1234567890";
                            String otherString = "!@#$%^&*()";

                            int lowerIndex = 0;
                            int upperIndex = 0;
                            int otherIndex = 0;

                            for (int i = 0; i < 11; i++) {

                                // The blank slot gets the "common" blank image for all three
                                // layers and empty key names, and it does not use up a character
                                // or a PNG number.
                                if (i == blankKeys[0]) {
                                    // add blank
                                    lowerKeyName = "";
                                    upperKeyName = "";
                                    otherKeyName = "";
                                    pngFile = "blank";

                                    upperImgData = lowerImgData = String.format("data:image/png;base64,%s",
                                            KeyDeriver.toBase64(imageGen.getKeypadImageBytes(type, "common", pngFile)));
                                    otherImgData = lowerImgData;

                                } else {
                                    pngFile = String.format("%02d", adjustKeySeq++);

                                    // Key names come from KeyNameSource.keyName for each character
                                    // and this request's timestamp. The cipher was set from the
                                    // client write key above.
                                    lowerKeyName = keyPad.keyName(lowerString.charAt(lowerIndex++), timeMillis);
                                    upperKeyName = keyPad.keyName(upperString.charAt(upperIndex++), timeMillis);
                                    otherKeyName = keyPad.keyName(otherString.charAt(otherIndex++), timeMillis);

                                    lowerImgData = String.format("data:image/png;base64,%s",
                                            KeyDeriver.toBase64(imageGen.getKeypadImageBytes(type, featureSets[0], pngFile)));

                                    upperImgData = String.format("data:image/png;base64,%s",
                                            KeyDeriver.toBase64(imageGen.getKeypadImageBytes(type, featureSets[1], pngFile)));

                                    otherImgData = String.format("data:image/png;base64,%s",
                                            KeyDeriver.toBase64(imageGen.getKeypadImageBytes(type, featureSets[2], pngFile)));
                                }

                                // Each slot adds an entry keyed by its two-digit index, for
                                // example '00':{'lower':{...},'upper':{...},'other':{...}}, and
                                // ends with a comma so that more entries can follow.
                                responseJson += String.format("'%02d':{'lower':{'image':'%s', 'keyname':'%s'},"
                                        + "'upper':{'image':'%s', 'keyname':'%s'},"
                                        + "'other':{'image':'%s', 'keyname':'%s'}},",
                                        realKeySeq++, lowerImgData, lowerKeyName, upperImgData, upperKeyName,
                                        otherImgData, otherKeyName);
                            }

                            // 2nd row (qwertyuiop)
                            blankKeys = MagicKeyInfo.pickTwoBelowEleven(12);

                            // Row 2 also has one blank in 11 slots, leaving 10 characters per
                            // layer.
                            lowerString = "qwertyuiop";
                            upperString = "QWERTYUIOP";
                            otherString = "`~-_=+[{]}";

                            lowerIndex = 0;
                            upperIndex = 0;
                            otherIndex = 0;

                            for (int i = 0; i < 11; i++) {

                                if (i == blankKeys[0]) {
                                    // add blank
                                    lowerKeyName = "";
                                    upperKeyName = "";
                                    otherKeyName = "";
                                    pngFile = "blank";

                                    upperImgData = lowerImgData = String.format("data:image/png;base64,%s",
                                            KeyDeriver.toBase64(imageGen.getKeypadImageBytes(type, "common", pngFile)));
                                    otherImgData = lowerImgData;

                                } else {
                                    pngFile = String.format("%02d", adjustKeySeq++);

                                    lowerKeyName = keyPad.keyName(lowerString.charAt(lowerIndex++), timeMillis);
                                    upperKeyName = keyPad.keyName(upperString.charAt(upperIndex++), timeMillis);
                                    otherKeyName = keyPad.keyName(otherString.charAt(otherIndex++), timeMillis);

                                    lowerImgData = String.format("data:image/png;base64,%s",
                                            KeyDeriver.toBase64(imageGen.getKeypadImageBytes(type, featureSets[0], pngFile)));

                                    upperImgData = String.format("data:image/png;base64,%s",
                                            KeyDeriver.toBase64(imageGen.getKeypadImageBytes(type, featureSets[1], pngFile)));

                                    otherImgData = String.format("data:image/png;base64,%s",
                                            KeyDeriver.toBase64(imageGen.getKeypadImageBytes(type, featureSets[2], pngFile)));
                                }

                                responseJson += String.format("'%02d':{'lower':{'image':'%s', 'keyname':'%s'},"
                                        + "'upper':{'image':'%s', 'keyname':'%s'},"
                                        + "'other':{'image':'%s', 'keyname':'%s'}},",
                                        realKeySeq++, lowerImgData, lowerKeyName, upperImgData, upperKeyName,
                                        otherImgData, otherKeyName);
                            }

                            // 3rd row (asdfghjkl)
                            blankKeys = MagicKeyInfo.pickTwoBelowEleven(12);

                            // Row 3 has two blanks, leaving 9 slots, so each string has exactly 9
                            // characters. The escaped quote and backslash in the symbol row each
                            // count as one character.
                            lowerString = "asdfghjkl";
                            upperString = "ASDFGHJKL";
                            otherString = "!@#;:'\"\\|";

                            lowerIndex = 0;
                            upperIndex = 0;
                            otherIndex = 0;

                            for (int i = 0; i < 11; i++) {

                                // Both picked indexes are blanks in this row.
                                if (i == blankKeys[0] || i == blankKeys[1]) {
                                    // add blank
                                    lowerKeyName = "";
                                    upperKeyName = "";
                                    otherKeyName = "";
                                    pngFile = "blank";

                                    upperImgData = lowerImgData = String.format("data:image/png;base64,%s",
                                            KeyDeriver.toBase64(imageGen.getKeypadImageBytes(type, "common", pngFile)));
                                    otherImgData = lowerImgData;

                                } else {
                                    pngFile = String.format("%02d", adjustKeySeq++);

                                    lowerKeyName = keyPad.keyName(lowerString.charAt(lowerIndex++), timeMillis);
                                    upperKeyName = keyPad.keyName(upperString.charAt(upperIndex++), timeMillis);
                                    otherKeyName = keyPad.keyName(otherString.charAt(otherIndex++), timeMillis);

                                    lowerImgData = String.format("data:image/png;base64,%s",
                                            KeyDeriver.toBase64(imageGen.getKeypadImageBytes(type, featureSets[0], pngFile)));

                                    upperImgData = String.format("data:image/png;base64,%s",
                                            KeyDeriver.toBase64(imageGen.getKeypadImageBytes(type, featureSets[1], pngFile)));

                                    otherImgData = String.format("data:image/png;base64,%s",
                                            KeyDeriver.toBase64(imageGen.getKeypadImageBytes(type, featureSets[2], pngFile)));
                                }

                                responseJson += String.format("'%02d':{'lower':{'image':'%s', 'keyname':'%s'},"
                                        + "'upper':{'image':'%s', 'keyname':'%s'},"
                                        + "'other':{'image':'%s', 'keyname':'%s'}},",
                                        realKeySeq++, lowerImgData, lowerKeyName, upperImgData, upperKeyName,
                                        otherImgData, otherKeyName);
                            }

                            // 4th row (zxcvbnm)
                            blankKeys = MagicKeyInfo.pickTwoBelowEleven(0, 10);

                            lowerString = "zxcvbnm";
                            upperString = "ZXCVBNM";
                            otherString = "#,<.>/?";

                            lowerIndex = 0;
                            upperIndex = 0;
                            otherIndex = 0;

                            for (int i = 0; i < 11; i++) {

                                // Shift is checked first, so slot 0 is always shift whatever the
                                // picked blank indexes are.
                                if (i == 0) {
                                    // shift
                                    lowerKeyName = "shift";
                                    upperKeyName = "shift";
                                    otherKeyName = "shift";
                                    pngFile = "shift";

                                    upperImgData = lowerImgData = String.format("data:image/png;base64,%s",
                                            KeyDeriver.toBase64(imageGen.getKeypadImageBytes(type, "common", pngFile)));

                                    otherImgData = lowerImgData;

                                } else if (i == blankKeys[0] || i == blankKeys[1]) {
                                    // blank
                                    lowerKeyName = "";
                                    upperKeyName = "";
                                    otherKeyName = "";
                                    pngFile = "blank";

                                    upperImgData = lowerImgData = String.format("data:image/png;base64,%s",
                                            KeyDeriver.toBase64(imageGen.getKeypadImageBytes(type, "common", pngFile)));

                                    otherImgData = lowerImgData;

                                } else if (i == 10) {
                                    // delete button
                                    lowerKeyName = "backspace";
                                    upperKeyName = "backspace";
                                    otherKeyName = "backspace";
                                    pngFile = "del";

                                    upperImgData = lowerImgData = String.format("data:image/png;base64,%s",
                                            KeyDeriver.toBase64(imageGen.getKeypadImageBytes(type, "common", pngFile)));

                                    otherImgData = lowerImgData;

                                } else {
                                    pngFile = String.format("%02d", adjustKeySeq++);

                                    lowerKeyName = keyPad.keyName(lowerString.charAt(lowerIndex++), timeMillis);
                                    upperKeyName = keyPad.keyName(upperString.charAt(upperIndex++), timeMillis);
                                    otherKeyName = keyPad.keyName(otherString.charAt(otherIndex++), timeMillis);

                                    lowerImgData = String.format("data:image/png;base64,%s",
                                            KeyDeriver.toBase64(imageGen.getKeypadImageBytes(type, featureSets[0], pngFile)));

                                    upperImgData = String.format("data:image/png;base64,%s",
                                            KeyDeriver.toBase64(imageGen.getKeypadImageBytes(type, featureSets[1], pngFile)));

                                    otherImgData = String.format("data:image/png;base64,%s",
                                            KeyDeriver.toBase64(imageGen.getKeypadImageBytes(type, featureSets[2], pngFile)));
                                }

                                responseJson += String.format("'%02d':{'lower':{'image':'%s', 'keyname':'%s'},"
                                        + "'upper':{'image':'%s', 'keyname':'%s'},"
                                        + "'other':{'image':'%s', 'keyname':'%s'}},",
                                        realKeySeq++, lowerImgData, lowerKeyName, upperImgData, upperKeyName,
                                        otherImgData, otherKeyName);
                            }

                            // 5th row (space)
                            lowerString = " ";
                            upperString = " ";
                            otherString = " ";

                            lowerIndex = 0;
                            upperIndex = 0;
                            otherIndex = 0;

                            // Row 5 is refresh, clear, special, space and enter. Only the space
                            // key at slot 3 uses keyName, and the others use their fixed names.
                            for (int i = 0; i < 5; i++) {
                                if (i == 0) {
                                    lowerKeyName = "refresh";
                                    upperKeyName = "refresh";
                                    otherKeyName = "refresh";
                                    pngFile = "refresh";

                                } else if (i == 1) {
                                    lowerKeyName = "clear";
                                    upperKeyName = "clear";
                                    otherKeyName = "clear";
                                    pngFile = "clear";

                                } else if (i == 2) {
                                    lowerKeyName = "special";
                                    upperKeyName = "special";
                                    otherKeyName = "special";
                                    pngFile = "special";

                                } else if (i == 3) {
                                    pngFile = "space";
                                    lowerKeyName = keyPad.keyName(lowerString.charAt(lowerIndex++), timeMillis);
                                    upperKeyName = keyPad.keyName(upperString.charAt(upperIndex++), timeMillis);
                                    otherKeyName = keyPad.keyName(otherString.charAt(otherIndex++), timeMillis);

                                } else if (i == 4) {
                                    lowerKeyName = "enter";
                                    upperKeyName = "enter";
                                    otherKeyName = "enter";
                                    pngFile = "enter";
                                }

                                // Every slot except "special" uses one "common" image for all
                                // layers. "special" shows special1 on lower and upper and special2
                                // on the other layer.
                                if (i != 2) {
                                    upperImgData = lowerImgData = String.format("data:image/png;base64,%s",
                                            KeyDeriver.toBase64(imageGen.getKeypadImageBytes(type, "common", pngFile)));
                                    otherImgData = lowerImgData;

                                } else {
                                    upperImgData = lowerImgData = String.format("data:image/png;base64,%s",
                                            KeyDeriver.toBase64(imageGen.getKeypadImageBytes(type, "common", "special1")));
                                    otherImgData = String.format("data:image/png;base64,%s",
                                            KeyDeriver.toBase64(imageGen.getKeypadImageBytes(type, "common", "special2")));
                                }

                                responseJson += String.format("'%02d':{'lower':{'image':'%s', 'keyname':'%s'},"
                                        + "'upper':{'image':'%s', 'keyname':'%s'},"
                                        + "'other':{'image':'%s', 'keyname':'%s'}},",
                                        realKeySeq++, lowerImgData, lowerKeyName, upperImgData, upperKeyName,
                                        otherImgData, otherKeyName);
                            }

                            // After the last slot realKeySeq is 49. Stepping back gives 48, the
                            // highest slot index, which is what "count" reports rather than the
                            // number of slots.
                            realKeySeq--;

                            responseJson += String.format("'count':%d,", realKeySeq);

                            lowerKeyName = "close";
                            upperKeyName = "close";
                            otherKeyName = "close";
                            pngFile = "close";

                            upperImgData = lowerImgData = String.format("data:image/png;base64,%s",
                                    KeyDeriver.toBase64(imageGen.getKeypadImageBytes(type, "common", pngFile)));

                            otherImgData = lowerImgData;

                            // Close sits outside the numbered slots, so it is not included in
                            // count, and it has a single image instead of three layers.
                            responseJson += String.format("'%s':{'image':'%s', 'keyname':'%s'},",
                                    "close", lowerImgData, lowerKeyName);

                        } else if (type.compareToIgnoreCase("numberMobile") == 0) {
                            KeyNameSource keyPad = new KeyNameSource();
                            int keySequence = 0;

                            String imageData;
                            String keyName;
                            String pngFile;
                            // The key order comes from the token's symbolOrder. Values 10 and 11
                            // become blank keys, and values 0–9 become digit keys with PNG "0n"
                            // and the key name of that digit.
                            int[] randomNumber = magicKeyInfo.symbolOrder;

                            long timeMillis = System.currentTimeMillis();
                            keyPad.setCipher(magicKeyInfo.algorithm,
                                    magicKeyInfo.clientWriteKey, magicKeyInfo.clientWriteIv);

                            // Each entry gets the next two-digit index. For example, an order
                            // starting [3, 10] gives '00' with image 03 and the name for '3', then
                            // '01' blank. Images use the requested func as the feature name.
                            for (int i = 0; i < randomNumber.length; i++) {
                                if (randomNumber[i] == 10 || randomNumber[i] == 11) {
                                    pngFile = "blank";
                                    keyName = "";
                                } else {
                                    pngFile = String.format("%02d", randomNumber[i]);
                                    keyName = keyPad.keyName(Integer.toString(randomNumber[i]).charAt(0), timeMillis);
                                }

                                imageData = String.format("data:image/png;base64,%s",
                                        KeyDeriver.toBase64(imageGen.getKeypadImageBytes(type, func, pngFile)));

                                responseJson += String.format("'%02d':{'lower':{'image':'%s', 'keyname':'%s'}},",
                                        keySequence, imageData, keyName);

                                keySequence++;
                            }

                            // Refresh, backspace and enter follow the digits. With a 12-entry
                            // order they take 12, 13 and 14, and count becomes 14, the highest
                            // index.
                            pngFile = "refresh";
                            keyName = "refresh";
                            imageData = String.format("data:image/png;base64,%s",
                                    KeyDeriver.toBase64(imageGen.getKeypadImageBytes(type, func, pngFile)));

                            responseJson += String.format("'%02d':{'lower':{'image':'%s', 'keyname':'%s'}},",
                                    keySequence, imageData, keyName);

                            keySequence++;

                            pngFile = "del";
                            keyName = "backspace";
                            imageData = String.format("data:image/png;base64,%s",
                                    KeyDeriver.toBase64(imageGen.getKeypadImageBytes(type, func, pngFile)));

                            responseJson += String.format("'%02d':{'lower':{'image':'%s', 'keyname':'%s'}},",
                                    keySequence, imageData, keyName);

                            keySequence++;

                            pngFile = "enter";
                            keyName = "enter";
                            imageData = String.format("data:image/png;base64,%s",
                                    KeyDeriver.toBase64(imageGen.getKeypadImageBytes(type, func, pngFile)));

                            responseJson += String.format("'%02d':{'lower':{'image':'%s', 'keyname':'%s'}},",
                                    keySequence, imageData, keyName);

                            keySequence++;
                            responseJson += String.format("'count':%d,", keySequence - 1);

                            // close button
                            pngFile = "close";
                            keyName = "close";
                            // The close image comes from "common" and not from func, the same as
                            // for qwertyMobile.
                            imageData = String.format("data:image/png;base64,%s",
                                    KeyDeriver.toBase64(imageGen.getKeypadImageBytes(type, "common", pngFile)));

                            responseJson += String.format("'%s':{'image':'%s', 'keyname':'%s'},",
                                    "close", imageData, keyName);
                        }

                        // Every earlier fragment ends with a comma, so adding the result field
                        // last gives a valid list. A type matching none of the four names yields
                        // only {'result':'success'}.
                        responseJson += String.format("'result':'success'");
                        // The wrapped text starts with "{", so writeResponse nests it as an object
                        // and converts all quotes.
                        responseJson = String.format("{%s}", responseJson);

                    } catch (Exception e) {
                        // Any failure while building images or names, including too few func
                        // entries or a bad type, is answered with code 320.
                        this.codes.add(0, 320);
                        this.writeResponse(response, this.callback, this.codes.get(0), e.getMessage(), "");
                        return;
                    }

                    this.writeResponse(response, this.callback, this.codes.get(0), responseJson, magicKeyInfo.encrypt());
                }
            }
        } catch (Throwable thrown) {
            // Every error not answered above is rethrown unchanged, checked or not, and the
            // container handles it. No JSON reply is written in that case.
            throw sneakyThrow(thrown);
        }

    }

    /**
     * POST is handled exactly like GET. Parameters read with getParameter include form fields from
     * the body.
     */
    protected void doPost(HttpServletRequest request,
            HttpServletResponse response) {
        this.doGet(request, response);
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure makes the cast to T have no effect at run time, so the original object
        // is thrown as it is and the method never returns. The RuntimeException return type only
        // lets callers write "throw sneakyThrow(e)" so the compiler sees that the path ends there.
        throw (T) thrown;
    }

}
