/*
 * Robolectric tests that log in under different roles, drive the customer screens through their
 * views and dialogs, and check the intents started, the toasts shown and the rows left in the
 * backend store. Fixture customers and orders are written straight into that store, and every read
 * or write of it happens inside a block synchronized on the store object. Dialogs are found
 * through Robolectric's global "latest alert dialog" and toasts through its recorded-toast list.
 * Each step therefore assumes that the dialog or toast it waits for is the most recent one. Most
 * checks poll with `waitFor` rather than assert at once, because the screens load their data on
 * their own.
 */
package com.evvalia.oa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The customer list, the customer detail and the evvalia customers. */
public class CustomersTest extends AppTestBase {

    @Test
    public void customerListSearchDialAndCreate() throws Exception {
        // The store role sees the tree here; the technician test below shows that other roles can
        // be refused.
        MainActivity main = loginAs("store");
        ModuleActivity list = openTile(main, "客户");
        assertEquals("客户", text(list, R.id.topBar));
        waitFor("sections", () -> row(list, "▶ 广东省") != null);
        // The tree opens a level at a time: province, city, district, then the people.
        tap(rows(list), "▶ 广东省");
        tap(rows(list), "▶ 广州市");
        tap(rows(list), "▶ 越秀区");
        assertNotNull(row(list, "刘女士"));
        // A customer in another branch of the tree must stay hidden while only this district is
        // open.
        assertNull(row(list, "张先生"));
        // The expected count comes from the store itself, so adding fixture customers in this
        // district does not break the check.
        assertEquals("共 " + inArea("广东省/广州市/越秀区") + " 户", text(list, R.id.listHint));

        // Dial and SMS take the digits of the number.
        View liu = rowView(list, "刘女士");
        liu.findViewById(R.id.btnDial).performClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13500000002", dial.getDataString());
        liu.findViewById(R.id.btnMsg).performClick();
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13500000002", sms.getDataString());

        // A search opens the first match's branch by itself.
        type(list, R.id.searchInput, "科技园");
        waitFor("search", () -> row(list, "何先生") != null);
        assertEquals("共 1 户", text(list, R.id.listHint));
        tap(rows(list), "何先生");
        Intent open = nextStarted(ModuleActivity.class);
        assertEquals("customer_detail", open.getStringExtra("key"));
        // The id is that of the fixture customer the search found, passed to the detail screen as
        // an int extra.
        assertEquals(3, open.getIntExtra("id", 0));

        // New customer: the three fields are required, the area comes from the picker.
        type(list, R.id.searchInput, "");
        tap(screen(list), "新建客户");
        AlertDialog form = latestAlert("新建客户");
        button(form, DialogInterface.BUTTON_POSITIVE);
        waitForToast("请填写姓名、电话、地址");
        // A failed check leaves the dialog open so the user can finish the form.
        assertTrue(form.isShowing());
        field(form, "姓名").setText("列表新客户");
        field(form, "电话").setText("13512340001");
        field(form, "地址").setText("广州市越秀区东风路 1 号");
        pickArea(form, "广东省", "广州市", "越秀区");
        field(form, "宽带账号").setText("gz09990001");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Checked right after the click, before any wait, so the save is still in flight.
        assertFalse("no second save while the first runs", form.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        waitForToast("客户已入库");
        Intent detail = nextStarted(ModuleActivity.class);
        assertEquals("customer_detail", detail.getStringExtra("key"));
        // The new row is looked up by the id that the detail intent carries, which ties the stored
        // record to the screen that was opened.
        JSONObject saved = stored("customers", detail.getIntExtra("id", 0));
        assertEquals("列表新客户", saved.optString("name"));
        assertEquals("广东省/广州市/越秀区", saved.optString("area"));
        assertEquals("gz09990001", saved.optString("broadband_account"));
    }

    @Test
    public void customerDetailEditOrderMapDevicesSplitters() throws Exception {
        int id = fixture("详情客户", "13512340002", "gz09990002");
        order("详情客户", "13512340002", "gz09990002", "无法上网", "fault");
        MainActivity main = loginAs("admin");
        ModuleActivity detail = openCustomer(main, "详情客户");
        View s = screen(detail);
        assertNotNull(withText(s, "装维记录 1"));
        assertNotNull(withText(s, "广东省/广州市/天河区"));
        assertNotNull(withText(s, "未派装维"));

        // Edit keeps the area, which the picker restores from the record.
        tap(s, "编辑资料");
        AlertDialog edit = latestAlert("编辑资料");
        field(edit, "地址").setText("广州市天河区体育东路 9 号");
        // Spinner 2 is the district level. A selection above 0 means the picker has finished
        // restoring the stored area.
        waitFor("area restored", () -> spinners(edit).get(2).getSelectedItemPosition() > 0);
        // Clears earlier toasts so the wait below can only be met by this save.
        ShadowToast.reset();
        button(edit, DialogInterface.BUTTON_POSITIVE);
        waitForToast("已保存");
        waitFor("reloaded", () -> withText(screen(detail), "广州市天河区体育东路 9 号") != null);
        // The address changed but the area must stay what it was, since the edit touched only the
        // address field.
        assertEquals("广东省/广州市/天河区", stored("customers", id).optString("area"));

        // From this customer: the new-order form opens filled in.
        tap(s, "从此报单");
        ModuleActivity create = follow(ModuleActivity.class);
        assertEquals("order_create", create.getIntent().getStringExtra("key"));
        assertEquals("详情客户", text(create, R.id.inputName));
        assertEquals("gz09990002", text(create, R.id.inputAccount));

        // The point picked on the map is saved.
        tap(s, "标注坐标");
        Intent pick = nextStarted(MapPickActivity.class);
        // Feeds the started pick intent a result as if the map screen returned. The detail then
        // shows the values with six decimals.
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("lat", 23.1401).putExtra("lng", 113.3301));
        waitForToast("坐标已保存");
        waitFor("coordinates", () -> withText(screen(detail), "23.140100, 113.330100") != null);
        assertEquals(113.3301, stored("customers", id).optDouble("loc_lng"), 1e-9);

        // Devices: the name is required; add, edit, delete.
        AlertDialog devices = openList(detail, "客户设备", "客户设备（0）");
        // Item 0 of the device list dialog is the add entry, as the add form that follows shows.
        shadowOf(devices).clickOnItem(0);
        AlertDialog add = latestAlert("添加设备");
        button(add, DialogInterface.BUTTON_POSITIVE);
        waitForToast("请填写设备名称");
        // The failed save closed the list, so it is reopened before the next try.
        shadowOf(openList(detail, "客户设备", "客户设备（0）")).clickOnItem(0);
        add = latestAlert("添加设备");
        field(add, "设备名称").setText("光猫");
        field(add, "SN / 串号").setText("SN-001");
        // Clears the "saved" toast from the profile edit, so this wait only matches the device
        // save.
        ShadowToast.reset();
        button(add, DialogInterface.BUTTON_POSITIVE);
        waitForToast("已保存");
        devices = openList(detail, "客户设备", "客户设备（1）");
        assertEquals("光猫 · SN-001", shadowOf(devices).getItems()[0].toString());
        shadowOf(devices).clickOnItem(0);
        // Tapping a device opens a dialog titled with its name. Its positive button leads to the
        // edit form and its neutral button to delete.
        button(latestAlert("光猫"), DialogInterface.BUTTON_POSITIVE);
        AlertDialog change = latestAlert("编辑设备");
        field(change, "SN / 串号").setText("SN-002");
        button(change, DialogInterface.BUTTON_POSITIVE);
        waitFor("device edited", () -> "SN-002".equals(device(id).optString("sn")));
        // The list may still show the old serial after the store has changed, so it is reopened
        // until the new text appears. Stale dialogs are dismissed so they don't pile up.
        waitFor("edited device listed", () -> {
            AlertDialog l = openList(detail, "客户设备", "客户设备（1）");
            boolean listed = "光猫 · SN-002".equals(shadowOf(l).getItems()[0].toString());
            if (!listed) l.dismiss();
            return listed;
        });
        // The dialog left open by the successful poll above is the one whose first item is tapped.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        button(latestAlert("光猫"), DialogInterface.BUTTON_NEUTRAL);
        waitForToast("已删除");
        openList(detail, "客户设备", "客户设备（0）");

        // Splitter box: bind one found by search, a second bind of it is refused, then unbind.
        bindBox(detail);
        waitForToast("已绑定");
        AlertDialog boxes = openList(detail, "绑定分光箱", "分光箱（1）");
        // Only the prefix is checked, since the list item holds more than the box number.
        assertTrue(shadowOf(boxes).getItems()[0].toString().startsWith("GZTH-FG-002"));
        bindBox(detail);
        // A second bind of the same box is refused, and the refusal shows in the tip view rather
        // than as a toast.
        waitForText(detail, R.id.detailTip, "已绑定该分光箱");
        shadowOf(openList(detail, "绑定分光箱", "分光箱（1）")).clickOnItem(0);
        button(latestAlert("GZTH-FG-002"), DialogInterface.BUTTON_NEUTRAL);
        button(latestAlert("解绑分光箱"), DialogInterface.BUTTON_POSITIVE);
        waitForToast("已解绑");
        openList(detail, "绑定分光箱", "分光箱（0）");
        // Bound just before leaving: the reply finds the page gone.
        bindBox(detail);
        // Leaving straight after the bind means its reply arrives after the page is gone. `settle`
        // then lets that reply run.
        leave(detail);
        settle();
    }

