/*
 * Builds one tutorial page from the page number in its arguments. The number picks an image and a
 * title and body string, and sets where the text block is placed. Each PageNumber value has its
 * own setup method. These methods differ only in resources and in the vertical offset, given as a
 * fraction of screen height. On screens 800 pixels tall or less, the body text is made smaller and
 * set with tighter spacing.
 */
package com.valvoza.email.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvoza.email.R;

import org.apache.log4j.Logger;

public class TutorialPageFragment extends Fragment {
    /**
     * Ordinals serve as both pager positions and argument values. The activity treats Last_Page as
     * the page with the done button, and the switch below sets up a page only for the constants it
     * names.
     */
    public enum PageNumber {
        First_Page,
        Seconds_Page,
        Third_Page,
        Last_Page
    }
    /**
     * Compared against raw display pixels, not dp; heights at or below it get the compact body
     * text.
     */
    private static final int MIN_SCREEN_HEIGHT = 800;
    private static Logger LOG = Logger.getLogger(TutorialPageFragment.class);
    /**
     * Argument holding the PageNumber ordinal. Bundle.getInt returns 0 when it is absent, so such
     * a page shows as First_Page.
     */
    public static final String ARG_PAGE_NUMBER = "page_number";

    /**
     * Inflates the tutorial page layout and sets it up for the page number given in the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("onCreateView() - create a new view for fragment");
        }
        // An ordinal outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        final PageNumber pagenumber = PageNumber.values()[getArguments().getInt(ARG_PAGE_NUMBER)];
        final View pagelayout = inflater.inflate(R.layout.tutorial_page_layout, container, false);
        setupTutorualLayout(pagelayout, pagenumber);
        return pagelayout;
    }

    private void setupTutorualLayout(View pagelayout, PageNumber pageNumber) {
        switch (pageNumber) {
            case First_Page : {
                setupPage1(pagelayout);
                break;
            }
            case Seconds_Page : {
                setupPage2(pagelayout);
                break;
            }
            case Third_Page : {
                setupPage3(pagelayout);
                break;
            }
            case Last_Page : {
                setupPage4(pagelayout);
                break;
            }
        }
    }

    /**
     * Width and top margin are fractions of the full display size. On a 1080x1920 screen, 0.8 and
     * 0.50 give a width of 864 px and a top margin of 960 px. text_holder must have margin layout
     * params, or the cast fails. The fragment must also be attached, because getActivity supplies
     * the display.
     */
    private void setupTextPosition(View pagelayout, float relativeWidth, float relativeHeight) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        final int width = displaymetrics.widthPixels;
        final View view = pagelayout.findViewById(R.id.text_holder);
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.width = (int) (width * relativeWidth);
        params.setMargins(0, (int)(height * relativeHeight), 0, 0);
        view.setLayoutParams(params);
        // On a 480x800 screen, for example, this applies: no extra spacing, a line multiplier of 1
        // and a 12sp body.
        if (height <= MIN_SCREEN_HEIGHT) {
            final TextView bodyView = (TextView) UiUtilities.getView(pagelayout, R.id.body);
            bodyView.setLineSpacing(0, 1);
            bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
    }

    private void setupText(View pagelayout, int titleTextId, int bodyTextId) {
        final TextView titleText = (TextView) UiUtilities.getView(pagelayout, R.id.title);
        titleText.setText(titleTextId);

        final TextView bodyText = (TextView) UiUtilities.getView(pagelayout, R.id.body);
        bodyText.setText(bodyTextId);
    }

    private void setImageResource(View pagelayout, int imageResourceId) {

        final ImageView tutorialPageView = (ImageView)pagelayout.findViewById(R.id.page_image);
        tutorialPageView.setImageResource(imageResourceId);
    }

    /**
     * Each page differs in its top offset: 0.50, 0.54, 0.55 and 0.53 of screen height for pages
     * one to four.
     */
    private void setupPage1(View pagelayout) {
        setImageResource(pagelayout, R.drawable.tutorial_page_1);
        setupTextPosition(pagelayout, 0.8f, 0.50f);
        setupText(pagelayout, R.string.tutorial_page_1_title, R.string.tutorial_page_1_body);
    }

    private void setupPage2(View pagelayout) {
        setImageResource(pagelayout, R.drawable.tutorial_page_2);
        setupTextPosition(pagelayout, 0.8f, 0.54f);
        setupText(pagelayout, R.string.tutorial_page_2_title, R.string.tutorial_page_2_body);
    }

    private void setupPage3(View pagelayout) {
        setImageResource(pagelayout, R.drawable.tutorial_page_3);
        setupTextPosition(pagelayout, 0.8f, 0.55f);
        setupText(pagelayout, R.string.tutorial_page_3_title, R.string.tutorial_page_3_body);
    }

    private void setupPage4(View pagelayout) {
        setImageResource(pagelayout, R.drawable.tutorial_page_4);
        setupTextPosition(pagelayout, 0.8f, 0.53f);
        setupText(pagelayout, R.string.tutorial_page_4_title, R.string.tutorial_page_4_body);
    }
}
