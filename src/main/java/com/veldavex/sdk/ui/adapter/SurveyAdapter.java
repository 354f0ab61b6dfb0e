/*
 * Binds Survey items to list rows that show a title, description, amount, currency and image, and
 * reports row taps to a listener. Rows are recycled through a ViewHolder kept in each view's tag,
 * so every bind must overwrite all displayed values, the click handler and the image. Images are
 * loaded through the shared ImageLoader with one set of options built in the constructor.
 */
package com.veldavex.sdk.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavex.sdk.ResourceIds;
import com.veldavex.sdk.imageloader.core.DisplayImageOptions;
import com.veldavex.sdk.imageloader.core.ImageLoader;
import com.veldavex.sdk.imageloader.core.assist.ImageScaleType;
import com.veldavex.sdk.imageloader.core.imageaware.ImageViewAware;
import com.veldavex.sdk.model.Survey;
import com.veldavex.sdk.utils.display.RoundedCornerDisplayer;

import java.text.DecimalFormat;

public class SurveyAdapter extends ItemAdapter<Survey> implements Filterable {
    private Context context;
    private OnSurveyClickListener clickListener;
    private DecimalFormat priceFormat;
    private String currency;
    private DisplayImageOptions imageOptions;

    public SurveyAdapter(Context context, OnSurveyClickListener listener) {
        super(context);
        this.clickListener = listener;
        this.currency = "";
        // The pattern #.## keeps at most two fraction digits and drops trailing zeros, so 3.50
        // formats as 3.5 and 2.0 as 2.
        this.priceFormat = new DecimalFormat("#.##");
        this.context = context;
        // Images are cached in memory and on disk. Resetting the view before loading keeps a
        // recycled row from showing the previous survey's image, and RGB_565 stores two bytes per
        // pixel with no alpha.
        this.imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.NONE)
                .displayer(new RoundedCornerDisplayer(200, (int)context.getResources().getDimension(ResourceIds.DimenRes.ot_img_rounded_in_pixels)))
                .build();
    }


    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids do not stay with an item when the data changes.
        return i;
    }

    @Override
    public View getView(int i, View v, ViewGroup viewGroup) {
        final Survey survey = getItem(i);
        ViewHolder viewHolder;
        // A new row is inflated and its views are looked up once; a recycled row gets the same
        // ViewHolder back from its tag.
        if (v == null) {
            v = LayoutInflater.from(context).inflate(ResourceIds.LayoutRes.ot_item_offer, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) findView(v, ResourceIds.IdRes.name);
            viewHolder.description = (TextView) findView(v, ResourceIds.IdRes.description);
            viewHolder.amount = (TextView) findView(v, ResourceIds.IdRes.amount);
            viewHolder.currency = (TextView) findView(v, ResourceIds.IdRes.currency_name);
            viewHolder.image = new ImageViewAware(((ImageView)v.findViewById(ResourceIds.IdRes.image)), false);

            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }
        String title = survey.getTitle();
        // Titles and descriptions may carry HTML markup, which Html.fromHtml renders; null or
        // empty text becomes an empty string so that a recycled row does not keep its old text.
        viewHolder.title.setText(TextUtils.isEmpty(title) ? "" : Html.fromHtml(title));

        String description = survey.getDescription();
        viewHolder.description.setText(TextUtils.isEmpty(description) ? "" : Html.fromHtml(description));

        viewHolder.amount.setText(survey.getAmount());
        viewHolder.currency.setText(TextUtils.isEmpty(this.currency) ? "" : this.currency);
        // A new listener is set on each bind so that a recycled row reports the survey it now
        // shows, captured through the final survey variable.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onSurveySelected(survey);
            }
        });

        // spaces in the image URL are encoded before loading
        String url = null;
        // Trims the URL and replaces each space with %20, so " a b.png" becomes a%20b.png; if
        // getImageUrl throws, for example because it returns null, url stays null and is still
        // passed to the loader.
        try {
            url = survey.getImageUrl().trim().replaceAll(" ", "%20");
        }catch (Exception e){
            e.printStackTrace();
        }
        ImageLoader.getInstance().displayImage(url, viewHolder.image, imageOptions);

        return v;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    private static class ViewHolder {
        private TextView title;
        private TextView description;
        private TextView amount;
        private TextView currency;
        private ImageViewAware image;
    }

    public interface OnSurveyClickListener {
        void onSurveySelected(Survey survey);
    }
}
