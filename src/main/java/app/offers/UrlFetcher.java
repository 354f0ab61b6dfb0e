package app.offers;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class UrlFetcher {
    private static final String logTag = UrlFetcher.class.getSimpleName();

    /**
     * Reads the contents of a (text) stream into a string.
     * Handles I/O exceptions itself so no fuss required on the using end, just get the string.
     * @param stream The stream to be read.
     * @return The contents of the stream, or null when reading breaks off.
     */
    private String readStream(InputStream stream){
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        }catch (IOException e){e.printStackTrace(); return null;}
        finally {
           try {stream.close();}
               catch (IOException e){e.printStackTrace();}
           }
        return sb.toString();
        }


    public String fetch(String urlName) {
        HttpURLConnection urlConnection=null;
        String result = null;

        try {
            URL url = new URL(urlName);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            result = readStream(in);

        } catch (MalformedURLException e) {Log.e(logTag, "MalformedURLException: "+ e.getMessage());
        } catch (ProtocolException e)      {Log.e(logTag, "ProtocolException: " + e.getMessage()); }
        catch (IOException e)              {Log.e(logTag, "IOException: "       + e.getMessage()); }
        catch (Exception e)                {Log.e(logTag, "Exception: "         + e.getMessage()); }

        return result;
    }
}
