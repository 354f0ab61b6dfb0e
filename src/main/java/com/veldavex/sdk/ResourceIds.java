/*
 * Maps each resource that the SDK's survey and offer screens need onto the app's generated R
 * constants. The nested classes group them by kind: layouts, view ids, one dimension and strings.
 * SDK code uses these fields in place of R, so if an app resource is renamed or removed,
 * compilation fails here.
 */
package com.veldavex.sdk;

import com.norlenex.makemoney3.R;

/**
 * The app's resources the SDK's screens use.
 */
public class ResourceIds {
    /**
     * Layouts for the checkbox, multiselect, radio, switch and input question views, an offer row
     * and the survey activity.
     */
    public static class LayoutRes {
        public static final int ot_checkbox = R.layout.ot_checkbox;
        public static final int ot_multiselect_fragment = R.layout.ot_multiselect_fragment;
        public static final int ot_radio_button = R.layout.ot_radio_button;
        public static final int ot_switch_fragment = R.layout.ot_switch_fragment;
        public static final int ot_input_fragment = R.layout.ot_input_fragment;
        public static final int ot_item_offer = R.layout.ot_item_offer;
        public static final int ot_survey_activity = R.layout.ot_survey_activity;
    }

    public static class IdRes {
        public static final int checkbox_layout = R.id.checkbox_layout;
        public static final int multiselect_question_txt = R.id.multiselect_question_txt;
        public static final int radio_group = R.id.radio_group;
        public static final int switch_question_txt = R.id.switch_question_txt;
        public static final int input_question_txt = R.id.input_question_txt;
        public static final int input_answer_edit = R.id.input_answer_edit;
        public static final int name = R.id.name;
        public static final int description = R.id.description;
        public static final int amount = R.id.amount;
        public static final int currency_name = R.id.currency_name;
        public static final int image = R.id.image;
        public static final int offer_list = R.id.offer_list;
        public static final int question_container = R.id.question_container;
        public static final int next_button = R.id.next_button;
    }

    public static class DimenRes {
        /**
         * Holds a dimension resource id, not a pixel count; the size itself has to be read from
         * resources.
         */
        public static final int ot_img_rounded_in_pixels = R.dimen.ot_img_rounded_in_pixels;
    }

    public static class StringRes {
        public static final int ot_currency = R.string.ot_currency;
        public static final int ot_answer_needed = R.string.ot_answer_needed;
    }
}
