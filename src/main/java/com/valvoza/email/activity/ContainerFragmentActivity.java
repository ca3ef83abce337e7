/*
 * Hosts one dialog fragment in an otherwise empty activity, chosen by an integer type carried in
 * the launch intent. The static start helpers put the type under TUTORIAL_TYPE_KEY_STRING, add any
 * extra keys the chosen dialog reads, and start the activity. onCreate reads the type, switches to
 * the default theme for background-image types, inflates the layout and then calls
 * showCustomDialog, which picks the dialog and may reveal a background image behind it. The dialog
 * kept in mDialog also receives the results delivered to this activity.
 */
package com.valvoza.email.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.valvoza.email.R;
import com.valvoza.email.RemoteBlockingHelper;
import com.valvoza.email.activity.view.AddFirstAccountsDialog;
import com.valvoza.email.activity.view.AddMoreAccountsDialog;
import com.valvoza.email.activity.view.DonationDialog;
import com.valvoza.email.activity.view.DonationThankYouDialog;
import com.valvoza.email.activity.view.ExistingUserUpgradeTutorialDialog;
import com.valvoza.email.activity.view.OutbrainFavoritesSitesSelectionDialog;
import com.valvoza.email.activity.view.OutbrainTutorialDialog;
import com.valvoza.email.activity.view.PleaseUpgradeDialog;
import com.valvoza.email.activity.view.PurchaseExchangeUpgradeDialog;
import com.valvoza.email.activity.view.PurchaseUpgradeDialog;
import com.valvoza.email.activity.view.UpgradeThankYouDialog;
import com.valvoza.emailcommon.report.context.BaseDialogFragmentV4;

import java.util.Arrays;
import java.util.HashSet;

public class ContainerFragmentActivity extends FragmentActivity {
    public static final String TUTORIAL_TYPE_KEY_STRING = "tutorial_type_key_string";

    /**
     * Types travel as an int extra and are matched by value only, so the numbers need not be
     * contiguous; any value matching none of them, including 0 when the extra is absent, ends in
     * the final else branch and shows the first tutorial.
     */
    public static final int FIRST_TUTORIAL = 1;
    public static final int SECOND_TUTORIAL = 2;
    public static final int SPHERE_FAVORITES_SELECTION = 3;
    public static final int EXISTING_USERS_PRO_UPGRADE = 6;
    public static final int UPGRADE_THANK_YOU = 7;
    public static final int PLEASE_PURCHASE_UPGRADE = 13;
    public static final int PURCHASE_UPGRADE = 5;
    public static final int ADD_MORE_ACCOUNTS_POPUP = 11;
    public static final int ADD_FIRST_ACCOUNT_POPUP = 14;
    // Dialog that shows exchange upgrade details
    public static final int EXCHANGE_UPGRADE_DETAILS = 12;
    public static final int DONATION = 8;
    public static final int DONATION_THANK_YOU = 9;
    public static final int DONATION_REMINDER_POPUP = 10;
    // Types that are shown with the default theme over a background image
    private static final HashSet<Integer> useBackground = new HashSet<Integer>(Arrays.asList(
            PURCHASE_UPGRADE, UPGRADE_THANK_YOU, DONATION, DONATION_THANK_YOU, DONATION_REMINDER_POPUP));
    /**
     * Holds only the dialogs created in the upgrade, exchange and donation branches; the other
     * branches show throwaway fragments, so results reach a dialog only for those types.
     */
    private BaseDialogFragmentV4 mDialog = null;

    /**
     * Puts only the type, so dialogs that read other extras, such as the add-account or
     * please-upgrade popups, find none of their keys when started this way.
     */
    public static void startContainerFragmentActivity(final Context context, final int tutorialType) {
        final Intent intent = new Intent(context, ContainerFragmentActivity.class);
        intent.putExtra(TUTORIAL_TYPE_KEY_STRING, tutorialType);
        context.startActivity(intent);
    }