    /** An order belongs to the customer with its account, else to the one with its number; staff see their own. */
    @Test
    public void orderHistoryFollowsAccountThenPhone() throws Exception {
        // Both fixtures share one number but have different accounts, so only the account can tell
        // their orders apart.
        fixture("同号客户甲", "13512340003", "gz09990003");
        fixture("同号客户乙", "13512340003", "gz09990004");
        order("同号客户甲", "13512340003", "gz09990003", "甲的报修", "fault");
        order("同号客户乙", "13512340003", "gz09990004", "乙的报修", "fault");
        // The two orders with no account can only be matched by number.
        order("同号客户", "13512340003", "", "无账号的报修", "install");
        JSONObject own = order("同号客户", "13512340003", "", "业务员的报单", "install");
        // The creator is changed under the store lock, as with every other access to the store
        // here.
        synchronized (backend.store()) {
            own.put("creator_id", 8);
        }

        ModuleActivity a = openCustomer(loginAs("admin"), "同号客户甲");
        // Three records: one by this customer's own account plus the two account-less orders
        // matched by number. The other customer's order is excluded because its account differs.
        assertNotNull(withText(screen(a), "装维记录 3"));
        assertNotNull(withText(screen(a), "甲的报修"));
        assertNull(withText(screen(a), "乙的报修"));
        assertNotNull(withText(screen(a), "无账号的报修"));

        // A salesperson's history holds only the orders they may open (after logging out).
        com.evvalia.oa.net.ApiClient.saveToken("");
        ModuleActivity b = openCustomer(loginAs("sales"), "同号客户乙");
        // The salesperson sees one record: the order marked with creator 8 above, out of the four
        // orders sharing the number.
        assertNotNull(withText(screen(b), "装维记录 1"));
        assertNotNull(withText(screen(b), "业务员的报单"));
    }

