package com.valvoza.email.activity.vip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valvoza.email.R;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.emailcommon.report.AnalyticsManager;
import com.valvoza.emailcommon.vip.VipContactStore;

import java.util.List;

/**
 * A BaseAdapter to be used for showing the contacts that are marked as VIP in VipManageContactsFragment.
 * Uses vip_contact_list_item as the layout for it's list items.
 *
 */
public class VipContactsSettingsAdapater extends BaseAdapter {
    private Context mContext;
    private VipContactStore mStore;

    /**
     * The email addresses of the marked VIP emails in the VipContactStore, used as a cached copy
     */
    private List<String> mContacts;

    /**
     * Create the apapter.
     * @param context The context that owns the apapter.
     */
    public VipContactsSettingsAdapater(Context context) {
        this.mContext = context;
        this.mStore = VipContactStore.getInstance(context);
    }

    /**
     * Set the passed in contacts list as the new contact list displayed by teh adapter and update the view.
     * @param contacts The new contacts list.
     */
    public void swap(List<String> contacts) {
        mContacts = contacts;
        notifyDataSetChanged();
    }

    @Override
    public boolean isEmpty() {
        // Always false, so the list is never treated as empty and its empty view is never shown.
        return false;
    }

    @Override
    public int getCount() {
        // No list has been swapped in yet, so there are no rows.
        if (mContacts == null) {
            return 0;
        }
        return mContacts.size();
    }

    @Override
    public Object getItem(int postion) {
        if (mContacts == null) {
            return null;
        }
        return mContacts.get(postion);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when a contact above is removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View result = view;

        if (result == null) {
            result = LayoutInflater.from(mContext).inflate(R.layout.vip_contact_list_item, parent, false);
        }
        // mContacts is non-null here, because getCount returns 0 until swap has been called.
        final String contactDisplay = mContacts.get(position);

        TextView displayNameTextView = UiUtilities.getView(result, R.id.display_name);
        ImageButton removeAccountButton = UiUtilities.getView(result, R.id.remove_contact);
        Button selectNotificationButton = UiUtilities.getView(result, R.id.select_notification);

        displayNameTextView.setText(contactDisplay);
        final Object item = getItem(position);

        // The tag carries the email to the click listener. It is overwritten on every bind, so
        // recycled rows never keep an old address.
        removeAccountButton.setTag(item);
        removeAccountButton.setOnClickListener(ON_REMOVE_BUTTON_LISTENER);
        //Notification selection is not offered from this list
        selectNotificationButton.setVisibility(View.GONE);

        return result;
    }


    private final View.OnClickListener ON_REMOVE_BUTTON_LISTENER = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final String contactMail = (String)v.getTag();
            if (contactMail == null) {
                return;
            }

            mStore.removeContact(contactMail);

            // This only rebinds the cached mContacts. The row goes away once a new list is passed
            // to swap, as the fragment's preference listener does.
            notifyDataSetChanged();

            new AnalyticsManager(mContext, null).logEvent("vip_contacts", "vip_contacts_settings_screen_ACT", "contact_removed");
        }
    };
}
