<%@ page contentType="text/plain; charset=UTF-8" import="com.soltato.securekeyboard.servlet.MagicVKeyboardAPI" %><%
    MagicVKeyboardAPI api = new MagicVKeyboardAPI();
    api.init("/WEB-INF/vkeyboard.properties");
    api.doGetJSP(request);
    for (int i = 0; i < api.getMessageSize(); i++) {
        out.println(api.getMessage(i));
    }
%>
