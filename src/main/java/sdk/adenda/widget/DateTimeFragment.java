/*
 * Shows the current time and a spelled-out date in the text views of the date_time_fragment
 * layout, styled by color, size, shadow and alignment. Settings come from XML attributes in
 * onInflate, then from the arguments bundle built by newInstance in onCreate, which also fills in
 * defaults; onCreateView applies the alignment to the layout. While resumed, a chain of TimeTicker
 * runnables on the shared handler calls updateClock and reschedules itself for the next minute
 * boundary. onPause clears the chain and onResume restarts it, dropping pending callbacks first so
 * only one chain is queued.
 */
package sdk.adenda.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

import sdk.adenda.lockscreen.LockScreenHelper;
import sdk.adenda.lockscreen.R;

public class DateTimeFragment extends Fragment  {

    // 0 = left, 1 = center, 2 = right
    private Integer alignment;
    /**
     * Top margin in pixels for the date line, set to minus a fifth of the text size so the date
     * sits closer under the time; for 60sp at a scale of 2 that is -0.2 × 120 = -24.
     */
    private double marginOffset;
    /**
     * Boxed so that null means unset; onCreate(Bundle) falls back to white.
     */
    private Integer textColor;
    /**
     * Time text size in sp; the AM/PM marker and the date are drawn at fixed fractions of it. Zero
     * means unset, and onCreate replaces it with 60.
     */
    private float textSize;
    private boolean shadowEnabled;
    /**
     * When true the hour is shown as 1-12 with an AM/PM marker, otherwise as 0-23.
     */
    private boolean is12Hour;
    
    /**
     * Bound to the looper of the thread that constructs the fragment; it carries only the
     * TimeTicker chain, so removeCallbacksAndMessages(null) clears exactly that chain.
     */
    final Handler handler = new Handler();
    
