package com.evvalia.oa;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

/** 订单池新单提示音：装机 / 维修 / 干线维修 / 通用各一段。 */
public final class PoolAlertSound {

    private PoolAlertSound() {
    }

    /** The sample played from the Me page; the same sound a new order of that type plays. */
    public static void playPreview(Context context, String type) {
        play(context, type);
    }

    /** Plays the sound for an order kind ("install", "fault", "trunk", anything else generic). Never throws. */
    public static void play(Context context, String orderKind) {
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            Context app = context.getApplicationContext();
            AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            MediaPlayer player = MediaPlayer.create(app, soundFor(orderKind), attrs,
                    am.generateAudioSessionId());
            if (player == null) return;
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        } catch (Throwable ignored) {
        }
    }

    private static int soundFor(String orderKind) {
        if ("install".equals(orderKind)) return R.raw.pool_alert_install;
        if ("fault".equals(orderKind)) return R.raw.pool_alert_fault;
        if ("trunk".equals(orderKind)) return R.raw.pool_alert_trunk;
        return R.raw.pool_alert_generic;
    }
}
