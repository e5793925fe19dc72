/*
 * Builds and posts a SOAP request carrying a username, password and captcha code. Both credentials
 * are encrypted with a key word drawn at random from string-array resources. getWord maps a letter
 * index to one of 26 arrays and indexes into it. sendEnterXRequest draws both indices, encrypts
 * through AesCipher, sends the indices next to the ciphertexts, and reads the reply with
 * readStream. Failures are logged and give a null response.
 */
package com.alnodex.free.booklibrary.net;

import android.app.Activity;
import android.util.Log;

import com.alnodex.free.booklibrary.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Random;

public class SoapClient {

    /**
     * Log tag used for each failure in sendEnterXRequest.
     */
    private static final String TAG = SoapClient.class.getSimpleName();
    private String serverUrl;
    private final Activity activity;
    /**
     * Holds the array loaded by the most recent getWord call and is kept between calls.
     */
    private String[] words;

    public SoapClient(Activity activity, String serverUrl) {
        this.serverUrl = serverUrl;
        this.activity = activity;
    }

    // Reads the whole stream into a string, line by line; BookSoapClient reads its replies here too
    static String readStream(InputStream inputStream) {
        // Decodes as UTF-8 whatever charset the server declares.
        BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(inputStream, Charset.forName("UTF-8")));

        StringBuilder responseBuilder = new StringBuilder();

        String line;
        try {
            // Each line, the last one included, is followed by '\n', because readLine strips the
            // original line endings.
            while ((line = bufferedReader.readLine()) != null)
                responseBuilder.append(line).append('\n');
        } catch (IOException e) {
            // A read error ends the loop, and the text gathered up to that point is returned.
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed in every case, so callers must not read from it again.
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return responseBuilder.toString();
    }


    public String getWord(int letterIndex, int wordIndex) {
        // Letter index 1 selects aword and so on through 26 for zword. Any other value matches no
        // case, so the earlier contents of words are used, or null on the first call.
        switch (letterIndex) {
            case 1:
                words = activity.getResources().getStringArray(R.array.aword);
                break;
            case 2:
                words = activity.getResources().getStringArray(R.array.bword);
                break;
            case 3:
                words = activity.getResources().getStringArray(R.array.cword);
                break;
            case 4:
                words = activity.getResources().getStringArray(R.array.dword);
                break;
            case 5:
                words = activity.getResources().getStringArray(R.array.eword);
                break;
            case 6:
                words = activity.getResources().getStringArray(R.array.fword);
                break;
            case 7:
                words = activity.getResources().getStringArray(R.array.gword);
                break;
            case 8:
                words = activity.getResources().getStringArray(R.array.hword);
                break;
            case 9:
                words = activity.getResources().getStringArray(R.array.iword);
                break;
            case 10:
                words = activity.getResources().getStringArray(R.array.jword);
                break;
            case 11:
                words = activity.getResources().getStringArray(R.array.kword);
                break;
            case 12:
                words = activity.getResources().getStringArray(R.array.lword);
                break;
            case 13:
                words = activity.getResources().getStringArray(R.array.mword);
                break;
            case 14:
                words = activity.getResources().getStringArray(R.array.nword);
                break;
            case 15:
                words = activity.getResources().getStringArray(R.array.oword);
                break;
            case 16:
                words = activity.getResources().getStringArray(R.array.pword);
                break;
            case 17:
                words = activity.getResources().getStringArray(R.array.qword);
                break;
            case 18:
                words = activity.getResources().getStringArray(R.array.rword);
                break;
            case 19:
                words = activity.getResources().getStringArray(R.array.sword);
                break;
            case 20:
                words = activity.getResources().getStringArray(R.array.tword);
                break;
            case 21:
                words = activity.getResources().getStringArray(R.array.uword);
                break;
            case 22:
                words = activity.getResources().getStringArray(R.array.vword);
                break;
            case 23:
                words = activity.getResources().getStringArray(R.array.wword);
                break;
            case 24:
                words = activity.getResources().getStringArray(R.array.xword);
                break;
            case 25:
                words = activity.getResources().getStringArray(R.array.yword);
                break;
            case 26:
                words = activity.getResources().getStringArray(R.array.zword);
                break;
        }

        // wordIndex must be below the selected array's length, or ArrayIndexOutOfBoundsException
        // is thrown.
        return words[wordIndex];
    }

    public String sendEnterXRequest(String username, String password, String captchaCode) {
        String httpResponse = null;
        Random generator = new Random();
        // nextInt(25) gives 0 to 24, so tg runs from 1 to 25.
        int tg = generator.nextInt(25) + 1;
        int mode=0;
        // Of the possible tg values here, only 25 takes this branch, which limits mode to 0 to
        // 178. Every other array is indexed from 0 to 278, so those arrays need at least 279
        // entries and array 25 needs at least 179.
        if (tg==25 || tg==26) {
            mode = generator.nextInt(179);
        } else {
            mode = generator.nextInt(279);
        }
        String code = getWord(tg, mode);
        // One cipher keyed by the chosen word encrypts both credentials; getBytes uses the
        // platform default charset.
        AesCipher aesCipher = new AesCipher(code);
        String parameter1 = aesCipher.encryptToString(username.getBytes());
        String parameter2 = aesCipher.encryptToString(password.getBytes());

        // The offset is added only after getWord has used tg, so the value sent is the array index
        // plus 2874; for example, 3 is sent as 2877.
        tg = tg + 2874;

        try {
            URL url = new URL(serverUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Host", "www.bookserver.example");
            conn.setRequestProperty("Content-type", "text/xml; charset=utf-8");
            // SOAPAction names the same EnterXWithC operation that the envelope body calls.
            conn.setRequestProperty("SOAPAction", "http://tempuri.org/EnterXWithC");

            // The values are inserted as they are. mode carries the word index and tg carries the
            // shifted array index.
            final String message = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "<s:Body>" +
                    "<EnterXWithC xmlns=\"http://tempuri.org/\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" +
                    "<parameter1>" +
                    parameter1 +
                    "</parameter1>" +
                    "<parameter2>" +
                    parameter2 +
                    "</parameter2>" +
                    "<mode>" +
                    mode +
                    "</mode>" +
                    "<tg>" +
                    tg +
                    "</tg>" +
                    "<parameter3>" +
                    captchaCode +
                    "</parameter3>" +
                    "</EnterXWithC>" +
                    "</s:Body>" +
                    "</s:Envelope>";

            conn.setRequestProperty("Content-Length",
                    String.valueOf(message.length()));
            conn.connect();
            // The body is written after connect. getInputStream then waits for the reply and
            // throws IOException on an HTTP error status.
            conn.getOutputStream().write(message.getBytes());

            // Receive the response from the server
            InputStream in = new BufferedInputStream(conn.getInputStream());

            // Convert the InputStream into a string
            httpResponse = readStream(in);

        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException: " + e.getMessage());
        } catch (ProtocolException e) {
            Log.e(TAG, "ProtocolException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
        } catch (Exception e) {
            // Any failure, runtime exceptions included, is only logged and httpResponse stays
            // null, so callers must treat null as a failed request.
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        return httpResponse;
    }
}
