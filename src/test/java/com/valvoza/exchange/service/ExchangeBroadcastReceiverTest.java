package com.valvoza.exchange.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.valvoza.email.AppStarted;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A broadcast the receiver gets goes to the processor service, which starts the Exchange service
 * after a boot and leaves other broadcasts be.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeBroadcastReceiverTest {

    @Before
    public void appStarted() throws InterruptedException {
        AppStarted.settle(RuntimeEnvironment.getApplication());
    }

    private Intent process(String action) {
        Application app = RuntimeEnvironment.getApplication();
        new ExchangeBroadcastReceiver().onReceive(app, new Intent(action));
        Intent toProcessor = shadowOf(app).getNextStartedService();
        assertEquals(ExchangeBroadcastProcessorService.class.getName(), toProcessor.getComponent().getClassName());
        Robolectric.buildService(ExchangeBroadcastProcessorService.class, toProcessor).create().get()
                .onHandleIntent(toProcessor);
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsTheExchangeServiceAndOtherBroadcastsDoNot() {
        assertEquals("com.valvoza.exchange.ExchangeService",
                process(Intent.ACTION_BOOT_COMPLETED).getComponent().getClassName());
        assertNull(process(Intent.ACTION_LOCALE_CHANGED));
    }
}
