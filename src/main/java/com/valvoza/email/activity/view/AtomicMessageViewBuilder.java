package com.valvoza.email.activity.view;

import android.app.Fragment;
import android.content.Context;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ArrowKeyMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvoza.email.R;
import com.valvoza.email.activity.MessageViewFragmentBase;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.email.engine.model.AtomicMessageViewModel;
import com.valvoza.email.engine.model.DataModelChangeCallback;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.report.ReportUtil;
import com.valvoza.ui.activity.utils.ContactsColorUtil;
import com.valvoza.ui.utils.ClickableLinksTextView;
import com.valvoza.ui.utils.TextViewHtmlUtil;

import org.apache.log4j.Logger;

/**
 * Builds the view of one atomic message. The header comes from AtomicMessageHeaderViewBuilder, and
 * the body and suffixes are filled in only while the message is open.
 */
public class AtomicMessageViewBuilder {

	private static Logger LOG = Logger.getLogger(AtomicMessageViewBuilder.class);
	
	private LinearLayout m_parentView;
	private AtomicMessageViewModel m_amViewModel;
	private Context mContext;

	/**
	 * This defaults to true and is passed on to the header builder. The setters below must be
	 * called before build() to take effect on the header.
	 */
	private boolean m_inCurrentThread = true;
	private AtomicMessageHeaderViewBuilder m_headerBuider;
	private boolean m_isFocus = false;

	/**
	 * init the AtomicMessage view builder 
	 */
	public AtomicMessageViewBuilder(Context context, LinearLayout parentView, AtomicMessageViewModel amViewModel){
		mContext = context;
		m_parentView = parentView;
		m_amViewModel = amViewModel;
		// The header builder shares the parent view and the model. build() replaces m_parentView
		// with the view the header builder returns.
		m_headerBuider = new AtomicMessageHeaderViewBuilder(parentView, amViewModel);

	}

	public void setFragment(Fragment fragment) {
		m_headerBuider.setFragment(fragment);
	}

	public void setDataModelChangeCallback(DataModelChangeCallback dataModelChangeCallback) {
		m_headerBuider.setDataModelChangeCallback(dataModelChangeCallback);
	}

	public void setMessageViewCallback(MessageViewFragmentBase.Callback callback) {
		m_headerBuider.setMessageViewCallback(callback);
	}

	public void setLayoutInflater(LayoutInflater layoutInflater) {
		m_headerBuider.setLayoutInflater(layoutInflater);
	}

	public void setCurrentConversationThread(boolean inCurrentThread) {
		m_inCurrentThread = inCurrentThread;
		m_headerBuider.setCurrentConversationThread(inCurrentThread);
	}

	public void setFocused(boolean isFocus) {
		this.m_isFocus = isFocus;
		m_headerBuider.setFocused(m_isFocus);
	}


	/**
	 * Encapsulate method that build the AtomicMessage UI
	 */
	public View build(){
		//set Atomic message header view
		m_parentView = (LinearLayout) m_headerBuider.build();
		//set background
		setBackground(m_parentView,m_amViewModel);

		//check if should show message body and suffix based on message open state.
		//if Atomic message is close do not start processing the html email body and the message suffixes
		boolean isAtomicMessageOpen = m_amViewModel.isAtomicMessageOpen();
		//change email message body visability 
		setEmailMessageBodyVisability(m_parentView,!isAtomicMessageOpen);

		//if Atomic message is open and display current the Atomic Message body and suffixes 
		if(isAtomicMessageOpen){
			//set message body
			addBodyAndSuffixesToView(m_parentView, m_amViewModel); 
		}
		// This is the header builder's view. Its body and suffix views are GONE when the message
		// is closed.
		return m_parentView;
	}

	private void setBackground(LinearLayout parentView,
			AtomicMessageViewModel amViewModel) {
		// no background is set
		
	}

	private void addBodyAndSuffixesToView(LinearLayout parentView,
			AtomicMessageViewModel amViewModel) {

		//set HTML message body to view		
		addBodyToView(parentView, amViewModel);

		//if suffixes are not empty render them to view
		if(!amViewModel.isEmptySuffixes()){
			// Both branches use the same suffix view. The empty case hides it.
			addSuffixesToView(parentView,amViewModel );
		}else{
			addEmptySuffixToView(parentView);
		}

	}