    /**
     * Start the add more accounts popup, with all needed bundle args
     */
    public static void startAddMoreAccountsPopup(final Context context, final String title,
                                                 final String text1, final String text2, final int fontSize1, final int fontSize2) {
        final Intent intent = new Intent(context, ContainerFragmentActivity.class);
        intent.putExtra(TUTORIAL_TYPE_KEY_STRING, ADD_MORE_ACCOUNTS_POPUP);
        intent.putExtra("add_more_accounts_title", title);
        intent.putExtra("add_more_accounts_text1", text1);
        intent.putExtra("add_more_accounts_text2", text2);
        intent.putExtra("add_more_accounts_font1", fontSize1);
        intent.putExtra("add_more_accounts_font2", fontSize2);
        context.startActivity(intent);
    }

    /**
     * Start the add more accounts popup, with all needed bundle args for the case where user
     * does not have any email accounts
     */
    public static void startAddMoreAccountsPopup(final Context context, final String title,
            final String text1, final int fontSize1) {
        // Unlike the other overload this one uses the ADD_FIRST_ACCOUNT_POPUP type, so the two
        // overloads open different dialogs and put their values under different keys.
        final Intent intent = new Intent(context, ContainerFragmentActivity.class);
        intent.putExtra(TUTORIAL_TYPE_KEY_STRING, ADD_FIRST_ACCOUNT_POPUP);
        intent.putExtra("add_fiest_account_title", title);
        intent.putExtra("add_fiest_account_text", text1);
        intent.putExtra("add_fiest_account_font", fontSize1);
        context.startActivity(intent);
    }

    /**
     * Start the please upgrade popup, with all needed bundle args
     */
    public static void startPleaseUpgradePopup(final Context context, final String title,
                                               final String body, final String upgradeButtonText, final String LearnMoreButtonText, 
                                               final int bodyFontSize, final String footerText) {
        final Intent intent = new Intent(context, ContainerFragmentActivity.class);
        intent.putExtra(TUTORIAL_TYPE_KEY_STRING, PLEASE_PURCHASE_UPGRADE);
        intent.putExtra("title", title);
        intent.putExtra("body1", body);
        intent.putExtra("upgrade_button", upgradeButtonText);
        intent.putExtra("learn_more_button", LearnMoreButtonText);
        intent.putExtra("body_font_size", bodyFontSize);
        intent.putExtra("footer", footerText);
        context.startActivity(intent);
    }

    /**
     * Start the exchange upgrade details popup, with all needed bundle args
     * with the relevant details for coming from the inbox view
     * @param activeDisplayedAccountId - the account to exchange upgrade is relevant for
     */
    public static void startExchangeUpgradeDetailsForInboxView(final Context context,
            final long activeDisplayedAccountId) {
        final Intent intent = new Intent(context, ContainerFragmentActivity.class);
        intent.putExtra(TUTORIAL_TYPE_KEY_STRING, EXCHANGE_UPGRADE_DETAILS);
        // The upgrade_from_screen value tells the details dialog which entry point was used; the
        // inbox path pairs it with an account id, while the add-account path pairs it with an
        // email string.
        intent.putExtra("upgrade_from_screen", "blocked_account_view");
        intent.putExtra("active_displayed_account", activeDisplayedAccountId);
        context.startActivity(intent);
    }

    /**
     * Start the exchange upgrade details popup, with all needed bundle args
     * with the relevant details for coming from "Add account" flow
     * @param accountToAdd - the account user trying to add
     */
    public static void startExchangeUpgradeDetailsForAddAccount(final Context context,
            final String accountToAdd) {
        final Intent intent = new Intent(context, ContainerFragmentActivity.class);
        intent.putExtra(TUTORIAL_TYPE_KEY_STRING, EXCHANGE_UPGRADE_DETAILS);
        intent.putExtra("upgrade_from_screen", "add_account");
        intent.putExtra("add_account_email", accountToAdd);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int tutorialType = getTutorialType();
        // setTheme must run before setContentView to affect the inflated views; types outside the
        // set keep the activity's own theme.
        if (useBackground.contains(tutorialType)) {
            setTheme(android.R.style.Theme);
        }
        // requestWindowFeature is only accepted before content is set, so this order with
        // setContentView cannot be swapped.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_activity);
        // The layout must already be inflated here because several branches look up the background
        // image view inside it.
        showCustomDialog();
    }

