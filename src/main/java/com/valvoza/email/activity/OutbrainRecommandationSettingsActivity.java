/*
 * Settings screen where the user chooses where commerce content is placed: in the list, below it
 * as a banner, in the action bar, or hidden. The radio buttons mirror the stored preference and
 * are refreshed on create, on resume and after billing setup. The four *Selected(View) handlers
 * pass a position to setState, which stores it unless hiding is asked for without pro or
 * privileged status or the feature flag; in that case an upgrade dialog appears. Any stored change
 * marks the screen dirty, and leaving by Back or Up then relaunches the inbox in a new, cleared
 * task.
 */
package com.valvoza.email.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;

import com.valvoza.email.R;
import com.valvoza.email.activity.view.SuggestUpgradeToProDialog;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.ads.CommercePosition;
import com.valvoza.emailcommon.billingmanager.BillingManager;
import com.valvoza.emailcommon.billingmanager.IabResult;
import com.valvoza.emailcommon.report.ReportConstants;
import com.valvoza.emailcommon.report.context.BaseFragmentActivity;

public class OutbrainRecommandationSettingsActivity extends BaseFragmentActivity {
    private static final CommercePosition IN_LIST = CommercePosition.List;
    private static final CommercePosition BELOW_LIST = CommercePosition.Banner;
    private static final CommercePosition TOP_BAR = CommercePosition.Actionbar;
    private static final CommercePosition HIDE = CommercePosition.Hidden;
    private BillingManager mBillingManager;
    private boolean mIsDirty;
    /**
     * Null until updateButtonsState runs with a billing manager; while null, setState ignores
     * every selection.
     */
    private Boolean mIsOutbrainConfigurable = null;


    public static void startOutbrainRecommandationSettingsActivity(Context c) {
        Intent intent = new Intent(c, OutbrainRecommandationSettingsActivity.class);
        c.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.outbrain_recommandations_settings);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.outbrain_recommandations_settings_title);
        mBillingManager = BillingManager.getInstance(this);
        // Setup may finish later; the buttons are refreshed on success and on failure alike, so
        // the screen is filled in either way.
        if (!mBillingManager.isInitilized()) {
            mBillingManager.initIfNeeded(this,null, new BillingManager.OnBmSetupFinishedListener() {
                @Override
                public void onStartSetupSuccess() {
                    updateButtonsState();
                }

                @Override
                public void onStartSetupFailed(IabResult result) {
                    updateButtonsState();
                }
            });
        } else {
            updateButtonsState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the stored position each time the screen returns.
        updateButtonsState();
    }

    private void updateButtonsState(){
        RadioButton belowListButton = (RadioButton) findViewById(R.id.radio_below_list);
        RadioButton topBarButton = (RadioButton) findViewById(R.id.radio_in_top_bar);
        RadioButton inListBarButton = (RadioButton) findViewById(R.id.radio_in_list);

        RadioButton hideButton = (RadioButton) UiUtilities.getView(this,R.id.radio_hidden);
        // The hidden option is made visible on every refresh.
        hideButton.setVisibility(View.VISIBLE);

        CommercePosition pos = Preferences.getPreferences(this).getCommercePosition();
        switch (pos){
            case Actionbar:
                topBarButton.setChecked(true);
                break;
            case List:
                inListBarButton.setChecked(true);
                break;
            case Banner:
                belowListButton.setChecked(true);
                break;
            case Hidden:
                hideButton.setChecked(true);
                break;
            // Any position not matched above is shown as in the list.
            default:
                inListBarButton.setChecked(true);
                break;

        }
        if (mBillingManager != null){
            // Decides whether hiding may be chosen; computed here, so it is known only after the
            // first refresh.
            mIsOutbrainConfigurable = BillingManager.isProOrPrivileged(this ,mBillingManager) || mBillingManager.isFeatureEnabled("IS_SPHERE_CONFIGURABLE");
            belowListButton.setClickable(true);
            topBarButton.setClickable(true);
            inListBarButton.setClickable(true);
            hideButton.setClickable(true);
        }

    }

    public void onClick (View view){

    }
    @Override
    public void onBackPressed() {
        if (mIsDirty){
            // The relaunch is started before super finishes this screen.
            restart();
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // Skips the relaunch and finish when the activity is already finishing.
                if (!isFinishing()) {
                    if (mIsDirty){
                        restart();
                    }
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setState(CommercePosition position){
        if (mIsOutbrainConfigurable != null){
            // Only hiding is gated: a non-pro user picking Banner has it stored, while picking
            // Hidden gets the dialog.
            boolean needsUpgrade = !mIsOutbrainConfigurable && position.equals(HIDE);
            // The report value records whether the choice went through or was blocked.
            long reportClickSuccess = !needsUpgrade? ReportConstants.SPHERE_POSITION_SELECTED_SUCCESS: ReportConstants.SPHERE_POSITION_SELECTED_COMINGSOON;
            logEvent("sphere", "sphere_display_loc_config_selected_ACT", position.name() , reportClickSuccess);
            if (needsUpgrade){
                SuggestUpgradeToProDialog dialog = SuggestUpgradeToProDialog.newInstance(SuggestUpgradeToProDialog.SugegestUpgradePrefixText.CHANGE_STORY_POSITION);
                dialog.show(getFragmentManager(), "SuggestUpgrade");
                // Puts the check back on the stored position, since the attempted choice was not
                // saved.
                updateButtonsState();
            }else {
                Preferences.getPreferences(this).setCommercePosition(position);
                // Marks that a relaunch is needed when the screen is left.
                mIsDirty = true;

            }
        }
    }
    public void inListSelected(View view) {

        setState(IN_LIST);
    }

    public void belowListSelected(View view) {
        setState(BELOW_LIST);

    }
    public void topBarSelected(View view) {

        setState(TOP_BAR);
    }
    public void hideSelected(View view) {

        // Passes the same value as the HIDE constant.
        setState(CommercePosition.Hidden);
    }
    @Override
    public String getBaseReportId() {
        return "sphere_config_SCR";
    }
    private void restart() {
        try {
            // Restart
            Intent intent = Welcome.createOpenAccountInboxIntent(this, -1L);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } catch (Exception e) {
            // ignore; restarting is best effort
        }
    }
}
