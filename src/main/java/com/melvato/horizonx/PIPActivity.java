/*
 * Shows the shared player in a picture-in-picture window and decides what happens when that window
 * goes away. onCreate() attaches the player from the Koin-provided PlaybackStateHolder and enters
 * PiP, or finishes at once when that is not possible, and playback then follows the PiP state. On
 * stop, restoreOnStop and isInPictureInPicture choose between broadcasting a close-and-stop
 * request and bringing MainActivity back.
 */
package com.melvato.horizonx;

import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.player.state.PlaybackStateHolder;

import com.google.android.exoplayer2.ui.PlayerView;
import com.ralrevex.upctvgo.pl.R;

import com.google.android.exoplayer2.ExoPlayer;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class PIPActivity extends AppCompatActivity {
    public boolean isInPictureInPicture;
    public final Lazy playerController = LazyKt.lazy(new KoinLookupPlayerController(this, null, null));
    /**
     * Starts true; only the close receiver sets it to false, right before finishing.
     */
    public boolean restoreOnStop = true;
    public final BroadcastReceiver pipCloseReceiver = new BroadcastReceiver() {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action;
            if (intent != null) {
                action = intent.getAction();
            } else {
                action = null;
            }
            if (action != null && action.equals("com.melvato.horizonx.pip.close")) {
                // Cleared before finish() so that the coming onStop() neither restores
                // MainActivity nor sends the stop broadcast.
                PIPActivity.setRestoreOnStop(PIPActivity.this, false);
                PIPActivity.this.finish();
            }
        }
    };

    public static final void setRestoreOnStop(PIPActivity activity, boolean restoreOnStop) {
        activity.restoreOnStop = restoreOnStop;
    }

    public final void sendStopBroadcast() {
        sendBroadcast(new Intent("com.melvato.horizonx.pip.close_and_stop"));
    }

    public final PlaybackStateHolder getPlayerController() {
        return (PlaybackStateHolder) this.playerController.getValue();
    }

    public final void returnToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // A running MainActivity is brought forward instead of starting another.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        sendBroadcast(new Intent("com.melvato.horizonx.pip.restore"));
    }

    @Override // android.app.Activity
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        registerReceiver(this.pipCloseReceiver, new IntentFilter("com.melvato.horizonx.pip.close"));
        setContentView(R.layout.activity_pip);
        // PiP is attempted only on API 27 or newer and only with both a player and a player view;
        // if any of these is missing, the activity finishes without showing anything.
        if (Build.VERSION.SDK_INT > 26) {
            ExoPlayer player = getPlayerController().getPlayer();
            PlayerView playerView = (PlayerView) findViewById(R.id.player_view);
            if (player != null && playerView != null) {
                playerView.setPlayer(player);
                getPlayerController().invokeCallback();
                enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
                return;
            }
        }
        finish();
    }

    @Override // android.app.Activity
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.pipCloseReceiver);
        // Pauses playback when the activity is destroyed, whichever path closed it.
        getPlayerController().setPlayWhenReady(false);
    }

    @Override // android.app.Activity
    public void onPictureInPictureModeChanged(boolean z, Configuration configuration) {
        super.onPictureInPictureModeChanged(z, configuration);
        this.isInPictureInPicture = z;
        // Playback runs only while in PiP; leaving PiP pauses it and finishes the activity, which
        // leads to onStop().
        getPlayerController().setPlayWhenReady(z);
        if (!z) {
            finish();
        }
    }

    @Override // android.app.Activity
    public void onStop() {
        super.onStop();
        // When PiP ends, isInPictureInPicture is already false by the time finish() leads here, so
        // MainActivity is brought back; a stop while the flag is still true sends the
        // close-and-stop broadcast instead.
        if (this.restoreOnStop) {
            if (this.isInPictureInPicture) {
                sendStopBroadcast();
            } else {
                returnToMainActivity();
            }
        }
    }
}