    /** Customers are for the order-taking and office roles; a technician is refused. */
    @Test
    public void customersRefusedToTechnicians() {
        MainActivity main = loginAs("tech");
        ModuleActivity.open(main, "customers", "客户");
        ModuleActivity list = follow(ModuleActivity.class);
        // The refusal is checked in both the list hint and a toast.
        waitForText(list, R.id.listHint, "无权查看客户资料");
        waitForToast("无权查看客户资料");
    }

    @Test
    public void evvaliaCustomersCreateViewEdit() throws Exception {
        MainActivity main = loginAs("sl_sales");
        ModuleActivity list = openTile(main, "客户");
        waitFor("rows", () -> row(list, "恒信物业") != null);
        tap(screen(list), "新建客户");
        ModuleActivity create = follow(ModuleActivity.class);
        // The evvalia role opens its own detail screen for creating, not the form dialog on the
        // list.
        assertEquals("sl_customer_detail", create.getIntent().getStringExtra("key"));

        // The form opens by itself; the name is required.
        AlertDialog form = latestAlert("新建客户");
        // The empty form is refused. The "保存新建" action on the screen reopens it.
        button(form, DialogInterface.BUTTON_POSITIVE);
        waitForToast("请填写名称");
        tap(screen(create), "保存新建");
        form = latestAlert("新建客户");
        shadowOf(form).clickOnItem(1);
        field(form, "名称").setText("速联新客户");
        field(form, "电话").setText("13612340001");
        field(form, "地址").setText("广州市海珠区新港中路 5 号");
        button(form, DialogInterface.BUTTON_POSITIVE);
        waitForToast("已保存");
        waitFor("saved customer", () -> withText(screen(create), "速联新客户") != null);
        assertNotNull(withText(screen(create), "单位"));

        // Edit: the same record changes, no second one appears.
        ShadowToast.reset();
        tap(screen(create), "编辑");
        AlertDialog edit = latestAlert("编辑客户");
        field(edit, "备注").setText("月结");
        button(edit, DialogInterface.BUTTON_POSITIVE);
        waitForToast("已保存");
        waitFor("remark", () -> withText(screen(create), "月结") != null);
        // Counts rows with the new name exactly. One row proves the edit updated the record in
        // place instead of inserting a second one.
        int found = 0;
        synchronized (backend.store()) {
            for (JSONObject c : backend.store().table("sl_customers")) {
                if ("速联新客户".equals(c.optString("name"))) found++;
            }
        }
        assertEquals(1, found);

        // View from the list; another creator's customer is read-only for a salesperson.
        type(list, R.id.searchInput, "恒信");
        // Both conditions are needed: the new customer's row disappearing shows the filter has
        // applied, not just that the searched row exists.
        waitFor("search", () -> row(list, "速联新客户") == null && row(list, "恒信物业") != null);
        tap(rows(list), "恒信物业");
        ModuleActivity other = follow(ModuleActivity.class);
        waitFor("loaded", () -> withText(screen(other), "020-38000001") != null);
        tap(screen(other), "编辑");
        // Saving unchanged is enough to hit the permission check for a customer created by someone
        // else.
        button(latestAlert("编辑客户"), DialogInterface.BUTTON_POSITIVE);
        waitForText(other, R.id.detailTip, "无权修改该客户");

        // Left right after a save, or before the customer came: the replies, held until the
        // stand-in gets its records back, find the page gone.
        tap(screen(create), "编辑");
        AlertDialog late = latestAlert("编辑客户");
        field(late, "备注").setText("季结");
        // The save and both exits all happen while this test holds the store's monitor.
        synchronized (backend.store()) {
            button(late, DialogInterface.BUTTON_POSITIVE);
            leave(create);
            tap(rows(list), "恒信物业");
            leave(follow(ModuleActivity.class));
        }
        settle();
    }

