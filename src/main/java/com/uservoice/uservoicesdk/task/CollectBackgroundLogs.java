/*
 * Runs the shared log collection on a background thread without a progress dialog, under a
 * caller-supplied tracker.
 */
package com.uservoice.uservoicesdk.task;

import android.content.Context;

import com.valvoza.emailcommon.utility.EmailAsyncTask;
import com.uservoice.uservoicesdk.model.TicketAttachment;

import java.util.ArrayList;

public class CollectBackgroundLogs extends EmailAsyncTask<Void, Void, ArrayList<TicketAttachment>>
{
  private Context mContext;

  public CollectBackgroundLogs(Context context, final EmailAsyncTask.Tracker tracker)
  {
      super(tracker);
      mContext = context;
  }

  @Override
  protected ArrayList<TicketAttachment> doInBackground(Void... params)
  {
	  // Never null: collectLogs catches its own failures, so errors only make the returned list
	  // shorter or empty.
	  return CollectLogsSubmitTicketTask.collectLogs(mContext);
  }
}
