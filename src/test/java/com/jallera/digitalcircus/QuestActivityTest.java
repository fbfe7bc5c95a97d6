/*
 * Drives QuestActivity and QuestGameService through QuestHeadset, which feeds the recorded service
 * starts and stops to one service instance and plays the part of the browser. Each test launches
 * the app as the launcher would. It then checks the screen text, what the browser was asked to
 * open, the foreground notification, and whether port 47532 still accepts connections.
 */
package com.jallera.digitalcircus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** The app's jobs as a user meets them, with the stand-in headset as Android. */
@RunWith(RobolectricTestRunner.class)
public final class QuestActivityTest {
    private final QuestHeadset headset = new QuestHeadset();

    @After
    public void stop() {
        // Destroys any running service so that its server lets go of the port before the next
        // test.
        headset.stop();
    }

    /**
     * The error screen shows the message in its first child view and a visible button in its
     * second, which opens the game again.
     */
    private static void assertMessage(String message, QuestActivity screen) {
        assertEquals(message, QuestHeadset.status(screen).getText().toString());
        assertEquals(View.VISIBLE, QuestHeadset.button(screen).getVisibility());
        assertEquals("Открыть игру", QuestHeadset.button(screen).getText().toString());
    }

    @Test
    public void launchOpensGameInBrowserAndKeepsServing() throws Exception {
        headset.installBrowser();
        QuestActivity screen = headset.launch();
        assertEquals("Открываю игру…", QuestHeadset.status(screen).getText().toString());
        // Finishing the activity does not stop the server: the page still loads afterwards.
        assertTrue(screen.isFinishing());
        assertEquals(LoopbackGameServer.URL, headset.browsed());
        assertTrue(QuestHeadset.load(LoopbackGameServer.URL).startsWith("HTTP/1.1 200 OK\n<!DOCTYPE html>"));
    }

    @Test
    public void withoutBrowserTheServiceStopsAndTheMessageShows() throws Exception {
        QuestActivity screen = headset.launch();
        assertMessage("Для игры нужен Meta Quest Browser.", screen);
        // No notification remains and nothing listens on the port, so the service stopped once the
        // browser was missing.
        assertNull(headset.notification());
        assertTrue(QuestHeadset.portClosed());
    }

    @Test
    public void failedServerShowsMessageAndRetryOpensGame() throws Exception {
        headset.installBrowser();
        QuestActivity screen;
        // Holding the port makes the server fail to bind; the try block releases it before the
        // retry, which can then succeed.
        try (ServerSocket taken = new ServerSocket()) {
            taken.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 47532));
            screen = headset.launch();
            assertMessage("Не удалось запустить игру. Попробуй ещё раз.", screen);
            // The service stopped itself.
            assertNull(headset.notification());
        }
        headset.retry(screen);
        assertTrue(screen.isFinishing());
        assertEquals(LoopbackGameServer.URL, headset.browsed());
    }

    @Test
    public void notificationOpensGameAtOnceAndStopClosesServer() throws Exception {
        headset.installBrowser();
        headset.launch();
        // browsed() consumes the browser start made by the launch, so the next call sees only what
        // the notification tap starts.
        headset.browsed();
        Notification notification = headset.notification();
        assertEquals("Цифровой цирк VR", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Игра открыта в Meta Quest Browser", notification.extras.getString(Notification.EXTRA_TEXT));
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(app.getApplicationInfo().icon, notification.getSmallIcon().getResId());
        assertEquals("Цифровой цирк VR", app.getApplicationInfo().loadLabel(app.getPackageManager()).toString());

        // Tapping the notification body goes straight to the browser without showing the screen.
        headset.tap(notification.contentIntent);
        assertEquals(LoopbackGameServer.URL, headset.browsed());

        assertEquals("Остановить", notification.actions[0].title.toString());
        // The first action stops the service, which removes the notification and closes the port.
        headset.tap(notification.actions[0].actionIntent);
        assertNull(headset.notification());
        assertTrue(QuestHeadset.portClosed());
    }

    @Test
    public void startsWhileBindingAllGetTheSameAnswer() {
        // Both starts are queued before runUntil delivers either, so the service receives them one
        // after the other in the same pass; each carries its own receiver.
        List<Integer> answers = new ArrayList<>();
        Context app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 2; i++) {
            // Results are posted to the main looper, which runUntil idles between deliveries.
            ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    answers.add(resultCode);
                }
            };
            app.startForegroundService(new Intent(app, QuestGameService.class)
                    .putExtra(QuestGameService.RECEIVER, receiver));
        }
        headset.runUntil(() -> answers.size() == 2);
        // Both callers get READY, not one READY and one other code.
        assertEquals(List.of(QuestGameService.READY, QuestGameService.READY), answers);
    }
}
