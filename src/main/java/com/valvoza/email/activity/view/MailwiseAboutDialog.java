/*
 * Shows an about dialog with rows for the app version, the device ID, three external links, owned
 * items and extra logs, and acts on taps on those rows. onAttach stores the host activity as the
 * context before onCreate reads the version and device ID. onViewCreated builds the rows from
 * those values, so the order of rows must match the positions that onItemClick handles. onResume
 * sizes the window each time the dialog resumes, and the inherited onClick sends the OK tap to
 * onButtonClicked.
 */
package com.valvoza.email.activity.view;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.valvoza.email.R;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.emailcommon.Device;
import com.valvoza.emailcommon.billingmanager.BillingManager;
import com.valvoza.emailcommon.billingmanager.IabResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Custom dialog design for the Mailwise about screen.
 */
public class MailwiseAboutDialog extends MailwiseDialog implements AdapterView.OnItemClickListener {
    /**
     * Fraction of the screen width that onResume gives the dialog before the cap is applied.
     */
    private static final float WIDTH_RATIO = 0.85f;
    /**
     * Width cap in density-independent pixels; onResume multiplies it by the display density, so
     * at density 3 the cap is 900 pixels.
     */
    private static final int MAX_WIDTH = 300;

    private static final String MAILWISE_WEB_SITE = "http://vendor-site.example";
    private static final String MAILWISE_LICENSE = "http://vendor-site.example/eula";
    private static final String MAILWISE_PRIVACY = "http://vendor-site.example/privacy";

    /**
     * Version name shown in the first row; stays empty when the package lookup in onCreate throws.
     */
    protected String mAppVersion;

    /**
     * Device ID shown in the second row and copied by copyMailWiseId; stays null if either lookup
     * in onCreate throws.
     */
    protected String mDeviceId;

    /**
     * Context.
     */
    private Context mContext;

    /**
     * The dialog's actions list
     */
    private ListAdapter mAdapter;

    private ListView mListView;

    /**
     * Factory method.
     */
    public static MailwiseAboutDialog newInstance() {
        // No arguments are set, so the base init leaves the title, body and button ids at zero;
        // this dialog's own layout does not use them.
        MailwiseAboutDialog dialog =
            new MailwiseAboutDialog();
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        // Preset so that the version row shows empty text rather than null if the lookup below
        // throws.
        mAppVersion = "";
        try {
            // The version is read first, so if it throws, the device ID lookup is skipped as well.
            // mContext is already set here because onAttach runs before onCreate.
            mAppVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            mDeviceId = Device.getDeviceId(mContext);
        } catch (Exception ignore) {}
        // Overrides the base class's setCancelable(false), so this dialog can be closed without
        // pressing OK.
        setCancelable(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflaterObject, ViewGroup viewGroup,
            Bundle bundle) {
        // Replaces the base layout entirely, so the base class never sets a title, body or button
        // text; the OK button is wired in onViewCreated instead.
        View root =
            layoutInflaterObject.inflate(R.layout.mailwise_about_dialog, viewGroup, false);
        return root;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Set the dialog's width dynamically.
        Window window = getDialog().getWindow();

        // Get the size of the screen
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);

        // Calculate the dialog's width
        int width = (int) (size.x * WIDTH_RATIO);

        // With the 918 above at density 3, the cap is 900, so the width becomes 900; the cap wins
        // only when it is smaller.
        int maxWidth = (int) (MAX_WIDTH * mContext.getResources().getDisplayMetrics().density);
        if (width > maxWidth) {
            width = maxWidth;
        }
        // Height follows the content. This runs on every resume, so the width is recomputed each
        // time.
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Center the dialog.
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Create list adapter
        List<Map<String, String>> mData = generateDataList();
        // "text" is bound to R.id.txt and "icon" to R.id.img; SimpleAdapter treats an icon string
        // that parses as an integer as a drawable resource id.
        mAdapter = new SimpleAdapter(getActivity(),
                mData,
                R.layout.mailwise_about_list_item,
                new String[] {"text","icon"},
                new int[] {R.id.txt, R.id.img});

        mListView = UiUtilities.getView(view, android.R.id.list);
        mListView.setAdapter(mAdapter);
        // Row taps reach onItemClick by position.
        mListView.setOnItemClickListener(this);

        // Registers this fragment as the listener, so the inherited onClick routes the OK tap to
        // onButtonClicked.
        mOkButton = UiUtilities.getView(view, R.id.mailwise_dialog_ok_button);
        mOkButton.setOnClickListener(this);

    }