	/**
	 * Call this method only if the suffixes text is not empty
	 * @param parentView
	 * The Atomic message view
	 * @param amViewModel
	 * The AtomicMessage customize data object 
	 */
	private void addSuffixesToView(View parentView, AtomicMessageViewModel amViewModel) {
		TextView atomicMessageSuffixesView = (TextView)UiUtilities.getView(parentView, R.id.valvoza_signeture_message);

		// When the preference hides suffixes, no links, click handler, width or text are set up
		// for them.
		boolean isHidden = Preferences.getPreferences(mContext).isSuffixesInConversationHiden();
		if (isHidden) {
			atomicMessageSuffixesView.setVisibility(View.GONE);	
		} else {
			atomicMessageSuffixesView.setVisibility(View.VISIBLE);

			//set signature direction according to suffix text direction
			int gravity;
			// Absolute LEFT or RIGHT follows the suffix text direction, not the layout direction.
			if(amViewModel.isSuffixesTextLtrDirection()){
				gravity = Gravity.LEFT;
			}else{
				gravity = Gravity.RIGHT;
			}
			atomicMessageSuffixesView.setGravity(gravity);

			//init capabilities of adding link and following when click on them.
			//this method also implement the open/close suffix logic. 
			addSuffixesCapablities(atomicMessageSuffixesView, amViewModel);

			//based on open/close suffix state render the view.
			if(amViewModel.isSuffixesOpen()){
				addOpenSuffix(atomicMessageSuffixesView, amViewModel);
			}else{
				addCloseSuffix(atomicMessageSuffixesView, amViewModel);
			}
			//set the suffixes text
			atomicMessageSuffixesView.setText(amViewModel.getSuffixesText());
		}	
	}

	private void addOpenSuffix(TextView suffixes, AtomicMessageViewModel amViewModel) {

		//opens the suffixes for reading
		
		suffixes.setSingleLine(false);
		//set open state
		amViewModel.setSuffixesOpen(true);
		// Open suffixes span the full screen width and closed ones half of it. On a 1080 px wide
		// screen, the closed width is 540 px.
		suffixes.getLayoutParams().width = UiUtilities.getScreenWidth();

	}
	/**
	 * Collapses the suffixes to one line ending in an ellipsis and records the closed state in the
	 * model.
	 */
	private void addCloseSuffix(TextView suffixes,  AtomicMessageViewModel amViewModel) {
		//Close Atomic Message suffixes view 
		suffixes.setSingleLine(true);
		suffixes.setEllipsize(TextUtils.TruncateAt.END);
		suffixes.getLayoutParams().width = UiUtilities.getScreenWidth()/ 2;
		amViewModel.setSuffixesOpen(false);
	}

	private static void applySuffixLinks(TextView suffixesView, AtomicMessageViewModel amViewModel) {
		//Check if should enable suffix links
		if(amViewModel.isSuffixesOpen()){
			// Links stay active only while the suffixes are open and fixLinks succeeds. A closed
			// suffix has its links disabled, so a tap reaches the toggle below.
			boolean isFixLinks = TextViewHtmlUtil.fixLinks(suffixesView);
			if (!isFixLinks){
				TextViewHtmlUtil.diableLinks(suffixesView);
			}
		}else{
			TextViewHtmlUtil.diableLinks(suffixesView);
		}
	}

