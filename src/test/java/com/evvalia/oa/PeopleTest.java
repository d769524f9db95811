/*
 * Robolectric UI tests that drive the app's people features end to end against the in-process
 * backend held by AppTestBase: the contacts book, self-registration and approval, account
 * management in the user tree, and HR employee files. Tests log in as seeded roles, tap from
 * MainActivity into ModuleActivity screens, fill dialogs, and then wait on list hints, toasts or
 * detail-card fields. Some tests reach into backend.store() under its lock to seed accounts, drop
 * a session or change a record in the middle of a flow. The private helpers at the end find list
 * rows by scrolling the RecyclerView, read label/value pairs from the detail card, and press
 * dialog buttons or list entries, idling the main looper so posted work runs before the next
 * check. Several tests close a screen while a request is still pending and then settle, so a late
 * reply has to cope with a finished activity.
 */
package com.evvalia.oa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.oa.net.ApiClient;
import com.evvalia.oa.ui.Nav;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Contacts, user management and the HR files. */
public class PeopleTest extends AppTestBase {

    @Test
    public void contactsTreeSearchCallAndMessage() {
        // The technician session also issues a location-permission request, which nextIntent skips
        // when it reads started activities.
        MainActivity main = loginAs("tech");
        waitFor("tiles", () -> withText(screen(main), "通讯录") != null);
        tap(screen(main), "通讯录");
        ModuleActivity book = follow(ModuleActivity.class);
        waitRow(book, "周店长");
        assertNotNull(row(book, "装维"));
        assertNull("the caller is left out", row(book, "孙师傅"));
        assertNull("reports stay folded under their lead", row(book, "吴文员"));
        // Tapping the tag of the lead's row unfolds the reports under it. The hidden report then
        // appears, with a subtitle that joins role and store with " · ".
        row(book, "周店长").findViewById(R.id.rowTag).performClick();
        assertEquals("文员 · 天河营业厅", text(row(book, "吴文员"), R.id.rowSub));

        // A search flattens the tree. One match gives the count hint "共 1 人", and the lead's row,
        // which does not match, drops out.
        type(book, R.id.searchInput, "吴");
        waitForText(book, R.id.listHint, "共 1 人");
        assertNull(row(book, "周店长"));
        row(book, "吴文员").findViewById(R.id.btnDial).performClick();
        Intent dial = nextIntent();
        // ACTION_DIAL only opens the dialer with the number filled in. The data URI is "tel:"
        // followed by the phone number stored for the person.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000007", dial.getData().toString());

        // Message goes to the direct conversation with that person, not to a conversation numbered like the user.
        row(book, "吴文员").findViewById(R.id.btnMsg).performClick();
        Intent room = nextIntent();
        assertEquals("chat_room", room.getStringExtra("key"));
        assertEquals("吴文员", room.getStringExtra("title"));
        // Defaults to 0 when the extra is missing, in which case the store lookup below finds no
        // conversation.
        int cid = room.getIntExtra("id", 0);
        // Holds the store's lock, as every direct store access in these tests does, so the read
        // does not interleave with the backend's own changes.
        synchronized (backend.store()) {
            JSONObject c = backend.store().find("conversations", cid);
            assertEquals("direct", c.optString("type"));
            JSONArray members = c.optJSONArray("member_ids");
            assertEquals(2, members.length());
            // The conversation's two member ids, compared as sets so that their order in the array
            // does not matter.
            assertEquals(Set.of(5, 7), Set.of(members.optInt(0), members.optInt(1)));
        }
        row(book, "吴文员").performClick();
        // Tapping the row itself opens a dialog. Its positive button must open the same
        // conversation id again rather than a new one.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(cid, nextIntent().getIntExtra("id", 0));

        // A search typed just before leaving does not run on the page that is gone.
        type(book, R.id.searchInput, "周");
        leave(book);
        // Idles the main looper for 400 ms after leaving, so any delayed search posted by the
        // typing gets its chance to run after the page is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // A search sent just before leaving fails, the session having ended, and finds the page gone.
        tap(screen(main), "通讯录");
        ModuleActivity again = follow(ModuleActivity.class);
        waitRow(again, "周店长");
        synchronized (backend.store()) {
            // Dropping the current token from the backend's sessions makes the next request from
            // this client fail.
            backend.store().sessions.remove(ApiClient.token());
        }
        type(again, R.id.searchInput, "周");
        // 350 ms lets the search go out before the page is left. Its failure reply therefore
        // arrives only after the page has closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        leave(again);
        // Drains the remaining work. The test passes as long as nothing throws while the late
        // reply is handled.
        settle();
    }

