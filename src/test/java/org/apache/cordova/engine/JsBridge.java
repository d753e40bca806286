package org.apache.cordova.engine;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaBridge;

/**
 * Test helper: calls the plug-ins as cordova.js does, through the CordovaBridge of MainActivity's
 * WebView (gap_init, exec, poll), and decodes the answers that the bridge hands back to JavaScript.
 */
public class JsBridge {

    private static final String ORIGIN = "file:///android_asset/www/index.html";

    /** One answer for a callback id: ok (success or no result), Cordova's status and the payload. */
    public static class Answer {
        public final String callbackId;
        public final boolean ok;
        public final int status;
        public final boolean keepCallback;
        /** As encoded for JavaScript: JSON text, "s" + a string, "n" + a number, "N" for null. */
        public final String payload;

        Answer(String callbackId, boolean ok, int status, boolean keepCallback, String payload) {
            this.callbackId = callbackId;
            this.ok = ok;
            this.status = status;
            this.keepCallback = keepCallback;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return callbackId + (ok ? " ok " : " failed ") + status + " " + payload;
        }
    }

    private final CordovaBridge bridge;
    private final int secret;
    private final List<Answer> answers = new ArrayList<Answer>();
    private int nextCallbackId = 1;

    public JsBridge(Activity mainActivity) {
        SystemWebView webView = (SystemWebView) mainActivity.findViewById(100);
        bridge = ((SystemWebViewEngine) webView.getCordovaWebView().getEngine()).bridge;
        // Bridge mode 0 is the no-op mode: JavaScript polls for its messages.
        secret = Integer.parseInt(bridge.promptOnJsPrompt(ORIGIN, "", "gap_init:0"));
    }

    /** Calls service.action with the JSON arguments and returns the callback id it used. */
    public String exec(String service, String action, String jsonArgs) throws Exception {
        String callbackId = service + nextCallbackId++;
        decode(bridge.jsExec(secret, service, action, callbackId, jsonArgs));
        return callbackId;
    }

    /** Every answer for the callback id so far, after polling the bridge as JavaScript does. */
    public List<Answer> answers(String callbackId) throws Exception {
        String messages;
        while ((messages = bridge.jsRetrieveJsMessages(secret, false)) != null) {
            decode(messages);
        }
        List<Answer> result = new ArrayList<Answer>();
        for (Answer answer : answers) {
            if (answer.callbackId.equals(callbackId)) {
                result.add(answer);
            }
        }
        return result;
    }

    /** The single answer for the callback id, or null when none has come. */
    public Answer answer(String callbackId) throws Exception {
        List<Answer> result = answers(callbackId);
        if (result.size() > 1) {
            throw new AssertionError("more than one answer: " + result);
        }
        return result.isEmpty() ? null : result.get(0);
    }

    // Packed messages: "<length> <message>" each, the message "S|F" + keepCallback + status + " "
    // + callbackId + " " + payload; a trailing '*' says more are pending.
    private void decode(String messages) {
        int pos = 0;
        while (messages != null && pos < messages.length() && messages.charAt(pos) != '*') {
            int space = messages.indexOf(' ', pos);
            int length = Integer.parseInt(messages.substring(pos, space));
            String message = messages.substring(space + 1, space + 1 + length);
            pos = space + 1 + length;
            if (message.charAt(0) == 'J') {
                continue;
            }
            int idStart = message.indexOf(' ');
            int idEnd = message.indexOf(' ', idStart + 1);
            answers.add(new Answer(message.substring(idStart + 1, idEnd), message.charAt(0) == 'S',
                    Integer.parseInt(message.substring(2, idStart)), message.charAt(1) == '1',
                    message.substring(idEnd + 1)));
        }
    }
}
