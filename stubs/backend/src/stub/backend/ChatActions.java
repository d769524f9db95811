// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat. Tables: conversations {id, title, type (direct|group), member_ids[], owner_id, updated_at},
 * messages {id, conversation_id, sender_id, msg_type, content, media_url, media_meta, client_msg_id, revoked,
 * created_at}, chat_reads {conversation_id, user_id, last_read_id}, chat_media {conversation_id, user_id, kind,
 * file} (bytes in Store.media). A member has read every message up to its last_read_id; opening the messages
 * moves it to the newest one. Any group member invites; the group's owner removes members and renames it.
 */
public final class ChatActions {
    static final Set<String> TYPES = Set.of("text", "image", "video", "voice", "location");
    static final Set<String> MEDIA_TYPES = Set.of("image", "video", "voice");

    private ChatActions() {
    }

    public static void register(Map<String, Action> m) {
        m.put("chat.conversations", ChatActions::conversations);
        m.put("chat.open_direct", ChatActions::openDirect);
        m.put("chat.group_create", ChatActions::groupCreate);
        m.put("chat.messages", ChatActions::messages);
        m.put("chat.send", ChatActions::send);
        m.put("chat.media_upload", ChatActions::mediaUpload);
        m.put("chat.revoke", ChatActions::revoke);
        m.put("chat.members", ChatActions::members);
        m.put("chat.group_add", ChatActions::groupAdd);
        m.put("chat.group_kick", ChatActions::groupKick);
        m.put("chat.group_rename", ChatActions::groupRename);
    }

    static boolean isMember(JSONObject c, int userId) {
        JSONArray ids = c.optJSONArray("member_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (ids.optInt(i) == userId) return true;
        }
        return false;
    }

    static JSONObject readRow(Store s, int conversationId, int userId) {
        for (JSONObject rd : s.table("chat_reads")) {
            if (rd.optInt("conversation_id") == conversationId && rd.optInt("user_id") == userId) return rd;
        }
        return null;
    }

    static int lastRead(Store s, int conversationId, int userId) {
        JSONObject rd = readRow(s, conversationId, userId);
        return rd == null ? 0 : rd.optInt("last_read_id");
    }

    static void markRead(Store s, int conversationId, int userId, int messageId) throws Exception {
        JSONObject rd = readRow(s, conversationId, userId);
        if (rd == null) {
            s.insert("chat_reads", new JSONObject().put("conversation_id", conversationId).put("user_id", userId)
                    .put("last_read_id", messageId));
        } else if (messageId > rd.optInt("last_read_id")) {
            rd.put("last_read_id", messageId);
        }
    }

    static int lastMessageId(Store s, int conversationId) {
        int last = 0;
        for (JSONObject msg : s.table("messages")) {
            if (msg.optInt("conversation_id") == conversationId) last = Math.max(last, msg.optInt("id"));
        }
        return last;
    }

