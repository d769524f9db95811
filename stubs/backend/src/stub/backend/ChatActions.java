// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat. Tables: conversations {id, title, type (direct|group), member_ids[], updated_at},
 * messages {id, conversation_id, sender_id, msg_type, content, created_at},
 * chat_reads {conversation_id, user_id, last_read_id}. This issue: chat.conversations.
 */
public final class ChatActions {
    private ChatActions() {
    }

    public static void register(Map<String, Action> m) {
        m.put("chat.conversations", ChatActions::conversations);
    }

    static boolean isMember(JSONObject c, int userId) {
        JSONArray ids = c.optJSONArray("member_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (ids.optInt(i) == userId) return true;
        }
        return false;
    }

    static int lastRead(Store s, int conversationId, int userId) {
        for (JSONObject rd : s.table("chat_reads")) {
            if (rd.optInt("conversation_id") == conversationId && rd.optInt("user_id") == userId) {
                return rd.optInt("last_read_id");
            }
        }
        return 0;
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

    static JSONObject conversations(Req r) throws Exception {
        int me = r.meId();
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
                if (msg.optInt("id") > read && msg.optInt("sender_id") != me) unread++;
            }
            items.add(new JSONObject().put("id", id).put("title", titleFor(r.store, c, me))
                    .put("type", c.optString("type", "group")).put("unread", unread)
                    .put("last_text", last == null ? "" : last.optString("content"))
                    .put("last_type", last == null ? "" : last.optString("msg_type", "text"))
                    .put("updated_at", last == null ? c.optString("updated_at", c.optString("created_at"))
                            : last.optString("created_at")));
        }
        items.sort((a, b) -> b.optString("updated_at").compareTo(a.optString("updated_at")));
        return new JSONObject().put("items", new JSONArray(items));
    }
}