    @Test
    public void registeredAccountWaitsForApprovalThenLogsIn() {
        // The registration form is reached from the login screen, with no session.
        LoginActivity form = start(LoginActivity.class);
        click(form, R.id.btnRegister);
        Dialog reg = latestDialog();
        View f = reg.getWindow().getDecorView();
        withText(f, "用户名").setText("pp_reg");
        withText(f, "密码（至少6位）").setText("123456");
        withText(f, "手机号").setText("13611110001");
        press(reg, DialogInterface.BUTTON_POSITIVE);
        waitForText(form, R.id.tip, "已提交，请等待审核");
        // Logging in before approval is refused, and the reason is shown in the login tip.
        login(form, "pp_reg", "123456");
        waitForText(form, R.id.tip, "账号待审核，请等待管理员审核通过");

        // A new admin session in a separate MainActivity reviews the pending registration.
        MainActivity main = loginAs("admin");
        waitForText(main, R.id.topBar, "工单工作台");
        click(main, R.id.nav_me);
        waitFor("Me page", () -> withText(screen(main), "人员审核") != null);
        tap(screen(main), "人员审核");
        ModuleActivity pending = follow(ModuleActivity.class);
        assertEquals("人员审核", text(pending, R.id.topBar));
        waitRow(pending, "pp_reg").performClick();
        ModuleActivity detail = follow(ModuleActivity.class);
        waitForText(detail, R.id.btnPrimary, "审核通过");
        // Before approval the account status reads "待审核" and the primary button offers approval.
        // After approval the primary button turns into "停用账号".
        assertEquals("待审核", field(detail, "账号状态"));
        assertEquals("13611110001", field(detail, "手机号"));
        click(detail, R.id.btnPrimary);
        waitForToast("已通过");
        waitForText(detail, R.id.btnPrimary, "停用账号");
        assertEquals("正常", field(detail, "账号状态"));

        // After approval the same credentials reach the workbench.
        LoginActivity again = logout(main);
        login(again, "pp_reg", "123456");
        waitForText(follow(MainActivity.class), R.id.topBar, "工单工作台");
    }

