package com.valvoza.email.activity.compose.tasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valvoza.email.activity.compose.model.ComposeMessageState;
import com.valvoza.email.activity.compose.viewmodel.IComposeViewModel;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Task to load messages from the intent
 * 
 * 
 */
public abstract class LoadMessageFromIntent extends EmailAsyncTask<Intent, Void, Intent> implements ILoadMessageFromIntent {
	
    private static final Logger LOG = Logger.getLogger(LoadMessageFromIntent.class);

	private Context mAppContext;
	
	/**
	 * Held weakly so the task does not keep the view model alive; each access calls get() again.
	 */
	private WeakReference<IComposeViewModel>  mViewModel;

	public LoadMessageFromIntent(Tracker tracker, Context appContext, IComposeViewModel viewModel) {
		super(tracker);
		mAppContext = appContext;
		mViewModel = new WeakReference<IComposeViewModel>(viewModel);
		
	}

	@Override
	protected Intent doInBackground(Intent... params) {
		// Only the first intent is read, and it is returned so onSuccess can use its action.
		initFromIntent(params[0]);
		return  params[0];
	}
	
	
	@Override
	protected void onSuccess(Intent intent) {
		super.onSuccess(intent);
		
		// The state comes from the intent action and is applied only after all fields were set in
		// the background.
		ComposeMessageState state = ComposeMessageState.getStateByAction(intent.getAction());
		mViewModel.get().changeState(state);;
		
		onLoaded();
	}