    private int getTutorialType() {
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt yields 0 when the key is missing, so an intent with extras but no type
            // behaves like one with no extras at all.
            return extras.getInt(TUTORIAL_TYPE_KEY_STRING);
        }
        return 0;
    }

    private void showAddMoreAccountsPopup() {
        final Bundle extras = getIntent().getExtras();
        // Without extras nothing is shown and the activity stays up with its empty layout.
        if (extras == null) {
            return;
        }
        // The dialog gets a copy of all intent extras, so it reads the add_more_accounts_* keys
        // written by startAddMoreAccountsPopup.
        final Bundle args = new Bundle(extras);
        AddMoreAccountsDialog.newInstance(args).show(getSupportFragmentManager(), "Add More Accounts");
    }

    private void showAddFirstAccountsPopup() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            // Unlike the add-more popup, a missing extras bundle still shows the dialog, just with
            // empty arguments.
            extras = new Bundle(); 
        }
        final Bundle args = new Bundle(extras);
        AddFirstAccountsDialog.newInstance(args).show(getSupportFragmentManager(), "Add First Account dialog");
    }

    /**
     * Shows the different types of customer dialogs according to the requested type
     */
    private void showCustomDialog() {
        final int tutorialType = getTutorialType();
        // These first three types are handled before the exchange block check, so their dialogs
        // never depend on it.
        if (tutorialType == SPHERE_FAVORITES_SELECTION) {
            OutbrainFavoritesSitesSelectionDialog dialogFragment = OutbrainFavoritesSitesSelectionDialog
                    .newInstance();
            dialogFragment.show(getSupportFragmentManager(), "sphere_favorites_selection");
            return;
        } else if (tutorialType == UPGRADE_THANK_YOU) {
            setBackgroundImage(R.drawable.imag_background);
            final UpgradeThankYouDialog upgradeThankYouDialog = UpgradeThankYouDialog.newInstance();
            upgradeThankYouDialog.show(getSupportFragmentManager(), "upgrade_thank_you");
            return;
        } else if (tutorialType == DONATION_THANK_YOU) {
            setBackgroundImage(R.drawable.donation_background);
            final DonationThankYouDialog donationThankYouDialog = DonationThankYouDialog.newInstance();
            donationThankYouDialog.show(getSupportFragmentManager(), "donation_thank_you");
            return;
        }

        // The block flag only matters for PURCHASE_UPGRADE: with type 5 and the flag false the
        // next branch shows the plain purchase dialog, while with the flag true that branch is
        // skipped and the exchange branch below catches it.
        final boolean exchangeBlocked = RemoteBlockingHelper
                .isExchangeBlocked(getApplicationContext());

        if ((tutorialType == PURCHASE_UPGRADE) && !exchangeBlocked) {
            setBackgroundImage(R.drawable.imag_background);
            // Reusing an existing dialog and skipping show when it is already visible keeps a
            // second call on the same activity instance from stacking two copies.
            if (mDialog == null) {
                mDialog = PurchaseUpgradeDialog.newInstance();
            }
            if (!mDialog.isVisible()) {
                mDialog.show(getSupportFragmentManager(), "purchase_upgrade");
            }
            return;
        } else if (tutorialType == PLEASE_PURCHASE_UPGRADE) {
            setBackgroundImage(R.drawable.imag_background);
            final Bundle extras = getIntent().getExtras();
            // The whole extras bundle is copied into the arguments, so the dialog reads the title,
            // body, button, font size and footer keys written by startPleaseUpgradePopup.
            final Bundle args = new Bundle(extras);
            if (mDialog == null) {
                mDialog = PleaseUpgradeDialog.newInstance(args);
            }
            if (!mDialog.isVisible()) {
                mDialog.show(getSupportFragmentManager(), "please_upgrade");
            }
            return;
        } else if ((tutorialType == EXCHANGE_UPGRADE_DETAILS)
                || ((tutorialType == PURCHASE_UPGRADE) && exchangeBlocked)) {
            setBackgroundImage(R.drawable.imag_background);
            if (mDialog == null) {
                mDialog = PurchaseExchangeUpgradeDialog.newInstance();
            }
            if (!mDialog.isVisible()) {
                // Reuses the purchase_upgrade tag, so both purchase dialogs are registered under
                // the same fragment tag.
                mDialog.show(getSupportFragmentManager(), "purchase_upgrade");
            }
            return;
        } else if (tutorialType == DONATION) {
            setBackgroundImage(R.drawable.donation_background);
            final Bundle extras = getIntent().getExtras();
            final Bundle args = new Bundle(extras);
            if (mDialog == null) {
                // The donation and reminder types show the same dialog class and differ only in
                // this first boolean argument.
                mDialog = DonationDialog.newInstance(true, args);
            }
            if (!mDialog.isVisible()) {
                mDialog.show(getSupportFragmentManager(), "donation");
            }
            return;
        } else if (tutorialType == DONATION_REMINDER_POPUP) {
            setBackgroundImage(R.drawable.donation_background);
            final Bundle extras = getIntent().getExtras();
            final Bundle args = new Bundle(extras);
            if (mDialog == null) {
                mDialog = DonationDialog.newInstance(false, args);
            }
            if (!mDialog.isVisible()) {
                mDialog.show(getSupportFragmentManager(), "donation");
            }
            return;
        } else if (tutorialType == EXISTING_USERS_PRO_UPGRADE) {
            final ExistingUserUpgradeTutorialDialog tutorial = ExistingUserUpgradeTutorialDialog
                    .newInstance(tutorialType);
            tutorial.show(getSupportFragmentManager(), "Tutorial");
        } else if ((tutorialType == FIRST_TUTORIAL) || (tutorialType == SECOND_TUTORIAL)
                || (tutorialType == EXISTING_USERS_PRO_UPGRADE)) {
            final OutbrainTutorialDialog tutorial = OutbrainTutorialDialog.newInstance(tutorialType);
            tutorial.show(getSupportFragmentManager(), "Tutorial");
        } else if (tutorialType == ADD_MORE_ACCOUNTS_POPUP) {
            // These two types delegate to helpers that read their own extras rather than using
            // mDialog.
            showAddMoreAccountsPopup();
        } else if (tutorialType == ADD_FIRST_ACCOUNT_POPUP) {
            showAddFirstAccountsPopup();
        } else {
            final OutbrainTutorialDialog tutorial = OutbrainTutorialDialog.newInstance(FIRST_TUTORIAL);
            tutorial.show(getSupportFragmentManager(), "Tutorial");
        }
    }
    
    /**
     * Shows a drawable in the layout's background image view, behind the dialog; it only works
     * after setContentView, otherwise the lookups find no view.
     */
    private void setBackgroundImage(int drawableID) {
        final View view = findViewById(R.id.dialog_activity);
        ImageView bgImage = (ImageView) view.findViewById(R.id.background_image);
        bgImage.setImageDrawable(getResources().getDrawable(drawableID));
        bgImage.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach only the dialog stored in mDialog; with no such dialog the result goes no
        // further than the base class.
        if (mDialog != null) {
            // Forward the result to the dialog shown by this activity
            mDialog.onActivityResult(requestCode, resultCode, data);
        }
    }
}
