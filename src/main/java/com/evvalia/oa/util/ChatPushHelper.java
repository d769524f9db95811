/*
 * Keeps the last unread count seen for each conversation, and on each poll result raises a
 * notification for a conversation whose count grew, unless it is the one on screen. start stores
 * the application context the notifications use. stop clears the counts, so after a restart the
 * first poll notifies every conversation that has unread messages.
 */
package com.evvalia.oa.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.evvalia.oa.ModuleActivity;
import com.evvalia.oa.ui.biz.Labels;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录期间轮询会话列表；当前打开的会话以外，未读数变多的会话发一条通知，点开进入该会话。
 */
public final class ChatPushHelper {
    private static final String CHANNEL = "chat_messages";
    private static final String TAG = "chat";
    private static final Poller POLLER = new Poller("chat.conversations", 15000, ChatPushHelper::check,
            ChatPushHelper::stop);
    /** Unread count last seen per conversation id; a conversation not yet seen counts as 0. */
    private static final Map<Integer, Integer> unreadSeen = new HashMap<>();

    private static Context appCtx;
    private static int activeConversation;

    private ChatPushHelper() {
    }

    /** Polls now and then every 15 s while a token is saved. A second start restarts the timer. */
    public static void start(Context context) {
        appCtx = context.getApplicationContext();
        POLLER.start();
    }

    public static void stop() {
        POLLER.stop();
        unreadSeen.clear();
    }

    /** The conversation on screen, which is never notified; 0 for none. Opening one reads it: its count starts again from 0. */
    public static void setActiveConversation(int id) {
        unreadSeen.remove(id);
        activeConversation = id;
    }

    private static void check(JSONArray items) {
        if (items == null) return;
        for (int i = 0; i < items.length(); i++) {
            JSONObject c = items.optJSONObject(i);
            if (c == null) continue;
            // A missing id reads as 0, which matches activeConversation whenever no conversation
            // is open.
            int id = c.optInt("id", 0);
            int unread = c.optInt("unread", 0);
            // The new count is stored before the comparison, so a count that falls lowers the
            // baseline. Example: seen 2, then 5 notifies, 5 again does not, then 3 followed by 4
            // notifies again.
            Integer before = unreadSeen.put(id, unread);
            if (id != activeConversation && unread > (before == null ? 0 : before)) {
                notify(c, id, unread);
            }
        }
    }

    private static void notify(JSONObject c, int id, int unread) {
        String title = c.optString("title", "");
        if (title.isEmpty()) title = "新消息";
        String text = c.optString("last_text", "");
        if (text.isEmpty() || Labels.isCode(text)) text = Labels.chatMsgType(c.optString("last_type", ""));
        NotificationManager nm = (NotificationManager) appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. Creating one that already exists leaves it as it is,
        // so this may run on every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "消息通知",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The conversation id is the request code, so each conversation keeps its own tap intent.
        // FLAG_UPDATE_CURRENT puts the latest title into it.
        PendingIntent tap = PendingIntent.getActivity(appCtx, id,
                ModuleActivity.detailIntent(appCtx, "chat_room", title, id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(appCtx, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setNumber(unread)
                .setAutoCancel(true)
                .setContentIntent(tap);
        // Tag plus id gives one notification per conversation, which a later message replaces
        // rather than stacks.
        NotificationManagerCompat.from(appCtx).notify(TAG, id, b.build());
    }
}
