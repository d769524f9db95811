/*
 * Checks the workbench home and the two management hubs: which metrics, tiles and bottom-bar
 * labels each system shows, and which module and extras each tap starts. Tiles are read through
 * texts, a depth-first walk that collects titles in view order, so each list comparison also
 * checks order. Switching systems with the system buttons changes the title bar, ApiClient's
 * current system and the tile order.
 */
package com.evvalia.oa;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvalia.oa.net.ApiClient;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The workbench from workbench.home and the management hub. */
public class WorkbenchTest extends AppTestBase {

    @Test
    public void workbench() {
        MainActivity main = loginAs("tech");
        waitForText(main, R.id.topBar, "工单工作台");
        View s = screen(main);
        // List equality checks both the metric labels and their left-to-right order.
        assertEquals(List.of("待领取", "已领取", "施工中"), texts(main.findViewById(R.id.metricsRow), R.id.metricLabel));
        assertEquals(List.of("订单池", "我的订单", "通讯录", "行程轨迹", "分光箱地图", "地图库"), tiles(main));
        assertEquals("订单池", text(main, R.id.nav_slot1));
        assertEquals("订单", text(main, R.id.nav_slot2));

        // Each key's screen comes with its issue; here the started module is what counts.
        tap(s, "行程轨迹");
        assertEquals("tracks", nextStarted(ModuleActivity.class).getStringExtra("key"));
        // Tapping a metric opens the orders module filtered by that metric's status, here
        // assigned.
        tap(s, "已领取");
        Intent orders = nextStarted(ModuleActivity.class);
        assertEquals("orders", orders.getStringExtra("key"));
        assertEquals("assigned", orders.getStringExtra("status"));
        ViewGroup todos = main.findViewById(R.id.todosCol);
        View poolGroup = withText(todos, "待领取");
        // The row right after the group's label view is the one that opens the pool module, so it
        // is clicked through its index.
        todos.getChildAt(todos.indexOfChild(poolGroup) + 1).performClick();
        assertEquals("pool", nextStarted(ModuleActivity.class).getStringExtra("key"));

        click(main, R.id.sysEvvalia);
        waitForText(main, R.id.topBar, "速联工作台");
        // The system chosen with the button is what ApiClient reports afterwards.
        assertEquals("evvalia", ApiClient.system());
        assertEquals("申报", text(main, R.id.nav_slot2));

        // Back on gongdan the tile tapped before comes first, the rest keep the server's order.
        click(main, R.id.sysGongdan);
        waitForText(main, R.id.topBar, "工单工作台");
        // The tracks tile tapped earlier now comes first; the other five keep the order shown
        // before.
        assertEquals(List.of("行程轨迹", "订单池", "我的订单", "通讯录", "分光箱地图", "地图库"), tiles(main));
    }

    @Test
    public void manageHubs() {
        MainActivity main = loginAs("admin");
        waitFor("tiles", () -> withText(screen(main), "工单管理") != null);
        tap(screen(main), "工单管理");
        ModuleActivity gongdan = follow(ModuleActivity.class);
        assertEquals("工单管理", text(gongdan, R.id.topBar));
        // The hub screen is itself a module, with its own tiles column read by tiles.
        assertEquals(List.of("行程轨迹", "工单权限", "系统日志"), tiles(gongdan));
        tap(screen(gongdan), "系统日志");
        assertEquals("manage_logs", nextStarted(ModuleActivity.class).getStringExtra("key"));

        click(main, R.id.sysEvvalia);
        waitFor("tiles", () -> withText(screen(main), "速联管理") != null);
        tap(screen(main), "速联管理");
        ModuleActivity evvalia = follow(ModuleActivity.class);
        // The hub's entries come later than the screen, so the test waits for them before reading
        // the tiles.
        waitFor("entries", () -> withText(screen(evvalia), "人事档案") != null);
        assertEquals(List.of("人事档案", "账务", "速联按人开通", "速联权限", "区域", "系统日志"), tiles(evvalia));
        tap(screen(evvalia), "速联权限");
        assertEquals("manage_sl_permissions", nextStarted(ModuleActivity.class).getStringExtra("key"));
    }

    /** Titles of the cards in the modules column, row by row. */
    private static List<String> tiles(android.app.Activity a) {
        return texts(a.findViewById(R.id.modulesCol), R.id.moduleTitle);
    }

    private static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        // A view whose id matches is taken as a TextView and its children are not searched.
        if (root.getId() == id) {
            out.add(((TextView) root).getText().toString());
        } else if (root instanceof ViewGroup) {
            // Children are visited in index order, so the result follows the layout row by row.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return out;
    }
}
