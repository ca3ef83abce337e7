package com.valvoza.email.activity.compose.text;

import android.text.Editable;
import android.text.TextWatcher;

import com.valvoza.email.activity.compose.mvvm.IRegistration;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A TextWatcher that hands every finished text change on to the OnTextChangeListner objects
 * registered with it.
 */
public class TextChangeWatcher implements TextWatcher, IRegistration<OnTextChangeListner> {

	private CopyOnWriteArraySet<OnTextChangeListner> mListners = new CopyOnWriteArraySet<OnTextChangeListner>();

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		for (OnTextChangeListner listner : mListners) {
			listner.afterTextChanged(s);
		}
	}

	@Override
	public void register(OnTextChangeListner listner) {
		mListners.add(listner);
	}

	@Override
	public void unregister(OnTextChangeListner listner) {
		mListners.remove(listner);
	}

	@Override
	public int getListnersCount() {
		return mListners.size();
	}

	@Override
	public void clearListners() {
		mListners.clear();
	}
}
