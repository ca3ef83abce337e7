/*
 * Shows the account-type selection screen. A loader supplies the device accounts. When data
 * arrives, the screen shows the primary Google account (name and photo) as a one-tap option and a
 * toggle for the other device accounts not yet in the app. A three-column grid of email providers
 * is also shown. The primary row and the toggle stay hidden until loaded data shows there is
 * something to offer. Tapping the toggle animates the existing-accounts list open or closed at one
 * dp per millisecond.
 */
package com.valvoza.email.activity.setup.accountselect;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvoza.email.R;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.email.activity.pushmessages.PushDialogManager;
import com.valvoza.email.activity.setup.AccountSetupActivity;
import com.valvoza.email.activity.setup.GoogleAccountSetupActivity;

public class AccountSelectionActivity extends AccountSetupActivity implements LoaderManager.LoaderCallbacks<DeviceAccountsModel>, View.OnClickListener {

    private static final int ACCOUNTS_LOADER_ID = 1;
    private RecyclerView mExistingAccountsView;

    private ExistingAccountsAdapter mExistingAccountsAdapter;

    private LinearLayoutManager mExistingAccountsLayoutManager;
    private RecyclerView mEmailProvidersView;

    private EmailProvidersAdapter mEmailProvidersAdapter;

    private GridLayoutManager mEmailProvidersLayoutManager;

    /**
     * Last loaded model, read by onClick to learn the primary account's name; it is null before
     * the first load or after a null result.
     */
    private DeviceAccountsModel mAccountsData;
    private LinearLayout mPrimaryAccountView;
    private TextView mPrimaryAccountText;
    private LinearLayout mToggleExistingAccountsView;
    private ImageView mToggleExistingAccountImage;
    private ImageView mPrimaryAccountImageView;


	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_selection_activity);

        initViews();

        // The loader callbacks arrive in onLoadFinished; initLoader reuses an existing loader with
        // this id instead of starting a new one.
        getLoaderManager().initLoader(ACCOUNTS_LOADER_ID, null, this);
        PushDialogManager.displayPushDialogFromNotificationIntentIfExist(getIntent(), this);
    }

    private void initViews() {
        mExistingAccountsView = UiUtilities.getView(this, R.id.existing_accounts);
        mExistingAccountsAdapter  = new ExistingAccountsAdapter(this);
        mExistingAccountsLayoutManager = new WrappedLinearLayoutManager(this);

        // The list starts collapsed; its GONE visibility is what onClick checks to decide between
        // expand and collapse.
        mExistingAccountsView.setVisibility(View.GONE); // Hide the list initially
        mExistingAccountsView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        mEmailProvidersView = UiUtilities.getView(this, R.id.providers);
        mEmailProvidersAdapter = new EmailProvidersAdapter(this);
        // Providers are laid out three per row.
        mEmailProvidersLayoutManager = new WrappableGridLayoutManager(this, 3);
        mPrimaryAccountView = UiUtilities.getView(this, R.id.add_primary_account);
        mPrimaryAccountView.setOnClickListener(this);
        mPrimaryAccountText = UiUtilities.getView(this, R.id.primary_name);
        mPrimaryAccountImageView = UiUtilities.getView(this, R.id.primary_image);
        mToggleExistingAccountsView = UiUtilities.getView(this, R.id.toggle_existing_accounts);
        mToggleExistingAccountsView.setOnClickListener(this);
        mToggleExistingAccountImage = UiUtilities.getView(this, R.id.other_image);

        // Hides the primary-account row and the toggle until onLoadFinished decides whether they
        // have content.
        resetViews();

        mExistingAccountsView.setHasFixedSize(true);
        mExistingAccountsView.setLayoutManager(mExistingAccountsLayoutManager);
        mExistingAccountsView.setAdapter(mExistingAccountsAdapter);

        mEmailProvidersView.setHasFixedSize(true);
        mEmailProvidersView.setLayoutManager(mEmailProvidersLayoutManager);
        mEmailProvidersView.setAdapter(mEmailProvidersAdapter);
    }

    private void resetViews() {
        mPrimaryAccountView.setVisibility(View.GONE);
        mToggleExistingAccountsView.setVisibility(View.GONE);
    }

    @Override
    public String getBaseReportId() {
        return "INST_1_account_setup_account_type_selection_SCR";
    }

    @Override
    public Loader<DeviceAccountsModel> onCreateLoader(int id, Bundle args) {
        return new DeviceAccountsLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<DeviceAccountsModel> loader,
            DeviceAccountsModel data) {
        mAccountsData = data;
        // The adapter is updated even when data is null, before the null check returns.
        mExistingAccountsAdapter.setData(data);

        // A null result hides both the primary row and the toggle.
        if ( data == null ) {
            resetViews();
            return;
        }

        if (data.primaryAccount == null) {
            mPrimaryAccountView.setVisibility(View.GONE);
        } else {
            String primaryEmail = data.primaryAccount.name;
            mPrimaryAccountText.setText(primaryEmail);
            mPrimaryAccountView.setVisibility(View.VISIBLE);
            // Set contact picture if we found it
            if (data.primaryAccountImage != null) {
                mPrimaryAccountImageView.setImageBitmap(data.primaryAccountImage);
                mPrimaryAccountImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            else {
                mPrimaryAccountImageView.setImageResource(R.drawable.account_select_main_user);
                mPrimaryAccountImageView.setScaleType(ImageView.ScaleType.CENTER);
            }
        }

        // The toggle appears only when the adapter has at least one item to reveal.
        if (mExistingAccountsAdapter.getItemCount() == 0) {
            mToggleExistingAccountsView.setVisibility(View.GONE);
        }
        else {
            mToggleExistingAccountsView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<DeviceAccountsModel> loader) {
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
        case R.id.add_primary_account:
            // Does nothing if data has not loaded yet or there is no primary account.
            if ( mAccountsData != null && mAccountsData.primaryAccount != null ) {
                GoogleAccountSetupActivity.actionNewSpecifiedGoogleAccount(this, mAccountsData.primaryAccount.name);
                logEvent("add_account", "add_account_primary_account_selected_ACT", "");
            }
            break;
        case R.id.toggle_existing_accounts:
            // GONE means collapsed, so the list is expanded; any other visibility collapses it.
            final int visibility = mExistingAccountsView.getVisibility();
            if ( visibility == View.GONE ) {
                expand(mExistingAccountsView);
                mToggleExistingAccountImage.setImageResource(R.drawable.account_select_other_existing_open);
                logEvent("add_account", "add_account_other_existing_toggle_ACT", "expand");
            }
            else {
                collapse(mExistingAccountsView);
                mToggleExistingAccountImage.setImageResource(R.drawable.account_select_other_existing);
                logEvent("add_account", "add_account_other_existing_toggle_ACT", "collapse");

            }
        default:
            break;
        }

    }

    /**
     * Measures the view to find its full height, then grows it from 1 pixel to that height over
     * the animation. Each frame sets the height as a fraction of the target and requests layout.
     */
    private static void expand(final View v) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        // The height is set small before the view becomes visible, so the first frame does not
        // show the list at full size.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the final frame the height becomes WRAP_CONTENT rather than the measured
                // pixel value, so the list can resize afterwards.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                        v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        animation.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(animation);
    }

    /**
     * Shrinks the view from its last measured height toward zero and sets it GONE on the final
     * frame. For example, at interpolatedTime 0.5, a 300 px view is 150 px tall.
     */
    private static void collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();

        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                }else{
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        animation.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(animation);
    }

}
