package com.valvoza.email.activity.vip;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvoza.email.R;
import com.valvoza.email.activity.ContactStatusLoader;
import com.valvoza.email.activity.ProFeaturesHelper;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.emailcommon.report.context.BaseDialogFragment;
import com.valvoza.emailcommon.uniquenotifications.UniqueNotificationsStore;
import com.valvoza.emailcommon.vip.VipContactStore;
import com.valvoza.ui.photomanager.LetterTileProvider;
import com.valvoza.ui.photomanager.view.ImageCanvas;

/**
 * A popup dialog for a single contact. It has selectors
 * for setting it VIP / Non VIP, and for setting a custom notification sound for this contact.
 *
 */
public class VipContactPopup extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<ContactStatusLoader.Result>, View.OnClickListener {
    /**
     * Argument keys, so the values survive when the fragment is recreated from its arguments.
     */
    private static final String DISPLAY_NAME_KEY = "VipContactPopup.DisplayName";
    private static final String EMAIL_KEY = "VipContactPopup.Email";

    /**
     * Public because VipManageContactsFragment opens the same tutorial links.
     */
    public static final String NOTIFICATION_TUTORIAL_URL = "http://app.example/sender-notifications-how-to/";

    public static final String VIP_TUTORIAL_URL = "http://app.example/vip-senders-how-to/";

    /**
     * A callback interface to notify when the Vip settings has changed
     *
     */
    public interface Callback {
        /**
         * Called when the contact has changed.
         */
        public void onVipContactChanged();
    }

    private Callback mCallback;

    private String mDisplayName;
    private String mEmailAddress;

    private CheckBox mMarkAsVipCheckBox;
    private Button mSelectNotificationSound;

    private ImageView mContactImage;
    private TextView mContactDisplayNameView;

    private VipContactStore mVipContactStore;
    private UniqueNotificationsStore mUniqueContactStore;

    private ContactSoundSelectorHelper mContactNotificationSelector;

    /**
     * Instantiation method to be used when the fragment is created, stores the passed in values
     * as the fragment arguments.
     * @param displayName The display name of the contact for which we show the popup.
     * @param emailAddress The email of the contact for which we show the popup.
     * @return a VipContactPopup.
     */
    public static VipContactPopup newInstanse(String displayName, String emailAddress) {
        // Always create the popup through this method. onCreate reads the name and email from the
        // arguments and expects them to be set.
        VipContactPopup result = new VipContactPopup();

        Bundle arguments = new Bundle();
        arguments.putString(DISPLAY_NAME_KEY, displayName);
        arguments.putString(EMAIL_KEY, emailAddress);

        result.setArguments(arguments);

        return result;
    }

    /**
     * Set the callback to be called when the vip setting is changed.
     * @param callback The callback to be called when the vip setting is changed.
     */
    public void setCallback(Callback callback){
        mCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_FRAME, R.style.Theme_CustomDialog);
        // Retaining the instance keeps the sound helper and its pending request ids across
        // configuration changes. A picker result that arrives after a rotation can then still be
        // matched to its contact.
        setRetainInstance(true);

        Bundle args = getArguments();
        mDisplayName = args.getString(DISPLAY_NAME_KEY);
        mEmailAddress = args.getString(EMAIL_KEY);

        mVipContactStore = VipContactStore.getInstance(getActivity());
        mUniqueContactStore = UniqueNotificationsStore.getInstance(getActivity());

        // The helper starts the picker from this fragment, so its result comes back through this
        // fragment's onActivityResult.
        mContactNotificationSelector = new ContactSoundSelectorHelper(this, SOUND_SELECTED_LISTENER);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LoaderManager lm = getLoaderManager();
        Loader<ContactStatusLoader.Result> loader = lm.getLoader(0);

        // Loader id 0 may already exist when the instance was retained. Restarting it delivers a
        // fresh result to the newly created image view.
        if (loader == null) {
            lm.initLoader(0, null, this);
        } else {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vip_contact_popup, container, false);
        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContactDisplayNameView = UiUtilities.getView(view, R.id.contact_name);
        mContactDisplayNameView.setText(mDisplayName);

