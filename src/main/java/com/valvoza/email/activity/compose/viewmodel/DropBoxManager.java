/*
 * Queues email attachments for upload to a Dropbox account, uploads them one at a time on a
 * background task, turns each into a direct-download share link, and later writes those links into
 * a draft's HTML and plain-text bodies. One shared instance holds the queue, the API session and
 * the linked state. initIfNeeded restores a saved token or starts OAuth, and
 * onResumeCompleteDropBoxAuth finishes OAuth and stores the token. upload feeds
 * uploadFilesIfNeeded, which starts a worker only when linked and no worker is running; the queue
 * object is the lock for both the queue and that running flag.
 */
package com.valvoza.email.activity.compose.viewmodel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.DropboxLink;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.DropboxAPI.UploadRequest;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AppKeyPair;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.email.activity.compose.model.IComposeMessageModel;
import com.valvoza.email.activity.compose.view.DropboxLinkedAndListenerManager;
import com.valvoza.email.activity.compose.view.listner.IDropboxLinkedListener;
import com.valvoza.emailcommon.provider.EmailContent.DropboxAttachment;
import com.valvoza.emailcommon.provider.EmailContent.Message;
import com.valvoza.emailcommon.report.AnalyticsManager;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class DropBoxManager  {
	public static final int MAX_DROPBOX_ONE_CHUNK_SIZE = 150000000;
	public static final String MAX_DROPBOX_ONE_CHUNK_SIZE_STRING = "(" + 150 + "MB)";
	private final static String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	private final static String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	
	private final static String HIDDEN_SEPERATOR_TEXT = "<div style=\"width:0px;height:0px;max-height:0px;padding:3px;background-color:#ffffff;\"> </div><div class=\"seperator\" style=\"width:0px;height:0px;background-color:#999999;color:#999999;padding:0px;max-height:1px;font-size:0px;\"><br>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500<br></div>";
	private final static String PLAIN_TEXT_SEPERATOR = "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";
	
	private static final String HTML_ATTACHMENT_LINK_PART_1 = "<div class=\"mailwise_attachment\" style=\"width:396px;height:18px;max-height:18px;background-color:#f5f5f5;padding:5px;color:#222;font-family:arial;font-style:normal;font-weight:bold;font-size:13px;border:1px solid #ddd;line-height:1\"><a href=\"";
	private final static String HTML_ATTACHMENT_LINK_PART_2 = "\" target=\"_blank\" style=\"display:inline-block;overflow:hidden;text-overflow:ellipsis;white-space:nowrap;text-decoration:none;padding:0px;border:none;width:100%\"><span dir=\"rtl\" style=\"color:#15c;text-decoration:none;vertical-align:bottom\">";
	private final static String HTML_ATTACHMENT_LINK_PART_3 = "</span></a></div>";

	private static Logger LOG = Logger.getLogger(DropBoxManager.class);
	
	/**
	 * Rebound on every getInstance call, so it always holds the most recent caller's model.
	 */
	IComposeMessageModel mModel;
	private DropboxAPI<AndroidAuthSession> mDBApi;
	/**
	 * FIFO of pending uploads; the head stays in the queue while it uploads and is removed only
	 * after it succeeds or fails, so abortUpload can still find it.
	 */
	private LinkedList<DropboxAttachment> mUploadAttachmentQueue = new LinkedList<DropboxAttachment>();
	/**
	 * Written by the worker thread and read by abortUploadRequest on another thread; non-null only
	 * while one upload request is in flight.
	 */
	private Pair<DropboxAttachment,UploadRequest> mActiveUploadAttachmentRequest =null;

	private DropboxLinkedAndListenerManager mDropboxLinkedManagerAndListener = new DropboxLinkedAndListenerManager();
	
	private Context mAppContext;
	
	/**
	 * Guarded by the queue lock; set when a worker starts and cleared in hasPendingUpload at the
	 * moment the worker decides to exit.
	 */
	private static boolean sIsUploadTaskRunning = false;
	private static DropBoxManager s_DropboxManager;
	private AnalyticsManager mAnalyticsManager;

	/**
	 * manage the dropbox state
	 */
	public static DropBoxManager getInstance(IComposeMessageModel model){
		LOG.debug("DropBoxManager getInstance");
		if(s_DropboxManager==null){
			LOG.info("DropBoxManager new instance created");
			s_DropboxManager = new DropBoxManager();
		}
		// Replaces the model even on an existing instance.
		s_DropboxManager.mModel = model;
		return s_DropboxManager;
	}
	
	/**
	 * send upload requests, queue them up
	 * @param attachmnet
	 */
	protected void upload(Context c,DropboxAttachment attachmnet) {
		LOG.info("DropBoxManager new upload request - file size " +attachmnet.mAttachment.mSize);
		// Added under the lock because the worker thread peeks and removes from the same list.
		synchronized (mUploadAttachmentQueue) {
			mUploadAttachmentQueue.add(attachmnet);
		}
		//if already linked make sure we upload 
		uploadFilesIfNeeded(c);
		
	}
	
	/**
	 *  
	 * @param context
	 * @return true if link successfully, false the link will happen async
	 */
	public boolean initIfNeeded(final Context context) {
		
		AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);

		// * do something with the app context to avoid leak 
		mAppContext = context.getApplicationContext();
		// A new analytics manager is created on every call.
		mAnalyticsManager = new AnalyticsManager(context, null);
		//make sure we have auth and api
		if (mDBApi == null) {
			AndroidAuthSession session = new AndroidAuthSession(appKeys);
			SharedPreferences prefs = mAppContext.getSharedPreferences("test", Context.MODE_PRIVATE);
			// A token saved by onResumeCompleteDropBoxAuth is applied here, so the session can
			// already count as linked without a new OAuth round.
			if(prefs!=null){
				String token = prefs.getString("token", null);

				if(token!=null){
					session.setOAuth2AccessToken(token);
				}
			}
			mDBApi = new DropboxAPI<AndroidAuthSession>(session);
		}
		
		//kick off async session authentication
		if (!mDBApi.getSession().isLinked()) {
			//make sure there is an activity to retrun to 
			Activity act = UiUtilities.fetchActivityFromBaseContext(context);
			// OAuth is started only when the context leads back to an Activity; otherwise it
			// returns false and queued uploads wait.
			if(act!=null){
				mDBApi.getSession().startOAuth2Authentication(context);
			}else{
				return false;
			}
		}
		else if(!mDropboxLinkedManagerAndListener.isLinked()){//if we already have a token 
			// The session has a token, but it is not yet confirmed. accountInfo checks it on a
			// serial background task. On success it marks the state linked and re-enters
			// uploadFilesIfNeeded. An unlinked error clears the token and restarts OAuth.
			EmailAsyncTask.runAsyncSerial(new Runnable() {
				
				/**
				 * this make sure still linked  - otherwise set not linked 
				 */
				@Override
				public void run() {
					try {
						DropboxAPI.Account accoutInfo = mDBApi.accountInfo();
						mDropboxLinkedManagerAndListener.onLinked();
						uploadFilesIfNeeded(context);
					} catch (DropboxUnlinkedException e) {
						reLinkDropbox(context);
					}catch (DropboxException e) {
						e.printStackTrace();
					}
				}
			});
		}
		
		// Reads the listener manager's flag, not the session's, so with a restored token the first
		// call returns false until the background check above finishes.
		return mDropboxLinkedManagerAndListener.isLinked();
	}

	/**
	 * clean up and start auth process 
	 * @param context
	 */
	private void reLinkDropbox(Context context) {
		// Marks the state unlinked first so hasPendingUpload ends the worker loop, then drops the
		// session and the stored token so the next initIfNeeded does not restore it.
		mDropboxLinkedManagerAndListener.onUnlinked();
		mDBApi.getSession().unlink();
		SharedPreferences prefs = mAppContext.getSharedPreferences("test", Context.MODE_PRIVATE);
		prefs.edit().remove("token").apply();
		mDBApi.getSession().startOAuth2Authentication(context);
	}

	/**
	 * on resume of an activity complete dropbox auth , check before that it actually 
	 * related to it 
	 */
	public void onResumeCompleteDropBoxAuth(Context c){
		if(mDBApi!=null){
			// Runs only when the OAuth flow reported success; an IllegalStateException from
			// finishing is swallowed and the state stays unlinked.
			if (mDBApi.getSession().authenticationSuccessful()) {
				try {
					// Mandatory call to complete the auth
					mDBApi.getSession().finishAuthentication();
					// Store it locally in our app for later use
					String accessToken = mDBApi.getSession().getOAuth2AccessToken();
					SharedPreferences prefs = mAppContext.getSharedPreferences("test", Context.MODE_PRIVATE);
					prefs.edit().putString("token",accessToken).apply();			
					mDropboxLinkedManagerAndListener.onLinked();
				} 
				catch (IllegalStateException e) {

				}
			}
			// Whether linking just finished or happened earlier, resuming restarts any queued
			// uploads.
			if(mDropboxLinkedManagerAndListener.isLinked()){
				uploadFilesIfNeeded(c);
			}	
		}
	}

	/**
	 * upload the attachmnet in the background 
	 */
	private void uploadFilesIfNeeded(final Context context) {
		//check that we already initl/started to link 
		if(!initIfNeeded(context)){//we still loading stuff in background
			return;
		}
		
		//make sure there is only one thread running to upload all the attachmnet 
		boolean startUploadTask;
		// Test-and-set under the lock, so at most one worker runs at a time.
		synchronized (mUploadAttachmentQueue) {
			startUploadTask = !sIsUploadTaskRunning;
			sIsUploadTaskRunning = true;
		}
		if(startUploadTask){
			EmailAsyncTask.runAsyncParallel(new Runnable() {
				
				@Override
				public void run() {
					while(hasPendingUpload()){ 
						//take first in queue will make sure we keep last in end 
						DropboxAttachment attachement;
						synchronized (mUploadAttachmentQueue) {
							// Peek rather than poll, so the item stays visible to abortUpload
							// during its upload.
							attachement = mUploadAttachmentQueue.peekFirst();
						}
						// Looping back lets hasPendingUpload see the empty queue, clear the flag
						// and end the loop.
						if (attachement == null) {
							// abortUpload emptied the queue meanwhile.
							continue;
						}
						try {
							InputStream inputStram = mAppContext.getContentResolver().openInputStream(Uri.parse(attachement.mAttachment.mContentUri));
							UploadRequest upRequest = mDBApi.putFileRequest(attachement.mAttachment.mFileName,
									inputStram,attachement.mAttachment.mSize, null, attachement.getLinkableProgressBar());
							// Published before upload() blocks so abortUploadRequest can reach
							// this request.
							mActiveUploadAttachmentRequest = new Pair<DropboxAttachment, UploadRequest>(attachement, upRequest);

							Entry response = upRequest.upload();
							// The share URL is then resolved through getRedirectedLink before
							// being stored on the attachment.
							DropboxLink sharable = mDBApi.share(response.path);
							attachement.mDropboxLink = getRedirectedLink(sharable.url);
							attachement.getLinkableProgressBar().markFinished();
							synchronized (mUploadAttachmentQueue) {
								mUploadAttachmentQueue.remove(attachement);
							}

							mActiveUploadAttachmentRequest = null;
							mAnalyticsManager.logEvent("send_dropbox", "upload_completed", "");
						} catch (DropboxUnlinkedException e) {
							reLinkDropbox(context);
							mAnalyticsManager.logError("GENERIC_handled_err", e.getMessage(),getClass().getName());
							LOG.warn("Upload faild - unlinked to dropbox", e);
						} catch (Exception e) {
							LOG.error("Upload faild ", e);
							attachement.getLinkableProgressBar().markError();
							mAnalyticsManager.logError("GENERIC_handled_err", e.getMessage(),getClass().getName());
							mActiveUploadAttachmentRequest = null;
							synchronized (mUploadAttachmentQueue) {
								mUploadAttachmentQueue.remove(attachement);
							}
						}
					}
				}

				/**
				 * resolve the share link's redirect and turn it into a direct download link (?dl=1)
				 *  
				 * @param urlString
				 * @return
				 * @throws IOException
				 * @throws MalformedURLException
				 */
				private String getRedirectedLink(String urlString)
						throws IOException, MalformedURLException {
					// Redirects are disabled so the first response's Location header can be read.
					// For example, a location ending in "?dl=0" is returned ending in "?dl=1". A
					// missing header fails in the URL constructor and reaches the worker's generic
					// catch.
					HttpURLConnection ucon = null;
					try {
						URL url = new URL(urlString);
						ucon = (HttpURLConnection) url.openConnection();
						ucon.setInstanceFollowRedirects(false);

						URL secondURL = new URL(ucon.getHeaderField("Location"));
	
						
						String finalLink = secondURL.toString().replace("?dl=0", "?dl=1");
						return finalLink;

					} 
					catch (MalformedURLException e) {
						throw e;
					} finally{
						if(ucon!=null){
							// Runs on both success and failure so the connection is always
							// released.
							ucon.disconnect();
						}
					}

				}
			});
		}
	}

	/**
	 * Returns true only when the queue is non-empty and the state is linked. On false it clears
	 * the running flag inside the same lock as the check. An upload added just after this check
	 * therefore sees the flag cleared and starts a new worker. An upload added before the check
	 * keeps this loop going.
	 */
	private boolean hasPendingUpload() {
		synchronized (mUploadAttachmentQueue) {
			if(!mUploadAttachmentQueue.isEmpty() && mDropboxLinkedManagerAndListener.isLinked()){
				return true;
			}
			sIsUploadTaskRunning = false;
			return false;
		}
	}

	/**
	 * abort the upload for the attachmnet 
	 * @param attach
	 */
	public void abortUploadRequest(final DropboxAttachment attach){
		// A null attachment is ignored.
		if(attach!=null){
			EmailAsyncTask.runAsyncSerial(new Runnable() {
				
				@Override
				public void run() {
					// Local copy, since the worker may null the field concurrently.
					Pair<DropboxAttachment,UploadRequest> copyActiveRequest = mActiveUploadAttachmentRequest;
					
					// Reference match: only the attachment currently uploading is aborted. A
					// queued one only needs the removal done in abortUpload.
					if(copyActiveRequest!=null && copyActiveRequest.first ==attach ){
						copyActiveRequest.second.abort();
					}
					
				}
			});
		}
	}
	
	/**
	 * abort upload 
	 * @param attachmnetFileName
	 */
	public void abortUpload(String attachmnetFileName) {
		//to avoid modification excption we will copy the list 
		DropboxAttachment [] uploadQeue;
		synchronized (mUploadAttachmentQueue) {
			// Snapshot taken under the lock; the loop then runs without holding it.
			uploadQeue = mUploadAttachmentQueue.toArray(new DropboxAttachment[mUploadAttachmentQueue.size()]);
		}
		
		for (DropboxAttachment attach : uploadQeue) {
			// Null-safe name match. The break means only the first attachment with that file name
			// is removed and aborted.
			if(TextUtils.equals(attachmnetFileName, attach.mAttachment.mFileName)){
				synchronized (mUploadAttachmentQueue) {
					mUploadAttachmentQueue.remove(attach);
				}
				abortUploadRequest(attach);
				
				break;
			}
		}
	}
	
	/**
	 * create the body segment that contains all the links  
	 * @param mDraftForSending
	 * @param dropboxAttachments
	 */
	public static void embbedDropBoxAttachmentsToBody(Message mDraftForSending,DropboxAttachment[] dropboxAttachments) {
		// No-op when the draft has no HTML or there are no attachments.
		if(mDraftForSending.mHtml == null || dropboxAttachments==null || dropboxAttachments.length==0){
			return;
		}
		
		//htmlSegment
		String attachmetsHtmlSegment = "";
		//text segment 
		String attachmentPlainTextSegmeant = "";
		
		for (DropboxAttachment dropboxAttachment : dropboxAttachments) {
			// Each attachment gets a separator block followed by a link box whose href is the
			// Dropbox link and whose text is the display name.
			String fileHtmlLink = HIDDEN_SEPERATOR_TEXT+HTML_ATTACHMENT_LINK_PART_1+
					dropboxAttachment.mDropboxLink+HTML_ATTACHMENT_LINK_PART_2+
					getLinkDisplayFileName(dropboxAttachment)+HTML_ATTACHMENT_LINK_PART_3;
			attachmetsHtmlSegment +=fileHtmlLink;
			
			// Plain-text form per attachment: separator line, newline, then "name - link" and a
			// newline.
			attachmentPlainTextSegmeant += PLAIN_TEXT_SEPERATOR+"\n"+getLinkDisplayFileName(dropboxAttachment)+" - "+dropboxAttachment.mDropboxLink+"\n";			
		}
		
		// A final separator closes the list.
		attachmetsHtmlSegment += HIDDEN_SEPERATOR_TEXT+"\n";
		// Both segments are prepended, so the links appear above the existing body text.
		mDraftForSending.mText =attachmentPlainTextSegmeant+ mDraftForSending.mText;
		mDraftForSending.mHtml =attachmetsHtmlSegment+ mDraftForSending.mHtml;
	}

	private static String getLinkDisplayFileName(
			DropboxAttachment dropboxAttachment) {
		// replaceAll takes a regex, hence the escaped dot. Every dot in the name is replaced, e.g.
		// "report.pdf" becomes "report", the substitute character, then "pdf".
		return dropboxAttachment.mAttachment.mFileName.replaceAll("\\.", "\u2024");
	}

	/**
	 * subribe for an even of link to dropbox and upload of file 
	 * @param c
	 */
	public void handleActionWhenLinkedRequest(Context c,IDropboxLinkedListener dropboxLinkedListener) {
		// Already linked: the listener is called at once, with itself as the argument.
		if(mDropboxLinkedManagerAndListener.isLinked()){
			dropboxLinkedListener.onLinked(dropboxLinkedListener);
		}else{//register and start linket
			// Registered before linking starts so it is notified when the state later becomes
			// linked.
			mDropboxLinkedManagerAndListener.register(dropboxLinkedListener);
			initIfNeeded(c);
		}
		
	}
}
