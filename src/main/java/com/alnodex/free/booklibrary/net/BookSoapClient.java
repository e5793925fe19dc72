/*
 * Sends SOAP 1.1 requests by HTTP POST and returns the raw response text. Each public method names
 * one remote operation and builds that operation's child elements with element, which escapes each
 * value. sendRequest wraps the children in an envelope, posts it to the given URL and reads the
 * reply through SoapClient.readStream. Every method returns null when the status is outside 200 to
 * 299 or an IOException occurs, so callers must check for null. No per-call state is kept in
 * fields, so one instance can send any number of requests.
 */
package com.alnodex.free.booklibrary.net;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class BookSoapClient {

    private static final String TAG = BookSoapClient.class.getSimpleName();

    public BookSoapClient() {
    }

    /**
     * letterIndex and wordIndex travel as the elements tg and mode, written as decimal text; for
     * example, 3 is sent as <tg>3</tg>.
     */
    public String registerAccount(String serviceUrl, String username, String password, String email,
                                  String recoveryWord, int letterIndex, int wordIndex, String telephone) {
        return sendRequest(serviceUrl, "RegisterAccountX",
                element("username", username) +
                        element("password", password) +
                        element("email", email) +
                        element("recoveryWord", recoveryWord) +
                        element("tg", String.valueOf(letterIndex)) +
                        element("mode", String.valueOf(wordIndex)) +
                        element("telephone", telephone));
    }

    public String getTopLevelMessages(String serviceUrl, String token) {
        return sendRequest(serviceUrl, "GetTopLevelMessagesJson",
                element("token", token));
    }

    public String updateTopMsgClientId(String serviceUrl, String token, String pairs) {
        return sendRequest(serviceUrl, "UpdateTopMsgClientId",
                element("token", token) +
                        element("pairs", pairs));
    }

    /**
     * clientId is sent as decimal text, while parentId is passed through as a string and escaped
     * like the other values.
     */
    public String addNewClientMessage(String serviceUrl, String token, String parentId, String title,
                                      String message, int clientId) {
        return sendRequest(serviceUrl, "AddNewClientMessage",
                element("token", token) +
                        element("parentId", parentId) +
                        element("title", title) +
                        element("message", message) +
                        element("clientId", String.valueOf(clientId)));
    }

    public String getSubLevelMessages(String serviceUrl, String token, String parentId) {
        return sendRequest(serviceUrl, "GetSubLevelMessagesJson",
                element("token", token) +
                        element("parentId", parentId));
    }

    public String updateSubMsgClientId(String serviceUrl, String token, String pairs) {
        return sendRequest(serviceUrl, "UpdateSubMsgClientId",
                element("token", token) +
                        element("pairs", pairs));
    }

    /**
     * This operation takes no parameters, so its element is sent with no children.
     */
    public String getAnnouncementsFree(String serviceUrl) {
        return sendRequest(serviceUrl, "GetAnouncementsFreeJson", "");
    }

    public String updateNewBooks(String serviceUrl, String token, String books) {
        return sendRequest(serviceUrl, "AddYQNewBook",
                element("token", token) +
                        element("books", books));
    }

    public String searchByIsbn(String serviceUrl, String isbn) {
        return sendRequest(serviceUrl, "SearchByIsbnFree",
                element("isbn", isbn));
    }

    public String searchByTitle(String serviceUrl, String title) {
        return sendRequest(serviceUrl, "SearchByTitleFree",
                element("title", title));
    }

    public String downloadBookList(String serviceUrl, String token) {
        return sendRequest(serviceUrl, "DownloadBookList",
                element("token", token));
    }

    /**
     * Only the value is escaped. The name goes in as written, so it must already be a valid XML
     * element name.
     */
    private String element(String name, String value) {
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    /**
     * A null value becomes empty text, so a null parameter is sent as an empty element such as
     * <isbn></isbn>.
     */
    private String escape(String text) {
        if (text == null) {
            return "";
        }
        // The & is replaced first. Otherwise the & inside entities made by the later replacements
        // would be escaped again, and "<" would come out as "&amp;lt;".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * children must already be escaped XML, since it is inserted into the envelope unchanged.
     */
    private String sendRequest(String serviceUrl, String operation, String children) {
        String httpResponse = null;

        try {
            URL url = new URL(serviceUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-type", "text/xml; charset=utf-8");
            // The SOAPAction header is the namespace followed by the operation name. It matches
            // the xmlns given to the operation element in the body.
            conn.setRequestProperty("SOAPAction", "http://tempuri.org/" + operation);

            final String message = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<s:Body>" +
                    "<" + operation + " xmlns=\"http://tempuri.org/\">" +
                    children +
                    "</" + operation + ">" +
                    "</s:Body>" +
                    "</s:Envelope>";

            // The body is turned into UTF-8 bytes before the length is set. The fixed length must
            // be the byte count, not the character count, because a non-ASCII character takes more
            // than one byte; "é", for example, is 2 bytes.
            byte[] body = message.getBytes(Charset.forName("UTF-8"));
            // Fixed-length streaming sends Content-Length and streams the body without buffering
            // it. Writing any other number of bytes than body.length makes the request fail.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();

            // getResponseCode completes the request and blocks until the status arrives. On
            // Android's main thread this network call throws NetworkOnMainThreadException, so
            // these methods must run on another thread.
            int status = conn.getResponseCode();
            if (status >= 200 && status < 300) {
                InputStream in = new BufferedInputStream(conn.getInputStream());
                httpResponse = SoapClient.readStream(in);
            } else {
                // For a non-2xx status the error body is not read, and the method returns null.
                Log.e(TAG, operation + " returned HTTP " + status);
            }
        } catch (IOException e) {
            // The exception is logged and not rethrown, so callers see only the null result.
            Log.e(TAG, "IOException: " + e.getMessage());
        }

        return httpResponse;
    }
}
