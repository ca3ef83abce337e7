/*
 * Feeds a list view with the atomic messages of one conversation in reverse order, creating one
 * view model per row on first use and binding each row through an AtomicMessageViewBuilder.
 * setConversationData supplies the messages. getItemViewType and getView then create the models,
 * which start background loads that report back through a shared change callback that calls
 * notifyDataSetChanged on the main thread. The constructor registers an attachment result listener
 * with the Controller, and destroy removes it. When an embedded image attachment finishes loading,
 * a background task finds the atomic message that shows it and recreates that model. Zoom changes
 * made by setZoom reach the rows on their next pre-draw, where they open or close all messages and
 * rescale body and signature text.
 */
package com.valvoza.email.activity;

import android.app.Fragment;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Function;
import com.valvoza.commons.externalDataModel.IAtomicMessageEx;
import com.valvoza.commons.externalDataModel.IConversationEx;
import com.valvoza.commons.externalDataModel.IEmailEx;
import com.valvoza.email.Controller;
import com.valvoza.email.ControllerResultUiThreadWrapper;
import com.valvoza.email.R;
import com.valvoza.email.activity.Listners.AttachmentControllerResult;
import com.valvoza.email.activity.view.AtomicMessageViewBuilder;
import com.valvoza.email.engine.activity.ConversationActionCallback;
import com.valvoza.email.engine.model.AtomicMessageViewModel;
import com.valvoza.email.engine.model.AttachmentInfoModel;
import com.valvoza.email.engine.model.DataModelChangeCallback;
import com.valvoza.email.engine.model.tasks.LoadAtomicMessageHeaderDetails;
import com.valvoza.email.engine.model.tasks.LoadPrimaryEmailActionsTask;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.valvoza.emailcommon.utility.Utility;
import com.valvoza.emailcommon.utility.pool.PooledFactory;
import com.valvoza.engine.data.EmailKeyGenerator;
import com.valvoza.engine.db.DBManager;
import com.valvoza.ui.activity.model.RenderedTextForConversation;
import com.valvoza.ui.activity.utils.ContactsColorUtil;
import com.valvoza.ui.utils.ClickableLinksTextView;

import java.util.Hashtable;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

import pl.polidea.view.ListWithZoomViewItems;

public class SynMessagesListAdapter extends BaseAdapter {
	private static Logger log = Logger.getLogger(SynMessagesListAdapter.class);
	/**
	 * Indexed by list position, not by message index. A slot stays null until its row is first
	 * typed or shown. The array is allocated in setConversationData only when it is null, and
	 * cleanEmailData sets it back to null.
	 */
	private AtomicMessageViewModel[] mAtomicMessageViewModels;
	/**
	 * Kept in the conversation's order; rows show them reversed through getRealLocationInList.
	 */
	private IAtomicMessageEx[] mAtomicMessages;
	private LayoutInflater mLayoutInflater;
	private MessageViewFragmentBase.Callback mCallback;
	private EmailAsyncTask.Tracker mTaskTracker;
	private IConversationEx m_currentConversationData = null;
	/**
	 * Pre-rendered html and spanned text, looked up by real message index when a model is created.
	 */
	private RenderedTextForConversation m_preProcesRenderData = null;
	private ConversationActionCallback m_conversationActionCallback;   
	private ContactsColorUtil m_colorUtil = new ContactsColorUtil(); 
	/**
	 * Shared by reference with the attachment result listener and with every view model, so all of
	 * them read and update the same entries.
	 */
	private Hashtable<Long/*attachment id*/, AttachmentInfoModel> m_allConversationAttachments = new Hashtable<Long, AttachmentInfoModel>();

