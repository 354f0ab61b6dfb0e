/*
 * Fetches one user's sales statistics from a server and shows them in this fragment's views.
 * onCreate reads the stored id from the "google" preferences and starts AnalyticsTask. The task
 * POSTs that id on a background thread, then splits the '~'-separated reply on the UI thread and
 * writes its fields into the TextViews that onCreateView looked up. The task starts in onCreate,
 * before onCreateView runs, so showResult relies on those views existing by the time onPostExecute
 * is called. onAttach throws unless the host context implements OnFragmentInteractionListener.
 */
package app.offers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norlenex.makemoney3.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

public class AnalyticsFragment extends Fragment {
    // AnalyticsFragment queries the server for analytics and displays them

    private String param1;
    private String param2;
    private OnFragmentInteractionListener mListener;
    /**
     * Assigned in onCreateView and written only by showResult when a valid reply arrives.
     */
    TextView hopTotalView, hopDayView, saleAmountDayView, saleCountDayView,saleAmountTotalView, saleCountTotalView, addIn15DaysView;
    LinearLayout optionalLayout;
    String googleId;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // get views
        View view = inflater.inflate(R.layout.fragment_analytics_cb, null);

        hopDayView       = (TextView)view.findViewById(R.id.hop_day);
        hopTotalView     = (TextView)view.findViewById(R.id.hop_tot);
        saleCountDayView = (TextView)view.findViewById(R.id.sale_count_day);
        saleCountTotalView = (TextView)view.findViewById(R.id.sale_count_tot);
        saleAmountDayView = (TextView)view.findViewById(R.id.sale_amount_day);
        saleAmountTotalView = (TextView)view.findViewById(R.id.sale_amount_tot);

        optionalLayout = (LinearLayout)view.findViewById(R.id.optional);
        // The optional row stays hidden unless the reply's field 7 parses to a positive number.
        optionalLayout.setVisibility(View.GONE);
        addIn15DaysView = (TextView)view.findViewById(R.id.addin15days);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the interface throws, so the fragment cannot
        // be attached without it.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }
        // Null when no id has been stored; the value is passed to the request unchanged.
        SharedPreferences settings =  getContext().getSharedPreferences("google", Context.MODE_PRIVATE);
        googleId = settings.getString("id",null);

        // start up AsyncTask to retrieve analytics from URL
        AnalyticsTask at = new AnalyticsTask(this);
        // Runs with an empty argument array, because fetchAnalytics builds its request from the
        // fragment's googleId rather than from params.
        at.execute(new String[0]);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }




    /**
     * A raw AsyncTask, so the typed helpers below are reached through casts in the three overrides
     * at its end.
     */
    class AnalyticsTask extends AsyncTask{
        private Context context;

        public AnalyticsTask (AnalyticsFragment fragment){
            // Captured at construction because showResult needs it for the Toast.
            context=fragment.getContext();
        }

        @Override
        protected void onPreExecute(){
        }


        /**
         * Returns the whole response body as one string, or null when the URL or any I/O step
         * fails.
         */
        protected String fetchAnalytics(String... params)  {
            String URL = "http://analytics.example/cb_analytics.php";

            try {
                // connect to server
                URL url = new URL(URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);

                httpURLConnection.setDoInput(true);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                // The request body is a single form field, googleID=<url-encoded id>.
                String data = URLEncoder.encode("googleID", "UTF-8") + "=" + URLEncoder.encode(googleId, "UTF-8");

                // parameters can be appended here if more needed
                bufferedWriter.write(data);
                bufferedWriter.flush();
                // Closing the writer completes the request body, which must happen before
                // getInputStream reads the reply.
                bufferedWriter.close();
                outputStream.close();

                // read the response
                InputStream inputStream = httpURLConnection.getInputStream();
                // The reply is decoded as ISO-8859-1.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream,"iso-8859-1"));
                String result="";
                String line="";
                // Line breaks are dropped when lines are joined, so "a~1" and "2~b" become
                // "a~12~b".
                while((line = bufferedReader.readLine()) != null) {
                    result += line;
                }
                bufferedReader.close();
                inputStream.close();
                httpURLConnection.disconnect();

                return result;

            }
            catch (MalformedURLException e) {e.printStackTrace();}
            catch (IOException e)           {e.printStackTrace();}
            return null;
        }


        /*
        result fields are separated by '~'; from index 1 on:
        sale amount total, sale amount day (both in cents), sale count total, sale count day,
        hops total, hops day, addin15days
         */

        protected void showResult(String result) {
            // A null result means fetchAnalytics failed.
            if (result !=null) {

                String[] statistics = result.split("~");
                // Indices 0 through 7 are read below, so a shorter reply is logged and the views
                // are left unchanged.
                if (statistics.length < 8) {
                    Log.d("Analytics_cb_activity", result);
                    return;
                }
                List myList = Arrays.asList(statistics);
                int addIn15Days;
                Double DayCommission;
                Double MonthCommission;
                try {
                    // Example: the reply "x~1250~300~9~2~40~5~0" shows a total of 12.5 $, a day
                    // amount of 3.0 $, sale counts 9 and 2, and hops 40 and 5. The optional row
                    // stays hidden because field 7 is 0.
                    addIn15Days = Integer.parseInt((String)myList.get(7));
                    DayCommission = Double.valueOf((String) myList.get(2)) / 100;
                    MonthCommission = Double.valueOf((String) myList.get(1)) / 100;
                } catch (NumberFormatException e) {
                    Log.d("Analytics_cb_activity", result);
                    return;
                }
                if (addIn15Days>0) {
                    optionalLayout.setVisibility(View.VISIBLE);
                    addIn15DaysView.setText((String)myList.get(7) + " Cr.");
                }

                // Hop and sale-count fields are shown as the raw reply text, without parsing.
                hopDayView.setText((String) myList.get(6));                hopTotalView.setText((String) myList.get(5));
                saleCountDayView.setText((String) myList.get(4));          saleCountTotalView.setText((String) myList.get(3));

                saleAmountDayView.setText(Double.toString(DayCommission) + " $"); saleAmountTotalView.setText(Double.toString(MonthCommission) + " $");
                Log.d("Analytics_cb_activity", result);
            }
            else
                Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
        }

        protected void reportProgress(Void... values) {
            // Passes the values straight to AsyncTask's base implementation.
            super.onProgressUpdate(values);
        }

        /**
         * These overrides convert the raw Object types into the String-based helpers above.
         */
        @Override protected Object doInBackground(Object[] params) {return  fetchAnalytics((String[]) params);}
        @Override protected void   onPostExecute(Object result) {showResult((String)result);}
        @Override protected void   onProgressUpdate(Object[] values) {reportProgress((Void[])values);}
    }


    /**
     * Declares no methods; only the host's implementation of it is checked, in onAttach.
     */
    public interface OnFragmentInteractionListener {
    }
}
