/*
 * Shows the tutorial as swipeable pages in a ViewPager, with previous, next and done buttons
 * below. One field holds the index of the page on screen, and it decides which buttons are shown.
 * onCreate sets that index from the saved state or from the launch extra. The pager's selection
 * listener updates it, and it is saved with the instance state. Previous and next only move the
 * pager; the listener then updates the index. Done records the tutorial as finished, opens Welcome
 * and closes this activity. Each button press and each back press is sent to logEvent.
 */
package com.valvoza.email.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.valvoza.email.R;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.report.context.BaseFragmentActivity;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class TutorialActivity extends BaseFragmentActivity implements View.OnClickListener{
    /**
     * Intent extra naming the zero-based page to open first; it is read only when there is no
     * saved state.
     */
    private static final String ARG_START_PAGE_NUMBER_DISPLAYED = "StartDisplayedPageNumber";
    /**
     * Bundle key for the page on screen when state was saved, so a recreated activity resumes on
     * that page rather than the launch page.
     */
    private static final String ARG_PAGE_NUMBER_DISPLAYED = "DisplayedPasgeNumber";

    private static Logger LOG = Logger.getLogger(TutorialActivity.class);

    /**
     * With no extra, onCreate falls back to the First_Page ordinal.
     */
    public static void actionStart(final Context context) {
        final Intent intent = new Intent(context, TutorialActivity.class);
        context.startActivity(intent);
    }


    /**
     * displayPageNumber is a PageNumber ordinal, so 3 opens Last_Page with the done button
     * showing.
     */
    public static void actionStart(final Context context, final int displayPageNumber) {
        final Intent intent = new Intent(context, TutorialActivity.class);
        intent.putExtra(ARG_START_PAGE_NUMBER_DISPLAYED,displayPageNumber);
        context.startActivity(intent);
    }

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next wizard steps.
     */
    private ViewPager m_viewPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private TutorialPagerAdapter m_pagerAdapter;
    private ImageButton m_nextActionButton;
    private ImageButton m_previousActionButton;
    private Button m_doneActionButton;
    /**
     * Zero-based page index; it matches both the PageNumber ordinals and the pager positions.
     */
    private int m_displayedPageNumber = TutorialPageFragment.PageNumber.First_Page.ordinal();
    private View m_delimiter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LOG.isInfoEnabled()) {
            LOG.info("onCreate() - create the Tutorial activity");
        }
        setContentView(R.layout.tutorial_layout);

        m_pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
        m_viewPager = (ViewPager) findViewById(R.id.pager);
        m_viewPager.setAdapter(m_pagerAdapter);
        m_nextActionButton = (ImageButton) findViewById(R.id.next_action);
        m_previousActionButton = (ImageButton) findViewById(R.id.previous_action);
        m_doneActionButton = (Button) findViewById(R.id.done_tutorial);
        m_delimiter = findViewById(R.id.tutorial_buttons_delimiter);

        // Saved state is preferred over the launch extra, so a rotation on page 2 stays on page 2.
        if (savedInstanceState != null) {
            m_displayedPageNumber = savedInstanceState.getInt(ARG_PAGE_NUMBER_DISPLAYED);
        } else {
            m_displayedPageNumber = getIntent().getIntExtra(ARG_START_PAGE_NUMBER_DISPLAYED, TutorialPageFragment.PageNumber.First_Page.ordinal());
        }

        m_nextActionButton.setOnClickListener(this);
        m_previousActionButton.setOnClickListener(this);
        m_doneActionButton.setOnClickListener(this);
        // Called directly so the buttons match the start page even if the pager reports no
        // selection for its initial item.
        setButtonsState();

        m_viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("onPageSelected() - position= " + position);
                }
                // Swipes and button presses both end up here, so the index and buttons stay in
                // step however the page changed.
                m_displayedPageNumber = position;
                setButtonsState();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("onPageScrolled() - position= " + position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("onPageScrollStateChanged() - state= " + state);
                }
            }
        });
        // The listener is attached first, so a start page other than the first updates the index
        // and buttons through onPageSelected.
        m_viewPager.setCurrentItem(m_displayedPageNumber);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_PAGE_NUMBER_DISPLAYED, m_displayedPageNumber);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate and sets the index again from the same key that onCreate read.
        m_displayedPageNumber = savedInstanceState.getInt(ARG_PAGE_NUMBER_DISPLAYED);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.previous_action : {
                if (LOG.isInfoEnabled()) {
                    LOG.info("onClick() - previous button pressed");
                }
                // The page is captured before the move because setCurrentItem can fire
                // onPageSelected, which overwrites m_displayedPageNumber before the report is
                // built.
                final int pressedPageNumber = m_displayedPageNumber;
                // On the first page this button is invisible, so the index is not normally 0 here.
                m_viewPager.setCurrentItem(m_displayedPageNumber - 1);
                final Map<String,String> map = new HashMap<String, String>();
                map.put("on_button_click_ACT", "previous_BTN");
                map.put("current_page_GEN", Integer.toString(pressedPageNumber));
                this.logEvent("INST_10_tutorial_SCR_PAR", map);
                break;
            }
            case R.id.next_action : {
                if (LOG.isInfoEnabled()) {
                    LOG.info("onClick() - next button pressed");
                }
                final int pressedPageNumber = m_displayedPageNumber;
                // On the last page this button is gone, so the index is not normally Last_Page
                // here.
                m_viewPager.setCurrentItem(m_displayedPageNumber + 1);
                final Map<String,String> map = new HashMap<String, String>();
                map.put("on_button_click_ACT", "next_BTN");
                map.put("current_page_GEN", Integer.toString(pressedPageNumber));
                this.logEvent("INST_10_tutorial_SCR_PAR", map);
                break;
            }
            case R.id.done_tutorial : {
                if (LOG.isInfoEnabled()) {
                    LOG.info("onClick() - done tutorial button pressed");
                }
                // The done flag is stored before Welcome starts and before this activity finishes.
                Preferences.getPreferences(this).setTutorialAsDone();
                Welcome.actionStart(this);
                // This logEvent overload takes a single key and value, so no page number is
                // reported for completion.
                this.logEvent("INST_10_tutorial_SCR_PAR", "on_button_click_ACT", "success");
                this.finish();
                break;
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back is reported with the same action value as the previous button, together with the
        // page being left.
        final Map<String,String> map = new HashMap<String, String>();
        map.put("on_button_click_ACT", "previous_BTN");
        map.put("current_page_GEN", Integer.toString(m_displayedPageNumber));
        this.logEvent("INST_10_tutorial_SCR_PAR", map);
        super.onBackPressed();
    }

    /**
     * There are three cases. On the last page, next is gone and done is shown; previous and the
     * delimiter keep whatever state they had. On the first page, previous and the delimiter are
     * invisible but keep their space; next shows on a transparent background and done is gone. On
     * a middle page, both arrows are shown and enabled, next uses the selector background and done
     * is gone. For example, moving from index 2 to 3 hides next and shows done.
     */
    private void setButtonsState() {
        if (m_displayedPageNumber == TutorialPageFragment.PageNumber.Last_Page.ordinal()) {
            m_nextActionButton.setVisibility(View.GONE);
            m_doneActionButton.setVisibility(View.VISIBLE);
        } else {
            if (m_displayedPageNumber == TutorialPageFragment.PageNumber.First_Page.ordinal()) {
                m_delimiter.setVisibility(View.INVISIBLE);
                m_previousActionButton.setVisibility(View.INVISIBLE);
                m_nextActionButton.setVisibility(View.VISIBLE);
                m_nextActionButton.setBackgroundResource(android.R.color.transparent);
                m_doneActionButton.setVisibility(View.GONE);
            } else {
                m_nextActionButton.setEnabled(true);
                m_previousActionButton.setEnabled(true);
                m_delimiter.setVisibility(View.VISIBLE);
                m_previousActionButton.setVisibility(View.VISIBLE);
                m_nextActionButton.setVisibility(View.VISIBLE);
                m_doneActionButton.setVisibility(View.GONE);
                m_nextActionButton.setBackgroundResource(R.drawable.tutorial_right_button_bg_selector);
            }
        }
    }

    /**
     * Base id used by the report events of this screen.
     */
    @Override
    public String getBaseReportId() {
        return "INST_10_tutorial_SCR";
    }
}