	/**
	 * Used by view models, builders, load tasks and attachment results. Whatever thread calls
	 * onChange, notifyDataSetChanged runs on the main thread, because adapter notifications must
	 * come from the UI thread.
	 */
	final DataModelChangeCallback m_dataModelChangeCallback = new DataModelChangeCallback() {
		
		@Override
		public void onChange() {
			//currently just invoke the notify on data change on the am view models change (no heuristics.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				LogMF.debug(log, "About to force notfiyDataSetChanged", null);
				notifyDataSetChanged();
			} else {
				// Off the main thread the notify is posted to the main-thread handler instead of
				// being run directly.
				Utility.getMainThreadHandler().post(new Runnable() {
					
					@Override
					public void run() {
						notifyDataSetChanged();						
					}
				});
			}				
			
		}
	};
	
	private AttachmentControllerResult m_attachmentResult;
	private ControllerResultUiThreadWrapper<AttachmentControllerResult> m_controllerCallback;
	private Context mContext;
	/**
	 * Reset to 0 by each setConversationData and only read back through getCurrentFocusAmIndex.
	 */
	private int m_focusedAtomicMessageIndex;
	private String m_accountEmailAddress = null;
	public SynMessagesListAdapter() {
		mAtomicMessages = null;
	}

    /**
     * Set by setZoom and read by the next row pre-draw, which applies it to all models.
     */
    private boolean mIsZoomCollapse;
    private boolean mIsZoomExpand;

	/**
	 * Outside power - The zoom celling  X.X power
	 */
	private float mZoom = 0;

	/**
	 * Text scale actually applied to rows. It moves toward mZoom by one getSmoothZoomStep per
	 * pre-draw, so text sizes change gradually over several frames instead of jumping.
	 */
	private float mSmoothZoom = mZoom;
	
	/**
	 * Arguments the pooled factory passes to atomicMessageViewFactoryMethod to inflate a row.
	 */
	static public class AtomicMessageViewCreationParameters {
		public final int resource;
		public final  ViewGroup paramViewGroup ;
		public final LayoutInflater layoutInflater;
		public AtomicMessageViewCreationParameters(int resource,
				ViewGroup paramViewGroup, LayoutInflater layoutInflater) {
			super();
			this.resource = resource;
			this.paramViewGroup = paramViewGroup;
			this.layoutInflater = layoutInflater;
		}
		
		
	}
	
	public static final Function<AtomicMessageViewCreationParameters, LinearLayout> atomicMessageViewFactoryMethod = new Function<AtomicMessageViewCreationParameters, LinearLayout>() {

		@Override
		public LinearLayout apply(AtomicMessageViewCreationParameters parameters) {
			// attachToRoot is false, so the parent only supplies layout params and the list view
			// attaches the row itself.
			return (LinearLayout) parameters.layoutInflater.inflate(parameters.resource,
					parameters.paramViewGroup, false);
		}
	};
	
	/**
	 * Set through setAtomicMessageViewFactory. It must be set before getView builds a type 0 row
	 * without a recycled view.
	 */
	private PooledFactory<LinearLayout, AtomicMessageViewCreationParameters> m_atomicMessageViewFactory;
	private Handler mHandler;



	public AtomicMessageViewModel[] getAtomicMessageViewModels() {
        return mAtomicMessageViewModels;
    }

	/**
	 * Marks the message of each existing model read or unread, skipping slots and models without a
	 * message yet. It also stores the flag so that createAtomicMessageViewModel marks models made
	 * later.
	 */
	public void setConversationRead(boolean isConversationRead) {

		if(mAtomicMessageViewModels == null) {
			return;
		}

        boolean notifyAdapterOfReadConversation = true;

		for (AtomicMessageViewModel amModel : mAtomicMessageViewModels) {
			if (amModel != null && amModel.getMessage() != null) {
                amModel.onSetMessageRead(amModel.getMessage().mId, isConversationRead);
            }
		}
        log.debug("SetMessagesUnReadTask: set mConversationRead to " + notifyAdapterOfReadConversation);
        mConversationRead = isConversationRead;
	}

	

	/**
	 * Runs after an embedded attachment loads. On a worker thread it maps the attachment's content
	 * id to the atomic message that shows it, and on success it recreates that message's view
	 * model so its data, with the image, loads again.
	 */
	class RebuildAmTask extends EmailAsyncTask<Void, Void, AtomicMessageViewModel> {

		private final Long mMessageId;
		private final Long mAccountId;
		private final AttachmentInfoModel mAttachmentInfo;

		public RebuildAmTask(Tracker tracker, Long messageId, Long accountId, AttachmentInfoModel attachmentModel) {
			super(tracker);
			mMessageId = messageId;
			mAccountId = accountId;
			mAttachmentInfo = attachmentModel;
		}

		/**
		 * 1. find the containing AM w.r.t. the attachment we get here.<br/>
		 * 2. get the index of this am
		 * */
		@Override
		protected AtomicMessageViewModel doInBackground(Void... params) {
			if (log.isDebugEnabled()) {
				log.debug("RebuildAmTask.doInBackground() - find the AM for the embedded attachemnt " + mAttachmentInfo.mId +", " + mMessageId);
			}
			/**
			 * We need to find the comtaining AM w.r.t. this attachment loaded for a specific email	
			 *  1. get the engine id (mail key/UUID) from the provider Message
			 *  2. get the email ex from the engine for the given UUD of the message (account in the engine)
			 *  3. get the AtomicMessage id from the map saved in the IEmailEx (image to id of am map) 
			 */
			// 1. get engine id 
			EmailContent.Message msg = EmailContent.Message.restoreMessageWithId(mContext, mMessageId);
			// The engine stores emails under a key built from the provider message, so the
			// provider row is loaded first to build that key.
			String messageIdInEngineDb = EmailKeyGenerator.createUserKey(msg);
			// 2. Get email Ex for this message id form the engine.
			IEmailEx emailEx = DBManager.getInstance().getEmail(mAccountId, messageIdInEngineDb);
			if(emailEx == null) {
				log.warn("RebuildAmTask.doInBackground() - emailEx not found for messageEngineId="+messageIdInEngineDb);
				return null;
			}
			// 3. Get the am id for the cid image
			final String ContentId_PREFIX = "cid:";
			// Image references in the html use the "cid:" prefix, so content id "img1" is looked
			// up as "cid:img1" to match the stored image strings.
			String cid = ContentId_PREFIX+mAttachmentInfo.m_attachment.mContentId;
			Integer amId = emailEx.getHtmlImgStringsToAtomicMessageMap().getAtomicMessageForImageString(cid);
			// A null id means no atomic message references this image, and nothing is rebuilt.
			if(amId != null) {
				if (log.isDebugEnabled()) {
					log.debug("RebuildAmTask.doInBackground() - the embedded attachemnt " + mAttachmentInfo.mId +", is a part of: AmVm ID = " + amId);
				}
				AtomicMessageViewModel amVm = getAtomicMessageById(amId);
				return amVm;				
			}
			return null;
		}

		@Override
		protected void onSuccess(AtomicMessageViewModel amVm) {
			// Null when the email or the owning atomic message was not found.
			if(amVm == null) {
				return;
			}	
			
			// recreate the view model so its data is loaded again
			createAtomicMessageViewModel(amVm.m_Position, amVm.m_RealAmPosition, amVm.m_AtomicMessageEx);
			
		}


	}

	/**
	 * Linear scan over created models only. A message whose row was never typed or shown has a
	 * null slot, so it returns null here.
	 */
	public AtomicMessageViewModel getAtomicMessageById(int amId) {
		
		if(mAtomicMessageViewModels == null) {
			return null;
		}
		for (AtomicMessageViewModel amVm : mAtomicMessageViewModels) {
			if(amVm == null) {
				continue;
			}
			if(amVm.getAtomicMessageId() == amId) {
				return amVm;
			}			
		}
		return null;
	}

	public SynMessagesListAdapter(Context context, LayoutInflater layoutInflater) {
		mLayoutInflater = layoutInflater;
		mContext = context;
		// The listener updates the shared attachment table, notifies through the change callback,
		// and hands embedded attachments to rebuildAmIfNeeded.
		m_attachmentResult = new AttachmentControllerResult(m_allConversationAttachments, m_dataModelChangeCallback,
                new AttachmentControllerResult.IEmbeddedAttachmentLoadedCallback() {
                    @Override
                    public void onEmbeddedAttachmentLoaded(AttachmentInfoModel attachmentInfo, long messageId, long accountId) {
                        rebuildAmIfNeeded(attachmentInfo, messageId, accountId);
                    }
                });
		m_attachmentResult.setContext(context);
		mHandler = Utility.getMainThreadHandler();
		// Wrapped with the main-thread handler before registering, and it stays registered with
		// the Controller until destroy.
		m_controllerCallback = new ControllerResultUiThreadWrapper<AttachmentControllerResult>(mHandler , m_attachmentResult);
        Controller.getInstance(mContext).addResultCallback(m_controllerCallback);

        if(log.isDebugEnabled()) {
            log.debug("Create mailora list adapter");
        }
    }


    private void rebuildAmIfNeeded(AttachmentInfoModel attachmentInfo, long messageId, long accountId) {
		// Uses mTaskTracker, so setTaskTracker must be called before attachments load for stop to
		// cancel these tasks.
		RebuildAmTask rebuildTask = new RebuildAmTask(mTaskTracker , messageId, accountId, attachmentInfo);
		rebuildTask.executeParallel();
	}

	public void setTaskTracker(EmailAsyncTask.Tracker taskTracker) {
		mTaskTracker = taskTracker;
	}

    private boolean mConversationRead = true;
	/**
	 * Replaces the messages and render data and resets the focus index. A model array left from an
	 * earlier conversation is kept as it is, so its length matches the new message count only
	 * after cleanEmailData has cleared it.
	 */
	public void setConversationData(IConversationEx conversationData, RenderedTextForConversation renderdata){
		long cuurentTime= SystemClock.elapsedRealtime();
		log.debug("setEmailData() start");
		m_currentConversationData = conversationData;
		m_preProcesRenderData = renderdata;


		mAtomicMessages = conversationData.getMessages();
		m_focusedAtomicMessageIndex = 0;

		if(mAtomicMessageViewModels == null) {
			mAtomicMessageViewModels = new AtomicMessageViewModel[mAtomicMessages.length];
		}


		long totalTime =  SystemClock.elapsedRealtime()-cuurentTime;
		if (log.isDebugEnabled()) {
			log.debug(String.format("setEmailData() total took : %d ms", totalTime));
		}
	}

	public void setLayoutInflater(LayoutInflater layoutInflater) {
		mLayoutInflater = layoutInflater;
	}

	@Override
	public int getCount() {
		if (mAtomicMessages != null) {
			// Returns 0 until setConversationData has supplied messages.
			return mAtomicMessages.length;
		}
		return 0;
	}

	@Override
	/**
	 * 
	 * @param location is the index inside the reverse list ! 
	 */
	public Object getItem(int location) {
		// Location is a list position. With 5 messages, location 0 returns mAtomicMessages[4].
		IAtomicMessageEx atomicMessage = mAtomicMessages[getRealLocationInList(location)];
		return atomicMessage;
	}

	@Override
	public long getItemId(int location) {
		long atomicMessageId = mAtomicMessages[getRealLocationInList(location)].getId();
		return atomicMessageId;
	}
	
	/**
	 * Get the real position  of the list. The list is gives a reverce number so we need reverce it back.
	 */
	private int getRealLocationInList(int location) {
		if(mAtomicMessages == null || mAtomicMessages.length == 0 ) {
			return 0;
		} else {
			// Mirrors the index. With length 5, position 0 maps to 4 and position 4 maps to 0.
			return mAtomicMessages.length - 1 - location;
		}
	}
	
	
	@Override
	public View getView(int position, View view, ViewGroup paramViewGroup) {
		if (log.isTraceEnabled()) {
			log.trace("getView() position:" + position);
		}

		LinearLayout atomicMessageRowView;

		// A recycled view is reused as it is, because the list view only passes back a view of the
		// type getItemViewType gave for this position.
		if (null != view) {
			atomicMessageRowView = (LinearLayout) view;
		} else if (getItemViewType(position) == 0) {
			// Type 0 rows come from the pool. Type 1 rows, the user's own messages, are inflated
			// from atomic_message_view_me.
			atomicMessageRowView = (LinearLayout) m_atomicMessageViewFactory.get(
					new AtomicMessageViewCreationParameters(
							R.layout.atomic_message_view, paramViewGroup, mLayoutInflater)).getObj();
			
		} else {
			atomicMessageRowView = (LinearLayout) mLayoutInflater.inflate(R.layout.atomic_message_view_me, paramViewGroup, false);
		}

		// Messages are indexed by real position, while models are indexed by list position.
		int realAmPosition = getRealLocationInList(position);
		IAtomicMessageEx atomicMessage = mAtomicMessages[realAmPosition];

		// Normally already created by getItemViewType, which the list view calls first.
		if(mAtomicMessageViewModels[position] == null) {
			createAtomicMessageViewModel(position, realAmPosition, atomicMessage);
		}
		
		AtomicMessageViewBuilder amView = getAtomicMessageViewModelBuilder(atomicMessageRowView, atomicMessage, position);
		View builtView = amView.build();
		// Each built row gets a pre-draw listener. It applies pending zoom open/close and rescales
		// its text on every frame before drawing.
		// A recycled row already carries its listener, so one is added only for a new row.
		if (null == view) {
			builtView.getViewTreeObserver().addOnPreDrawListener(getPreDrawZoomTextListener(builtView));
		}

		return builtView;
	}

	/**
	 * The zoom flags are shared, so the first row to pre-draw after setZoom consumes them for
	 * every model. A collapse also calls notifyDataSetChanged so rows rebuild closed. Returning
	 * true lets the frame draw.
	 */
	private ViewTreeObserver.OnPreDrawListener getPreDrawZoomTextListener(final View builtView) {
		return new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {

                if(mIsZoomCollapse) {
                    if(mAtomicMessageViewModels != null) {
                        for (AtomicMessageViewModel atomicMessageModel : mAtomicMessageViewModels) {
                            mIsZoomCollapse = false;
                            if (atomicMessageModel != null) {
                                atomicMessageModel.setAtomicMessageOpen(false);
                            }
                        }
                    }
                    notifyDataSetChanged();
                } else if(mIsZoomExpand) {
                    mIsZoomExpand = false;
                    if(mAtomicMessageViewModels != null) {
                        for (AtomicMessageViewModel atomicMessageModel : mAtomicMessageViewModels) {
                            if (atomicMessageModel != null) {
                                atomicMessageModel.setAtomicMessageOpen(true);
                            }
                        }
                    }
                }


                int[] attrs = { android.R.attr.textSize };

                //Body
                TypedArray ta=mContext.obtainStyledAttributes(R.style.valvoza_message_body, attrs);
                // Base sizes are read from the styles on every frame, falling back to 15 px when
                // the style gives none.
                int bodyBaseSized = ta.getDimensionPixelSize(0, 15);
                ta.recycle();

                if(mSmoothZoom != mZoom) {
                    // The step is shared across rows, so each row's pre-draw advances it.
                    mSmoothZoom =  ListWithZoomViewItems.getSmoothZoomStep(mSmoothZoom, mZoom);
                }
                ClickableLinksTextView atomicMessageBodyView= (ClickableLinksTextView)builtView.findViewById(R.id.valvoza_message_body);
                // Size in pixels is the base times the current scale. For example, a 15 px base at
                // scale 1.2 gives 18 px.
                atomicMessageBodyView.setTextSize(TypedValue.COMPLEX_UNIT_PX , bodyBaseSized * mSmoothZoom);

                //SigNeture
                ta=mContext.obtainStyledAttributes(R.style.valvoza_message_suffix, attrs);
                int signatureBaseSized = ta.getDimensionPixelSize(0, 15);
                ta.recycle();

                TextView atomicMessageSignatureView = (TextView)builtView.findViewById(R.id.valvoza_signeture_message);
                atomicMessageSignatureView.setTextSize(TypedValue.COMPLEX_UNIT_PX , signatureBaseSized * mSmoothZoom);

                return true;
            }
        };
	}


	/**
	 * Stores both the list and the real position in the model, then copies in the adapter-wide
	 * settings. It needs setConversationData first, because m_preProcesRenderData is read here.
	 */
	private void createAtomicMessageViewModel(int position,
			int realAmPosition, IAtomicMessageEx atomicMessage) {
		mAtomicMessageViewModels[position] = new AtomicMessageViewModel(
				atomicMessage, mContext, position, realAmPosition);
		
		// Pre-rendered text is applied only when something was rendered and this real index was
		// among it. Otherwise the model renders on its own.
		if ((m_preProcesRenderData.getTotalRenderedCount() > 0) && m_preProcesRenderData.isRendered(realAmPosition)) {
			String html = m_preProcesRenderData.getHtml(realAmPosition);
			Spanned spannedHtml = m_preProcesRenderData.getRenderedText(realAmPosition);
			boolean hasUnknownTag = m_preProcesRenderData.hasUnknownTag(realAmPosition);
			mAtomicMessageViewModels[position].setPreProcessRenderData(html, spannedHtml, hasUnknownTag);                
		}
		mAtomicMessageViewModels[position].setUserEmailAddress(m_accountEmailAddress);
		//here set the state, but it is not ready to perform the ui change - because view doesn't
		// exist yet. 
		mAtomicMessageViewModels[position].setHeaderKnobState(true);
		mAtomicMessageViewModels[position].setConversationActionCallback(m_conversationActionCallback);
		mAtomicMessageViewModels[position].setConversationAttachmentTable(m_allConversationAttachments);
		// Models created after setConversationRead(false) are marked unread too, matching the ones
		// that already existed.
		// A new model has no message yet (LoadPrimaryEmailActionsTask sets it), so no message id is
		// reported here; only the model is marked.
		if(!mConversationRead) {
            mAtomicMessageViewModels[position].setEmailRead(mConversationRead);
        }

		// The two loads fill the model in the background and report through the change callback,
		// which triggers a row rebuild.
		if (!mAtomicMessageViewModels[position].isDataLoaded()) {
			//Start view async load data
			new LoadAtomicMessageHeaderDetails(mContext, atomicMessage, mTaskTracker, mAtomicMessageViewModels[position], m_dataModelChangeCallback).executeParallel();		
			new LoadPrimaryEmailActionsTask(mContext, atomicMessage, mAtomicMessageViewModels[position], mTaskTracker, m_dataModelChangeCallback, mCallback).executeParallel();

		}
	}

	
	/**
	 * Makes a new builder on each call, bound to the model at this list position. That model must
	 * already exist.
	 */
	public AtomicMessageViewBuilder getAtomicMessageViewModelBuilder(LinearLayout parentView, IAtomicMessageEx atomicMessage, int position) {
		AtomicMessageViewModel amViewModel = mAtomicMessageViewModels[position];

		AtomicMessageViewBuilder amViewBuilder = new AtomicMessageViewBuilder(mContext, parentView, amViewModel);
		amViewBuilder.setDataModelChangeCallback(m_dataModelChangeCallback);
		amViewBuilder.setFragment(mFragment);
		amViewBuilder.setMessageViewCallback(mCallback);
		amViewBuilder.setLayoutInflater(mLayoutInflater);	
		amViewBuilder.setCurrentConversationThread(true);
		amViewBuilder.setColorUtil(m_colorUtil);
		
		return amViewBuilder;
	}

	public void setCallback(MessageViewFragmentBase.Callback callback) {
		mCallback = callback;
		m_attachmentResult.setCallback(mCallback);
	}

	private Fragment mFragment;
	public void setFragment(Fragment fragment) {
		mFragment = fragment;
		
	}

	public void stop() {
		if(log.isDebugEnabled()) {
			log.debug("stop() - cancel all async tasks");
		}
		// Cancels every task started through the tracker, including model loads and attachment
		// rebuilds. setTaskTracker must have been called.
		mTaskTracker.cancellAllInterrupt();
	}

	public void destroy() {
		// After this call, attachment results from the Controller no longer reach this adapter.
		Controller.getInstance(mContext).removeResultCallback(m_controllerCallback);
	}

	public void onClickOnAtomicMessageHeader(int position) {
		// Negative positions are ignored. Otherwise the model's open state flips and all rows
		// rebuild.
		if (position < 0) {
			return;
		}

		mAtomicMessageViewModels[position].changeAtomicMessageOpenState();
		notifyDataSetChanged();
	}

	public IConversationEx geCurrentConversationData() {
		return m_currentConversationData;
	}
	
	
	/**
	 * Creates the model lazily, because the type depends on whether the message is the user's own:
	 * type 1 for the user's messages, otherwise 0. Any exception is logged and the row falls back
	 * to type 0.
	 */
	@Override
	public int getItemViewType(int position) {
		int realAmPosition = getRealLocationInList(position);
		IAtomicMessageEx atomicMessage = mAtomicMessages[realAmPosition];
		try {
			if(mAtomicMessageViewModels[position] == null) {
				createAtomicMessageViewModel(position, realAmPosition, atomicMessage);
			}
			
			if(mAtomicMessageViewModels[position].isUserMessage()) {
				return 1;
			}
		} catch(Exception e) {
			log.error("getItemViewType() - position="+position, e);
		}
		return 0;
	}
	
	
	@Override
	public int getViewTypeCount() {	
		// Matches the two values getItemViewType returns, 0 and 1.
		return 2;
	}

	public int getCurrentFocusAmIndex() {
		return m_focusedAtomicMessageIndex;
	}

	public ConversationActionCallback getConversationActionCallback() {
		return m_conversationActionCallback;
	}

	public void setConversationActionCallback(
			ConversationActionCallback m_conversationActionCallback) {
		this.m_conversationActionCallback = m_conversationActionCallback;
	}

	/**
	 * Cleans each created model and then drops the array, so the next setConversationData
	 * allocates a new one sized to its messages.
	 */
	public void cleanEmailData() {
		if(mAtomicMessageViewModels == null) {
			return;
		}

		for (AtomicMessageViewModel amvm : mAtomicMessageViewModels) {
			if(amvm != null) {
				amvm.clean();
			}
		}
		mAtomicMessageViewModels = null;

	}


	public void setAtomicMessageViewFactory(
			PooledFactory<LinearLayout, AtomicMessageViewCreationParameters> atomicMessageViewFactory) {
		m_atomicMessageViewFactory = atomicMessageViewFactory;
		
	}


	public void setMyAccountEmailAddress(String accountEmailAddress) {
		m_accountEmailAddress = accountEmailAddress;
		
	}

    /**
     * Sets at most one flag. Any increase sets expand, and a decrease sets collapse only when the
     * new value is exactly 0.6f. For example, 1.0 to 0.6 collapses, 1.0 to 0.8 does neither, and
     * 0.6 to 1.0 expands. It then notifies the list directly and again through the change
     * callback.
     */
    public void setZoom(float zoom) {
        mIsZoomExpand = false;
        mIsZoomCollapse = false;
        if(mZoom < zoom) {
            mIsZoomExpand = true;
        }
        if(mZoom > zoom && zoom == 0.6f) {
            mIsZoomCollapse = true;
        }
        mZoom = zoom;
        notifyDataSetChanged();
        m_dataModelChangeCallback.onChange();
    }
}
