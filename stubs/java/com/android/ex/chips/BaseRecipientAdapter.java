/*
 * Stand-in for com.android.ex.chips.BaseRecipientAdapter of the AOSP chips library (not served by
 * Maven Central): the suggestions of a recipients field, taken from the e-mail addresses of the
 * device's contacts that match the typed text. Called members only.
 */
package com.android.ex.chips;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BaseRecipientAdapter extends BaseAdapter implements Filterable, AccountSpecifier {

	private static final String[] PROJECTION = {
		ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
		ContactsContract.CommonDataKinds.Email.ADDRESS
	};
	private static final int MAX_SUGGESTIONS = 10;

	private final Context mContext;
	private final LayoutInflater mInflater;
	private List<Rfc822Token> mEntries = new ArrayList<Rfc822Token>();

	public BaseRecipientAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mEntries.size();
	}

	@Override
	public Rfc822Token getItem(int position) {
		return mEntries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		Rfc822Token entry = getItem(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(
				TextUtils.isEmpty(entry.getName()) ? entry.getAddress() : entry.getName());
		((TextView) view.findViewById(android.R.id.text2)).setText(entry.getAddress());
		return view;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				List<Rfc822Token> entries = new ArrayList<Rfc822Token>();
				if (!TextUtils.isEmpty(constraint)) {
					Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI.buildUpon()
							.appendPath(constraint.toString()).build();
					ContentResolver resolver = mContext.getContentResolver();
					Cursor c = null;
					try {
						c = resolver.query(uri, PROJECTION, null, null, null);
					} catch (RuntimeException e) {
						// no contacts provider: no suggestions
					}
					if (c != null) {
						try {
							while (c.moveToNext() && entries.size() < MAX_SUGGESTIONS) {
								entries.add(new Rfc822Token(c.getString(0), c.getString(1), null));
							}
						} finally {
							c.close();
						}
					}
				}
				results.values = entries;
				results.count = entries.size();
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				mEntries = results.values != null ? (List<Rfc822Token>) results.values
						: new ArrayList<Rfc822Token>();
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}

			@Override
			public CharSequence convertResultToString(Object resultValue) {
				return ((Rfc822Token) resultValue).toString();
			}
		};
	}
}