    /** A direct conversation is titled with the other member's nickname. */
    static String titleFor(Store s, JSONObject c, int userId) {
        JSONArray ids = c.optJSONArray("member_ids");
        if ("direct".equals(c.optString("type")) && ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                JSONObject u = s.find("users", ids.optInt(i));
                if (u != null && u.optInt("id") != userId) return u.optString("nickname");
            }
        }
        return c.optString("title", "群聊");
    }

    /** The conversation of conversation_id that the caller belongs to. */
    static JSONObject conversation(Req r) throws Exception {
        JSONObject c = r.store.find("conversations", r.params.optInt("conversation_id"));
        if (c == null) throw new ApiException(404, "会话不存在");
        if (!isMember(c, r.meId())) throw new ApiException(403, "你不在该会话中");
        return c;
    }

    /** A group conversation whose owner is the caller. */
    static JSONObject ownedGroup(Req r, String refusal) throws Exception {
        JSONObject c = conversation(r);
        if (!"group".equals(c.optString("type"))) throw ApiException.bad("仅群聊可以管理成员");
        if (c.optInt("owner_id") != r.meId()) throw new ApiException(403, refusal);
        return c;
    }

    static JSONObject user(Store s, int id) throws Exception {
        JSONObject u = id > 0 ? s.find("users", id) : null;
        if (u == null || !"active".equals(u.optString("status"))) throw ApiException.bad("用户不存在或未启用");
        return u;
    }

    /** The caller's conversations, newest first; q keeps those whose title or last message contains it. */
    static JSONObject conversations(Req r) throws Exception {
        int me = r.meId();
        String q = r.str("q");
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject c : r.store.table("conversations")) {
            if (!isMember(c, me)) continue;
            int id = c.optInt("id");
            int read = lastRead(r.store, id, me);
            int unread = 0;
            JSONObject last = null;
            for (JSONObject msg : r.store.table("messages")) {
                if (msg.optInt("conversation_id") != id) continue;
                last = msg;
                if (msg.optInt("id") > read && msg.optInt("sender_id") != me && msg.optInt("revoked") != 1) unread++;
            }
            String lastText = last == null ? "" : last.optInt("revoked") == 1 ? "撤回了一条消息" : last.optString("content");
            String title = titleFor(r.store, c, me);
            if (!q.isEmpty() && !title.contains(q) && !lastText.contains(q)) continue;
            items.add(new JSONObject().put("id", id).put("title", title)
                    .put("type", c.optString("type", "group")).put("unread", unread)
                    .put("last_text", lastText)
                    .put("last_type", last == null ? "" : last.optString("msg_type", "text"))
                    .put("updated_at", last == null ? c.optString("updated_at", c.optString("created_at"))
                            : last.optString("created_at")));
        }
        items.sort((a, b) -> b.optString("updated_at").compareTo(a.optString("updated_at")));
        return new JSONObject().put("items", new JSONArray(items));
    }

    /** One conversation per pair: the existing one, or a new one. */
    static JSONObject openDirect(Req r) throws Exception {
        int me = r.meId();
        int other = r.params.optInt("user_id");
        if (other == me) throw ApiException.bad("不能和自己发起私聊");
        user(r.store, other);
        JSONObject found = null;
        for (JSONObject c : r.store.table("conversations")) {
            if ("direct".equals(c.optString("type")) && isMember(c, me) && isMember(c, other)) found = c;
        }
        if (found == null) {
            found = r.store.insert("conversations", new JSONObject().put("type", "direct").put("title", "")
                    .put("member_ids", new JSONArray().put(me).put(other)).put("owner_id", me)
                    .put("updated_at", Store.now()));
        }
        return new JSONObject().put("conversation_id", found.optInt("id")).put("title", titleFor(r.store, found, me));
    }

    static JSONObject groupCreate(Req r) throws Exception {
        int me = r.meId();
        JSONArray ids = r.params.optJSONArray("member_ids");
        JSONArray members = new JSONArray().put(me);
        for (int i = 0; ids != null && i < ids.length(); i++) {
            int id = ids.optInt(i);
            if (id == me) continue;
            user(r.store, id);
            boolean dup = false;
            for (int j = 0; j < members.length(); j++) dup |= members.optInt(j) == id;
            if (!dup) members.put(id);
        }
        if (members.length() < 2) throw ApiException.bad("请至少选一名成员");
        String title = r.str("title").isEmpty() ? "群聊" : r.str("title");
        JSONObject c = r.store.insert("conversations", new JSONObject().put("type", "group").put("title", title)
                .put("member_ids", members).put("owner_id", me).put("updated_at", Store.now()));
        return new JSONObject().put("conversation_id", c.optInt("id")).put("title", title);
    }

    /** A message as the caller sees it, with the read state of the caller's own messages. */
    static JSONObject view(Store s, JSONObject c, JSONObject msg, int me) throws Exception {
        boolean mine = msg.optInt("sender_id") == me;
        boolean revoked = msg.optInt("revoked") == 1;
        JSONObject sender = s.find("users", msg.optInt("sender_id"));
        JSONObject v = new JSONObject().put("id", msg.optInt("id")).put("mine", mine ? 1 : 0)
                .put("sender_id", msg.optInt("sender_id"))
                .put("sender_name", sender == null ? "" : sender.optString("nickname"))
                .put("created_at", msg.optString("created_at")).put("msg_type", msg.optString("msg_type"))
                .put("content", revoked ? "" : msg.optString("content"))
                .put("revoked", revoked ? 1 : 0).put("can_revoke", mine && !revoked ? 1 : 0);
        if (!revoked) {
            v.put("media_url", msg.optString("media_url"));
            if (msg.optJSONObject("media_meta") != null) v.put("media_meta", msg.getJSONObject("media_meta"));
        }
        if (mine) {
            JSONArray ids = c.optJSONArray("member_ids");
            int total = 0;
            int read = 0;
            for (int i = 0; ids != null && i < ids.length(); i++) {
                int uid = ids.optInt(i);
                if (uid == me) continue;
                total++;
                if (lastRead(s, c.optInt("id"), uid) >= msg.optInt("id")) read++;
            }
            v.put("read_state", read == 0 ? "unread" : read < total ? "partial" : "read")
                    .put("read_count", read).put("read_total", total);
        }
        return v;
    }

    /** The newest `limit` messages, oldest first; the caller has then read them all. */
    static JSONObject messages(Req r) throws Exception {
        JSONObject c = conversation(r);
        int me = r.meId();
        int limit = r.params.optInt("limit", 50);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject msg : r.store.table("messages")) {
            if (msg.optInt("conversation_id") == c.optInt("id")) rows.add(msg);
        }
        if (limit > 0 && rows.size() > limit) rows = rows.subList(rows.size() - limit, rows.size());
        markRead(r.store, c.optInt("id"), me, lastMessageId(r.store, c.optInt("id")));
        JSONArray items = new JSONArray();
        for (JSONObject msg : rows) items.put(view(r.store, c, msg, me));
        return new JSONObject().put("items", items);
    }

    static JSONObject send(Req r) throws Exception {
        JSONObject c = conversation(r);
        int me = r.meId();
        int cid = c.optInt("id");
        String clientId = r.str("client_msg_id");
        if (!clientId.isEmpty()) {
            for (JSONObject msg : r.store.table("messages")) {
                if (msg.optInt("conversation_id") == cid && msg.optInt("sender_id") == me
                        && clientId.equals(msg.optString("client_msg_id"))) {
                    return new JSONObject().put("message", view(r.store, c, msg, me));
                }
            }
        }
        String type = r.str("msg_type").isEmpty() ? "text" : r.str("msg_type");
        if (!TYPES.contains(type)) throw ApiException.bad("不支持的消息类型");
        String content = r.str("content");
        JSONObject msg = new JSONObject().put("conversation_id", cid).put("sender_id", me).put("msg_type", type)
                .put("client_msg_id", clientId).put("revoked", 0);
        if ("text".equals(type)) {
            if (content.isEmpty()) throw ApiException.bad("请输入消息内容");
        } else if ("location".equals(type)) {
            JSONObject meta = r.params.optJSONObject("media_meta");
            double lat = meta == null ? 0 : meta.optDouble("lat", 0);
            double lng = meta == null ? 0 : meta.optDouble("lng", 0);
            if (Math.abs(lat) < 1e-4 && Math.abs(lng) < 1e-4 || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
                throw ApiException.bad("坐标无效");
            }
            msg.put("media_meta", new JSONObject().put("lat", lat).put("lng", lng)
                    .put("address", meta.optString("address")));
        } else {
            String url = r.str("media_url");
            JSONObject media = null;
            for (JSONObject f : r.store.table("chat_media")) {
                if (f.optInt("conversation_id") == cid && url.equals(r.store.mediaUrl(f.optString("file")))) media = f;
            }
            if (media == null || !type.equals(media.optString("kind"))) throw ApiException.bad("请先上传文件");
            msg.put("media_url", url);
            if (r.params.optJSONObject("media_meta") != null) msg.put("media_meta", r.params.getJSONObject("media_meta"));
        }
        msg.put("content", content.isEmpty() ? "[" + type + "]" : content);
        r.store.insert("messages", msg);
        c.put("updated_at", msg.optString("created_at"));
        markRead(r.store, cid, me, msg.optInt("id"));
        return new JSONObject().put("message", view(r.store, c, msg, me));
    }

    /** Stores an image (JPEG/PNG in image_base64) or a video/voice file (file_base64) of the conversation. */
    static JSONObject mediaUpload(Req r) throws Exception {
        JSONObject c = conversation(r);
        String kind = r.str("kind");
        if (!MEDIA_TYPES.contains(kind)) throw ApiException.bad("不支持的文件类型");
        String b64 = r.str("image".equals(kind) ? "image_base64" : "file_base64");
        if (b64.isEmpty()) throw ApiException.bad("请选择文件");
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            throw ApiException.bad("文件数据无效");
        }
        if (bytes.length == 0) throw ApiException.bad("文件数据无效");
        String ext;
        if ("image".equals(kind)) {
            boolean jpeg = bytes.length > 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
            boolean png = bytes.length > 8 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N';
            if (!jpeg && !png) throw ApiException.bad("图片格式无效");
            ext = png ? "png" : "jpg";
        } else {
            ext = "video".equals(kind) ? "mp4" : "m4a";
        }
        JSONObject f = r.store.insert("chat_media", new JSONObject().put("conversation_id", c.optInt("id"))
                .put("user_id", r.meId()).put("kind", kind));
        String file = "chat_" + f.optInt("id") + "." + ext;
        f.put("file", file);
        r.store.media.put(file, bytes);
        JSONObject meta = new JSONObject().put("size", bytes.length).put("mime", "image".equals(kind)
                ? ("png".equals(ext) ? "image/png" : "image/jpeg") : r.str("mime"));
        if ("voice".equals(kind)) meta.put("duration", r.params.optDouble("duration", 0));
        return new JSONObject().put("media_url", r.store.mediaUrl(file)).put("media_meta", meta);
    }

    static JSONObject revoke(Req r) throws Exception {
        JSONObject c = conversation(r);
        JSONObject msg = r.store.find("messages", r.params.optInt("message_id"));
        if (msg == null || msg.optInt("conversation_id") != c.optInt("id")) throw new ApiException(404, "消息不存在");
        if (msg.optInt("sender_id") != r.meId()) throw new ApiException(403, "只能撤回自己的消息");
        if (msg.optInt("revoked") == 1) throw ApiException.bad("消息已撤回");
        msg.put("revoked", 1);
        return new JSONObject().put("id", msg.optInt("id"));
    }

    static JSONObject members(Req r) throws Exception {
        JSONObject c = conversation(r);
        JSONArray ids = c.optJSONArray("member_ids");
        JSONArray items = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject u = r.store.find("users", ids.optInt(i));
            if (u == null) continue;
            String role = u.optString("role");
            items.put(new JSONObject().put("user_id", u.optInt("id")).put("title", u.optString("nickname"))
                    .put("role", role).put("role_label", c.optInt("owner_id") == u.optInt("id")
                            && "group".equals(c.optString("type")) ? "群主" : Store.roleLabel(role)));
        }
        boolean manage = "group".equals(c.optString("type")) && c.optInt("owner_id") == r.meId();
        return new JSONObject().put("type", c.optString("type")).put("title", titleFor(r.store, c, r.meId()))
                .put("can_manage", manage ? 1 : 0).put("items", items);
    }

    /** Any member invites; a new member has read what was said before joining. */
    static JSONObject groupAdd(Req r) throws Exception {
        JSONObject c = conversation(r);
        if (!"group".equals(c.optString("type"))) throw ApiException.bad("仅群聊可以邀请成员");
        JSONArray ids = r.params.optJSONArray("user_ids");
        if (ids == null || ids.length() == 0) throw ApiException.bad("请选择成员");
        JSONArray members = c.getJSONArray("member_ids");
        int added = 0;
        for (int i = 0; i < ids.length(); i++) {
            int id = ids.optInt(i);
            user(r.store, id);
            if (isMember(c, id)) continue;
            members.put(id);
            markRead(r.store, c.optInt("id"), id, lastMessageId(r.store, c.optInt("id")));
            added++;
        }
        if (added == 0) throw ApiException.bad("所选成员已在群中");
        return new JSONObject().put("added", added);
    }

    static JSONObject groupKick(Req r) throws Exception {
        JSONObject c = ownedGroup(r, "仅群主可以移除成员");
        int id = r.params.optInt("user_id");
        if (id == r.meId()) throw ApiException.bad("不能移除群主");
        if (!isMember(c, id)) throw ApiException.bad("该用户不在群中");
        JSONArray members = c.getJSONArray("member_ids");
        JSONArray left = new JSONArray();
        for (int i = 0; i < members.length(); i++) {
            if (members.optInt(i) != id) left.put(members.optInt(i));
        }
        c.put("member_ids", left);
        return new JSONObject().put("user_id", id);
    }

    static JSONObject groupRename(Req r) throws Exception {
        JSONObject c = ownedGroup(r, "仅群主可以修改群名");
        String title = r.str("title");
        if (title.isEmpty()) throw ApiException.bad("请填写名称");
        c.put("title", title);
        return new JSONObject().put("title", title);
    }
}
