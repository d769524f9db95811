/*
 * Robolectric tests that drive the project list, the resource list and the system log screens
 * against the test backend. Each test logs in, opens a module through a home tile or
 * `ModuleActivity.open`, and waits for rows to load. It then filters with the search box and
 * checks the count hint, the row tags, and the `Intent` or dialog that a tap produces.
 * `resourcesSectionsAndNavigate` writes to `backend.store()` before the screen opens. `systemLogs`
 * switches accounts through `loginAs2`, which clears the saved token and the queue of started
 * activities between logins.
 */
package com.evvalia.oa;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evvalia.oa.net.ApiClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The project list, the resource list and the system logs. */
public class ListsTest extends AppTestBase {

    @Test
    public void projectsList() {
        ModuleActivity list = CustomersTest.openTile(loginAs("sl_admin"), "项目");
        // Rows arrive asynchronously, so wait for them before reading any tag.
        waitFor("projects", () -> CustomersTest.row(list, "珠江新城弱电改造") != null);
        assertEquals("进行中", tagOf(list, "珠江新城弱电改造"));
        assertEquals("未开始", tagOf(list, "中山五路监控安装"));
        // Neither title contains "梁先生", yet one row remains, so the search matches a field other
        // than the title.
        type(list, R.id.searchInput, "梁先生");
        waitForText(list, R.id.listHint, "共 1 条");
        assertNotNull(CustomersTest.row(list, "中山五路监控安装"));
        tap(CustomersTest.rows(list), "中山五路监控安装");
        // The tap must start `ModuleActivity` with key `project_detail` and id 2 for the project
        // that matched.
        Intent open = nextStarted(ModuleActivity.class);
        assertEquals("project_detail", open.getStringExtra("key"));
        assertEquals(2, open.getIntExtra("id", 0));

        // A search typed just before leaving does not run on the page that is gone.
        type(list, R.id.searchInput, "珠江");
        leave(list);
        // Idling 400 ms lets a delayed search come due after the page has gone; nothing is
        // asserted afterwards, so the test fails only if that run throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void resourcesSectionsAndNavigate() throws Exception {
        // Holding the store's monitor keeps this insert from interleaving with other code that
        // synchronizes on the same store.
        synchronized (backend.store()) {
            backend.store().insert("cable_lines", new JSONObject().put("name", "福田测试光缆")
                    .put("area", "广东省/深圳市/福田区").put("address", "福田区深南大道 1 号").put("length_m", 300)
                    .put("cores", 12).put("loc_lat", 22.5431).put("loc_lng", 114.0579));
        }
        // The tile opens after the insert, so the first load already includes the new cable.
        ModuleActivity list = CustomersTest.openTile(loginAs("admin"), "资源");
        // Sections start closed; a tap opens one.
        waitFor("sections", () -> CustomersTest.row(list, "深圳市 福田区") != null);
        // The tag gives the section's item count and a ▼ while the section is closed; after the
        // tap it becomes ▲.
        assertEquals("1 台  ▼", tagOf(list, "深圳市 福田区"));
        // While its section is closed, the cable's own row is not shown.
        assertNull(CustomersTest.row(list, "福田测试光缆"));
        tap(CustomersTest.rows(list), "深圳市 福田区");
        assertEquals("1 台  ▲", tagOf(list, "深圳市 福田区"));
        tap(CustomersTest.rows(list), "福田测试光缆");
        AlertDialog d = (AlertDialog) latestDialog();
        press(d, DialogInterface.BUTTON_NEUTRAL);
        Intent nav = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        // The coordinates appear with six decimals, so 22.5431 becomes 22.543100 in the navigation
        // URI.
        assertTrue(nav.getDataString(), nav.getDataString().contains("lat=22.543100&lon=114.057900"));

        // The splitter chip leaves the cables out; a search opens every section.
        tap(screen(list), "分光箱");
        // Futian holds only the cable, so with the splitter chip active its section disappears,
        // while Tianhe still shows as a closed section.
        waitFor("boxes only", () -> CustomersTest.row(list, "深圳市 福田区") == null
                && CustomersTest.row(list, "GZTH-FG-001") == null && CustomersTest.row(list, "广州市 天河区") != null);
        tap(screen(list), "全部");
        type(list, R.id.searchInput, "福田测试");
        waitForText(list, R.id.listHint, "共 1 台");
        assertNotNull(CustomersTest.row(list, "福田测试光缆"));
    }

    /** Every action call is logged with its account and result; only admins read the log. */
    @Test
    public void systemLogs() {
        ModuleActivity.open(loginAs("tech"), "customers", "客户");
        // The refused `customers.list` call by tech is the entry found in the log later on.
        waitForText(follow(ModuleActivity.class), R.id.listHint, "无权查看客户资料");
        ModuleActivity.open(loginAs2("store"), "manage_logs", "系统日志");
        waitForText(follow(ModuleActivity.class), R.id.listHint, "仅管理员可查看系统日志");

        // An admin reaches the log through the "工单管理" hub rather than a direct open.
        MainActivity main = loginAs2("admin");
        ModuleActivity hub = CustomersTest.openTile(main, "工单管理");
        tap(screen(hub), "系统日志");
        ModuleActivity logs = follow(ModuleActivity.class);
        assertEquals("系统日志", text(logs, R.id.topBar));
        waitFor("logs", () -> CustomersTest.row(logs, "workbench.home") != null);
        type(logs, R.id.searchInput, "customers.list");
        // Among the `customers.list` entries, the one whose subtitle starts with tech's name and
        // account is the call refused at the top of this test.
        waitFor("refused call", () -> rowWithSub(logs, "孙师傅（tech）") != null);
        View row = rowWithSub(logs, "孙师傅（tech）");
        assertEquals("失败", ((TextView) row.findViewById(R.id.rowTag)).getText().toString());
        row.performClick();
        AlertDialog d = (AlertDialog) latestDialog();
        String msg = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        // The detail dialog must name the interface and the failure with its 403 status and
        // message.
        assertTrue(msg, msg.contains("接口：customers.list") && msg.contains("结果：失败 403 无权查看客户资料"));
    }

    /** Logs out (the saved token goes) and logs in as another account; what the last one started is left behind. */
    private static MainActivity loginAs2(String username) {
        ApiClient.saveToken("");
        // Draining the queue means a later `follow` or `nextStarted` sees only what the new login
        // starts, not leftovers from the previous account.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drained
        }
        return loginAs(username);
    }

    /**
     * Climbs from the title view up through its parents until one contains a `rowTag`. If no row
     * has that title, `v` is null and the first call throws.
     */
    private static String tagOf(android.app.Activity a, String title) {
        View v = CustomersTest.row(a, title);
        while (v.findViewById(R.id.rowTag) == null) v = (View) v.getParent();
        return ((TextView) v.findViewById(R.id.rowTag)).getText().toString();
    }

    /** The list row whose subtitle starts with that text. */
    private static View rowWithSub(android.app.Activity a, String prefix) {
        // Only attached children of the `RecyclerView` are scanned, so an off-screen row yields
        // null; the first match wins.
        androidx.recyclerview.widget.RecyclerView rv = (androidx.recyclerview.widget.RecyclerView) CustomersTest.rows(a);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView sub = rv.getChildAt(i).findViewById(R.id.rowSub);
            if (sub != null && sub.getText().toString().startsWith(prefix)) return rv.getChildAt(i);
        }
        return null;
    }
}
