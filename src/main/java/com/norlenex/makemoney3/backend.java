package com.norlenex.makemoney3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Requests to the app's server. Modes: ("credits", id, referrer id) loads the user's credits and
 * registers him with his referrer on the first call, ("putphnr", id, phone) stores the phone number,
 * ("cashout", id, "cashout", amount in $, method) asks for a payout. The server answers
 * "~credits~pending cents~time of the last payout request", kept in the "cents" prefs.
 */
public class backend extends AsyncTask<String, Void, String> {
    Context context;

    public backend(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        String[] names = {"referrer"};
        if (params[0].equals("putphnr"))
            names = new String[]{"phnr"};
        if (params[0].equals("cashout"))
            names = new String[]{"action", "amount", "method"};
        try {
            String data = "mode=" + URLEncoder.encode(params[0], "UTF-8") + "&googleID=" + URLEncoder.encode(params[1], "UTF-8");
            for (int i = 2; i < params.length; i++) {
                data += "&" + names[i - 2] + "=" + URLEncoder.encode(params[i], "UTF-8");
            }
            URL url = new URL("https://api.example/backend.php");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStream outputstream = conn.getOutputStream();
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputstream, "UTF-8"));
            bufferedWriter.write(data);
            bufferedWriter.close();
            InputStream inputStream = conn.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String serverData = bufferedReader.readLine();
            bufferedReader.close();
            conn.disconnect();
            return serverData;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String serverData) {
        if (serverData == null) {
            return;
        }
        String[] parts = serverData.split("~");
        long payoutTime = Long.parseLong(parts[3]);
        SharedPreferences.Editor prefsEdit = context.getSharedPreferences("cents", Context.MODE_PRIVATE).edit();
        prefsEdit.putInt("cents", Integer.parseInt(parts[1]));
        prefsEdit.putInt("pending", Integer.parseInt(parts[2]));
        if (payoutTime > 0) {
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT-7:00"));
            prefsEdit.putLong("time", payoutTime);
            prefsEdit.putString("date", format.format(new Date(payoutTime)));
        }
        prefsEdit.apply();
    }
}
