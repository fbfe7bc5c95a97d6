/*
 * Launch screen: it shows a status line and a hidden retry button, then launchGame starts
 * QuestGameService and passes a ResultReceiver. If the result is READY, the loopback URL opens in
 * the browser package set on the intent and the activity finishes. If the service fails, or that
 * browser is missing, an error appears and the button is shown for another try.
 */
package com.jallera.digitalcircus;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class QuestActivity extends Activity {
    private TextView status;
    private Button retry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(24, 24, 24, 24);
        root.setBackgroundColor(0xFF25172D);

        status = new TextView(this);
        status.setTextSize(20);
        status.setTextColor(0xFFFFF0CE);
        root.addView(status);

        retry = new Button(this);
        retry.setText("Открыть игру");
        retry.setOnClickListener(v -> launchGame());
        root.addView(retry);

        setContentView(root);
        launchGame();
    }

    private void launchGame() {
        status.setText("Открываю игру…");
        retry.setVisibility(View.GONE);
        // The handler is bound to the main looper, so onReceiveResult runs on the UI thread, where
        // the views can be touched.
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // The result can arrive after the user has left; it is ignored then, so no views
                // are updated and no activity is started.
                if (isFinishing() || isDestroyed()) return;
                if (resultCode != QuestGameService.READY) {
                    showError("Не удалось запустить игру. Попробуй ещё раз.");
                    return;
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LoopbackGameServer.URL));
                    // This limits the intent to one browser; if it is not installed, startActivity
                    // throws ActivityNotFoundException.
                    intent.setPackage("com.oculus.browser");
                    startActivity(intent);
                    finish();
                } catch (ActivityNotFoundException e) {
                    // Without the browser the server has no client, so the service is stopped and
                    // does not stay in the foreground.
                    stopService(new Intent(QuestActivity.this, QuestGameService.class));
                    showError("Для игры нужен Meta Quest Browser.");
                }
            }
        };

        Intent service = new Intent(this, QuestGameService.class);
        service.putExtra(QuestGameService.RECEIVER, receiver);
        // Called again on each retry; the service answers at once if the server is already up and
        // otherwise queues the receiver.
        startForegroundService(service);
    }

    private void showError(String message) {
        status.setText(message);
        retry.setVisibility(View.VISIBLE);
    }
}
