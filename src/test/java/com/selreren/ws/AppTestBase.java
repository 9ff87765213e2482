package com.selreren.ws;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.selreren.ws.utils.HttpUtil;
import com.selreren.ws.utils.SelreRenConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.AppServerStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as it starts (SelreRenApp from the manifest), with the server stand-in running and the
 * app's baseUrl setting pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected AppServerStub server;

    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard"); // a device has its shared storage
        startServer(null, null);
    }

    protected void startServer(String version, File apk) throws IOException {
        stopServer();
        server = new AppServerStub(0, version, apk);
        SelreRenConfig.setBaseUrl(server.url());
        HttpUtil.resetClient();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Lets time pass on the main looper while background work (HTTP, Rx, AsyncTask) goes on, until check holds. */
    protected static void waitUntil(BooleanSupplier check) {
        for (int i = 0; i < 500 && !check.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!check.getAsBoolean()) throw new AssertionError("timed out waiting");
    }

    /** Clicks the view and lets what the click posts run. */
    protected static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Starts the activity that the last startActivity call asked for. */
    protected <T extends Activity> T startNext(Class<T> expected) {
        Intent next = nextStartedActivity();
        org.junit.Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }
}
