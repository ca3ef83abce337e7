package com.valvoza.email.activity.compose.model;

import android.content.ContentValues;
import android.database.MatrixCursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.valvoza.emailcommon.provider.Account;

/**
 * The compose screen's accounts by account id, kept across a recreation of the screen. Each
 * account travels as its id and its provider row, and comes back through Account.restore.
 */
public class AccountSparseArrayParceble extends SparseArray<Account> implements Parcelable {

	public AccountSparseArrayParceble() {
		super();
	}

	private AccountSparseArrayParceble(Parcel in) {
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			int key = in.readInt();
			long id = in.readLong();
			ContentValues cv = in.readParcelable(ContentValues.class.getClassLoader());
			MatrixCursor row = new MatrixCursor(Account.CONTENT_PROJECTION, 1);
			Object[] values = new Object[Account.CONTENT_PROJECTION.length];
			values[0] = id;
			for (int column = 1; column < values.length; column++) {
				Object value = cv.get(Account.CONTENT_PROJECTION[column]);
				values[column] = (value instanceof Boolean) ? (((Boolean) value) ? 1 : 0) : value;
			}
			row.addRow(values);
			row.moveToFirst();
			Account account = new Account();
			account.restore(row);
			row.close();
			append(key, account);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(size());
		for (int i = 0; i < size(); i++) {
			dest.writeInt(keyAt(i));
			dest.writeLong(valueAt(i).mId);
			dest.writeParcelable(valueAt(i).toContentValues(), flags);
		}
	}

	public static final Parcelable.Creator<AccountSparseArrayParceble> CREATOR = new Parcelable.Creator<AccountSparseArrayParceble>() {
		@Override
		public AccountSparseArrayParceble createFromParcel(Parcel in) {
			return new AccountSparseArrayParceble(in);
		}

		@Override
		public AccountSparseArrayParceble[] newArray(int size) {
			return new AccountSparseArrayParceble[size];
		}
	};
}
