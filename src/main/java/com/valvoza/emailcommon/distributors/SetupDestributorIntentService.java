package com.valvoza.emailcommon.distributors;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * An {@link IntentService} subclass that sets up the distributor id in the background.
 */
public class SetupDestributorIntentService extends IntentService {
	private static final String SETUP_DISTRIBUTOR_ACTION = "ACTION_setup";
	/**
	 * Starts this service to set up the distributor id. If
	 * the service is already performing a task this action will be queued.
	 *
	 * @see IntentService
	 */
	public static void setupDisribitorId(Context context) {
		Intent intent = new Intent(context, SetupDestributorIntentService.class);
		intent.setAction(SETUP_DISTRIBUTOR_ACTION);
		// IntentService runs queued intents one at a time on a worker thread, keeping file reads
		// off the caller's thread.
		context.startService(intent);
	}
	public SetupDestributorIntentService() {
		super("SetupDestributorIntentService");
	}

	public SetupDestributorIntentService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		// Any other action is ignored.
		if (SETUP_DISTRIBUTOR_ACTION.equals(action)) {
			handleSetupDistributorIdAction();
		}

	}

	private void handleSetupDistributorIdAction() {
		DistributorsUtils.setupDisrtibutorSettingIfNeeded(this);
	}

}
