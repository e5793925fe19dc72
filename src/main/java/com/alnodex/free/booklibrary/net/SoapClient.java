package com.alnodex.free.booklibrary.net;

import android.app.Activity;
import android.content.res.Resources;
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

    private static final String TAG = SoapClient.class.getSimpleName();
    private String serverUrl;
    private final Activity activity;
    private String[] words;

    public SoapClient(Activity activity, String serverUrl) {
        this.serverUrl = serverUrl;
        this.activity = activity;
    }

    // Reads the whole stream into a string, line by line; BookSoapClient reads its replies here too
    static String readStream(InputStream inputStream) {
        BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(inputStream, Charset.forName("UTF-8")));

        StringBuilder responseBuilder = new StringBuilder();

        String line;
        try {
            while ((line = bufferedReader.readLine()) != null)
                responseBuilder.append(line).append('\n');
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return responseBuilder.toString();
    }


    public String getWord(int index, int secondIndex) {
        switch (index) {
            case 1:
                Resources resA = activity.getResources();
                words = resA.getStringArray(R.array.aword);
                break;
            case 2:
                Resources resB = activity.getResources();
                words = resB.getStringArray(R.array.bword);
                break;
            case 3:
                Resources resC = activity.getResources();
                words = resC.getStringArray(R.array.cword);
                break;
            case 4:
                Resources resD = activity.getResources();
                words = resD.getStringArray(R.array.dword);
                break;
            case 5:
                Resources resE = activity.getResources();
                words = resE.getStringArray(R.array.eword);
                break;
            case 6:
                Resources resF = activity.getResources();
                words = resF.getStringArray(R.array.fword);
                break;
            case 7:
                Resources resG = activity.getResources();
                words = resG.getStringArray(R.array.gword);
                break;
            case 8:
                Resources resH = activity.getResources();
                words = resH.getStringArray(R.array.hword);
                break;
            case 9:
                Resources resI = activity.getResources();
                words = resI.getStringArray(R.array.iword);
                break;
            case 10:
                Resources resJ = activity.getResources();
                words = resJ.getStringArray(R.array.jword);
                break;
            case 11:
                Resources resK = activity.getResources();
                words = resK.getStringArray(R.array.kword);
                break;
            case 12:
                Resources resL = activity.getResources();
                words = resL.getStringArray(R.array.lword);
                break;
            case 13:
                Resources resM = activity.getResources();
                words = resM.getStringArray(R.array.mword);
                break;
            case 14:
                Resources resN = activity.getResources();
                words = resN.getStringArray(R.array.nword);
                break;
            case 15:
                Resources resO = activity.getResources();
                words = resO.getStringArray(R.array.oword);
                break;
            case 16:
                Resources resP = activity.getResources();
                words = resP.getStringArray(R.array.pword);
                break;
            case 17:
                Resources resQ = activity.getResources();
                words = resQ.getStringArray(R.array.qword);
                break;
            case 18:
                Resources resR = activity.getResources();
                words = resR.getStringArray(R.array.rword);
                break;
            case 19:
                Resources resS = activity.getResources();
                words = resS.getStringArray(R.array.sword);
                break;
            case 20:
                Resources resT = activity.getResources();
                words = resT.getStringArray(R.array.tword);
                break;
            case 21:
                Resources resU = activity.getResources();
                words = resU.getStringArray(R.array.uword);
                break;
            case 22:
                Resources resV = activity.getResources();
                words = resV.getStringArray(R.array.vword);
                break;
            case 23:
                Resources resW = activity.getResources();
                words = resW.getStringArray(R.array.wword);
                break;
            case 24:
                Resources resX = activity.getResources();
                words = resX.getStringArray(R.array.xword);
                break;
            case 25:
                Resources resY = activity.getResources();
                words = resY.getStringArray(R.array.yword);
                break;
            case 26:
                Resources resZ = activity.getResources();
                words = resZ.getStringArray(R.array.zword);
                break;
        }

        return words[secondIndex];
    }

    public String sendEnterXRequest(String username, String password, String hash) {
        String httpResponse = null;
        Random generator = new Random();
        int tg = generator.nextInt(25) + 1;
        int mode=0;
        if (tg==25 || tg==26) {
            mode = generator.nextInt(179);
        } else {
            mode = generator.nextInt(279);
        }
        String code = getWord(tg, mode);
        AesCipher aesCipher = new AesCipher(code);
        String param1 = aesCipher.encryptToString(username.getBytes());
        String parameter2 = aesCipher.encryptToString(password.getBytes());
        String parameter3 = hash;

        tg = tg + 2874;

        try {
            URL url = new URL(serverUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Host", "www.bookserver.example");
            conn.setRequestProperty("Content-type", "text/xml; charset=utf-8");
            conn.setRequestProperty("SOAPAction", "http://tempuri.org/EnterXWithC");

            final String message = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "<s:Body>" +
                    "<EnterXWithC xmlns=\"http://tempuri.org/\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" +
                    "<parameter1>" +
                    param1 +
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
                    parameter3 +
                    "</parameter3>" +
                    "</EnterXWithC>" +
                    "</s:Body>" +
                    "</s:Envelope>";

            conn.setRequestProperty("Content-Length",
                    String.valueOf(message.length()));
            conn.connect();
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
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        return httpResponse;
    }
}
