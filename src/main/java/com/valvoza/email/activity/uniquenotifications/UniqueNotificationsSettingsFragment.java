/*
 * Settings screen for managing per-contact notification sounds. The user types addresses into a
 * recipient chips field. The add button parses them, may stop to show an upgrade popup, and opens
 * a sound picker through ContactSoundSelectorHelper, tagged with the addresses joined by commas.
 * When the picker result returns via onActivityResult, SOUND_SELECTED_LISTENER splits that tag and
 * stores each address with the chosen URI. The store's change listener, registered in onCreate and
 * removed in onDestroy, swaps the fresh contact list into the adapter.
 */
package com.valvoza.email.activity.uniquenotifications;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.util.Rfc822Tokenizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ex.chips.RecipientEditTextView;
import com.valvoza.email.EmailAddressValidator;
import com.valvoza.email.R;
import com.valvoza.email.RecipientAdapter;
import com.valvoza.email.activity.ProFeaturesHelper;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.email.activity.compose.text.RecipientFilter;
import com.valvoza.email.activity.vip.ContactSoundSelectorHelper;
import com.valvoza.emailcommon.mail.Address;
import com.valvoza.emailcommon.report.context.BaseListFragment;
import com.valvoza.emailcommon.uniquenotifications.UniqueNotificationsStore;

public class UniqueNotificationsSettingsFragment extends BaseListFragment {

    /**
     * Joins addresses when the picker is opened. The result listener splits on the same literal
     * comma, so the two must stay identical.
     */
    private static final String LIST_SEPARATOR = ",";

    private UniqueNotificationsStore mNotificationsStore;
    private UniqueNotificationsSettingsAdapter mAdapter;
    
    /**
     * Reopens the picker for one existing contact, seeded with its stored URI. The tag is that
     * single address, so the result updates only that contact.
     */
    private UniqueNotificationsSettingsAdapter.Callback mAdapterCallback = new UniqueNotificationsSettingsAdapter.Callback() {
        @Override
        public void onSelectNotificationClicked(String emailAddress) {
            String uri = mNotificationsStore.getContactNotificationUri(emailAddress);
            mContactNotificationSelector.startNotificationSelectionActivity(emailAddress, uri);
        }
    };

