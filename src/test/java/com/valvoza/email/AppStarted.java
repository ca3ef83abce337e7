package com.valvoza.email;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.valvoza.email.engine.service.EngineDbLoadService;

/**
 * The real app start (Email.onCreate) enables the components and starts its services on a background
 * task (Email.setServicesEnabledAsync). A test of another job waits until that is done, then drops the
 * services it started, so that the next started service is the one of the job under test.
 */
public class AppStarted {

    public static void settle(Application app) throws InterruptedException {
        // EngineDbLoadService's enabled state is the last thing the start sets
        ComponentName last = new ComponentName(app, EngineDbLoadService.class);
        for (int i = 0; app.getPackageManager().getComponentEnabledSetting(last)
                == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT; i++) {
            if (i == 1000) {
                throw new AssertionError("the app start did not finish");
            }
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
    }
}
