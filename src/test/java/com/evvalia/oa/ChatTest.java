/*
 * Drives the app's chat screens end to end under Robolectric against the BackendServer that
 * AppTestBase starts once per run. A Peer logs a second account in over plain HTTP and posts the
 * same actions the app does, so one side acts in the app while the other creates groups, sends
 * messages and reads back what the server stored. Tests log in through loginAs, open the chat tab,
 * find the conversation row, and follow the started ModuleActivity. Inside it they find messages
 * with bubble and dialogs with dialogTitled. Pickers and the map are answered by handing a result
 * back to the waiting activity, and names from name keep conversations of different tests apart on
 * the shared server.
 */
package com.evvalia.oa;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.evvalia.oa.net.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat. The account under test uses the app; the other account is a second device that posts the same
 * actions to the backend stand-in (Peer).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest extends AppTestBase {
    /**
     * Counter used by name; static, so it keeps rising across every test in the run while the
     * server keeps the conversations of earlier tests.
     */
    private static int seq;

    /**
     * Two messages sent before the clerk logs in should give the row the later text as its
     * subtitle and a tag counting both.
     */
    @Test
    public void conversationListWithUnreadCounts() throws Exception {
        Peer dispatcher = new Peer("dispatcher");
        int gid = dispatcher.group(name("未读"), 7);
        dispatcher.send(gid, "第一条");
        dispatcher.send(gid, "明早八点集合");
        // Logging in only after the sends means the first conversation list already holds both
        // messages.
        MainActivity main = loginAs("clerk");
        // The title is read back from the server rather than reused from name, so the row is
        // looked up by what the server actually stores.
        String title = dispatcher.title(gid);
        View row = chatRow(main, title);
        assertEquals("明早八点集合", ((TextView) row.findViewById(R.id.rowSub)).getText().toString());
        assertEquals("2条未读", ((TextView) row.findViewById(R.id.rowTag)).getText().toString());

        // A row tap starts ModuleActivity with key chat_room and the conversation id; the intent
        // is checked first, then the room is built from it by hand.
        row.performClick();
        Intent open = nextStarted(ModuleActivity.class);
        assertEquals("chat_room", open.getStringExtra("key"));
        assertEquals(gid, open.getIntExtra("id", 0));
        ModuleActivity room = Robolectric.buildActivity(ModuleActivity.class, open).setup().get();
        assertEquals(title, text(room, R.id.topBar));
        // substring(0, 6) covers the three-character sender name plus " · "; the rest of meta is
        // not asserted.
        assertEquals("赵调度 · ", bubble(room, "第一条").meta.substring(0, 6));
        bubble(room, "明早八点集合");
        // Reading them in the room is what the sender sees as read.
        assertEquals("read", dispatcher.messages(gid).getJSONObject(1).getString("read_state"));
        // A fresh Peer for clerk asks the server directly, so the zero shows the read was stored
        // and not only drawn.
        assertEquals(0, new Peer("clerk").conversation(gid).getInt("unread"));

        // The list's search box: by title or by last message.
        type(main, R.id.searchInput, title + "不存在");
        // listHint switches to the no-data text when nothing matches and to the count line when
        // exactly one row does.
        waitForText(main, R.id.listHint, "暂无数据");
        type(main, R.id.searchInput, "八点集合");
        waitForText(main, R.id.listHint, "共 1 条");
    }

    /**
     * A direct chat is started through the contact picker; group creation is then tried once with
     * no members and once with two.
     */
    @Test
    public void directChatFromContactAndGroupCreate() throws Exception {
        MainActivity main = loginAs("dispatcher");
        openChatTab(main);
        tap(screen(main), "发起私聊");
        pick(dialogTitled("选择联系人"), "吴文员");
        Intent direct = nextStarted(ModuleActivity.class);
        assertEquals("chat_room", direct.getStringExtra("key"));
        assertEquals("吴文员", direct.getStringExtra("title"));
        // One conversation per pair, whoever starts it.
        assertEquals(new Peer("clerk").post("chat.open_direct", new JSONObject().put("user_id", 3))
                .getInt("conversation_id"), direct.getIntExtra("id", 0));

        // The first attempt confirms the member dialog with nothing chosen, which the app refuses
        // with a toast.
        String title = name("项目群");
        press(newGroup(main, title), DialogInterface.BUTTON_POSITIVE);
        waitForToast("请至少选一名成员");
        Dialog members = newGroup(main, title);
        pick(members, "吴文员");
        pick(members, "周店长");
        press(members, DialogInterface.BUTTON_POSITIVE);
        waitForToast("群已创建");
        Intent group = nextStarted(ModuleActivity.class);
        assertEquals(title, group.getStringExtra("title"));
        // Peer("store") finding the group in its own list shows that the chosen members and the
        // group type reached the server.
        JSONObject seen = new Peer("store").conversation(group.getIntExtra("id", 0));
        assertEquals(title, seen.getString("title"));
        assertEquals("group", seen.getString("type"));
    }

    /**
     * Sends one message of each kind from the app, then checks as the other account that each one
     * opens the right way.
     */
    @Test
    public void sendTextImageVideoVoiceLocation() throws Exception {
        Peer clerk = new Peer("clerk");
        int gid = clerk.group(name("发送"), 3);
        ModuleActivity room = openRoom(loginAs("dispatcher"), clerk.title(gid));

        type(room, R.id.chatInput, "收到");
        click(room, R.id.chatSend);
        // A message just sent has no readers yet, so the bubble text carries the unread line after
        // a newline; the input is emptied after sending.
        assertEquals("收到\n未读", bubble(room, "收到").text);
        assertEquals("", text(room, R.id.chatInput));

        click(room, R.id.chatImage);
        // pickFile answers the ACTION_GET_CONTENT request that the image button started, returning
        // a 64 by 48 PNG written to the cache folder.
        pickFile(room, "image/*", png("photo.png"));
        waitForToast("上传图片…");
        bubble(room, "[图片] · 点按查看");

        click(room, R.id.chatVideo);
        // These bytes only need to reach the server and come back unchanged; they are compared
        // when the other account opens the video.
        pickFile(room, "video/*", file("clip.mp4", "ftypmp42 video bytes".getBytes(StandardCharsets.UTF_8)));
        waitForToast("上传视频…");
        bubble(room, "[视频] · 点按打开");

        // The permission is granted first; without it a press only asks for the microphone, as the
        // rules test checks.
        grantMic();
        record(room, 2000);
        waitForToast("松开发送语音");
        bubble(room, "[语音] · 点按播放");

        click(room, R.id.chatLoc);
        waitForToast("请在地图上选点发送位置");
        // The chosen point must come back in the navigation link as lat and lon with six decimals.
        mapPick(room, new LatLng(23.129163, 113.264435));
        bubble(room, "[位置] · 点按导航");

        // The other account sees all five and opens them.
        ModuleActivity other = openRoom(relogin("clerk"), clerk.title(gid));
        assertEquals("赵调度 · ", bubble(other, "收到").meta.substring(0, 6));
        // The picture opens in ImageViewerActivity, which hides loadTip once the picture has
        // loaded.
        bubble(other, "[图片] · 点按查看").view.performClick();
        ImageViewerActivity viewer = follow(ImageViewerActivity.class);
        waitFor("picture shown", () -> viewer.findViewById(R.id.loadTip).getVisibility() == View.GONE);
        assertNotNull(((ImageView) viewer.findViewById(R.id.imageView)).getDrawable());
        click(viewer, R.id.btnClose);
        assertTrue(viewer.isFinishing());

        bubble(other, "[视频] · 点按打开").view.performClick();
        // Video and location open outside the app, so the intent is taken straight from the
        // started-activity queue instead of being followed.
        Intent video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("video/*", video.getType());
        assertEquals("ftypmp42 video bytes", read(new URL(video.getDataString()).openStream()));

        Bubble voice = bubble(other, "[语音] · 点按播放");
        // The voice is the fourth message, index 3, after the text, picture and video; its url is
        // registered with ShadowMediaPlayer as 2000 ms long so the player has media info to play
        // it.
        String voiceUrl = clerk.messages(gid).getJSONObject(3).getString("media_url");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voiceUrl), new ShadowMediaPlayer.MediaInfo(2000, 0));
        voice.view.performClick();
        waitForToast("播放中…");

        bubble(other, "[位置] · 点按导航").view.performClick();
        Intent nav = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Navigation is handed to the map app by package name, with the point carried in the data
        // uri.
        assertEquals("com.autonavi.minimap", nav.getPackage());
        assertTrue(nav.getDataString(), nav.getDataString().contains("lat=23.129163&lon=113.264435"));
    }

    /**
     * Revoking is offered through a long press; performLongClick returning false means no handler
     * took the press.
     */
    @Test
    public void revokeOwnMessage() throws Exception {
        Peer clerk = new Peer("clerk");
        int gid = clerk.group(name("撤回"), 3);
        clerk.send(gid, "对方的话");
        ModuleActivity room = openRoom(loginAs("dispatcher"), clerk.title(gid));
        assertFalse("only own messages offer revoking", bubble(room, "对方的话").view.performLongClick());
        type(room, R.id.chatInput, "发错了");
        click(room, R.id.chatSend);
        assertTrue(bubble(room, "发错了").view.performLongClick());
        Dialog d = dialogTitled("撤回消息");
        assertNotNull(withText(d.getWindow().getDecorView(), "确认撤回这条消息？"));
        press(d, DialogInterface.BUTTON_POSITIVE);
        waitForToast("已撤回");
        Bubble revoked = bubble(room, "已撤回");
        assertFalse("a revoked message can't be revoked again", revoked.view.performLongClick());
        // Index 1 is the app's message after the peer's; the server keeps the row but blanks its
        // content and sets revoked to 1.
        JSONObject seen = clerk.messages(gid).getJSONObject(1);
        assertEquals(1, seen.getInt("revoked"));
        assertEquals("", seen.getString("content"));
    }

    /**
     * The group is created by the dispatcher account that the app then logs in as, so every
     * management step up to the rename is allowed.
     */
    @Test
    public void groupManagement() throws Exception {
        Peer dispatcher = new Peer("dispatcher");
        int gid = dispatcher.group(name("管理"), 7);
        ModuleActivity room = openRoom(loginAs("dispatcher"), dispatcher.title(gid));
        // The wait is needed because the manage chip becomes visible later than the room itself.
        waitFor("manage chip", () -> room.findViewById(R.id.chatManage).getVisibility() == View.VISIBLE);

        manage(room, "查看成员");
        Dialog list = dialogTitled("成员（2）");
        // Both members appear in a single text block, one per line as name · role; the title
        // carries the count.
        assertNotNull(withText(list.getWindow().getDecorView(), "赵调度 · 群主\n吴文员 · 文员"));
        list.dismiss();

        manage(room, "邀请成员");
        Dialog invite = dialogTitled("邀请成员");
        pick(invite, "周店长");
        press(invite, DialogInterface.BUTTON_POSITIVE);
        waitForToast("已邀请");

        manage(room, "移除成员");
        // Removal takes effect on the pick itself, with no confirm button to press.
        pick(dialogTitled("移除成员"), "吴文员");
        waitForToast("已移除");

        manage(room, "修改群名");
        // Confirming with the name field still empty is refused with a toast.
        press(dialogTitled("修改群名"), DialogInterface.BUTTON_POSITIVE);
        waitForToast("请填写名称");
        manage(room, "修改群名");
        Dialog rename = dialogTitled("修改群名");
        String title = name("新群名");
        ((EditText) withText(rename.getWindow().getDecorView(), "群名称")).setText(title);
        press(rename, DialogInterface.BUTTON_POSITIVE);
        waitForToast("已改名");

        assertEquals(title, new Peer("store").conversation(gid).getString("title"));
        // conversation returns null when the id is missing from that account's list.
        assertNull("removed member no longer has it", new Peer("clerk").conversation(gid));

        // A rename sent just before leaving: its reply finds the room gone.
        manage(room, "修改群名");
        Dialog late = dialogTitled("修改群名");
        ((EditText) withText(late.getWindow().getDecorView(), "群名称")).setText(name("再改名"));
        ((androidx.appcompat.app.AlertDialog) late).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        leave(room);
        settle();
    }

    /**
     * While a room is resumed, its own messages should not notify but others should, under tag
     * chat with the conversation id as the notification id.
     */
    @Test
    public void notifiesOtherConversationsOnly() throws Exception {
        Peer dispatcher = new Peer("dispatcher");
        int open = dispatcher.group(name("打开的"), 7);
        int other = dispatcher.group(name("另一个"), 7);
        MainActivity main = loginAs("clerk");
        chatRow(main, dispatcher.title(open)).performClick();
        ActivityController<ModuleActivity> room = Robolectric.buildActivity(ModuleActivity.class,
                nextStarted(ModuleActivity.class)).setup();
        dispatcher.send(open, "在看的会话");
        dispatcher.send(other, "别的会话来消息");
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fifteen seconds of main-loop time lets the app's delayed steps run; waitFor then covers
        // the network replies they trigger.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor("notification", () -> shadowOf(nm).getNotification("chat", other) != null);
        assertNull(shadowOf(nm).getNotification("chat", open));
        Notification n = shadowOf(nm).getNotification("chat", other);
        assertEquals(dispatcher.title(other), shadowOf(n).getContentTitle().toString());
        assertEquals("别的会话来消息", shadowOf(n).getContentText().toString());

        // Once the open conversation is left, its new messages notify too.
        room.pause();
        dispatcher.send(open, "离开后的消息");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor("notification", () -> shadowOf(nm).getNotification("chat", open) != null);

        // A tap opens that conversation.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        ModuleActivity opened = Robolectric.buildActivity(ModuleActivity.class, tap).setup().get();
        assertEquals(dispatcher.title(other), text(opened, R.id.topBar));
        bubble(opened, "别的会话来消息");
    }

    /** A conversation opened from its notification and left notifies again on the next message. */
    @Test
    public void notifiesAgainAfterReading() throws Exception {
        Peer dispatcher = new Peer("dispatcher");
        int gid = dispatcher.group(name("再通知"), 7);
        dispatcher.send(gid, "第一条");
        MainActivity main = loginAs("clerk");
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification", () -> shadowOf(nm).getNotification("chat", gid) != null);
        Intent tap = shadowOf(shadowOf(nm).getNotification("chat", gid).contentIntent).getSavedIntent();
        // The notification is cancelled by hand, so the later check can only pass on a newly
        // posted one.
        nm.cancel("chat", gid);
        ActivityController<ModuleActivity> room = Robolectric.buildActivity(ModuleActivity.class, tap).setup();
        bubble(room.get(), "第一条");
        // Pausing the room counts as leaving it, so the next message should notify again.
        room.pause();

        dispatcher.send(gid, "第二条");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor("second notification", () -> shadowOf(nm).getNotification("chat", gid) != null);
        assertEquals("第二条", shadowOf(shadowOf(nm).getNotification("chat", gid)).getContentText().toString());
    }

    /** Wrong inputs and refused steps of sending, the read line of own messages, and managing. */
    @Test
    public void sendingRulesReadStatesAndManageRights() throws Exception {
        Peer clerk = new Peer("clerk");
        Peer store = new Peer("store");
        // A three-member group, clerk as owner plus two others, so read states count out of 2.
        int gid = clerk.group(name("规则"), 3, 6);
        ModuleActivity first = openRoom(loginAs("dispatcher"), clerk.title(gid));
        // Whitespace-only text is not sent; the server holding a single message afterwards proves
        // it.
        type(first, R.id.chatInput, "   ");
        click(first, R.id.chatSend);
        type(first, R.id.chatInput, "三人群");
        click(first, R.id.chatSend);
        assertEquals("三人群\n未读", bubble(first, "三人群").text);
        assertEquals(1, clerk.messages(gid).length());

        // Read by one of two, then by both.
        assertEquals("三人群\n部分已读 1/2", bubble(reopen(first), "三人群").text);
        store.messages(gid);
        ModuleActivity room = reopen(first);
        assertEquals("三人群\n已读 2/2", bubble(room, "三人群").text);

        // The microphone: asked for first, refused, then a press under 0.6 s.
        View voice = room.findViewById(R.id.chatVoice);
        // Without the permission the first press only requests it; the denied answer is then
        // delivered through onRequestPermissionsResult.
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(room).getLastRequestedPermission().requestedPermissions[0]);
        room.onRequestPermissionsResult(shadowOf(room).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        waitForToast("需要麦克风权限才能发语音");
        grantMic();
        // 300 ms falls under the 0.6 s minimum, so nothing is uploaded.
        record(room, 300);
        waitForToast("录音太短");

        // A point at (0, 0) on the map.
        click(room, R.id.chatLoc);
        // A point at (0, 0) is refused as invalid before anything is sent.
        mapPick(room, new LatLng(0, 0));
        waitForToast("坐标无效");
        click(room, R.id.chatImage);
        // A file that does not decode as a picture fails before upload; the server still holds
        // only the one text message.
        pickFile(room, "image/*", file("broken.jpg", "not a picture".getBytes(StandardCharsets.UTF_8)));
        waitForToast("图片读取失败");
        assertEquals(1, clerk.messages(gid).length());

        // A picture that is gone from the server says so in the viewer.
        click(room, R.id.chatImage);
        pickFile(room, "image/*", png("gone.png"));
        bubble(room, "[图片] · 点按查看").view.performClick();
        Intent viewerIntent = nextStarted(ImageViewerActivity.class);
        String url = viewerIntent.getStringExtra("url");
        // The store is locked while the media entry, keyed by the last path part of the url, is
        // removed, since the server handles requests on other threads; the viewer's load then
        // finds no picture.
        synchronized (backend.store()) {
            backend.store().media.remove(url.substring(url.lastIndexOf('/') + 1));
        }
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, viewerIntent).setup().get();
        waitForText(viewer, R.id.loadTip, "图片加载失败");

        // Only the group's owner (clerk) removes members.
        waitFor("manage chip", () -> room.findViewById(R.id.chatManage).getVisibility() == View.VISIBLE);
        manage(room, "移除成员");
        pick(dialogTitled("移除成员"), "周店长");
        waitForToast("仅群主可以移除成员");
    }

    // ---- helpers ----

    /** The other account's device: it posts the app's actions to the backend stand-in with its own session. */
    static final class Peer {
        /**
         * Session token from auth.login, added to every post this Peer makes.
         */
        final String token;

        Peer(String username) throws Exception {
            // Uses the same password that loginAs types into the form.
            token = call(new JSONObject().put("action", "auth.login").put("username", username)
                    .put("password", "123456")).getString("token");
        }

        JSONObject post(String action, JSONObject params) throws Exception {
            // put changes params in place, so the caller's object also gains action and token.
            return call(params.put("action", action).put("token", token));
        }

        int group(String title, int... members) throws Exception {
            JSONArray ids = new JSONArray();
            for (int m : members) ids.put(m);
            // Member ids are sent as a JSON array; the reply's conversation_id is returned.
            return post("chat.group_create", new JSONObject().put("title", title).put("member_ids", ids))
                    .getInt("conversation_id");
        }

        void send(int conversation, String text) throws Exception {
            // client_msg_id is built from the text, so two sends of the same text by one Peer
            // share an id.
            post("chat.send", new JSONObject().put("conversation_id", conversation).put("msg_type", "text")
                    .put("content", text).put("client_msg_id", "peer-" + text));
        }

        JSONArray messages(int conversation) throws Exception {
            // Fetching messages as this account is what the tests rely on to count them as read by
            // it; limit 80 caps the page.
            return post("chat.messages", new JSONObject().put("conversation_id", conversation).put("limit", 80))
                    .getJSONArray("items");
        }

        /** The conversation's row in this account's list, or null. */
        JSONObject conversation(int conversation) throws Exception {
            JSONArray items = post("chat.conversations", new JSONObject()).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                if (items.getJSONObject(i).getInt("id") == conversation) return items.getJSONObject(i);
            }
            return null;
        }

        String title(int conversation) throws Exception {
            // Fails with a NullPointerException when the conversation is not in this account's
            // list, since conversation then returns null.
            return conversation(conversation).getString("title");
        }

        private static JSONObject call(JSONObject body) throws Exception {
            // Each call is one POST of the JSON body; a code other than 0 fails the test with the
            // server's msg, otherwise the data object is returned.
            HttpURLConnection c = (HttpURLConnection) new URL(backend.apiUrl()).openConnection();
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            JSONObject answer = new JSONObject(read(c.getInputStream()));
            assertEquals(answer.optString("msg"), 0, answer.getInt("code"));
            return answer.getJSONObject("data");
        }
    }

    static final class Bubble {
        final TextView view;
        final String meta;
        final String text;

        /**
         * Reads a message row: the bubble's text view plus snapshots of its text and meta taken at
         * construction.
         */
        Bubble(View row) {
            view = row.findViewById(R.id.chatBubbleText);
            meta = ((TextView) row.findViewById(R.id.chatBubbleMeta)).getText().toString();
            text = view.getText().toString();
        }
    }

    /** 建群 with that name, up to the member choice. */
    private static Dialog newGroup(MainActivity main, String title) {
        // Taps the entry, fills the name field found by its hint, and confirms, leaving the member
        // dialog for the caller.
        tap(screen(main), "建群");
        Dialog d = dialogTitled("建群");
        ((EditText) withText(d.getWindow().getDecorView(), "群聊")).setText(title);
        press(d, DialogInterface.BUTTON_POSITIVE);
        return dialogTitled("选择群成员");
    }

    private static String name(String prefix) {
        // For example, the first call name("未读") in a run gives "未读1-" plus up to five digits of
        // nanoTime.
        return prefix + (++seq) + "-" + (System.nanoTime() % 100000);
    }

    /** Logs the app out as another device would be used, and logs in as that account. */
    private static MainActivity relogin(String username) throws Exception {
        // Earlier started activities are dropped so follow sees the new MainActivity;
        // ApiClient.clear drops the session before newProcess resets the statics.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ApiClient.clear();
        newProcess();
        return loginAs(username);
    }

    private static void openChatTab(MainActivity main) {
        click(main, R.id.nav_chat);
        // The hint starting with the count line marks the conversation list as loaded.
        waitFor("conversation list", () -> main.findViewById(R.id.listHint) != null
                && text(main, R.id.listHint).startsWith("共 "));
    }

    private static View chatRow(MainActivity main, String title) {
        openChatTab(main);
        RecyclerView rv = main.findViewById(R.id.recycler);
        waitFor("row " + title, () -> layout(rv) && withText(rv, title) != null);
        View v = withText(rv, title);
        while (v.getParent() != rv) v = (View) v.getParent();
        return v;
    }

    /** The chat tab, then the conversation's row, and its history shown. */
    private static ModuleActivity openRoom(MainActivity main, String title) {
        chatRow(main, title).performClick();
        ModuleActivity room = follow(ModuleActivity.class);
        // The history reply replaces the list; a message sent before it lands would be wiped.
        settle();
        return room;
    }

    private static ModuleActivity reopen(ModuleActivity room) {
        room.finish();
        // A fresh activity built from the old intent reloads history and read states from the
        // server.
        return Robolectric.buildActivity(ModuleActivity.class, room.getIntent()).setup().get();
    }

    private static boolean layout(RecyclerView rv) {
        // A forced measure and layout at 1080 by 6000 px makes the RecyclerView bind its rows
        // before they are searched; it returns true only so it can be chained in a condition.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 6000);
        return true;
    }

    /** Waits for the message row whose bubble starts with that text. */
    private static Bubble bubble(Activity room, String start) {
        RecyclerView rv = room.findViewById(R.id.chatRecycler);
        List<Bubble> found = new ArrayList<>();
        waitFor("bubble " + start, () -> {
            layout(rv);
            found.clear();
            for (int i = 0; i < rv.getChildCount(); i++) {
                Bubble b = new Bubble(rv.getChildAt(i));
                if (b.text.startsWith(start)) found.add(b);
            }
            return !found.isEmpty();
        });
        // When several rows start with the same text, the last one in the list is returned.
        return found.get(found.size() - 1);
    }

    private static Dialog dialogTitled(String title) {
        waitFor("dialog " + title, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Any text in the latest showing dialog counts, so text found in the dialog's body
            // would match as well as its title.
            return d != null && d.isShowing() && withText(d.getWindow().getDecorView(), title) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a list item of a dialog by its label. */
    private static void pick(Dialog d, String label) {
        ListView lv = ((androidx.appcompat.app.AlertDialog) d).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
                // Items are matched by String.valueOf of the adapter item; the click goes through
                // performItemClick with a newly made row view, and idling runs what the listener
                // posts.
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    private static void manage(ModuleActivity room, String action) {
        click(room, R.id.chatManage);
        pick(dialogTitled("会话管理"), action);
    }

    /** The file picker (another program) returns the chosen file. */
    private static void pickFile(Activity a, String type, Uri uri) {
        // Checks that the picker was asked for with ACTION_GET_CONTENT and the expected MIME type,
        // then hands back the file uri as the chosen data.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals(type, picker.getType());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** MapPickActivity as started for a result: tap the point, confirm, hand the result back. */
    private static void mapPick(Activity a, LatLng point) {
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        // The map activity is built from the intent the room started for a result; its result code
        // and intent are then delivered back to the room.
        MapPickActivity pick = Robolectric.buildActivity(MapPickActivity.class, intent).setup().get();
        assertEquals("发送位置", text(pick, R.id.pickTitle));
        ((MapView) pick.findViewById(R.id.mapView)).getMap().performMapClick(point);
        click(pick, R.id.btnOk);
        shadowOf(a).receiveResult(intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
    }

    private static void grantMic() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Press and hold the voice button for ms; the microphone's recording lands in the recorder's file. */
    private static void record(ModuleActivity room, long ms) throws Exception {
        View voice = room.findViewById(R.id.chatVoice);
        // The down press starts recording in the module fragment, whose voiceFile then receives
        // these bytes; the clock moves by ms and the up press carries the current uptime, so the
        // hold lasts ms.
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Fragment f = room.getSupportFragmentManager().findFragmentById(R.id.moduleContainer);
        Field field = f.getClass().getDeclaredField("voiceFile");
        field.setAccessible(true);
        Files.write(((File) field.get(f)).toPath(), "....ftypM4A voice".getBytes(StandardCharsets.UTF_8));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        long now = SystemClock.uptimeMillis();
        voice.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static Uri png(String name) throws Exception {
        // A solid-colour 64 by 48 PNG, enough to decode as a real picture.
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return file(name, out.toByteArray());
    }

    private static Uri file(String name, byte[] content) throws Exception {
        // Written to the app's cache dir and returned as a file uri.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), content);
        return Uri.fromFile(f);
    }

    private static String read(InputStream stream) throws Exception {
        // Reads the whole stream as UTF-8 and closes it.
        try (InputStream in = stream) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