    /**
     * Uses the display's scaled density and truncates toward zero; with a scale of 2, 60sp gives
     * 120 pixels.
     */
    public static int spToPx(Context context, float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Null alignment, size or color are left out of the arguments, so onCreate(Bundle) applies its
     * defaults.
     */
    public static DateTimeFragment newInstance(String txt_align, Float textSize, Integer textColor, boolean textShadow, boolean is12Hour) {
        DateTimeFragment frag = new DateTimeFragment();
        Bundle args = new Bundle();
        if(txt_align != null) {
            args.putString("txt_direction_arg", txt_align);
        }
        if(textColor != null) {
            args.putInt("txt_color_arg", textColor);
        }
        if(textSize != null) {
            args.putFloat("txt_size_arg", textSize);
        }
        // Shadow and 12-hour flags are always stored, so an instance built here always overrides
        // the 12-hour setting in onCreate.
        args.putBoolean("txt_shadow_arg", textShadow);
        args.putBoolean("time_12hour_arg", is12Hour);
        frag.setArguments(args);
      
        return frag;
    }
    
    /**
     * Adds a 6-pixel glow only when shadowEnabled, choosing white or black to contrast with
     * textColor. Because Color.WHITE is -1, textColor + 1 equals textColor - WHITE, so the test
     * asks whether the color's int is nearer black than white: black gives 0 < 16777215 and a
     * white glow, white gives 16777215 < 0, false, and a black glow.
     */
    private void applyShadow(TextView textView) {
        if(shadowEnabled){
            boolean isBlack = Math.abs(textColor - Color.BLACK) < Math.abs(textColor + 1);
            if(isBlack){
                textView.setShadowLayer(6, 0, 0, Color.WHITE);
            } else {
                textView.setShadowLayer(6, 0, 0, Color.BLACK);
            }
        }
    }
    
    /**
     * Fills hour, minute, AM/PM and date from one Calendar snapshot and returns that snapshot's
     * second (0-59), which TimeTicker uses to wait for the next minute. Color, size and shadow are
     * reapplied on every call, so style changes need no separate setup step. getView() must be
     * non-null; the only caller is the ticker, which runs between onResume and onPause.
     */
    private int updateClock(){
        Calendar cal = Calendar.getInstance();
        String hour, mins, date, fullmonth, fullday;
        int second_num, min_num;
        int dayOfMonth;
        
        TextView am = (TextView)getView().findViewById(R.id.am);
        TextView pm = (TextView)getView().findViewById(R.id.pm);
       
        //HOUR
        TextView hourView = (TextView)getView().findViewById(R.id.hour);
        String timeFormat = null;
        if(hourView != null && is12Hour){
            // Calendar.HOUR runs 0-11, so 0 (midnight or noon) is shown as 12.
            int num = cal.get(Calendar.HOUR);
            if(num == 0){
                num = 12;
            }
            timeFormat = String.valueOf(num);
        } else {
            // 24-hour value without padding, e.g. 9 for 09:00.
            timeFormat = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
        }
       
        if(timeFormat != null) {
            hour = timeFormat;
            // The colon is part of the hour text, so the minute view carries no separator.
            hourView.setText(hour+":");
            hourView.setTextColor(textColor);
            hourView.setTextSize(textSize);
            applyShadow(hourView);
        }
        // In 12-hour mode one marker is made visible and the other gone, at 30% of the time size
        // (18sp for 60sp); in 24-hour mode neither is touched here.
        if(is12Hour){
            if(cal.get(Calendar.AM_PM) == Calendar.AM && am != null && pm != null){
                am.setVisibility(View.VISIBLE);
                pm.setVisibility(View.GONE);
                am.setTextColor(textColor);
                am.setTextSize(textSize * .3f);
                applyShadow(am);
            } else if (is12Hour && cal.get(Calendar.AM_PM) == Calendar.PM && am != null && pm != null){
                am.setVisibility(View.GONE);
                pm.setVisibility(View.VISIBLE);
                pm.setTextColor(textColor);
                pm.setTextSize(textSize * .3f);
                applyShadow(pm);
            }
        }
        //MINUTES
        TextView minuteView = (TextView)getView().findViewById(R.id.minute);
        min_num = cal.get(Calendar.MINUTE);
        
        mins = String.valueOf(min_num);
        // Pads single-digit minutes so five past shows as 05.
        if(min_num < 10) {
            mins = "0" + mins;
        }
        if(minuteView != null) {
            minuteView.setText(mins);
            minuteView.setTextColor(textColor);
            minuteView.setTextSize(textSize);
            applyShadow(minuteView);
        }
        
        //DATE
        second_num = cal.get(Calendar.SECOND);
        
        // Day and month names are fixed English strings picked from the Calendar constants, not
        // from the device locale.
        fullday = cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY ? "Monday" : 
                  cal.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY ? "Tuesday" : 
                  cal.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY ? "Wednesday" :
                  cal.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY ? "Thursday" : 
                      cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY ? "Friday" : 
                  cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ? "Saturday" :                    
                      cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? "Sunday" : "WTF";
          
        fullmonth = cal.get(Calendar.MONTH) == Calendar.JANUARY ? "January" : 
                    cal.get(Calendar.MONTH) == Calendar.FEBRUARY ? "February" : 
                    cal.get(Calendar.MONTH) == Calendar.MARCH ? "March" :
                    cal.get(Calendar.MONTH) == Calendar.APRIL ? "April" : 
                    cal.get(Calendar.MONTH) == Calendar.MAY ? "May" : 
                    cal.get(Calendar.MONTH) == Calendar.JUNE ? "June" :                    
                    cal.get(Calendar.MONTH) == Calendar.JULY ? "July" :
                    cal.get(Calendar.MONTH) == Calendar.AUGUST ? "August" : 
                    cal.get(Calendar.MONTH) == Calendar.SEPTEMBER ? "September" : 
                    cal.get(Calendar.MONTH) == Calendar.OCTOBER ? "October" : 
                    cal.get(Calendar.MONTH) == Calendar.NOVEMBER ? "November" : 
                    cal.get(Calendar.MONTH) == Calendar.DECEMBER ? "December" : "WTF";
              
        dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        
         // Produces text such as "Monday, March 4", with the day of month unpadded.
         date = fullday + ", " + fullmonth + " " + dayOfMonth;
         TextView dateView = (TextView)getView().findViewById(R.id.date);
         if(dateView != null) {
             dateView.setText(date);
             dateView.setTextColor(textColor);
             // About 26.7% of the time size, so 16sp for 60sp.
             dateView.setTextSize(textSize * .2667f);
             // The cast requires the date view to sit in a RelativeLayout; only the top margin is
             // replaced, with the negative marginOffset.
             RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dateView.getLayoutParams();
             params.setMargins(params.leftMargin, (int)marginOffset, params.rightMargin, params.bottomMargin);
             applyShadow(dateView);
         }
          return second_num;  
    }
    
    /**
     * Exact, case-sensitive match: "left" gives 0 and "right" gives 2; any other string, such as
     * "center" or "Left", gives 1 (center).
     */
    private int parseAlignment(String txt_align) {
        int result = 1;
        if(txt_align.contentEquals("left")) {
            result = 0;
        } else if(txt_align.contentEquals("right")) {
            result = 2;
        }
        return result;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Dropping the queued tick stops all clock updates while paused.
        handler.removeCallbacksAndMessages(null);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.date_time_fragment, container, false);

        LinearLayout timeContainer = (LinearLayout)root.findViewById(R.id.timelayout);
        TextView date = (TextView)root.findViewById(R.id.date);
        int gravity = Gravity.CENTER;
        // alignment is non-null here because onCreate, which runs before onCreateView, defaults it
        // to 1.
        if(alignment == 0){
            gravity = Gravity.LEFT;
        } else if(alignment == 2) {
            gravity = Gravity.RIGHT;
        }
        if(timeContainer != null) {
            timeContainer.setGravity(gravity);
        }
        if(date != null){
            date.setGravity(gravity);
        }

        return root;
    }
    