	private void addSuffixesCapablities(final TextView suffixesView, final AtomicMessageViewModel amViewModel) {

		applySuffixLinks(suffixesView, amViewModel);
		// A tap switches between the open and closed rendering and updates the model to match.
		suffixesView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView suffixes = (TextView)v;
				suffixes.setEllipsize(TextUtils.TruncateAt.END);	

				ReportUtil.getViewSize(v);

				if(amViewModel.isSuffixesOpen()){
					//Close Atomic Message suffixes view
					addCloseSuffix(suffixes, amViewModel);
					LOG.debug("onClick() - open Atomic message's suffix");
				}else{
					addOpenSuffix(suffixes, amViewModel);
					LOG.debug("onClick() - close Atomic message's suffix");
				}
				applySuffixLinks(suffixes, amViewModel);
			}
		});
	}
	/** if no suffixes, hide the suffix view and tag it as open */
	private void addEmptySuffixToView(View parentView) {
		TextView atomicMessageSuffixesView = (TextView)UiUtilities.getView(parentView, R.id.valvoza_signeture_message);
		atomicMessageSuffixesView.setVisibility(View.GONE);
		atomicMessageSuffixesView.setTag (new String ("open"));  // open suffixes
	}


	/**
	 * Encapsulate method that handle the logic for showing or hiding the AMs HTML body based on 
	 * atomic message open/close state. 
	 * @param parentView
	 * The email view which own the message view
	 * @param hiden
	 * whether the message body and suffix views are hidden (view GONE = body not rendered)
	 */
	private void setEmailMessageBodyVisability(View parentView, boolean hiden) {
		int visability = View.GONE;
		//if atomic message is open render body
		if(hiden){
			visability = View.GONE;
		}else{
			visability = View.VISIBLE;
		}

		// The suffix view is switched together with the body. When the message is open,
		// addSuffixesToView or addEmptySuffixToView may hide it again.
		TextView atomicMessageSuffixesView = (TextView)UiUtilities.getView(parentView, R.id.valvoza_signeture_message);
		atomicMessageSuffixesView.setVisibility(visability);

		ClickableLinksTextView atomicMessageBodyView = (ClickableLinksTextView)parentView.findViewById(R.id.valvoza_message_body);
		atomicMessageBodyView.setVisibility(visability);
	}

	private void addBodyToView(LinearLayout parentView,AtomicMessageViewModel amViewModel) {
		ClickableLinksTextView atomicMessageBodyView = (ClickableLinksTextView)parentView.findViewById(R.id.valvoza_message_body);
		// Any rendering failure is logged and not rethrown. The body view then keeps whatever
		// content it already had.
		try{
			// The spanned HTML is read only after this call, so it reflects the current rendering.
			amViewModel.rerenderHtmlIfNeeded(mContext);

			Spanned spannedHtml = amViewModel.getSpannedHtml();	
			//if can not render the html take the plain text and display as is.
			if (spannedHtml == null){
				// A null text body makes trim() throw, which ends in the catch below.
				String bodyText = amViewModel.getTextBody();
				if(!bodyText.trim().isEmpty()){
					atomicMessageBodyView.setText(bodyText);
				}else{
					//if we have suffixes we do not note about empty body
					//without suffixes we displaying indication for empty body.
					if(!amViewModel.isEmptySuffixes()){
						if ( LOG.isDebugEnabled()) {
							LOG.debug("empty body but have suffix - not need to notify user about empty body!!!");
						}
						// An empty body is hidden when suffixes exist. The empty-content string is
						// shown only when both the body and the suffixes are empty.
						atomicMessageBodyView.setVisibility(View.GONE);
					}else{
						if(LOG.isDebugEnabled()){
							LOG.debug("display emty text here !!!");
						}
						atomicMessageBodyView.setText(R.string.email_content_empty);
					}
				}
			}else if(spannedHtml.toString().trim().isEmpty()) {
				//if we have suffixes we do not note about empty body
				//without suffixes we displaying indication for empty body.
				if(!amViewModel.isEmptySuffixes()){
					// Whitespace-only HTML counts as empty and follows the same suffix rule as the
					// plain-text case.
					if ( LOG.isDebugEnabled() ) {
						LOG.debug("empty body but have suffix - not need to notify user about empty body!!!");
					}
					atomicMessageBodyView.setVisibility(View.GONE);
				}else{
					if ( LOG.isDebugEnabled() ) {
						LOG.debug("display emty text here !!!");
					}
					atomicMessageBodyView.setText(R.string.email_content_empty);
				}
			}else{	
				// Links are added on top of the existing HTML spans, and the movement method lets
				// the arrow keys move through the text.
				Spanned textWithLinksAndTags = TextViewHtmlUtil.linkifyHtml(spannedHtml,Linkify.ALL);
				atomicMessageBodyView.setText(textWithLinksAndTags);
				atomicMessageBodyView.setMovementMethod(ArrowKeyMovementMethod.getInstance());
			}
		}catch (Exception e){
			LOG.error("Fail to render the Html body to view !!", e);
		}
	}

	public void setColorUtil(ContactsColorUtil colorUtil) {
		m_headerBuider.setColorUtil(colorUtil);
	}
}
