package com.valvoza.email.activity.vip;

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
import com.valvoza.emailcommon.mail.Address;
import com.valvoza.emailcommon.report.context.BaseListFragment;
import com.valvoza.emailcommon.vip.VipContactStore;

/**
 * A fragment in charge of managing the marked vip contacts. It can show a list its currently mared vips and allows the user to mark new ones.
 * It uses vip_manage_contacts_fragment as it's layout, VipContactsSettingsAdapater for the list
 * and RecipientAdapter to show the autocomplete list.
 *
 */
public class VipManageContactsFragment extends BaseListFragment {
     private VipContactStore mVipContactsStore;

    private VipContactsSettingsAdapater mAdapter;

    private RecipientEditTextView mContactEditText;
    private ImageButton mAddVipContactButton;

    private RecipientAdapter mContactsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mVipContactsStore = VipContactStore.getInstance(getActivity());
        // Registered in onCreate and unregistered in onDestroy. Keep these two calls paired.
        mVipContactsStore.registerOnChangeListener(CONTACTS_LISTENER);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mVipContactsStore.unregisterOnChangeListener(CONTACTS_LISTENER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vip_manage_contacts_fragment, container, /*attachToRoot*/false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The footer is added before setListAdapter, because older ListView versions reject
        // addFooterView after an adapter is set.
        initFooter();

        mContactEditText = UiUtilities.getView(view, R.id.contact_input);
        mAddVipContactButton = UiUtilities.getView(view, R.id.add_contact_button);
        mAddVipContactButton.setOnClickListener(ON_ADD_CONTACT_CLICK);

        mContactsAdapter = new RecipientAdapter(getActivity());

        mContactEditText.setAdapter(mContactsAdapter);
        // The tokenizer splits comma-separated recipients. The validator checks each one as an
        // email address.
        mContactEditText.setTokenizer(new Rfc822Tokenizer());
        mContactEditText.setValidator(new EmailAddressValidator());

        InputFilter[] recipientFilters = new InputFilter[] { new RecipientFilter() };
        mContactEditText.setFilters(recipientFilters);

        mAdapter = new VipContactsSettingsAdapater(getActivity());

        // This is the initial snapshot. Later store changes arrive through CONTACTS_LISTENER.
        mAdapter.swap(mVipContactsStore.getContactsList());

        this.setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        //Handle click on footer - open how to webview
        if (position == mAdapter.getCount()) {
            handleFooterClick();
        }
    }

    private void handleFooterClick() {
        UiUtilities.openExternalLinkInFragmentWebView(getActivity(), VipContactPopup.VIP_TUTORIAL_URL);
        logEvent("vip_contacts", "vip_contacts_how_to_clicked_ACT", ""); // No need to add text as the event type is enough for us
    }

    private void initFooter() {
        View footer = LayoutInflater.from(getActivity()).inflate(R.layout.vip_manage_contacts_list_footer, getListView(), false);
        TextView textView = UiUtilities.getView(footer, R.id.footer_help);

        String helpMessage = getActivity().getString(R.string.vip_manage_contact_help_link);
        textView.setText(Html.fromHtml(helpMessage));

        getListView().addFooterView(footer);
    }

    /**
     * @return number of contacts marked as VIP in the store
     */
    public int getListSize() {
        return mVipContactsStore.getContactListSize();
    }

    /**
     * Listener to handle click on the add contact button, if an upgrade was suggested or the input was invalid then
     * do nothing
     */
    private View.OnClickListener ON_ADD_CONTACT_CLICK = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String addressesStr = mContactEditText.getText().toString();

            if (addressesStr == null) {
                return;
            }

            Address[] addresses = Address.parse(addressesStr);

            //Illegal string or upgrade hint invoked and shown
            if ((addresses == null) || (addresses.length == 0) || (ProFeaturesHelper.addVipSendersSuggestUpgradeIfNeeded(getActivity(), getFragmentManager(), getListSize(), addresses.length))) {
                return;
            }

            logEvent("vip_contacts", "vip_contacts_settings_screen_ACT", "contact_added");

            //Save added contacts. If a recepient number provied does not have an email adress, it is not added but parse() will have an address with an empty address string
            int addedContacts = 0;

            for (int i = 0; i < addresses.length; i++) {
                Address address = addresses[i];

                String email = address.getAddress();
                String displayName = address.getPersonal();
                // Falls back to the email when no display name was given.
                if (displayName == null) {
                    displayName = email;
                }

                if ((email == null) || email.isEmpty()) {
                    continue;
                }

                mVipContactsStore.addContact(email, displayName);
                addedContacts++;
            }

            // The input is cleared only when at least one contact was saved, so text with no
            // usable address stays for editing.
            if (addedContacts != 0) {
                mContactEditText.setText("");
            }
        }
    };

    private SharedPreferences.OnSharedPreferenceChangeListener CONTACTS_LISTENER = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Any preference change reloads the whole list from the store.
            mAdapter.swap(mVipContactsStore.getContactsList());
        }
    };

    @Override
    public String getBaseReportId() {
        return "vip_contacts_SCR";
    }
}