    /**
     * Any change in the store reloads the whole list, whatever the key.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener CONTACTS_LISTENER = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            mAdapter.swap(mNotificationsStore.getContactsList());
        }
    };

    private ImageButton mAddContactButton;
    private RecipientEditTextView mContactEditText;
    private RecipientAdapter mContactsAdapter;
    private ContactSoundSelectorHelper mContactNotificationSelector;
    
    private View.OnClickListener ON_ADD_CONTACT_CLICK = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String addressesStr = mContactEditText.getText().toString();
            if(addressesStr == null) {
                return;
            }

            // Splits the typed text into individual addresses. An unparsable or empty result stops
            // here.
            Address[] addresses = Address.parse(addressesStr);
            if (addresses == null || addresses.length == 0 ) {
               return;
            }

            // Receives the current contact count and the number being added. A true result means
            // an upgrade popup was shown instead, and nothing is added.
            boolean profeaturePopupShown = ProFeaturesHelper.addUniqueNotificationToContectsSuggestUpgradeIfNeeded(
                    getActivity(), getFragmentManager(), getListSize(), addresses.length);
            if (profeaturePopupShown) {  
                return;
            }

            // Logged before empty addresses are filtered out, so it counts add attempts.
            logEvent("unique_notifications", "unique_notifications_ACT", "contact_added");

            String emailsList = "";
            // Example: addresses a@x and b@y build "a@x,b@y," and the trailing comma is trimmed
            // below to "a@x,b@y".
            for(Address address : addresses) {
                String email = address.getAddress();
                if(email == null || email == "") {
                    continue;
                }

                emailsList += email + LIST_SEPARATOR;
            }
            
            // Skipped when every parsed address was empty, so no picker opens.
            if(emailsList.length() > 0) {
                // Remove trailing separator
                emailsList = emailsList.substring(0, emailsList.length() - 1);
                // Show select sound chooser for them
                String defaultRingtoneUri = null;
                // Branches on the parsed count, so in the single case emailsList holds exactly
                // that one address and can be used as a lookup key.
                if(addresses.length == 1) {
                    // Single email address was inserted - show the already selected sound of this specific address (if any) 
                    // or default sound otherwise 
                    defaultRingtoneUri = mNotificationsStore.getContactNotificationUri(emailsList);
                    if(defaultRingtoneUri == null) {
                        defaultRingtoneUri = mNotificationsStore.getDefaultNotificationUri(); 
                    }
                } else {
                    // Multiple emails were inserted - show the global default sound
                    defaultRingtoneUri = mNotificationsStore.getDefaultNotificationUri();
                }
                // The store is not changed here. Contacts are only added once the picker returns a
                // sound.
                mContactNotificationSelector.startNotificationSelectionActivity(emailsList, defaultRingtoneUri);
                // Clears the input right after launching the picker so the same addresses are not
                // re-added.
                mContactEditText.setText("");
            }
        }
    };

    private ContactSoundSelectorHelper.Callback SOUND_SELECTED_LISTENER = new ContactSoundSelectorHelper.Callback() {
        @Override
        public void onNotificationSelected(String tag, String uri) {
            // Reverses the join from the add button, and every address in the tag receives the
            // same URI.
            String[] emails = tag.split(",");
            for (String email : emails) {
                mNotificationsStore.addContact(email, uri);
            }
        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vip_manage_contacts_fragment, container, false/*attachToRoot*/);
        return view; 
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Registered here and unregistered in onDestroy, so each fragment instance holds exactly
        // one registration.
        mNotificationsStore = UniqueNotificationsStore.getInstance(getActivity());
        mNotificationsStore.registerOnChangeListener(CONTACTS_LISTENER);
        
        mContactNotificationSelector = new ContactSoundSelectorHelper(this, SOUND_SELECTED_LISTENER);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The footer is added before setListAdapter below; on older Android versions,
        // addFooterView must precede setting the adapter.
        initFooter();

        mContactEditText = UiUtilities.getView(view, R.id.contact_input);
        mAddContactButton = UiUtilities.getView(view, R.id.add_contact_button);
        mAddContactButton.setOnClickListener(ON_ADD_CONTACT_CLICK);
        // Update empty text to display the proper text
        TextView emptyTextView = UiUtilities.getView(view, android.R.id.empty);
        emptyTextView.setText(R.string.unique_notifcations_no_contacts);

        mContactsAdapter = new RecipientAdapter(getActivity());
        mContactEditText.setAdapter(mContactsAdapter);
        // Splits the chips text on comma-separated RFC 822 addresses.
        mContactEditText.setTokenizer(new Rfc822Tokenizer());
        // Add validator that allow parsing a list of recipients when the view loses focus
        mContactEditText.setValidator(new EmailAddressValidator());

        // Replaces any existing input filters with the single RecipientFilter.
        InputFilter[] recipientFilters = new InputFilter[1];
        recipientFilters[0] = new RecipientFilter();
        mContactEditText.setFilters(recipientFilters);

        mAdapter = new UniqueNotificationsSettingsAdapter(getActivity(), mAdapterCallback);
        // Initial fill; later updates come through CONTACTS_LISTENER.
        mAdapter.swap(mNotificationsStore.getContactsList());
        setListAdapter(mAdapter);
    }
        
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // If the footer was clicked, open the help page
        if(position == mAdapter.getCount() ) {
            handleFooterClick();
        }
    }

    private void handleFooterClick(){
        UiUtilities.openExternalLinkInFragmentWebView(getActivity(), "http://help.example/sender-notifications-how-to/");
        logEvent("unique_notifications", "unique_notifications_how_to_clicked_ACT", "");
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker changes nothing.
        if(resultCode != Activity.RESULT_OK) {
            return;
        }
        mContactNotificationSelector.onAcitivtyResult(requestCode, data);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        mNotificationsStore.unregisterOnChangeListener(CONTACTS_LISTENER);
    }
    
    private void initFooter() {
        // Setup the footer view
        View footer = LayoutInflater.from(getActivity()).inflate(R.layout.vip_manage_contacts_list_footer, getListView(), false /*attachToRot*/);
        TextView textView = UiUtilities.getView(footer, R.id.footer_help);
        // The help text is an HTML string resource rendered as styled text.
        textView.setText(Html.fromHtml(getActivity().getString(R.string.vip_manage_contact_help_link)));
        getListView().addFooterView(footer);
    }
    
    
    /**
     * Gives the current stored contact count to the upgrade check in the add button.
     */
    public int getListSize() {
        return mNotificationsStore.getContactListSize();
    }
    
    @Override
    public String getBaseReportId() {
        return "unique_notification_settings_SCR";
    }
}