        mContactImage = UiUtilities.getView(view, R.id.contact_image);

        Button vipSettingsButton = UiUtilities.getView(view, R.id.vip_settings_button);
        vipSettingsButton.setOnClickListener(this);

        Button notificationSettingsButton = UiUtilities.getView(view, R.id.notification_settings);
        notificationSettingsButton.setOnClickListener(this);

        ImageButton vipSettingsHelpButton = UiUtilities.getView(view, R.id.help_vip_button);
        vipSettingsHelpButton.setOnClickListener(this);

        ImageButton notificationSettingsHelpButton = UiUtilities.getView(view, R.id.help_notifications_button);
        notificationSettingsHelpButton.setOnClickListener(this);

        // VIP state is read once, when the view is created.
        boolean isVip = mVipContactStore.isExists(mEmailAddress);

        mMarkAsVipCheckBox = UiUtilities.getView(view, R.id.mark_vip_check);
        mMarkAsVipCheckBox.setChecked(isVip);
        // The listener is attached after setChecked, so setting the initial state does not add or
        // remove the contact.
        mMarkAsVipCheckBox.setOnCheckedChangeListener(ON_SET_VIP_CHECKED_LISTENER);

        mSelectNotificationSound = UiUtilities.getView(view, R.id.sound_selection_button);
        mSelectNotificationSound.setOnClickListener(SELECT_NOTIFICATION_BUTTON_LISTENER);
    }


    /**
     * Creates a bitmap with the contact initials draws on it
     * @param displayName Name of the contact
     * @param senderAddress Email of the contact
     * @return a bitmap scaled to the desired size with the contact initials draws on it
     */
    private Bitmap getContactLetterImage(String displayName, String senderAddress) {
        LetterTileProvider mLetterTileProvider = new LetterTileProvider(getActivity());

        final int size = getActivity().getResources().getDimensionPixelSize(R.dimen.avatar_width_height);

        // A square tile of the avatar size, at a scale of 1.0.
        final ImageCanvas.Dimensions dimensions = new ImageCanvas.Dimensions(size, size, 1.0f);
        return mLetterTileProvider.getRoundedLetterTile(dimensions, displayName, senderAddress);
    }
    
    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message stops the dialog from dismissing
        // the fragment when its view is torn down during a configuration change.
        if ((getDialog() != null) && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public String getBaseReportId() {
        return "atomic_message_contact_setting_SCR";
    }

    // region implementing LoaderManager.LoaderCallbacks
    @Override
    public Loader<ContactStatusLoader.Result> onCreateLoader(int id, Bundle args) {
        return new ContactStatusLoader(getActivity(), mEmailAddress);
    }

    @Override
    public void onLoadFinished(Loader<ContactStatusLoader.Result> loader,
                               ContactStatusLoader.Result result) {
        // A null result leaves the current image as it is.
        if (result == null) {
            return;
        }
        Bitmap photo = result.mPhoto;
        // Falls back to a letter tile when the contact has no photo.
        if (photo == null) {
            photo = getContactLetterImage(mDisplayName, mEmailAddress);
        }
        mContactImage.setImageBitmap(photo);
    }

    @Override
    public void onLoaderReset(Loader<ContactStatusLoader.Result> loader) {
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The helper reads extras from data, so only successful results are forwarded.
        if ((resultCode != Activity.RESULT_OK) ) {
            return;
        }
        mContactNotificationSelector.onAcitivtyResult(requestCode, data);
    }
    //Endregion

    private void onVipSettingsButtonClick() {
        ProFeaturesHelper.startVipContactsSettings(getActivity(), getFragmentManager());
    }

    private void onUniqueNotificationsSettingButtonClick() {
        ProFeaturesHelper.startUniqueNotificationSettings(getActivity(), getFragmentManager());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.help_vip_button:
                UiUtilities.openExternalLinkInFragmentWebView(getActivity(), VIP_TUTORIAL_URL);
                break;
            case R.id.vip_settings_button:
                onVipSettingsButtonClick();
                break;
            case R.id.help_notifications_button:
                UiUtilities.openExternalLinkInFragmentWebView(getActivity(), NOTIFICATION_TUTORIAL_URL);
                break;
            case R.id.notification_settings:
                onUniqueNotificationsSettingButtonClick();
                break;
        }
    }

    /**
     * Listener to listen onn checks and unchecks of the VIP check box.
     */
    private CheckBox.OnCheckedChangeListener ON_SET_VIP_CHECKED_LISTENER = new CheckBox.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
             if (isChecked) {
                 // When the upgrade is suggested instead, the box is set back to unchecked to
                 // match the store.
                 if (addVipSuggestUpgradeIfNeeded()) {
                     //User cannot add contact - reverting check state
                     buttonView.setChecked(!isChecked);
                     return;
                 }
                 logEvent("vip_contacts", "vip_contacts_atomic_message_contact_settings_ACT", "contact_added");
                 //add to vipContact list
                 mVipContactStore.addContact(mEmailAddress, mDisplayName);
             } else {
                 logEvent("vip_contacts", "vip_contacts_atomic_message_contact_settings_ACT", "contact_removed");
                 //remove from vipContact list
                 mVipContactStore.removeContact(mEmailAddress);
             }
             // mCallback is not null-checked, so setCallback must be called before the user can
             // toggle the box.
             mCallback.onVipContactChanged();
             mVipContactStore.commitUpdatesIfNeeded();
         }

        /**
         * Suggest upgrading if adding this contact is not allowed.
         * @return true if we need to suggest the upgrade (and thus don't add )
         */
        private boolean addVipSuggestUpgradeIfNeeded() {
            // Passes the current VIP count and the one contact about to be added.
            return ProFeaturesHelper.addVipSendersSuggestUpgradeIfNeeded(getActivity(), getFragmentManager(), mVipContactStore.getContactListSize(), 1);
        }
     };

    /**
     * Listener to listen to clicks on the button responsible for choosing a notification sound for this contact.
     * If a contact has a sound selected we will show it, if not we will show the default one from the store.
     *
     * If the user is on the light account we will suggest upgrade instead.
     */
    private View.OnClickListener SELECT_NOTIFICATION_BUTTON_LISTENER = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logEvent("unique_notifications", "selected_unique_notifications_atomic_message_contact_settings_ACT", "");
            // The general upgrade check runs first. The per-contact limit is checked only for a
            // contact with no sound yet, so an existing custom sound can always be changed.
            if (ProFeaturesHelper.uniqueNotificationsSuggestUpgradeIfNeeded(getActivity(), getFragmentManager())) {
                return;
            }

            final String defaultNotificationUri;
            if (mUniqueContactStore.isExists(mEmailAddress)) {
                defaultNotificationUri = mUniqueContactStore.getContactNotificationUri(mEmailAddress);
            } else {
                if (addUniqueNotificationSuggestUpgrade()) {
                    return;
                }
                defaultNotificationUri = mUniqueContactStore.getDefaultNotificationUri();
            }

            // The email address is the tag. SOUND_SELECTED_LISTENER stores the chosen sound under
            // it.
            mContactNotificationSelector.startNotificationSelectionActivity(mEmailAddress, defaultNotificationUri);
        }

        /**
         * Suggest upgrade if we can't add unique notification for this contact.
         * @return true if the yser cannot add unique notification.
         */
        private boolean addUniqueNotificationSuggestUpgrade() {
            return ProFeaturesHelper.addUniqueNotificationToContectsSuggestUpgradeIfNeeded(getActivity(), getFragmentManager(), mVipContactStore.getContactListSize(), 1);
        }
    };

    /**
     * Listener to listen to sound selection changes done by pro users.
     */
    private ContactSoundSelectorHelper.Callback SOUND_SELECTED_LISTENER = new ContactSoundSelectorHelper.Callback() {
        @Override
        public void onNotificationSelected(String tag, String newNotificationSound) {
            // The sound may be null, when silent was picked, and is stored as given.
            mUniqueContactStore.addContact(tag, newNotificationSound);
        }
    };
}