    @Test
    public void userTreeEditDisableEnableAndPasswordReset() throws Exception {
        // Seeds an active clerk-side account. The helper gives it the password "123456", which the
        // last login attempt proves is replaced by the reset.
        account("pp_tree", "李四", "active", "gongdan", "salesperson");
        MainActivity main = loginAs("admin");
        waitFor("tiles", () -> withText(screen(main), "工单人员") != null);
        tap(screen(main), "工单人员");
        ModuleActivity tree = follow(ModuleActivity.class);
        waitRow(tree, "王管理");
        tap(screen(tree), "待审核");
        // Tapping the "待审核" shortcut starts a users_pending module screen. nextStarted reads that
        // start.
        assertEquals("users_pending", nextStarted(ModuleActivity.class).getStringExtra("key"));
        type(tree, R.id.searchInput, "李四");
        waitRow(tree, "李四").performClick();
        ModuleActivity detail = follow(ModuleActivity.class);
        waitForText(detail, R.id.btnPrimary, "停用账号");
        assertEquals("业务员", field(detail, "岗位"));

        click(detail, R.id.btnSecondary);
        choose("编辑资料");
        Dialog edit = latestDialog();
        View form = edit.getWindow().getDecorView();
        withText(form, "姓名/昵称").setText("李四新");
        withText(form, "手机号").setText("13611110002");
        // The role line opens a list dialog, and choose picks the new role from it.
        withText(form, "岗位：业务员").performClick();
        choose("装维");
        // The edit dialog is an android.app AlertDialog, so pressApp clicks it and idles the
        // looper.
        pressApp(edit, DialogInterface.BUTTON_POSITIVE);
        waitForToast("已保存");
        // The detail card reloads after the save, so the name is polled, not asserted at once.
        waitFor("saved name", () -> "李四新".equals(field(detail, "姓名")));
        assertEquals("装维", field(detail, "岗位"));
        assertEquals("13611110002", field(detail, "手机号"));

        click(detail, R.id.btnPrimary);
        // Disabling asks for confirmation first. Enabling, further down, takes effect on a single
        // tap.
        pressApp(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitForToast("已停用");
        waitForText(detail, R.id.btnPrimary, "启用账号");
        assertEquals("已停用", field(detail, "账号状态"));
        click(detail, R.id.btnPrimary);
        waitForToast("已启用");
        waitForText(detail, R.id.btnPrimary, "停用账号");

        click(detail, R.id.btnSecondary);
        choose("重置密码");
        Dialog pw = latestDialog();
        // The padded value is refused as shorter than 6. The surrounding spaces are evidently not
        // counted: 5 characters remain after trimming.
        withText(pw.getWindow().getDecorView(), "新密码（至少6位）").setText(" 12345 ");
        pressApp(pw, DialogInterface.BUTTON_POSITIVE);
        waitForToast("新密码至少 6 位");
        // The rejected dialog does not stay open, so the menu is opened again for the valid
        // password.
        click(detail, R.id.btnSecondary);
        choose("重置密码");
        pw = latestDialog();
        withText(pw.getWindow().getDecorView(), "新密码（至少6位）").setText("654321");
        pressApp(pw, DialogInterface.BUTTON_POSITIVE);
        waitForToast("密码已重置");

        LoginActivity form2 = logout(main);
        login(form2, "pp_tree", "123456");
        // The old password now fails with the generic credentials message.
        waitForText(form2, R.id.tip, "账号或密码错误");
        login(form2, "pp_tree", "654321");
        waitForText(follow(MainActivity.class), R.id.topBar, "工单工作台");
    }

    /** A disabled account leaves the tree; 已停用 lists it, and 启用账号 brings it back. */
    @Test
    public void disabledAccountFoundAgainAndEnabled() throws Exception {
        account("pp_dis", "郑八", "active", "gongdan", "clerk");
        MainActivity main = loginAs("admin");
        // Nav.openMenu opens the "users" module directly, without tapping a tile.
        Nav.openMenu(main, "users", "工单人员");
        ModuleActivity tree = follow(ModuleActivity.class);
        // Closes the detail screen so the tree is on top again for the search.
        disable(tree, "郑八").finish();
        type(tree, R.id.searchInput, "郑八");
        // A disabled account leaves the tree, so the name search finds nothing.
        waitForText(tree, R.id.listHint, "暂无数据");

        tap(screen(tree), "已停用");
        ModuleActivity disabled = follow(ModuleActivity.class);
        waitRow(disabled, "郑八");
        // The "已停用" list holds only disabled accounts, so an active admin is absent.
        assertNull("only disabled accounts", row(disabled, "王管理"));
        row(disabled, "郑八").performClick();
        ModuleActivity again = follow(ModuleActivity.class);
        waitForText(again, R.id.btnPrimary, "启用账号");
        click(again, R.id.btnPrimary);
        waitForToast("已启用");
        // The tree activity is still alive underneath, and after enabling, a fresh search finds
        // the account again.
        type(tree, R.id.searchInput, "郑八");
        waitRow(tree, "郑八");

        LoginActivity form = logout(main);
        login(form, "pp_dis", "123456");
        waitForText(follow(MainActivity.class), R.id.topBar, "工单工作台");
    }

    @Test
    public void evvaliaAccountDepartmentAndDailyWage() throws Exception {
        // A pending account whose home system is evvalia, to be reviewed by the evvalia admin.
        account("pp_sl", "赵六", "pending", "evvalia", "salesperson");
        MainActivity main = loginAs("sl_admin");
        waitForText(main, R.id.topBar, "速联工作台");
        // For this admin the pending-review entry sits in the metrics row, not among the module
        // tiles.
        waitFor("metrics", () -> withText(main.findViewById(R.id.metricsRow), "人员审核") != null);
        tap(main.findViewById(R.id.metricsRow), "人员审核");
        ModuleActivity pending = follow(ModuleActivity.class);
        waitRow(pending, "赵六");
        // The review list is scoped to the admin's own system, so a gongdan registration seeded by
        // the backend is absent.
        assertNull("gongdan registrations are not an Evvalia admin's", row(pending, "新同事"));
        row(pending, "赵六").performClick();
        ModuleActivity detail = follow(ModuleActivity.class);
        // While the account is pending, the secondary button rejects it. After approval it becomes
        // the "更多" menu.
        waitForText(detail, R.id.btnSecondary, "拒绝");
        assertEquals("未设", field(detail, "恒达部门"));
        click(detail, R.id.btnPrimary);
        waitForToast("已通过");
        waitForText(detail, R.id.btnSecondary, "更多");
        // A newly approved account starts with a daily wage of 0, shown as "¥0".
        assertEquals("¥0", field(detail, "日薪"));

        click(detail, R.id.btnSecondary);
        choose("改日薪");
        Dialog wage = latestDialog();
        ((TextView) withText(wage.getWindow().getDecorView(), "日薪")).setText("2.3.0");
        pressApp(wage, DialogInterface.BUTTON_POSITIVE);
        waitForToast("请填写数字");
        click(detail, R.id.btnSecondary);
        choose("改日薪");
        wage = latestDialog();
        ((TextView) withText(wage.getWindow().getDecorView(), "日薪")).setText("230");
        pressApp(wage, DialogInterface.BUTTON_POSITIVE);
        waitForToast("日薪已保存");
        waitFor("new wage", () -> "¥230".equals(field(detail, "日薪")));

        click(detail, R.id.btnSecondary);
        choose("编辑资料");
        Dialog edit = latestDialog();
        withText(edit.getWindow().getDecorView(), "部门：现场").performClick();
        choose("内勤");
        pressApp(edit, DialogInterface.BUTTON_POSITIVE);
        waitFor("department", () -> "内勤".equals(field(detail, "恒达部门")));
        // Changing the department leaves the wage saved earlier untouched.
        assertEquals("¥230", field(detail, "日薪"));

        // The wage's reply comes after the page is closed.
        click(detail, R.id.btnSecondary);
        // The positive button is clicked without idling, so the wage request is still pending when
        // the page is left and settled.
        choose("改日薪");
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        leave(detail);
        settle();
    }

    @Test
    public void hrFilesCreateViewEdit() throws Exception {
        MainActivity main = loginAs("sl_admin");
        waitForText(main, R.id.topBar, "速联工作台");
        // The evvalia admin reaches HR files from the modules column.
        waitFor("tiles", () -> withText(main.findViewById(R.id.modulesCol), "人事档案") != null);
        tap(main.findViewById(R.id.modulesCol), "人事档案");
        ModuleActivity list = follow(ModuleActivity.class);
        waitRow(list, "黄业务").performClick();
        ModuleActivity seen = follow(ModuleActivity.class);
        waitFor("file", () -> field(seen, "社保") != null);
        assertEquals("sl_sales", field(seen, "关联账号"));
        // The insurance summary joins enabled state, amount, daily percentage and maximum days
        // with " · ".
        assertEquals("已开通 · ¥600 · 每天10% · 最多10天", field(seen, "社保"));

        // "新建员工" opens a blank file screen and shows its form at once.
        tap(screen(list), "新建员工");
        ModuleActivity file = follow(ModuleActivity.class);
        Dialog form = latestDialog();
        pressApp(form, DialogInterface.BUTTON_POSITIVE);
        // An empty name is refused. The form closes, and "保存新建" on the file screen reopens it.
        waitForToast("请填写姓名");
        tap(screen(file), "保存新建");
        form = latestDialog();
        View v = form.getWindow().getDecorView();
        withText(v, "姓名").setText("钱八");
        ((TextView) withText(v, "日薪")).setText("210");
        // Clicking toggles the insurance switch on, so the amount below is saved with it.
        withText(v, "开通社保").performClick();
        ((TextView) withText(v, "社保金额")).setText("500");
        pressApp(form, DialogInterface.BUTTON_POSITIVE);
        waitForToast("已保存");
        waitFor("saved file", () -> "钱八".equals(field(file, "姓名")));
        assertEquals("未关联", field(file, "关联账号"));
        assertEquals("¥210", field(file, "日薪"));
        assertEquals("已开通 · ¥500 · 每天10% · 最多10天", field(file, "社保"));
        // A new file is linked to no account and starts in service.
        assertEquals("在职", field(file, "在职状态"));

        tap(screen(file), "编辑档案");
        form = latestDialog();
        v = form.getWindow().getDecorView();
        ((TextView) withText(v, "月薪")).setText("3000");
        // Clicking the status line toggles it from in service to "停用".
        withText(v, "状态：在职（点此切换）").performClick();
        pressApp(form, DialogInterface.BUTTON_POSITIVE);
        waitFor("edited file", () -> "停用".equals(field(file, "在职状态")));
        assertEquals("¥3000", field(file, "月薪"));

        tap(screen(file), "编辑社保");
        form = latestDialog();
        v = form.getWindow().getDecorView();
        withText(v, "开通社保").performClick();
        ((TextView) withText(v, "最多补贴天数（0=跟公司默认）")).setText("20");
        pressApp(form, DialogInterface.BUTTON_POSITIVE);
        waitFor("insurance off", () -> "未缴社保".equals(field(file, "社保")));
        // Saving insurance leaves the wage and the status set by earlier edits untouched.
        assertEquals("¥210", field(file, "日薪"));
        assertEquals("停用", field(file, "在职状态"));
        tap(screen(file), "编辑社保");
        form = latestDialog();
        withText(form.getWindow().getDecorView(), "开通社保").performClick();
        pressApp(form, DialogInterface.BUTTON_POSITIVE);
        waitFor("insurance on", () -> "已开通 · ¥500 · 每天10% · 最多20天".equals(field(file, "社保")));

        tap(screen(file), "改日薪");
        form = latestDialog();
        ((TextView) withText(form.getWindow().getDecorView(), "日薪")).setText("250");
        synchronized (backend.store()) {
            // Marks the employee as left in the store while the wage dialog is open, so the wage
            // save runs against a departed record.
            backend.store().findBy("employees", "name", "钱八").put("status", "left");
        }
        pressApp(form, DialogInterface.BUTTON_POSITIVE);
        waitForToast("日薪已保存");
        waitFor("new wage", () -> "¥250".equals(field(file, "日薪")));
        // A departed employee whose name alone is edited stays departed.
        tap(screen(file), "编辑档案");
        form = latestDialog();
        withText(form.getWindow().getDecorView(), "姓名").setText("钱八一");
        pressApp(form, DialogInterface.BUTTON_POSITIVE);
        waitFor("renamed", () -> "钱八一".equals(field(file, "姓名")));
        // Renaming alone keeps the departed status rather than writing back an in-service one.
        assertEquals("离职", field(file, "在职状态"));

        // Each save's reply may come after the page is closed.
        for (String button : new String[]{"改日薪", "编辑档案", "编辑社保"}) {
            // The list screen is still alive, and each round opens a seeded file anew.
            waitRow(list, "黄业务").performClick();
            ModuleActivity late = follow(ModuleActivity.class);
            waitFor("file", () -> field(late, "社保") != null);
            tap(screen(late), button);
            ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The positive button was clicked without idling, so each save's reply arrives after
            // the page is left.
            leave(late);
            settle();
        }
    }

    @Test
    public void accountRules_adminOnlyNotSelfAndRefusedLogins() throws Exception {
        account("pp_rej", "孙七", "pending", "gongdan", "clerk");
        account("pp_off", "周九", "active", "gongdan", "clerk");
        // A manager may open the users module but is refused, with both the list hint and a toast.
        MainActivity manager = loginAs("manager");
        Nav.openMenu(manager, "users", "工单人员");
        ModuleActivity refused = follow(ModuleActivity.class);
        waitForText(refused, R.id.listHint, "仅管理员可管理账号");
        waitForToast("仅管理员可管理账号");

        // Switches to the admin through the login form, reusing the seeded password.
        login(logout(manager), "admin", "123456");
        MainActivity main = follow(MainActivity.class);
        Nav.openMenu(main, "users", "工单人员");
        ModuleActivity tree = follow(ModuleActivity.class);
        // Opens the admin's own account.
        waitRow(tree, "王管理").performClick();
        ModuleActivity self = follow(ModuleActivity.class);
        waitForText(self, R.id.btnPrimary, "停用账号");
        click(self, R.id.btnPrimary);
        pressApp(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Disabling oneself is refused with a tip on the detail screen, and the status stays "正常".
        waitForText(self, R.id.detailTip, "不能停用自己的账号");
        assertEquals("正常", field(self, "账号状态"));

        disable(tree, "周九");
        type(tree, R.id.searchInput, "周九");
        waitForText(tree, R.id.listHint, "暂无数据");

        Nav.openMenu(main, "users_pending", "人员审核");
        ModuleActivity pending = follow(ModuleActivity.class);
        waitRow(pending, "孙七").performClick();
        ModuleActivity rej = follow(ModuleActivity.class);
        waitForText(rej, R.id.btnSecondary, "拒绝");
        // Rejecting takes effect without a confirmation dialog.
        click(rej, R.id.btnSecondary);
        waitForToast("已拒绝");
        waitFor("rejected", () -> "已拒绝".equals(field(rej, "账号状态")));
        click(rej, R.id.btnPrimary);
        pressApp(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // After rejection the primary button still responds, but the disable/enable request is
        // refused.
        waitForText(rej, R.id.detailTip, "已拒绝的账号不能停用或启用");

        LoginActivity form = logout(main);
        login(form, "pp_rej", "123456");
        // A rejected account and a disabled account each get their own login message.
        waitForText(form, R.id.tip, "账号审核未通过");
        login(form, "pp_off", "123456");
        waitForText(form, R.id.tip, "账号已停用");
    }

    @Test
    public void hrRules_managerMayOnlyChangeWagesSalesMayNotSee() {
        MainActivity sales = loginAs("sl_sales");
        waitForText(sales, R.id.topBar, "速联工作台");
        Nav.openMenu(sales, "sl_hr", "人事档案");
        // A salesperson opening HR files sees only a refusal in the list hint.
        waitForText(follow(ModuleActivity.class), R.id.listHint, "无权查看人事档案");

        login(logout(sales), "sl_manager", "123456");
        MainActivity main = follow(MainActivity.class);
        waitFor("tiles", () -> withText(main.findViewById(R.id.modulesCol), "人事档案") != null);
        tap(main.findViewById(R.id.modulesCol), "人事档案");
        ModuleActivity list = follow(ModuleActivity.class);
        waitRow(list, "马师傅").performClick();
        ModuleActivity file = follow(ModuleActivity.class);
        waitFor("buttons", () -> withText(screen(file), "改日薪") != null);
        // A manager's file screen offers only the wage change. The file and insurance edit buttons
        // are absent.
        assertNull(withText(screen(file), "编辑档案"));
        assertNull(withText(screen(file), "编辑社保"));
        tap(screen(file), "改日薪");
        Dialog wage = latestDialog();
        ((TextView) withText(wage.getWindow().getDecorView(), "日薪")).setText("-5");
        pressApp(wage, DialogInterface.BUTTON_POSITIVE);
        // A negative amount is refused in the detail tip, not in a toast as an unparsable wage is.
        waitForText(file, R.id.detailTip, "金额不能为负");
        tap(screen(file), "改日薪");
        wage = latestDialog();
        ((TextView) withText(wage.getWindow().getDecorView(), "日薪")).setText("270");
        pressApp(wage, DialogInterface.BUTTON_POSITIVE);
        waitFor("new wage", () -> "¥270".equals(field(file, "日薪")));

        tap(screen(list), "新建员工");
        ModuleActivity create = follow(ModuleActivity.class);
        Dialog form = latestDialog();
        withText(form.getWindow().getDecorView(), "姓名").setText("吴十");
        pressApp(form, DialogInterface.BUTTON_POSITIVE);
        // The manager may open the new-employee form, but saving it is refused.
        waitForText(create, R.id.detailTip, "无权编辑档案");
    }

    // ---- helpers ----

    /** An account of that system and status, made for one test. */
    private static void account(String username, String nickname, String status, String system, String role)
            throws Exception {
        // Inserts under the store lock. Every seeded account shares the password "123456" and has
        // an empty phone and store name.
        synchronized (backend.store()) {
            backend.store().insert("users", new JSONObject().put("username", username).put("password", "123456")
                    .put("nickname", nickname).put("phone", "").put("role", role).put("home_system", system)
                    .put("store_name", "").put("status", status));
        }
    }

    /** Fills the password form and presses 登录. */
    private static void login(LoginActivity form, String user, String pass) {
        // Fills both fields before clicking, so the click sends the pair just typed.
        type(form, R.id.inputUser, user);
        type(form, R.id.inputPass, pass);
        click(form, R.id.btnLogin);
    }

    /**
     * Signs out through the "我的" tab and returns the login screen the app opens next.
     */
    private static LoginActivity logout(MainActivity main) {
        click(main, R.id.nav_me);
        waitFor("Me page", () -> withText(screen(main), "退出登录") != null);
        tap(screen(main), "退出登录");
        return follow(LoginActivity.class);
    }

    /** The next activity the app starts (dialer, a module ...), past the location-permission request a technician's session makes meanwhile. */
    private static Intent nextIntent() {
        // Loops because the next started activity may be a permission request. Each pass consumes
        // one start, and the loop returns the first one whose action differs.
        while (true) {
            waitFor("an activity started",
                    () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) return i;
        }
    }

    /** The list row showing that text, brought into view as a scroll would; null when there is none. */
    private static View row(Activity a, String text) {
        RecyclerView rv = a.findViewById(R.id.recycler);
        // The adapter is checked on every pass. With no adapter, or no match among its items, the
        // method returns null.
        for (int i = 0; rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            // Measures and lays out at the current size after each scroll, so the holder for
            // position i is bound without waiting for a drawn frame.
            rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
            rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            // withText searches the whole row, so a match may come from the subtitle as well as
            // the title. The first matching position wins.
            if (h != null && withText(h.itemView, text) != null) return h.itemView;
        }
        return null;
    }

    /** Opens the account found by name in the user tree and disables it; returns its detail screen. */
    private static ModuleActivity disable(ModuleActivity tree, String name) {
        type(tree, R.id.searchInput, name);
        // Searching first narrows the tree, so the row for the name is in view to be clicked.
        waitRow(tree, name).performClick();
        ModuleActivity detail = follow(ModuleActivity.class);
        waitForText(detail, R.id.btnPrimary, "停用账号");
        click(detail, R.id.btnPrimary);
        pressApp(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Waits until the button offers enabling, which shows the disable request has completed.
        waitForText(detail, R.id.btnPrimary, "启用账号");
        return detail;
    }

    private static View waitRow(Activity a, String text) {
        waitFor("row " + text, () -> row(a, text) != null);
        // Calls row again after the wait, which scrolls to the match once more and returns its
        // view.
        return row(a, text);
    }

    private static String text(View root, int id) {
        // The view under the id must be a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The value under a label of the detail card, or null when the card has no such row. */
    private static String field(Activity a, String label) {
        ViewGroup card = a.findViewById(R.id.detailCard);
        // Only direct children of the card that hold exactly two views count as rows, and the
        // first child is taken as a TextView label. The first matching label wins.
        for (int i = 0; i < card.getChildCount(); i++) {
            View c = card.getChildAt(i);
            if (c instanceof ViewGroup && ((ViewGroup) c).getChildCount() == 2
                    && label.equals(((TextView) ((ViewGroup) c).getChildAt(0)).getText().toString())) {
                return ((TextView) ((ViewGroup) c).getChildAt(1)).getText().toString();
            }
        }
        return null;
    }

    /** Presses a button of the android.app dialogs the detail screens show. */
    private static void pressApp(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        // Idles the main looper so that work posted by the click handler runs before the caller's
        // next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of the latest list dialog. */
    private static void choose(String item) {
        Dialog d = latestDialog();
        // Detail screens may show either an android.app or an androidx AlertDialog. Both expose
        // their list the same way.
        ListView lv = d instanceof AlertDialog ? ((AlertDialog) d).getListView()
                : ((androidx.appcompat.app.AlertDialog) d).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
                // Compares each item's string form with the entry text, then clicks it with a
                // freshly built item view and idles the looper so the choice is applied.
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when no entry matches, instead of clicking nothing.
        fail("no entry " + item);
    }
}