    // ---- helpers ----

    static ModuleActivity openTile(MainActivity main, String title) {
        // The tile column fills asynchronously, so it is polled before tapping.
        waitFor("tile " + title, () -> withText(main.findViewById(R.id.modulesCol), title) != null);
        tap(main.findViewById(R.id.modulesCol), title);
        return follow(ModuleActivity.class);
    }

    /** From the workbench's customer tile, through a search, to the customer's detail. */
    private static ModuleActivity openCustomer(MainActivity main, String name) {
        ModuleActivity list = openTile(main, "客户");
        type(list, R.id.searchInput, name);
        waitFor("match " + name, () -> row(list, name) != null);
        tap(rows(list), name);
        ModuleActivity detail = follow(ModuleActivity.class);
        // An empty tip is taken as the sign that the detail has finished loading without an error.
        waitFor("detail", () -> withText(screen(detail), name) != null && text(detail, R.id.detailTip).isEmpty());
        return detail;
    }

    /** The list laid out tall enough to bind every row. */
    static View rows(Activity a) {
        // Idles the main looper first so pending adapter updates land before the forced layout.
        RecyclerView rv = a.findViewById(R.id.recycler);
        shadowOf(Looper.getMainLooper()).idle();
        // An exact 1080×6000 size gives the RecyclerView room to bind all rows at once, so text
        // searches see rows that would otherwise be off screen.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 6000);
        return rv;
    }

    static TextView row(Activity a, String text) {
        return withText(rows(a), text);
    }