    /**
     * Generates the list of items shown in the About dialog's list.
     */
    private List<Map<String, String>> generateDataList() {
        // The order of rows sets the positions that onItemClick handles: 0 version, 1 device ID, 2
        // web site, 3 license, 4 privacy, 5 owned items, 6 extra logs.
        List<Map<String, String>> rv = new ArrayList<Map<String, String>>();

        rv.add(getListItemMap(0, mContext.getString(
                R.string.about_dialog_version, mAppVersion)));

        rv.add(getListItemMap(0, mContext.getString(
                R.string.about_dialog_device_id, mDeviceId)));

        // Only the three link rows carry the new-window icon.
        rv.add(getListItemMap(R.drawable.ic_new_window, mContext
                .getString(R.string.about_dialog_web_site)));

        rv.add(getListItemMap(R.drawable.ic_new_window, mContext
                .getString(R.string.about_dialog_license)));

        rv.add(getListItemMap(R.drawable.ic_new_window, mContext
                .getString(R.string.about_dialog_privacy)));

        rv.add(getListItemMap(0, mContext.getString(
                R.string.about_dialog_owned_items)));

        rv.add(getListItemMap(0, mContext.getString(
                R.string.extra_logs_for_bug_reports)));

        return rv;
    }

    /**
     * An iconId of 0 leaves out the "icon" key, so the version, device ID, owned-items and
     * extra-logs rows get no image.
     */
    private HashMap<String, String> getListItemMap(int iconId, String text) {
        HashMap<String, String> rv = new HashMap<String, String>();
        rv.put("text", text);
        if (iconId != 0) {
            rv.put("icon", Integer.toString(iconId));
        }

        return rv;
    }

    /**
     * Click on the list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Position 0, the version row, matches no case and does nothing. Adding or reordering rows
        // in generateDataList means updating these cases as well.
        switch(position) {
            case 1: // DeviceId
                copyMailWiseId();
                break;
            case 2: // Mailwise web site
                openHomePage();
                break;
            case 3: // License
                openLicense();
                break;
            case 4: // Privacy
                openPrivacy();
                break;
            // Position 5 is the owned-items row, which opens the active features list.
            case 5: // Features
                openOwnedItems();
                break;
            case 6:
                openExtraLogsDialog();
                break;
        }
    }

    private void openExtraLogsDialog() {
       // Opens on top of this dialog, and nothing here dismisses this dialog.
       ExtraLogsDialog.newInstance().show(getFragmentManager(), "ExtraLogs");
    }

    private void openOwnedItems() {

        // Coupons are refreshed first. The feature list is shown from the setup callback whether
        // setup succeeds or fails; owned store items are refreshed first only on success.
        final BillingManager bm = BillingManager.getInstance(getActivity());
        bm.refreshCouponsList();
        bm.initIfNeeded(getActivity(), null,
                new BillingManager.OnBmSetupFinishedListener() {

            @Override
            public void onStartSetupSuccess() {
                bm.refreshPlaystorOwnedItems();
                MailwiseActiveFeaturesListDialog.newInstance(bm).show(
                        getFragmentManager(), "FeatureList");
            }

            @Override
            public void onStartSetupFailed(IabResult result) {
                MailwiseActiveFeaturesListDialog.newInstance(bm).show(
                        getFragmentManager(), "FeatureList");
            }
        });

    }

    private void copyMailWiseId() {

        // The formatted device-ID string becomes the clip label, and the raw ID is the clip text.
        String text = mContext.getString(R.string.about_dialog_device_id, mDeviceId);

        ClipboardManager clipboard = (ClipboardManager)
                mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(text, mDeviceId);
        clipboard.setPrimaryClip(clip);

        // Show toast to the user.
        Toast.makeText(mContext, R.string.about_dialog_copy_confirm,
                       Toast.LENGTH_LONG).show();
    }

    private void openHomePage() {
        // Each of the three link methods passes its fixed address, with the attached context, to
        // the same UiUtilities helper.
        UiUtilities.openExternalLinkInFragmentWebView(
                mContext, MAILWISE_WEB_SITE);
    }

    private void openLicense() {
        UiUtilities.openExternalLinkInFragmentWebView(
                mContext, MAILWISE_LICENSE);
    }

    private void openPrivacy() {
        UiUtilities.openExternalLinkInFragmentWebView(
                mContext, MAILWISE_PRIVACY);
    }

    @Override
    public String getBaseReportId() {
        return "about_SCR";
    }

    @Override
    public void onButtonClicked() {
        // Reached through the inherited onClick when the OK button is tapped.
        dismiss();
    }


}
