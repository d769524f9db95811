/*
 * Drives the labour and expense report screens, the temp expense form and the payslip list in
 * Robolectric against the in-process stub backend, and checks both the screens and the stored
 * rows. Each test seeds rows straight into the backend store while holding the store's monitor,
 * logs in as a seed account, and works the activities through taps, dialogs and toasts. Afterwards
 * it reads the store back through the same locked helpers to see what the app saved. Several tests
 * click a submit or decision and then leave the screen before the reply arrives. They then call
 * settle() so that a reply reaching a finished activity is part of the test.
 */
package com.evvalia.oa;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.evvalia.oa.net.ApiClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Labour list and approval, new labour or expense reports, new expenses, payslips. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaborTest extends AppTestBase {
    /**
     * Every confirm in these screens is a dialog's positive button; hit() and getButton() are
     * given this constant.
     */
    private static final int OK = DialogInterface.BUTTON_POSITIVE;
    /** Seed accounts (evvalia) and temps. */
    private static final int MANAGER = 10, SALES = 11, TEMP_HE = 1, TEMP_LUO = 2;
    /**
     * Written into every seeded row by insert() together with project_id 1; the form's project
     * chip and the detail texts are compared against it.
     */
    private static final String PROJECT = "珠江新城弱电改造";

    /**
     * The manager approves one pending labour row, rejects an expense with a reason, then edits a
     * pending record of his own; the list opens on the 待审 filter, so the first wait needs no
     * filter tap.
     */
    @Test
    public void laborListApproveRejectAndEdit() throws Exception {
        String day = LocalDate.now().toString();
        // Unique contents let card() find these rows among the seed rows and rows left by other
        // tests in the shared store.
        String a = unique("布线");
        String b = unique("打车费");
        String c = unique("理线");
        labor(SALES, 0, SALES, day, "full", a, "pending");
        int exp = expense(SALES, SALES, day, b, 35, "pending");
        // The id is kept so the edit can be checked in the store, not only on screen.
        int own = labor(MANAGER, 0, MANAGER, day, "half", c, "pending");
        ModuleActivity list = open(loginAs("sl_manager"), "人工及费用申报");
        waitFor("pending rows", () -> card(list, a) != null && card(list, b) != null);
        assertEquals("待审", status(list, a));

        card(list, a).findViewById(R.id.laborApprove).performClick();
        hit(dialog("通过用工"), OK);
        // toast() resets the toast shadow, so the next toast() waits for a fresh toast and does
        // not match this text again.
        toast("已通过");
        waitFor("approved row leaves the pending list", () -> card(list, a) == null);
        tap(screen(list), "已通过");
        waitFor("approved list", () -> card(list, a) != null);
        assertEquals("已通过", status(list, a));
        // An approved card keeps no approve button, so it cannot be decided twice.
        assertEquals(View.GONE, card(list, a).findViewById(R.id.laborApprove).getVisibility());

        tap(screen(list), "待审");
        waitFor("pending list", () -> card(list, b) != null);
        card(list, b).findViewById(R.id.laborReject).performClick();
        Dialog reject = dialog("驳回费用");
        ((EditText) withText(reject.getWindow().getDecorView(), "驳回原因")).setText("票据不清");
        // The reason typed into the dialog is both stored and shown: the card's sub-line must end
        // with 驳回： and the reason.
        hit(reject, OK);
        toast("已驳回");
        waitFor("rejected row leaves the pending list", () -> card(list, b) == null);
        tap(screen(list), "已驳回");
        waitFor("rejected list", () -> card(list, b) != null && "已驳回".equals(status(list, b)));
        assertTrue(((TextView) card(list, b).findViewById(R.id.laborSub)).getText().toString().endsWith("驳回：票据不清"));
        // The list text alone could come from a stale page; the store proves the decision was
        // saved.
        assertEquals("rejected", stored(exp).optString("status"));

        // The manager's own pending record is editable: 编辑 opens the form on it.
        tap(screen(list), "全部");
        waitFor("all rows", () -> card(list, c) != null);
        // Tapping a pending card that is one's own opens a list dialog; choose() picks 编辑 and
        // follow() takes the activity it starts.
        card(list, c).performClick();
        choose("编辑");
        ModuleActivity edit = follow(ModuleActivity.class);
        assertEquals("sl_labor_create", edit.getIntent().getStringExtra("key"));
        // The form loads the record after opening, so the content field is awaited before the
        // project chip and the 保存修改 button label are read.
        waitFor("record loaded", () -> c.equals(text(edit, R.id.inputContent)));
        assertEquals(PROJECT, text(edit, R.id.projectPick));
        assertEquals("保存修改", text(edit, R.id.btnSubmit));
        type(edit, R.id.inputContent, c + "（改）");
        tap(screen(edit), "全天");
        click(edit, R.id.btnSubmit);
        toast("已保存");
        assertTrue(edit.isFinishing());
        assertEquals(c + "（改）", stored(own).optString("content"));
        // The record was seeded as "half"; tapping 全天 must save "full".
        assertEquals("full", stored(own).optString("duration"));
        // A decision's reply comes after the list is closed.
        card(list, c).findViewById(R.id.laborApprove).performClick();
        ((android.app.AlertDialog) dialog("通过用工")).getButton(OK).performClick();
        // The approve above uses getButton().performClick() instead of hit(), because hit() idles
        // the main looper and could let the reply land before leave(); settle() then delivers it
        // to the closed list.
        leave(list);
        settle();
    }

    /**
     * A sales account files one labour report for two temps, then an expense with a receipt
     * picture, then starts two requests whose replies arrive after the form is gone.
     */
    @Test
    public void newLaborForTempsAndExpenseWithAttachment() throws Exception {
        MainActivity main = loginAs("sl_sales");
        ModuleActivity form = open(main, "新建申报");
        pickProject(form);
        tap(screen(form), "人工");
        tap(screen(form), "半天");
        tap(screen(form), "临时工");
        waitFor("temp chips", () -> withText(screen(form), "罗师傅") != null);
        // The temp chips are awaited first, so a missing inactive temp is not just a chip that has
        // not loaded yet.
        assertNull("inactive temps are not offered", withText(screen(form), "谢师傅"));
        tap(screen(form), "何师傅");
        tap(screen(form), "罗师傅");
        // The chip names the chosen temps joined by 、 in tap order.
        assertEquals("已选临时工：何师傅、罗师傅", text(form, R.id.workerPick));
        String content = unique("开槽");
        type(form, R.id.inputContent, content);
        click(form, R.id.btnSubmit);
        toast("已提交");
        assertTrue(form.isFinishing());
        List<String> saved = new ArrayList<>();
        // One stored row per chosen temp, each flattened to "temp duration creator date", for
        // example "1 half 11 " followed by today; the list keeps store order, so the expected list
        // also fixes the order of the two rows.
        for (JSONObject l : rows("content", content)) {
            saved.add(l.optInt("temp_worker_id") + " " + l.optString("duration") + " " + l.optInt("creator_id") + " " + l.optString("work_date"));
        }
        String today = LocalDate.now().toString();
        assertEquals(List.of(TEMP_HE + " half " + SALES + " " + today, TEMP_LUO + " half " + SALES + " " + today), saved);

        // An expense of one's own, with a picture of the receipt.
        ModuleActivity exp = open(main, "新建申报");
        // Here the test only waits until a project is shown instead of calling pickProject, so the
        // form's own choice is used.
        waitFor("project chosen", () -> !"请选择项目".equals(text(exp, R.id.projectPick)));
        tap(screen(exp), "费用");
        String title = unique("材料费");
        type(exp, R.id.inputExpTitle, title);
        type(exp, R.id.inputExpAmount, "128.5");
        click(exp, R.id.btnAddFile);
        pickPicture(exp);
        // The picker is given picked.png, yet the tip shows voucher.jpg, the name the form gives
        // the picture.
        assertEquals("voucher.jpg", text(exp, R.id.fileTip));
        click(exp, R.id.btnSubmit);
        toast("已提交");
        JSONObject e = rows("title", title).get(0);
        assertEquals("expense", e.optString("kind"));
        assertEquals(SALES, e.optInt("user_id"));
        assertEquals(128.5, e.optDouble("amount"), 0.001);
        byte[] file = db(st -> st.media.get(e.optString("file")));
        // FF D8 is the JPEG start-of-image marker; the picked file was a PNG, so the stored media
        // was re-encoded before upload.
        assertTrue("the receipt as a JPEG", file != null && (file[0] & 0xff) == 0xff && (file[1] & 0xff) == 0xd8);

        // Replies that come after the form is closed: its project list, then a save.
        try (AutoCloseable held = hold("sl.projects.list")) {
            leave(open(main, "新建申报"));
        }
        settle();
        ModuleActivity late = open(main, "新建申报");
        waitFor("project chosen", () -> !"请选择项目".equals(text(late, R.id.projectPick)));
        tap(screen(late), "费用");
        type(late, R.id.inputExpTitle, unique("路费"));
        type(late, R.id.inputExpAmount, "9");
        click(late, R.id.btnSubmit);
        // The expense save is clicked and the form left at once; settle() delivers the save reply
        // after the form is closed.
        leave(late);
        settle();
    }

    /**
     * Each submit shows the first failing check, so filling one field at a time walks the checks
     * in their order.
     */
    @Test
    public void laborFormChecksInOrder() throws Exception {
        MainActivity main = loginAs("sl_sales");
        // An approved record opens read-only; with no project loaded the form says 请选择项目.
        int done = labor(SALES, 0, SALES, LocalDate.now().toString(), "full", unique("已审"), "approved");
        // openDetail with the record id opens the create form on that record, here an approved
        // one.
        ModuleActivity.openDetail(main, "sl_labor_create", "编辑申报", done);
        ModuleActivity locked = follow(ModuleActivity.class);
        waitForText(locked, R.id.createTip, "当前不可编辑");
        click(locked, R.id.btnSubmit);
        assertEquals("请选择项目", text(locked, R.id.createTip));

        ModuleActivity form = open(main, "新建申报");
        pickProject(form);
        // Without a kind the submit button stays hidden; its check says why.
        assertEquals(View.GONE, form.findViewById(R.id.btnSubmit).getVisibility());
        // click() fires the button even while it is GONE, which brings out the check's message.
        click(form, R.id.btnSubmit);
        assertEquals("请选择人工或费用", text(form, R.id.createTip));
        tap(screen(form), "人工");
        tap(screen(form), "正式工");
        click(form, R.id.btnSubmit);
        // Choosing 正式工 without naming a worker fails before anything else is checked; 临时工 then
        // fails the same way.
        assertEquals("请选择正式工", text(form, R.id.createTip));
        tap(screen(form), "临时工");
        click(form, R.id.btnSubmit);
        assertEquals("请选择临时工", text(form, R.id.createTip));
        tap(screen(form), "费用");
        type(form, R.id.inputExpAmount, "20");
        click(form, R.id.btnSubmit);
        // An amount without a title fails the expense check.
        assertEquals("请填写费用内容和金额", text(form, R.id.createTip));
        type(form, R.id.inputExpTitle, unique("零钱"));
        type(form, R.id.inputExpAmount, "0");
        click(form, R.id.btnSubmit);
        // Unlike the earlier checks, which are read right after the click, the zero-amount message
        // is awaited; the form must still be open afterwards.
        waitForText(form, R.id.createTip, "金额须大于 0");
        assertFalse(form.isFinishing());
    }

    /**
     * A sales account sees only its own rows, has no approve button, and gets different card menus
     * for approved and pending records.
     */
    @Test
    public void reportersSeeTheirOwnRecordsAndCannotApprove() throws Exception {
        String day = LocalDate.now().toString();
        String mine = unique("自报");
        String approved = unique("已过");
        String other = unique("别人");
        labor(SALES, 0, SALES, day, "full", mine, "pending");
        labor(SALES, 0, SALES, day, "full", approved, "approved");
        // This manager's own row must stay hidden from the sales account even under 全部.
        labor(MANAGER, 0, MANAGER, day, "full", other, "pending");
        ModuleActivity list = open(loginAs("sl_sales"), "人工及费用申报");
        tap(screen(list), "全部");
        waitFor("own rows", () -> card(list, mine) != null && card(list, approved) != null);
        assertNull(card(list, other));
        assertEquals(View.GONE, card(list, mine).findViewById(R.id.laborApprove).getVisibility());
        // An approved record only shows; a pending one of one's own offers 编辑.
        card(list, approved).performClick();
        // An approved card opens a plain dialog titled with the reporter and the duration label
        // instead of a menu.
        Dialog d = dialog("黄业务 · 全天");
        // The body is the project and the date, then the content on a new line.
        assertTrue(withText(d.getWindow().getDecorView(), PROJECT + " · " + day + "\n" + approved) != null);
        d.dismiss();
        card(list, mine).performClick();
        // Only a pending record of one's own offers 编辑, ahead of 查看.
        assertEquals(List.of("编辑", "查看"), items(latestDialog()));
    }

    @Test
    public void aLateReplyToAnEarlierFilterLeavesTheAllList() throws Exception {
        String day = LocalDate.now().toString();
        String mine = unique("自报");
        String approved = unique("已过");
        labor(SALES, 0, SALES, day, "full", mine, "pending");
        labor(SALES, 0, SALES, day, "full", approved, "approved");
        MainActivity main = loginAs("sl_sales");
        // The pending loads of the list's start answer only after the 全部 list shows.
        ModuleActivity list;
        // Every request whose text contains "status":"pending" is held, so the pending loads from
        // the list's start can only answer after 全部 has been tapped and painted; settle() then
        // lets them arrive late.
        try (AutoCloseable held = hold("\"status\":\"pending\"")) {
            list = open(main, "人工及费用申报");
            tap(screen(list), "全部");
            waitFor("all rows", () -> card(list, mine) != null && card(list, approved) != null);
        }
        settle();
        // A late reply for an earlier filter must not replace the rows of the filter now shown.
        assertTrue("the 全部 list stays", card(list, approved) != null && card(list, mine) != null);
    }

    /**
     * The manager files an expense for a temp; the checks run title, then amount, then person.
     */
    @Test
    public void newExpenseForATemp() throws Exception {
        MainActivity main = loginAs("sl_manager");
        ModuleActivity form = open(main, "新建报销");
        // This form is awaited until the project list is in before pickProject, which waits the
        // same way.
        waitFor("projects", () -> !"请选择项目".equals(text(form, R.id.projectPick)));
        pickProject(form);
        click(form, R.id.btnSubmit);
        assertEquals("请填写费用内容", text(form, R.id.createTip));
        String title = unique("餐补");
        type(form, R.id.inputTitle, title);
        click(form, R.id.btnSubmit);
        assertEquals("请填写金额", text(form, R.id.createTip));
        type(form, R.id.inputAmount, "45");
        click(form, R.id.btnSubmit);
        assertEquals("请选择人员", text(form, R.id.createTip));

        click(form, R.id.workerPick);
        choose("临时工");
        // Each entry reads "name · trade"; only the two active temps are offered.
        assertEquals(List.of("何师傅 · 电工", "罗师傅 · 水电工"), items(latestDialog()));
        choose("罗师傅 · 水电工");
        assertEquals("临时工 · 罗师傅", text(form, R.id.workerPick));
        click(form, R.id.btnSubmit);
        toast("已提交");
        assertTrue(form.isFinishing());
        JSONObject e = rows("title", title).get(0);
        // Flattened for one comparison: "expense 2 10 45.0 pending" means the kind, the chosen
        // temp, the manager as creator, the amount read back as a double, and the status.
        assertEquals("expense " + TEMP_LUO + " " + MANAGER + " 45.0 pending", e.optString("kind") + " " + e.optInt("temp_worker_id")
                + " " + e.optInt("creator_id") + " " + e.optDouble("amount") + " " + e.optString("status"));

        // The save's reply comes after the form is closed.
        ModuleActivity late = open(main, "新建报销");
        waitFor("projects", () -> !"请选择项目".equals(text(late, R.id.projectPick)));
        type(late, R.id.inputTitle, unique("餐补"));
        type(late, R.id.inputAmount, "5");
        click(late, R.id.workerPick);
        choose("临时工");
        choose("罗师傅 · 水电工");
        click(late, R.id.btnSubmit);
        // As in the other late cases, the form is left before the save reply and settle() delivers
        // it.
        leave(late);
        settle();
    }

    /**
     * A fixed past month is used, so payslips of the current month from other tests do not mix in.
     */
    @Test
    public void payslipsGeneratePayAndLock() throws Exception {
        String p = "2021-03";
        // The sales account's employee file gets 200 a day; the payslip wage is days times this
        // figure.
        dailyWage(SALES, 200);
        labor(SALES, 0, SALES, p + "-02", "full", "装机", "approved");
        labor(SALES, 0, SALES, p + "-03", "full", "调试", "approved");
        labor(SALES, 0, SALES, p + "-04", "ot_half", "加班", "approved");
        // This pending record and the rejected expense below must not count.
        labor(SALES, 0, SALES, p + "-05", "full", "未审", "pending");
        expense(SALES, SALES, p + "-02", "油费", 88.5, "approved");
        expense(SALES, SALES, p + "-03", "驳回的", 50, "rejected");
        // The temp is named on the row, so this day counts on that temp's payslip, not the sales
        // account's, although the sales account filed it.
        labor(SALES, TEMP_HE, SALES, p + "-02", "full", "搬运", "approved");

        ModuleActivity list = open(loginAs("sl_admin"), "工资条");
        setMonth(list, p);
        monthAction(list, "生成工资条", p, "已生成");
        waitFor("payslips", () -> row(list, "黄业务 · " + p) != null && row(list, "何师傅 · " + p) != null);
        // 1 + 1 + 0.5 (ot_half) = 2.5 days × 200 = ¥500; adding the approved ¥88.50 expense gives
        // ¥588.50, while the rejected ¥50 and the pending day add nothing.
        assertEquals("出勤 2.5 天 · 工资 ¥500.00 · 费用 ¥88.50 · 合计 ¥588.50", rowSub(list, "黄业务 · " + p));
        // One full day at ¥300: the temp's rate comes from the temp's own data, not the 200 set
        // above, and no expense is on it.
        assertEquals("出勤 1 天 · 工资 ¥300.00 · 费用 ¥0.00 · 合计 ¥300.00", rowSub(list, "何师傅 · " + p));

        tap(screen(list), "黄业务 · " + p);
        // An unpaid payslip offers the admin 发放 before 查看详情.
        assertEquals(List.of("发放", "查看详情"), items(latestDialog()));
        choose("查看详情");
        String detail = ((TextView) dialog("详情").findViewById(android.R.id.message)).getText().toString();
        // Labour lines are numbered in date order and show the duration labels: "full" as 全天,
        // "ot_half" as 加班半天; expenses follow under their own heading.
        assertTrue(detail, detail.contains("【人工明细】\n1. " + p + "-02 全天 · " + PROJECT + " · 装机\n2. " + p + "-03 全天"));
        assertTrue(detail, detail.contains("3. " + p + "-04 加班半天"));
        assertTrue(detail, detail.contains("【费用明细】\n1. " + p + "-02 ¥88.50 · 油费 · " + PROJECT));
        latestDialog().dismiss();

        tap(screen(list), "黄业务 · " + p);
        choose("发放");
        hit(dialog("发放"), OK);
        assertEquals("image/*", pickPicture(list).getType());
        toast("已发放");
        waitFor("paid", () -> row(list, "黄业务 · " + p) != null
                && "已发放".equals(((TextView) row(list, "黄业务 · " + p).findViewById(R.id.rowTag)).getText().toString()));
        tap(screen(list), "黄业务 · " + p);
        // Once paid, 发放 is gone and 查看凭证 appears.
        assertEquals(List.of("查看详情", "查看凭证"), items(latestDialog()));
        choose("查看凭证");
        Intent view = started(Intent.ACTION_VIEW);
        // The view intent's data is a URL served by the stub backend, so the voucher bytes are
        // fetched and checked for the JPEG marker.
        try (InputStream in = new URL(view.getData().toString()).openStream()) {
            byte[] img = in.readAllBytes();
            assertTrue("the voucher as a JPEG", (img[0] & 0xff) == 0xff && (img[1] & 0xff) == 0xd8);
        }

        monthAction(list, "锁定薪月", p, "已锁定");
        // Locking an already locked month is refused with 该月已锁定.
        monthAction(list, "锁定薪月", p, "该月已锁定");
    }

    @Test
    public void payslipRightsRegenerationAndLockedMonth() throws Exception {
        String p = "2021-05";
        dailyWage(SALES, 200);
        labor(SALES, 0, SALES, p + "-06", "full", "测试", "approved");
        int tempDay = labor(SALES, TEMP_LUO, SALES, p + "-06", "full", "搬运", "approved");
        String late = unique("补报");
        int pending = labor(SALES, 0, SALES, p + "-07", "half", late, "pending");

        // A manager lists and generates everyone's payslips but pays none.
        ModuleActivity list = open(loginAs("sl_manager"), "工资条");
        setMonth(list, p);
        monthAction(list, "生成工资条", p, "已生成");
        waitFor("payslips", () -> row(list, "罗师傅 · " + p) != null);
        // Only the approved full day counts for now: 1 × 200 = ¥200, while the pending half day is
        // still left out.
        assertEquals("出勤 1 天 · 工资 ¥200.00 · 费用 ¥0.00 · 合计 ¥200.00", rowSub(list, "黄业务 · " + p));
        tap(screen(list), "黄业务 · " + p);
        assertEquals(List.of("查看详情"), items(latestDialog()));
        latestDialog().dismiss();

        // Paid payslips stay as paid; drafts follow the newly approved labour.
        int paid = payslipId("罗师傅", p);
        // The three edits are made under the store's monitor so the backend sees them together:
        // the temp's payslip marked paid, the pending half day approved, and the temp's day cut to
        // half.
        synchronized (backend.store()) {
            backend.store().find("payslips", paid).put("status", "paid").put("pay_file", "none.jpg");
            stored(pending).put("status", "approved");
            stored(tempDay).put("duration", "half");
        }
        monthAction(list, "生成工资条", p, "已生成");
        waitFor("regenerated", () -> rowSub(list, "黄业务 · " + p) != null
                && rowSub(list, "黄业务 · " + p).startsWith("出勤 1.5 天 · 工资 ¥300.00"));
        // The paid payslip keeps its one day and ¥280 even though the record under it now says
        // half, and the next line shows it keeps its id.
        assertEquals("出勤 1 天 · 工资 ¥280.00 · 费用 ¥0.00 · 合计 ¥280.00", rowSub(list, "罗师傅 · " + p));
        assertEquals(paid, payslipId("罗师傅", p));

        // The reporter sees only his own payslip, without the admin chips.
        ModuleActivity own = open(relogin("sl_sales"), "工资条");
        setMonth(own, p);
        waitFor("own payslip", () -> row(own, "黄业务 · " + p) != null);
        assertNull(row(own, "罗师傅 · " + p));
        // A reporter gets no 生成工资条 chip.
        assertNull(withText(screen(own), "生成工资条"));

        // Once the month is locked, its records can be neither approved nor reported.
        String open = unique("未审");
        // A pending record is left in the month before it is locked.
        labor(SALES, 0, SALES, p + "-08", "full", open, "pending");
        MainActivity boss = relogin("sl_admin");
        ModuleActivity admin = open(boss, "工资条");
        setMonth(admin, p);
        monthAction(admin, "锁定薪月", p, "已锁定");
        ModuleActivity labor = open(boss, "人工及费用申报");
        waitFor("locked row", () -> card(labor, open) != null);
        // Once the month is locked the admin gets no approve button on that pending row.
        assertEquals(View.GONE, card(labor, open).findViewById(R.id.laborApprove).getVisibility());
        ModuleActivity form = open(boss, "新建申报");
        pickProject(form);
        tap(screen(form), "人工");
        click(form, R.id.datePick);
        DatePickerDialog date = (DatePickerDialog) latestDialog();
        // DatePickerDialog months count from 0, so 4 picks May, the month locked above; the chip
        // then shows day 10 of that month.
        date.updateDate(2021, 4, 10);
        hit(date, OK);
        assertEquals(p + "-10", text(form, R.id.datePick));
        click(form, R.id.btnSubmit);
        // This message is awaited after the submit.
        waitForText(form, R.id.createTip, "该月已锁定，不能再改用工和费用");
    }

    // ---- records ----

    private static String unique(String what) {
        // A nanoTime remainder in base 36, at most six digits because 10^9 < 36^6; for example
        // 123456789 gives "21i3v9", so a name becomes like 布线-21i3v9.
        return what + "-" + Long.toString(System.nanoTime() % 1_000_000_000L, 36);
    }

    /**
     * Builds a labour row for the store; a temp of 0 is what these tests use for a record that
     * names no temp.
     */
    private static int labor(int user, int temp, int creator, String day, String duration, String content, String status)
            throws Exception {
        return insert(new JSONObject().put("kind", "labor").put("user_id", user).put("temp_worker_id", temp)
                .put("creator_id", creator).put("work_date", day).put("duration", duration).put("content", content)
                .put("status", status));
    }

    /**
     * Expense rows carry expense_date instead of work_date, duration "none", an empty remark and
     * no temp.
     */
    private static int expense(int user, int creator, String day, String title, double amount, String status)
            throws Exception {
        return insert(new JSONObject().put("kind", "expense").put("user_id", user).put("temp_worker_id", 0)
                .put("creator_id", creator).put("expense_date", day).put("duration", "none").put("title", title)
                .put("amount", amount).put("remark", "").put("status", status));
    }

    private static int insert(JSONObject row) throws Exception {
        synchronized (backend.store()) {
            // Every seeded row gets project 1 under PROJECT's name; the returned id is the one the
            // store assigns.
            return backend.store().insert("labor", row.put("project_id", 1).put("project_name", PROJECT)).optInt("id");
        }
    }

    /** The daily wage on the account's employee file, which payslips use. */
    private static void dailyWage(int user, double wage) throws Exception {
        // Changes the employee rows of the returned table in place; if no row has that user_id,
        // nothing changes.
        for (JSONObject e : db(s -> s.table("employees"))) {
            if (e.optInt("user_id") == user) e.put("daily_salary", wage);
        }
    }

    /**
     * All store reads go through the store's monitor, the same lock that insert() and the tests'
     * direct edits take.
     */
    private static <T> T db(Function<Store, T> read) {
        synchronized (backend.store()) {
            return read.apply(backend.store());
        }
    }

    private static JSONObject stored(int id) {
        // The regeneration test's put() calls on the returned row show up in the store, so callers
        // can edit records through it.
        return db(s -> s.find("labor", id));
    }

    private static List<JSONObject> rows(String key, String value) {
        // optString gives "" for a missing key, so rows without that key never match a non-empty
        // value.
        return db(s -> s.table("labor").stream().filter(l -> value.equals(l.optString(key))).collect(Collectors.toList()));
    }

    private static int payslipId(String name, String period) {
        // findFirst().get() throws when no payslip has that name and period, so callers must
        // generate first.
        return db(s -> s.table("payslips").stream().filter(p -> name.equals(p.optString("name"))
                && period.equals(p.optString("period"))).findFirst().get().optInt("id"));
    }

    // ---- screens (also used by StatsTracksTest) ----

    /** Taps the workbench tile and follows to the module it opens. */
    static ModuleActivity open(MainActivity main, String tile) {
        // Workbench tiles can appear after login, so the tile is awaited before the tap.
        waitFor("tile " + tile, () -> withText(screen(main), tile) != null);
        tap(screen(main), tile);
        return follow(ModuleActivity.class);
    }

    /** Logs the app out, as another phone would be, and logs in as that account. */
    static MainActivity relogin(String username) throws Exception {
        // Activities queued by an earlier session are dropped so follow() cannot pick a stale one
        // after the new login.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ApiClient.clear();
        newProcess();
        return loginAs(username);
    }

    static void toast(String expected) {
        waitFor("toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    private static void pickProject(Activity form) {
        // The chip stops showing 请选择项目 once the project list has loaded; only then can the list
        // dialog offer PROJECT.
        waitFor("projects", () -> !"请选择项目".equals(text(form, R.id.projectPick)));
        click(form, R.id.projectPick);
        choose(PROJECT);
        assertEquals(PROJECT, text(form, R.id.projectPick));
    }

    /** The labour card whose content or title is that text, or null. */
    private static View card(Activity a, String text) {
        // Only rows attached to the RecyclerView are searched, so a row scrolled out of view reads
        // as absent.
        RecyclerView rv = a.findViewById(R.id.recycler);
        for (int i = 0; i < rv.getChildCount(); i++) {
            for (int id : new int[]{R.id.laborContent, R.id.laborTitle}) {
                TextView t = rv.getChildAt(i).findViewById(id);
                // Both text views exist on each card, and only the one the card shows is compared,
                // so hidden leftover text cannot match.
                if (t.getVisibility() == View.VISIBLE && text.equals(t.getText().toString())) return rv.getChildAt(i);
            }
        }
        return null;
    }

    private static String status(Activity a, String text) {
        // Calls card() without a null check, so callers wait for the card first.
        return ((TextView) card(a, text).findViewById(R.id.laborStatus)).getText().toString();
    }

    /** The payslip row with that title, or null. */
    private static View row(Activity a, String title) {
        TextView t = withText(a.findViewById(R.id.recycler), title);
        // The title's text view sits two levels below the row view, so the grandparent is the row
        // that holds rowSub and rowTag.
        return t == null ? null : (View) t.getParent().getParent();
    }

    private static String rowSub(Activity a, String title) {
        View r = row(a, title);
        return r == null ? null : ((TextView) r.findViewById(R.id.rowSub)).getText().toString();
    }

    /** Types the month into the payslip list's month field and leaves it, as a finger would. */
    private static void setMonth(Activity list, String period) {
        // The month is set only after the first load ends; otherwise that load's reply could come
        // after the month's list and overwrite it.
        waitFor("payslips loaded", () -> !"加载中…".equals(text(list, R.id.listHint)));
        ViewGroup chips = list.findViewById(R.id.filterRow);
        EditText month = null;
        for (int i = 0; i < chips.getChildCount(); i++) {
            // If several children are EditTexts the last one wins; with none, month stays null and
            // the next line fails.
            if (chips.getChildAt(i) instanceof EditText) month = (EditText) chips.getChildAt(i);
        }
        month.requestFocus();
        month.setText(period);
        // Calling the field's focus listener with hasFocus false is how the test leaves the field,
        // since setText alone does not.
        month.getOnFocusChangeListener().onFocusChange(month, false);
        waitFor("month list", () -> !"加载中…".equals(text(list, R.id.listHint)));
    }

    /** Taps the admin chip (生成工资条 or 锁定薪月), enters the month and confirms. */
    private static void monthAction(Activity list, String chip, String period, String expectedToast) {
        waitFor("chip " + chip, () -> withText(screen(list), chip) != null);
        tap(screen(list), chip);
        Dialog d = dialog(chip);
        // The dialog's month field is found by its YYYY-MM text and filled in the same format as
        // the period.
        withText(d.getWindow().getDecorView(), "YYYY-MM").setText(period);
        hit(d, OK);
        toast(expectedToast);
    }

    /** The showing dialog that has that text (its title), android or appcompat alike. */
    private static Dialog dialog(String title) {
        waitFor("dialog " + title, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The title is searched anywhere in the dialog's views, so this matches a message or a
            // list entry as well as a title.
            return d != null && d.isShowing() && withText(d.getWindow().getDecorView(), title) != null;
        });
        // The wait above guarantees the latest dialog is the matching one.
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of an android or appcompat dialog. */
    private static void hit(Dialog d, int which) {
        (d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which)).performClick();
        // Idling the main looper runs what the button's click posted, such as the dismissal and
        // the request it starts, before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView listOf(Dialog d) {
        // Works for both dialog classes; a dialog without a list returns null.
        return d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getListView()
                : ((android.app.AlertDialog) d).getListView();
    }

    private static List<String> items(Dialog d) {
        ListView lv = listOf(d);
        List<String> out = new ArrayList<>();
        // A null list view yields an empty list, for example for a date picker or a message-only
        // dialog.
        for (int i = 0; lv != null && i < lv.getAdapter().getCount(); i++) out.add(String.valueOf(lv.getAdapter().getItem(i)));
        return out;
    }

    /** Taps that entry of the showing list dialog. */
    private static void choose(String item) {
        // The wait is on the latest dialog having the entry, which covers a list that fills in
        // after the dialog shows.
        waitFor("list with " + item, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && items(ShadowDialog.getLatestDialog()).contains(item));
        Dialog d = ShadowDialog.getLatestDialog();
        ListView lv = listOf(d);
        int i = items(d).indexOf(item);
        // performItemClick needs a view, so a fresh one is built from the adapter for that
        // position; the position doubles as the item id.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent started(String action) {
        waitFor(action, () -> {
            // Only the head of the started-activity queue is peeked without taking it, so the wait
            // holds until the head has this action; it is consumed only then.
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return i != null && action.equals(i.getAction());
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Answers the screen's picker with a picture, as a gallery hands it over; returns the picker's intent. */
    private static Intent pickPicture(Activity a) throws Exception {
        Intent req = started(Intent.ACTION_GET_CONTENT);
        // A 40 × 30 bitmap of one solid colour, written to the activity's cache as a PNG file.
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(200, 80, 40));
        File f = new File(a.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result is delivered as the answer to the activity's own picker request, with the
        // file's Uri as data.
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        shadowOf(Looper.getMainLooper()).idle();
        return req;
    }
}