    private static View rowView(Activity a, String text) {
        View v = row(a, text);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    static AlertDialog latestAlert(String title) {
        waitFor("dialog " + title, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Requiring an open dialog with a matching title skips older or already dismissed
            // dialogs that are still the latest one recorded.
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void button(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idles the main looper so work posted by the click runs before the caller's next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static EditText field(AlertDialog d, String hint) {
        // The field is found by its hint text and must be an `EditText`; a plain label with the
        // same text would fail the cast.
        TextView v = withText(d.getWindow().getDecorView(), hint);
        assertNotNull("field " + hint, v);
        return (EditText) v;
    }

    private static List<Spinner> spinners(AlertDialog d) {
        List<Spinner> out = new ArrayList<>();
        // Depth-first collection keeps the spinners in layout order, which `pickArea` relies on
        // for province, city, district.
        collect(d.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<Spinner> out) {
        if (v instanceof Spinner) out.add((Spinner) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Picks the area level by level as a finger would, each level waiting for the one above to fill it. */
    private static void pickArea(AlertDialog d, String... names) {
        List<Spinner> sp = spinners(d);
        // Exactly three spinners are expected, one per area level.
        assertEquals(3, sp.size());
        for (int i = 0; i < names.length; i++) {
            Spinner s = sp.get(i);
            String name = names[i];
            // Waits until the name appears above position 0. Each level fills only after the level
            // above is chosen, so selecting too early would find -1.
            waitFor("area " + name, () -> indexOf(s, name) > 0);
            // Idling after each selection lets the next spinner's items be loaded before the loop
            // moves on.
            s.setSelection(indexOf(s, name));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static int indexOf(Spinner s, String name) {
        for (int i = 0; i < s.getCount(); i++) {
            // Items are compared by their string form, so any adapter item whose `toString` is the
            // name matches.
            if (name.equals(String.valueOf(s.getItemAtPosition(i)))) return i;
        }
        return -1;
    }

    /** Taps an action button until its dialog shows the expected title (the list behind it loads on its own). */
    private static AlertDialog openList(Activity a, String button, String title) {
        waitFor(title, () -> {
            tap(screen(a), button);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // The count in the title shows the list has reloaded. For example, after a device is
            // added, "（0）" may still show until the reload brings "（1）".
            if (title.equals(String.valueOf(shadowOf(d).getTitle()))) return true;
            d.dismiss();
            return false;
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void bindBox(Activity detail) {
        // The current latest dialog is remembered so the wait below can tell when a new one has
        // opened.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(screen(detail), "绑定分光箱");
        AlertDialog boxes = latestAlertAfter(before);
        // The last item of the box list opens the search dialog that follows.
        shadowOf(boxes).clickOnItem(shadowOf(boxes).getItems().length - 1);
        AlertDialog search = latestAlert("搜索分光箱");
        field(search, "箱号关键词").setText("GZTH-FG-002");
        button(search, DialogInterface.BUTTON_POSITIVE);
        AlertDialog pick = latestAlert("选择分光箱");
        shadowOf(pick).clickOnItem(0);
    }

    private static AlertDialog latestAlertAfter(AlertDialog before) {
        waitFor("a new dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Counts customers whose area string matches exactly. The sub-area string "广东省/广州市" alone
     * would not count a row stored with a district.
     */
    static int inArea(String area) {
        int n = 0;
        synchronized (backend.store()) {
            for (JSONObject c : backend.store().table("customers")) {
                if (area.equals(c.optString("area"))) n++;
            }
        }
        return n;
    }

    static JSONObject stored(String table, int id) throws Exception {
        synchronized (backend.store()) {
            // Re-parses the row from its text, so the caller gets a separate object that can be
            // read after the lock is released.
            return new JSONObject(backend.store().find(table, id).toString());
        }
    }

    private static JSONObject device(int customerId) {
        synchronized (backend.store()) {
            for (JSONObject d : backend.store().table("customer_devices")) {
                if (d.optInt("customer_id") == customerId) return d;
            }
        }
        // With no device, an empty object is returned so `optString("sn")` gives an empty string
        // and the poll above keeps waiting.
        return new JSONObject();
    }

    private static int fixture(String name, String phone, String account) throws Exception {
        synchronized (backend.store()) {
            return backend.store().insert("customers", new JSONObject().put("name", name).put("phone", phone)
                    .put("address", "广州市天河区体育西路 9 号").put("area", "广东省/广州市/天河区")
                    .put("broadband_account", account)).optInt("id");
        }
    }

    private static JSONObject order(String name, String phone, String account, String fault, String kind) throws Exception {
        synchronized (backend.store()) {
            // Every order starts pending with creator 6 and no technician. Tests change the
            // creator afterwards when they need to.
            JSONObject o = backend.store().insert("orders", new JSONObject().put("order_kind", kind)
                    .put("title", fault).put("status", "pending").put("customer_name", name)
                    .put("customer_phone", phone).put("broadband_account", account).put("fault_desc", fault)
                    .put("address", "广州市天河区体育西路 9 号").put("area", "广东省/广州市/天河区")
                    .put("creator_id", 6).put("tech_id", 0));
            // The number is built from the new id padded to four digits: id 7 gives "GD20990007".
            // Ids of five or more digits are not cut, so 12345 gives "GD209912345".
            o.put("order_no", "GD2099" + String.format("%04d", o.optInt("id")));
            return o;
        }
    }
}