	/**
	 * Initializes UI with the given intent
	 * @param intent
	 */
	void initFromIntent(Intent intent) {
	    // The account is resolved before any other field is applied.
	    setAccount(intent);
		
        // Handle common intent fields such as To/Cc/Subject/Text
        String[] extra;
        
        // Read Intent.EXTRA_EMAIL
        extra = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
        if (extra != null) {
        	String extraToString = TextUtils.join(",", extra);
        	mViewModel.get().changeToSenders(extraToString);
        }
        
        // Read Intent.EXTRA_CC
        extra = intent.getStringArrayExtra(Intent.EXTRA_CC);
        if (extra != null) {
        	String extraToString = TextUtils.join(",", extra);
        	mViewModel.get().changeCcSenders(extraToString);
        }
        // Read Intent.EXTRA_BCC
        extra = intent.getStringArrayExtra(Intent.EXTRA_BCC);
        if (extra != null) {
        	String extraToString = TextUtils.join(",", extra);
        	mViewModel.get().changeBccSenders(extraToString);
        }

        // Read Intent.EXTRA_SUBJECT
        String extraString = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        if (extraString != null) {
        	mViewModel.get().changeSubject(extraString);
        }
        // Read the data URI (a mailto: URI or a plain recipient)
        if (intent.getData() != null) {
            Uri uri = intent.getData();
            if ("mailto".equals(uri.getScheme())) {
                initializeFromMailTo(uri.toString());
            } else {
            	// For any non-mailto scheme, the scheme-specific part is taken as the To value as
            	// is.
            	mViewModel.get().changeToSenders(uri.getSchemeSpecificPart());
            }
        }

        // Read Intent.EXTRA_TEXT (used for message body)
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        // Applied after the mailto body, so EXTRA_TEXT is the last body written.
        if (text != null) {
        	mViewModel.get().changeBody(text.toString(), null);
        }

        // Handle the various intents that represent send requests
        if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.hasExtra(Intent.EXTRA_STREAM)) {
            Uri uri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null && !isPrivateFileUri(uri)) {
            	mViewModel.get().addAttachment(mAppContext, uri);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()) &&
                intent.hasExtra(Intent.EXTRA_STREAM)) {
            ArrayList<Parcelable> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) {
                for (Parcelable parcelable : list) {
                    // Each entry is cast to Uri; any other Parcelable type throws
                    // ClassCastException.
                    Uri uri = (Uri)parcelable;
                    if (uri != null && !isPrivateFileUri(uri)) {
                    	mViewModel.get().addAttachment(mAppContext, uri);
                    }
                }
            }
        }
    }

    /**
     * Returns true if the given uri is a file uri that points into the
     * application's own data directory.
     */
    private boolean isPrivateFileUri(Uri uri) {
        // Non-file schemes, such as content URIs, are never treated as private.
        if (!"file".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String path = uri.getPath();
        if (path == null) {
            return false;
        }
        try {
            // Both paths are canonicalized so that symlinks and ".." segments are resolved before
            // the comparison.
            String dataDir = new File(mAppContext.getApplicationInfo().dataDir).getCanonicalPath();
            String filePath = new File(path).getCanonicalPath();
            // The separator stops sibling matches, e.g. dataDir /data/data/app matches
            // /data/data/app/f but not /data/data/app2/f.
            if (filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator)) {
                LOG.warn("initFromIntent() - not attaching application data file " + uri);
                return true;
            }
            return false;
        } catch (IOException e) {
            LOG.warn("initFromIntent() - could not resolve attachment path " + uri, e);
            // A path that cannot be resolved is treated as private, so it is not attached.
            return true;
        }
    }

    private String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, "UTF-8");
    }

    /**
     * Initialize UI from a mailto: URI
     */
    private void initializeFromMailTo(String mailToString) {

        // Chop up everything between mailto: and ?
        // The complete format is: mailto:<to>?<headers>, where <to> is URL-ish encoded
        // and <headers> := <header> | <header> '&' <headers>
        int index = mailToString.indexOf("?");
        int length = "mailto".length() + 1;
        try {
            // Extract the recipient after mailto:
        	String to;
            if (index == -1) {
                to = decode(mailToString.substring(length));
            } else {
                to = decode(mailToString.substring(length, index));
            }
            mViewModel.get().changeToSenders(to);
        } catch (UnsupportedEncodingException e) {
        	LOG.error("initializeFromMailTo() error while decoding '" + mailToString + "'", e);
        }

        // Extract the other parameters

        // We need to disguise this string as a URI in order to parse it
        Uri uri = Uri.parse("foo://" + mailToString);

        List<String> cc = uri.getQueryParameters("cc");
        List<String> otherTo = uri.getQueryParameters("to");

        // Repeated parameters are joined with commas, e.g. cc=a&cc=b gives "a,b".
        if (cc.size() > 0) {
        	mViewModel.get().changeCcSenders(TextUtils.join(",", cc));
        }

        // "to" parameters are more To recipients, after the one before the '?'.
        if (otherTo.size() > 0) {
        	String toSenders = mViewModel.get().getModel().getToSenders();
        	mViewModel.get().changeToSenders(TextUtils.isEmpty(toSenders) ? TextUtils.join(",", otherTo)
        			: toSenders + "," + TextUtils.join(",", otherTo));
        }

        List<String> bcc = uri.getQueryParameters("bcc");
        if (bcc.size() > 0) {
        	mViewModel.get().changeBccSenders(TextUtils.join(",", bcc));
        }

        List<String> subject = uri.getQueryParameters("subject");
        // Only the first subject value is used; later duplicates are ignored.
        if (subject.size() > 0) {
        	mViewModel.get().changeSubject(subject.get(0));
        }

        List<String> body = uri.getQueryParameters("body");
        // Only the first body value is used; later duplicates are ignored.
        if (body.size() > 0) {
            mViewModel.get().changeBody(body.get(0), null);
        }
    }

	/**
	 * Sets account
	 * @param intent
	 */
	private void setAccount(Intent intent) {
		// If an account has been set, restore that account and set it as the current account,
        // otherwise fall back to the default account.
        long accountId = intent.getLongExtra("account_id", -1L);
        // -1 means no account; the default is tried when the extra is missing or its account
        // cannot be restored.
        long accountIdToSet = -1;
        if (accountId != -1L) {
            Account account = Account.restoreAccountWithId(mAppContext, accountId);
            if (account != null) {
            	accountIdToSet = accountId;
            	mViewModel.get().getModel().setAccount(accountIdToSet);
            }
        }
        // If neither account can be restored, the model's account is left unchanged.
        if (accountIdToSet == -1L) { 
        	long id = Account.getDefaultAccountId(mAppContext);
        	if (id != -1L) {
                // Check for existence of account (in case it was removed somehow)
                Account account = Account.restoreAccountWithId(mAppContext, id);
                if (account != null) {
                	accountId = id;
                	mViewModel.get().getModel().setAccount(accountId);
                }
            }
        }
	}


}
