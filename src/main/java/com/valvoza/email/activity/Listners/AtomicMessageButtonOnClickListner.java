/*
 * Builds and shows the overflow popup menu for one atomic message when its more-actions button is
 * clicked. The menu is inflated again on each click and trimmed against the current view model:
 * only the read-state and favorite items that would change the state are kept, and "Open Original"
 * is dropped for original-message views. Reply, reply-all and forward pass the parsed primary
 * email id straight to the fragment callback. Read, favorite and open-original actions are posted
 * as runnables to the main-thread handler, carrying the shared view model and callbacks.
 */
package com.valvoza.email.activity.Listners;

import android.content.Context;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.valvoza.email.R;
import com.valvoza.email.activity.MessageViewFragment;
import com.valvoza.email.engine.model.AtomicMessageViewModel;
import com.valvoza.email.engine.model.DataModelChangeCallback;
import com.valvoza.emailcommon.utility.Utility;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * On each AtomicMessage the user may click for more options of CRUD operations
 *
 */
public class AtomicMessageButtonOnClickListner implements View.OnClickListener {
	private static Logger LOG = Logger.getLogger(AtomicMessageButtonOnClickListner.class);

	private Context mContext;
	private AtomicMessageViewModel m_atomicMessageViewModel;
	private MessageViewFragment.Callback m_callback;
	private DataModelChangeCallback m_dataModelChangeCallback;
	/**
	 * When true, the open-original item is removed, so a view that already shows the original
	 * cannot offer to open it again.
	 */
	private boolean m_isOriginalMessage = false; 
	

	/**
	 * 
	 * @param context
	 * @param amViewModel
	 * @param callback
	 * @param dataModelChangeCallback
	 * @param isOriginalMessage - whether this click listener is used for an Original message View and thus "Open Original"
	 * action should not be shown
	 */
	public AtomicMessageButtonOnClickListner(Context context, AtomicMessageViewModel amViewModel ,MessageViewFragment.Callback callback, 
			DataModelChangeCallback dataModelChangeCallback, boolean isOriginalMessage){		
		mContext = context;
		m_atomicMessageViewModel = amViewModel;
		m_callback = callback;
		m_dataModelChangeCallback = dataModelChangeCallback;
		m_isOriginalMessage = isOriginalMessage;
	}
	