    @Override
    public void onInflate(Context context, AttributeSet attrs,
            Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        // Starts from the system 12/24-hour preference; the date_time_12_hour attribute overrides
        // it only when present.
        is12Hour = LockScreenHelper.is12HourFormat(context);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.sdk_adenda_date_time);
        
        if(a != null){
             CharSequence txtAlign = a.getText(R.styleable.sdk_adenda_date_time_date_time_txt_align);
             if(txtAlign != null){
                 alignment = parseAlignment(txtAlign.toString());
             }
             // Color, size and shadow read here are replaced in onCreate whenever an arguments
             // bundle exists.
             textColor = a.getInteger(R.styleable.sdk_adenda_date_time_date_time_txt_color, Color.WHITE);
             textSize = a.getFloat(R.styleable.sdk_adenda_date_time_date_time_txt_size, 60);
             shadowEnabled = a.getBoolean(R.styleable.sdk_adenda_date_time_date_time_txt_shadow, false);
             if(a.hasValue(R.styleable.sdk_adenda_date_time_date_time_12_hour)){
                 is12Hour = a.getBoolean(R.styleable.sdk_adenda_date_time_date_time_12_hour, false);
             }
             // Computed for the XML size; onCreate recomputes it after arguments are applied.
             marginOffset = -.2f * spToPx(context, textSize);
             
             a.recycle();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // When arguments exist, color, size and shadow are always replaced by their values or
        // defaults (white, 60, off), even if XML set them; alignment and the 12-hour flag change
        // only when their keys are present.
        Bundle args = getArguments();
        if(args != null) {
            String txt_align = args.getString("txt_direction_arg");
            if(txt_align != null){
                alignment = parseAlignment(txt_align);
            }
            textColor = args.getInt("txt_color_arg", Color.WHITE);
            textSize = args.getFloat("txt_size_arg", 60);
            shadowEnabled = args.getBoolean("txt_shadow_arg", false);
            if(args.containsKey("time_12hour_arg")){
                is12Hour = args.getBoolean("time_12hour_arg", false);
            }
        }
        // Fills whatever neither XML nor arguments set: center alignment, white text and 60sp.
        if(alignment == null){
            alignment = 1;
        }
        if(textColor == null){
            textColor = Color.WHITE;
        }
        if(textSize == 0) {
            textSize = 60;
        }
        // Recomputed because textSize may have changed since onInflate.
        marginOffset = -.2f * spToPx(getActivity(), textSize);
        
    }
    
    /**
     * Each run updates the views and posts a fresh ticker for the start of the next minute: at
     * 10:15:42 updateClock returns 42, so the next run comes in 18 seconds (18000 ms); a return of
     * 0 waits a full 60 seconds.
     */
    class TimeTicker implements Runnable {
        @Override
        public void run() {
            int postDelay = 60 - updateClock();
            
            handler.postDelayed(new TimeTicker(), 1000*postDelay);
            
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Clearing first keeps at most one ticker chain queued; the first tick is posted without
        // delay so the views show the time at once.
        handler.removeCallbacksAndMessages(null);
        handler.post(new TimeTicker());
      
    }
}
