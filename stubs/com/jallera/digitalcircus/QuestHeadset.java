package com.jallera.digitalcircus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the headset and its browser, not a rebuild of either. Robolectric only records
 * service starts, stops and activity starts; this plays Android's part for them: one
 * QuestGameService instance fed each start, destroyed when stopped, and a browser activity for
 * com.oculus.browser. Its test is the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public final class QuestHeadset {
    private static final String BROWSER = "com.oculus.browser";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<QuestGameService> service;
    private int startId;

    /** The browser's activity, found by VIEW intents for http links. */
    void installBrowser() {
        ComponentName browser = new ComponentName(BROWSER, BROWSER + ".BrowserActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /** Starts QuestActivity as the launcher does. */
    QuestActivity launch() {
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Shows the screen and runs until it finishes or shows its message. */
    QuestActivity open(Intent intent) {
        // An activity that no installed package has makes startActivity throw.
        shadowOf(app).checkActivities(true);
        QuestActivity screen = Robolectric.buildActivity(QuestActivity.class, intent).setup().get();
        settle(screen);
        return screen;
    }

    /** Taps the button and runs until the screen finishes or shows its message again. */
    void retry(QuestActivity screen) {
        button(screen).performClick();
        settle(screen);
    }

    private void settle(QuestActivity screen) {
        runUntil(() -> screen.isFinishing() || button(screen).getVisibility() == View.VISIBLE);
    }

    /** Runs the main looper and the service's starts and stops until done, for 10 s at most. */
    void runUntil(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("Timed out");
    }

    private void deliver() {
        ShadowApplication android = shadowOf(app);
        for (Intent start; (start = android.getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(QuestGameService.class, start).create();
            service.get().onStartCommand(start, 0, ++startId);
        }
        for (Intent stop; (stop = android.getNextStoppedService()) != null; ) stop();
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) stop();
    }

    /** What a tap on the notification, or on one of its actions, starts. */
    void tap(PendingIntent intent) throws PendingIntent.CanceledException {
        intent.send();
        Intent screen = shadowOf(app).peekNextStartedActivity();
        if (screen != null && !BROWSER.equals(screen.getPackage())) {
            open(shadowOf(app).getNextStartedActivity());
        } else {
            runUntil(() -> true);
        }
    }

    /** The URL that the browser was last asked to open, or null. */
    String browsed() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent != null && BROWSER.equals(intent.getPackage()) ? intent.getDataString() : null;
    }

    Notification notification() {
        return service == null ? null : shadowOf(service.get()).getLastForegroundNotification();
    }

    static TextView status(QuestActivity screen) {
        return (TextView) content(screen).getChildAt(0);
    }

    static Button button(QuestActivity screen) {
        return (Button) content(screen).getChildAt(1);
    }

    private static ViewGroup content(QuestActivity screen) {
        return (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Polls briefly: a closed server socket can take connections for a moment. */
    static boolean portClosed() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", 47532)) {
                Thread.sleep(20);
            } catch (IOException refused) {
                return true;
            }
        }
        return false;
    }

    /** What the browser loads: the status line and the page. */
    static String load(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream body = connection.getInputStream()) {
            return connection.getHeaderField(0) + '\n' + new String(body.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    @After
    public void stop() {
        if (service != null) service.destroy();
        service = null;
    }

    @Test
    public void run() throws Exception {
        installBrowser();
        QuestActivity screen = launch();
        System.out.println("Экран: " + status(screen).getText());
        String url = browsed();
        System.out.println("Браузер открыл: " + url);
        System.out.println(load(url));
        long seconds = Long.getLong("headset.seconds", 0);
        if (seconds > 0) System.out.println("Игра доступна на " + url + " ещё " + seconds + " с");
        Thread.sleep(seconds * 1000);
        tap(notification().actions[0].actionIntent);
        System.out.println(portClosed() ? "Сервер закрыт." : "Сервер всё ещё открыт.");
    }
}