	@Override
	public void onClick(final View paramView) {		
		LOG.debug("onClick() - click on more actions button");
		PopupMenu popup = new PopupMenu(paramView.getContext(), paramView);
        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.atomic_message_overflow_menu, menu);
        // Exactly one of the two read items survives. A read message (isRead true) loses "mark as
        // read" and keeps "mark as unread"; an unread one keeps only "mark as read".
        menu.removeItem(m_atomicMessageViewModel.isRead()? R.id.valvoza_mark_as_read_action : R.id.valvoza_mark_as_unread_action);
        // Favorites follow the same pairing: a favorite keeps only "remove favorite", and any
        // other message keeps only "mark favorite".
        menu.removeItem(m_atomicMessageViewModel.isFavorite()? R.id.valvoza_mark_favorite : R.id.valvoza_remove_favorite);
        if (m_isOriginalMessage){
        	//don't show "Open Original" for an Original message...
        	menu.removeItem(R.id.valvoza_open_original_action);
        }
        // Icons are forced on through reflection. The field named mPopup is looked up among
        // PopupMenu's declared fields, and setForceShowIcon(true) is invoked on its value. If no
        // such field exists, the loop ends with no change. Any reflective exception is logged and
        // the menu still shows, only without forced icons.
        try{
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }           
            }
        }
        catch(Exception e){
        	LOG.warn("add incons to popup not working!!",e);
        }	
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {  
        	  // Converts the primary email id string to a long and returns -1 when the view model
        	  // has none. The string must be a decimal number: for example "1042" gives 1042,
        	  // otherwise parseLong throws.
        	  private long getMessageId() {
        		  String primaryEmailId = m_atomicMessageViewModel.getPrimaryEmailId();
        		  long ret = -1;
        		  if (primaryEmailId != null){
        			  ret = Long.parseLong(primaryEmailId);
        		  }
        		  return ret;
			}
			@Override
			public boolean onMenuItemClick(MenuItem item) {
        		// Each handled item returns true to consume the click; any other id returns false
        		// to report it as not handled.
        		switch (item.getItemId()) {
        		case R.id.valvoza_reply_action:
        			// Reply, reply-all and forward call the callback at once, on this thread, with
        			// the id from getMessageId, which is -1 when there is no primary email id.
        			long replyEmailId = getMessageId();
        			LogMF.debug(LOG, "onMenuItemClick() - Reply to AM {0}, email Id {1}" , m_atomicMessageViewModel.getPrimaryEmailId(), replyEmailId);
        			m_callback.onReply(replyEmailId);
        			return true;

        		case R.id.valvoza_reply_all_action:
        			long replyAllEmailId = getMessageId();
        			LogMF.debug(LOG, "onMenuItemClick() - Reply ALL to AM {0}, email Id {1}" , m_atomicMessageViewModel.getPrimaryEmailId(), replyAllEmailId);
        			m_callback.onReplyAll(replyAllEmailId);
        			return true;

        		case R.id.valvoza_forward_action:
        			long forwardEmailId = getMessageId();
        			LogMF.debug(LOG, "onMenuItemClick() - Forward to AM {0}, email Id {1}" , m_atomicMessageViewModel.getPrimaryEmailId(), forwardEmailId);
        			m_callback.onForward(forwardEmailId);
        			return true;

        		case R.id.valvoza_contact_settings:
        			handleContactsMenuSelected();
        			return true;

        		case R.id.valvoza_mark_as_read_action:
        		case R.id.valvoza_mark_as_unread_action:
        			LogMF.debug(LOG, "onMenuItemClick() - Mark as Read or Unread with AM {0}" , m_atomicMessageViewModel.getPrimaryEmailId());
        			// Read and unread share one action, MarkReadMessageAction, built from the view
        			// model and both callbacks. Posting it to the main-thread handler runs it
        			// after this menu callback has returned rather than inside it.
        			Handler messageHandler = Utility.getMainThreadHandler();
        			messageHandler.post(new MarkReadMessageAction(m_callback, m_dataModelChangeCallback, m_atomicMessageViewModel));
        			return true;
        			
        		case R.id.valvoza_mark_favorite: //at the end both remove and add action is equal.
        		case R.id.valvoza_remove_favorite:
        			LogMF.debug(LOG, "onMenuItemClick() - Favourite with AM {0}" , m_atomicMessageViewModel.getPrimaryEmailId());
        			// This reuses the messageHandler variable declared in the read case, since all
        			// cases share one switch scope.
        			messageHandler = Utility.getMainThreadHandler();
        			messageHandler.post(new FavoriteMessageActionClickListner(m_callback, m_atomicMessageViewModel, 
        					m_dataModelChangeCallback));
        			return true;
        			
        		case R.id.valvoza_open_original_action:
        			LogMF.debug(LOG, "onMenuItemClick() - Open Oirginal with AM {0}" , m_atomicMessageViewModel.getPrimaryEmailId());
        			messageHandler = Utility.getMainThreadHandler();
        			messageHandler.post(new OpenOriginalAction(m_callback, m_atomicMessageViewModel));
        			return true;
        			

        		default:
        			return false;
        		}
        	}

			
        });			
        
        // Because the menu is built per click, it reflects the read and favorite state at the
        // moment of the click.
        popup.show();
		
	}

	/**
	 * Contact settings are skipped when there is no sender address. The sender name is passed
	 * after the address, as is, and may be null.
	 */
	private void handleContactsMenuSelected() {
		String email = m_atomicMessageViewModel.getFromAddress();
		if (email == null){
			return;
		}
		m_callback.onContactSettings(email, m_atomicMessageViewModel.getFromName());
	}

}
