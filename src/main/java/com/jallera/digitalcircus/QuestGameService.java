/*
 * Foreground service that owns a single LoopbackGameServer. Each start intent may carry a
 * ResultReceiver: before the server is up it waits in the waiting list, and afterwards it gets
 * READY right away. The first start shows the notification and creates the server. The server's
 * callbacks are posted to the main handler, so waiting and ready are only touched on the main
 * thread. On failure every waiting receiver gets FAILED and the service stops; the notification's
 * STOP action also stops it, and onDestroy closes the server.
 */
package com.jallera.digitalcircus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class QuestGameService extends Service {
    static final String RECEIVER = "game-ready-receiver";
    static final int READY = 1;
    private static final int FAILED = 0;
    private static final String CHANNEL = "game";
    /**
     * Action sent by the notification's stop button back into onStartCommand.
     */
    private static final String STOP = "com.jallera.digitalcircus.quest.STOP";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ResultReceiver> waiting = new ArrayList<>();
    private LoopbackGameServer server;
    /**
     * Set by onServerReady: true after a successful bind, false after a failure.
     */
    private boolean ready;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || STOP.equals(intent.getAction())) {
            // stopSelf(startId) stops only if this is the latest start request, so a newer start
            // that arrives meanwhile is not cancelled.
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // The typed getParcelableExtra overload exists from API 33; older releases use the untyped
        // one.
        ResultReceiver receiver = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableExtra(RECEIVER, ResultReceiver.class)
                : intent.getParcelableExtra(RECEIVER);

        if (ready) {
            if (receiver != null) receiver.send(READY, null);
            return START_NOT_STICKY;
        }
        // A second start while the bind is still in progress only adds its receiver, because
        // server is already non-null.
        if (receiver != null) waiting.add(receiver);

        if (server == null) {
            // A service started with startForegroundService must call startForeground soon, so it
            // happens before the server is created.
            startForeground(1, notification());
            try {
                server = new LoopbackGameServer(new GameAssets(getAssets()));
                // Both callbacks arrive on the accept thread; posting to the main handler keeps
                // waiting and ready single-threaded.
                server.start(() -> handler.post(() -> onServerReady(READY)), error -> handler.post(() -> {
                    Log.e("QuestGameService", "Game server stopped", error);
                    onServerReady(FAILED);
                }));
            } catch (IOException e) {
                Log.e("QuestGameService", "Cannot create game server", e);
                onServerReady(FAILED);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Sends the result to every queued receiver and then empties the list, so each receiver hears
     * once; a failure also stops the service.
     */
    private void onServerReady(int result) {
        ready = result == READY;
        for (ResultReceiver receiver : waiting) receiver.send(result, null);
        waiting.clear();
        if (!ready) stopSelf();
    }

    private Notification notification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Called each time a server is created; the channel uses low importance.
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL,
                "Цифровой цирк VR",
                NotificationManager.IMPORTANCE_LOW));

        // Tapping the notification reopens QuestActivity, which starts the service again and gets
        // READY at once.
        PendingIntent open = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, QuestActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(
                this,
                0,
                new Intent(this, QuestGameService.class).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE);

        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("Цифровой цирк VR")
                .setContentText("Игра открыта в Meta Quest Browser")
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(
                        null,
                        "Остановить",
                        stop).build())
                .build();
    }

    @Override
    public void onDestroy() {
        // Closing the socket ends the accept loop; because the socket is closed by then, the
        // failure callback is not called.
        if (server != null) server.close();
        super.onDestroy();
    }
}
