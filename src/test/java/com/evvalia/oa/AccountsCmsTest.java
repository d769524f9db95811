package com.evvalia.oa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.evvalia.oa.net.ApiClient;
import com.evvalia.oa.ui.Nav;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.backend.Store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Accounts (账务) and content (内容). A tall screen keeps the lists' rows laid out. */
@Config(qualifiers = "w360dp-h1400dp")
public class AccountsCmsTest extends AppTestBase {
    private static final int OK = DialogInterface.BUTTON_POSITIVE;
    private static final int NEUTRAL = DialogInterface.BUTTON_NEUTRAL;
    private static final int NEGATIVE = DialogInterface.BUTTON_NEGATIVE;

    /** FileProvider keeps the cache dir of the first app it served; each test's app has its own. */
    @Test
    public void accounts() throws Exception {
        int c = customer("账务甲公司");
        project("甲公司机房", c);
        MainActivity main = loginAs("sl_admin");
        ModuleActivity acc = open(main, "账务");
        waitFor("ledger", () -> hint(acc).startsWith("共") || "暂无单据".equals(hint(acc)));

        int recv = newLedger(acc, "应收", "账务甲公司", "甲公司机房", "1000");
        int receipt = newLedger(acc, "收款", "账务甲公司", "甲公司机房", "600");
        tap(screen(acc), "核销");
        AlertDialog w = dialog("往来核销");
        fill(w, "来源单据 ID", "" + receipt);
        fill(w, "目标单据 ID", "" + recv);
        fill(w, "核销金额", "600");
        press(w, OK);
        toast("已核销");
        waitFor("written off", () -> detail(acc, "应收 · 账务甲公司").contains("未核销：¥400.00"));
        assertEquals("部分核销", rowTag(acc, "应收 · 账务甲公司"));
        // A late reply for the list left is not shown under the list chosen since.
        String ledger;
        try (AutoCloseable held = hold("sl.arap.balance")) {
            tap(screen(acc), "客户余额");
            tap(screen(acc), "往来");
            waitFor("ledger again", () -> hint(acc).startsWith("共"));
            ledger = hint(acc);
        }
        settle();
        assertEquals(ledger, hint(acc));
        // The register form switches to the finance list, even when it is cancelled.
        tap(screen(acc), "登记收入");
        press(dialog("登记收入支出"), NEGATIVE);
        waitFor("finance list", () -> row(acc, "应收 · 账务甲公司") == null);

        tap(screen(acc), "客户余额");
        waitFor("customer balance", () -> hint(acc).startsWith("客户余额 · ") && rowSub(acc, "账务甲公司") != null);
        assertEquals("应收余额 ¥400.00 · 应付余额 ¥0.00", rowSub(acc, "账务甲公司"));
        tap(screen(acc), "项目余额");
        waitFor("project balance", () -> hint(acc).startsWith("项目余额 · ") && rowSub(acc, "甲公司机房") != null);
        assertEquals("应收余额 ¥400.00 · 应付余额 ¥0.00", rowSub(acc, "甲公司机房"));

        // Income entry, then its approval from the 收入支出 list.
        tap(screen(acc), "登记收入");
        AlertDialog f = dialog("登记收入支出");
        fill(f, "类别", "设备款甲");
        fill(f, "金额", "800");
        tap(f.getWindow().getDecorView(), "项目");
        choose("选择项目", "甲公司机房");
        press(f, OK);
        toast("已提交");
        waitFor("pending income", () -> "待审".equals(rowTag(acc, "设备款甲")));
        tap(screen(acc), "设备款甲");
        press(dialog("设备款甲"), NEUTRAL);
        toast("已通过");
        waitFor("approved", () -> "已通过".equals(rowTag(acc, "设备款甲")));

        tap(screen(acc), "收支汇总");
        waitFor("summary", () -> rowSub(acc, "收入 · 设备款甲") != null);
        assertEquals("财务汇总（点导出可带日期）", hint(acc));
        assertTrue(rowSub(acc, "收入 · 设备款甲").startsWith("¥800.00 · 1 笔"));

        tap(screen(acc), "导出");
        choose("导出财务", "财务明细+汇总 CSV");
        String csv = sharedFile("finance-docs.csv");
        assertTrue(csv, csv.contains(",收入,设备款甲,800.00,") && csv.contains("甲公司机房,,已通过"));
        toast("已导出 finance-docs.csv");

        // Replies that come after the page is closed: an export's, then a save's.
        tap(screen(acc), "导出");
        shadowOf(dialog("导出财务")).clickOnItem(2);
        leave(acc);
        settle();
        ModuleActivity again = open(main, "账务");
        tap(screen(again), "登记支出");
        AlertDialog late = dialog("登记收入支出");
        fill(late, "金额", "5");
        late.getButton(OK).performClick();
        leave(again);
        settle();
    }

    @Test
    public void accountsFormChecksAndWriteoffRules() throws Exception {
        int b = customer("核销乙公司");
        project("乙公司项目", b);
        customer("核销丙公司");
        ModuleActivity acc = open(loginAs("sl_admin"), "账务");
        waitFor("ledger", () -> hint(acc).startsWith("共") || "暂无单据".equals(hint(acc)));

        // The new-entry form checks amount, customer, project, then amount above 0.
        ledgerForm(acc, "应收", null, null, "");
        toast("请填写金额");
        ledgerForm(acc, "应收", null, null, "5");
        toast("请选择客户");
        ledgerForm(acc, "应收", "核销乙公司", null, "5");
        toast("请选择项目");
        ledgerForm(acc, "应收", "核销乙公司", "乙公司项目", "0");
        toast("金额须大于 0");

        tap(screen(acc), "登记支出");
        AlertDialog f = dialog("登记收入支出");
        assertEquals("费用支出", ((TextView) withText(f.getWindow().getDecorView(), "类别")).getText().toString());
        fill(f, "类别", "");
        press(f, OK);
        toast("请填写类别");
        tap(screen(acc), "登记支出");
        press(dialog("登记收入支出"), OK);
        toast("请填写金额");
        tap(screen(acc), "登记支出");
        fill(f = dialog("登记收入支出"), "金额", "-3");
        press(f, OK);
        toast("金额须大于 0");

        tap(screen(acc), "核销");
        fill(f = dialog("往来核销"), "来源单据 ID", "x");
        press(f, OK);
        toast("请填写有效的 ID 与金额");

        // The server matches a receipt to a receivable of the same customer, up to what is open.
        tap(screen(acc), "往来");
        int recv = newLedger(acc, "应收", "核销乙公司", "乙公司项目", "100");
        int otherReceipt = newLedger(acc, "收款", "核销丙公司", "乙公司项目", "50");
        int receipt = newLedger(acc, "收款", "核销乙公司", "乙公司项目", "50");
        writeoff(acc, otherReceipt, recv, "10");
        toast("来源与目标须为同一客户");
        writeoff(acc, recv, receipt, "10");
        toast("收款单只能核销应收，付款单只能核销应付");
        writeoff(acc, receipt, recv, "80");
        toast("核销金额超过未核销余额（¥50.00）");
        assertEquals("核销金额超过未核销余额（¥50.00）", hint(acc));
        writeoff(acc, receipt, recv, "50");
        toast("已核销");
        writeoff(acc, receipt, recv, "1");
        toast("核销金额超过未核销余额（¥0.00）");
    }

    @Test
    public void accountsRoles() throws Exception {
        // A manager keeps the books but may not approve; the approval buttons are answered with 403.
        ModuleActivity acc = open(loginAs("sl_manager"), "账务");
        tap(screen(acc), "登记支出");
        AlertDialog f = dialog("登记收入支出");
        fill(f, "类别", "差旅费乙");
        fill(f, "金额", "120.5");
        press(f, OK);
        toast("已提交");
        waitFor("pending expense", () -> "待审".equals(rowTag(acc, "差旅费乙")));
        tap(screen(acc), "差旅费乙");
        press(dialog("差旅费乙"), NEUTRAL);
        toast("无权审批收支");
        assertEquals("无权审批收支", hint(acc));
        assertEquals("pending", record("finance_records", "category", "差旅费乙").optString("status"));

        // The admin rejects it; a decided record can't be decided again.
        ModuleActivity boss = open(switchTo("sl_admin"), "账务");
        tap(screen(boss), "收入支出");
        waitFor("finance list", () -> rowTag(boss, "差旅费乙") != null);
        tap(screen(boss), "差旅费乙");
        press(dialog("差旅费乙"), NEGATIVE);
        toast("已驳回");
        waitFor("rejected", () -> "已驳回".equals(rowTag(boss, "差旅费乙")));
        // The manager's list, not reloaded since, still offers it; the token is the admin's now.
        tap(screen(acc), "差旅费乙");
        press(dialog("差旅费乙"), NEUTRAL);
        toast("该记录已审批");

        // A salesperson has no accounts.
        MainActivity sales = switchTo("sl_sales");
        Nav.openMenu(sales, "sl_accounts", "账务");
        ModuleActivity denied = follow(ModuleActivity.class);
        waitFor("refusal", () -> "无权访问账务".equals(hint(denied)));
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    public void content() throws Exception {
        int c = customer("内容丁公司");
        project("丁公司光缆", c);
        ModuleActivity cms = open(loginAs("sl_admin"), "内容");
        waitFor("documents", () -> hint(cms).startsWith("共") || "暂无内容".equals(hint(cms)));

        byte[] pdf = "%PDF-1.4 丁公司合同".getBytes(StandardCharsets.UTF_8);
        tap(screen(cms), "上传");
        AlertDialog d = dialog("上传项目资料");
        fill(d, "类型", "施工合同");
        tap(d.getWindow().getDecorView(), "选择客户");
        choose("选择客户", "内容丁公司");
        fill(d, "日期 YYYY-MM-DD", "2024-06-01");
        attach(cms, d, "丁公司合同.pdf", pdf);
        press(d, OK);
        toast("上传成功");
        waitFor("contract row", () -> "施工合同".equals(rowTag(cms, "内容丁公司")));
        tap(screen(cms), "内容丁公司");
        press(dialog("内容丁公司"), NEUTRAL);
        Intent view = started(Intent.ACTION_VIEW);
        assertTrue(view.getDataString().matches("http://127\\.0\\.0\\.1:\\d+/media/contract-\\d+\\.pdf"));
        try (InputStream in = new URL(view.getDataString()).openStream()) {
            assertArrayEquals(pdf, in.readAllBytes());
        }

        tap(screen(cms), "项目照片");
        tap(screen(cms), "上传");
        d = dialog("上传项目照片");
        tap(d.getWindow().getDecorView(), "选择项目");
        choose("选择项目", "丁公司光缆");
        fill(d, "备注（选填）", "熔接点");
        attach(cms, d, "熔接点.png", Base64.decode(PNG, Base64.DEFAULT));
        press(d, OK);
        toast("上传成功");
        waitFor("photo row", () -> rowSub(cms, "丁公司光缆") != null);
        assertTrue(rowSub(cms, "丁公司光缆").startsWith("熔接点 · 陈总"));
        assertEquals("熔接点.jpg", record("sl_photos", "remark", "熔接点").optString("filename"));

        tap(screen(cms), "公司文件");
        tap(screen(cms), "上传");
        d = dialog("上传公司文件");
        fill(d, "文件名称", "安全制度");
        attach(cms, d, "安全制度.docx", new byte[]{'P', 'K', 3, 4});
        press(d, OK);
        toast("上传成功");
        waitFor("file row", () -> rowSub(cms, "安全制度") != null);
        // The reply for a list left before it came does not replace the list shown now.
        try (AutoCloseable held = hold("\"sl.photos.list\"")) {
            tap(screen(cms), "项目照片");
            tap(screen(cms), "公司文件");
            waitFor("files", () -> hint(cms).startsWith("共") && rowSub(cms, "安全制度") != null);
        }
        settle();
        assertTrue(rowSub(cms, "安全制度") != null);

        tap(screen(cms), "联通佣金");
        tap(screen(cms), "上传");
        d = dialog("上传联通佣金明细");
        fill(d, "月份 YYYY-MM", "2031-07");
        attach(cms, d, "佣金.csv", "账号,客户,佣金\nGZ0001,内容丁公司,35.5\n".getBytes(StandardCharsets.UTF_8));
        press(d, OK);
        toast("上传成功");
        waitFor("sheet row", () -> rowSub(cms, "联通佣金 · 2031-07") != null);
        assertTrue(rowSub(cms, "联通佣金 · 2031-07").startsWith("2 行 · 佣金.csv"));

        // The combined query finds the sheet's line.
        EditText search = cms.findViewById(R.id.searchInput);
        search.setText("GZ0001");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("query", () -> "找到 1 条".equals(hint(cms)));
        assertEquals("联通佣金", rowTag(cms, "联通佣金 · 2031-07"));
        assertEquals("GZ0001,内容丁公司,35.5", rowSub(cms, "联通佣金 · 2031-07"));

        tap(screen(cms), "联通佣金");
        waitFor("sheets", () -> rowSub(cms, "联通佣金 · 2031-07") != null);
        tap(screen(cms), "联通佣金 · 2031-07");
        press(dialog("联通佣金 · 2031-07"), NEGATIVE);
        press(dialog("删除佣金明细"), OK);
        toast("已删除");
        waitFor("sheet gone", () -> rowSub(cms, "联通佣金 · 2031-07") == null && hint(cms).matches("共 \\d+ 条|暂无内容"));
        assertNull(record("sl_unicom", "period", "2031-07"));

        // A list asked for just before leaving fails, the session having ended, and finds the page gone.
        synchronized (backend.store()) {
            backend.store().sessions.remove(ApiClient.token());
        }
        tap(screen(cms), "公司文件");
        leave(cms);
        settle();
    }

    @Test
    public void contentFormChecksAndRoles() throws Exception {
        int c = customer("内容戊公司");
        project("戊公司项目", c);
        ModuleActivity cms = open(loginAs("sl_admin"), "内容");
        waitFor("documents", () -> hint(cms).startsWith("共") || "暂无内容".equals(hint(cms)));

        AlertDialog d = upload(cms, "上传项目资料");
        press(d, OK);
        toast("请填写类型");
        fill(d = upload(cms, "上传项目资料"), "类型", "图纸");
        press(d, OK);
        toast("请选择客户");
        fill(d = upload(cms, "上传项目资料"), "类型", "图纸");
        tap(d.getWindow().getDecorView(), "选择客户");
        choose("选择客户", "内容戊公司");
        press(d, OK);
        toast("请选择文件");

        tap(screen(cms), "项目照片");
        press(upload(cms, "上传项目照片"), OK);
        toast("请选择项目");
        d = upload(cms, "上传项目照片");
        tap(d.getWindow().getDecorView(), "选择项目");
        choose("选择项目", "戊公司项目");
        press(d, OK);
        toast("请选择照片");

        tap(screen(cms), "公司文件");
        press(upload(cms, "上传公司文件"), OK);
        toast("请填写名称");
        // A file picked in a cancelled form is not sent by the next one.
        attach(cms, d = upload(cms, "上传公司文件"), "草稿.docx", new byte[]{'P', 'K', 7, 8});
        press(d, NEGATIVE);
        fill(d = upload(cms, "上传公司文件"), "文件名称", "考勤制度");
        press(d, OK);
        toast("请选择文件");

        tap(screen(cms), "联通佣金");
        d = upload(cms, "上传联通佣金明细");
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM").format(new java.util.Date()),
                ((TextView) withText(d.getWindow().getDecorView(), "月份 YYYY-MM")).getText().toString());
        fill(d, "月份 YYYY-MM", "");
        press(d, OK);
        toast("请填写月份");
        fill(d = upload(cms, "上传联通佣金明细"), "月份 YYYY-MM", "2031-08");
        press(d, OK);
        toast("请选择文件");
        for (int i = 0; i < 2; i++) {
            fill(d = upload(cms, "上传联通佣金明细"), "月份 YYYY-MM", "2031-08");
            attach(cms, d, "八月.csv", "GZ0002,戊,10\n".getBytes(StandardCharsets.UTF_8));
            press(d, OK);
        }
        toast("该月佣金明细已上传，如需重传请先删除");

        tap(screen(cms), "查询");
        waitFor("query mode", () -> "在上方输入关键词查询".equals(hint(cms)));
        tap(screen(cms), "上传");
        toast("请切换到项目资料/照片等再上传");

        // A manager may not delete a commission sheet; a salesperson may not upload company files.
        MainActivity manager = switchTo("sl_manager");
        Nav.openMenu(manager, "sl_cms", "内容");
        ModuleActivity m = follow(ModuleActivity.class);
        settle();
        tap(screen(m), "联通佣金");
        waitFor("sheets", () -> rowSub(m, "联通佣金 · 2031-08") != null);
        tap(screen(m), "联通佣金 · 2031-08");
        press(dialog("联通佣金 · 2031-08"), NEGATIVE);
        press(dialog("删除佣金明细"), OK);
        toast("无权删除佣金明细");

        MainActivity sales = switchTo("sl_sales");
        Nav.openMenu(sales, "sl_cms", "内容");
        ModuleActivity s = follow(ModuleActivity.class);
        settle();
        tap(screen(s), "公司文件");
        // The chip's list reply would overwrite the refusal shown in the hint.
        settle();
        fill(d = upload(s, "上传公司文件"), "文件名称", "报价单");
        attach(s, d, "报价单.xlsx", new byte[]{'P', 'K', 5, 6});
        press(d, OK);
        toast("无权上传公司文件");
        assertEquals("无权上传公司文件", hint(s));
    }

    // ---- helpers

    /** A 1x1 PNG. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    private static int customer(String name) throws Exception {
        Store s = backend.store();
        synchronized (s) {
            return s.insert("sl_customers", new JSONObject().put("type", "unit").put("name", name).put("phone", "")
                    .put("address", "").put("remark", "").put("created_by", 9)).optInt("id");
        }
    }

    private static void project(String name, int customerId) throws Exception {
        Store s = backend.store();
        synchronized (s) {
            s.insert("sl_projects", new JSONObject().put("name", name).put("customer_id", customerId)
                    .put("address", "").put("status", "active"));
        }
    }

    private static JSONObject record(String table, String key, String value) {
        Store s = backend.store();
        synchronized (s) {
            return s.findBy(table, key, value);
        }
    }

    /** Logs out (the session is dropped, as MeFragment's logout does) and in as another account. */
    private static MainActivity switchTo(String username) {
        ApiClient.clear();
        return loginAs(username);
    }

    private static ModuleActivity open(MainActivity main, String tile) {
        waitFor("tile " + tile, () -> withText(screen(main), tile) != null);
        tap(screen(main), tile);
        ModuleActivity m = follow(ModuleActivity.class);
        // The first list's reply would race a chip tapped now.
        settle();
        return m;
    }

    private static String hint(Activity a) {
        return text(a, R.id.listHint);
    }

    private static TextView row(Activity a, String title) {
        TextView t = withText(a.findViewById(R.id.recycler), title);
        return t != null && t.getId() == R.id.rowTitle ? t : null;
    }

    private static String rowSub(Activity a, String title) {
        TextView t = row(a, title);
        return t == null ? null : ((TextView) ((android.view.View) t.getParent()).findViewById(R.id.rowSub)).getText().toString();
    }

    private static String rowTag(Activity a, String title) {
        TextView t = row(a, title);
        if (t == null) return null;
        TextView tag = ((android.view.View) t.getParent().getParent()).findViewById(R.id.rowTag);
        return tag.getVisibility() == android.view.View.VISIBLE ? tag.getText().toString() : "";
    }

    /** The message of a row's detail dialog, which is closed again. */
    private static String detail(Activity a, String title) {
        if (row(a, title) == null) return "";
        tap(screen(a), title);
        AlertDialog d = dialog(title);
        String msg = String.valueOf(shadowOf(d).getMessage());
        d.dismiss();
        return msg;
    }

    private static AlertDialog dialog(String title) {
        waitFor("dialog " + title, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the entry of a list dialog. */
    private static void choose(String title, String item) {
        AlertDialog d = dialog(title);
        ListView lv = d.getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
                shadowOf(d).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + item + " in " + title);
    }

    private static void fill(AlertDialog d, String hint, String value) {
        ((TextView) withText(d.getWindow().getDecorView(), hint)).setText(value);
    }

    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the latest toast to say that, then forgets the toasts so far. */
    private static void toast(String expected) {
        try {
            waitFor("toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            throw new AssertionError("toast " + expected + ", latest: " + ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
    }

    private static AlertDialog upload(Activity a, String title) {
        tap(screen(a), "上传");
        return dialog(title);
    }

    /** Taps the form's file row and answers the picker with that file, as a document picker would. */
    private static void attach(Activity a, AlertDialog d, String name, byte[] bytes) throws Exception {
        File f = new File(a.getCacheDir(), name);
        Files.write(f.toPath(), bytes);
        tap(d.getWindow().getDecorView(), "未选择文件");
        Intent req = started(Intent.ACTION_GET_CONTENT);
        Uri uri = FileProvider.getUriForFile(a, a.getPackageName() + ".fileprovider", f);
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(withText(d.getWindow().getDecorView(), "已选：" + name) != null);
    }

    /** The next started activity with that action. */
    private static Intent started(String action) {
        waitFor(action, () -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return i != null && action.equals(i.getAction());
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Follows the share chooser to the file it offers and reads it. */
    private static String sharedFile(String name) throws Exception {
        Intent send = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.evvalia.oa.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/" + name));
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Saves a ledger entry through the form and returns its id, read from its detail. */
    private static int newLedger(Activity a, String type, String customer, String project, String amount) {
        ledgerForm(a, type, customer, project, amount);
        toast("已登记");
        String title = type + " · " + customer;
        waitFor("new entry", () -> hint(a).startsWith("共") && row(a, title) != null);
        String msg = detail(a, title);
        return Integer.parseInt(msg.substring(msg.lastIndexOf("ID：") + 3).trim());
    }

    private static void ledgerForm(Activity a, String type, String customer, String project, String amount) {
        tap(screen(a), "新建往来");
        AlertDialog d = dialog("新建往来");
        tap(d.getWindow().getDecorView(), type);
        if (customer != null) {
            tap(d.getWindow().getDecorView(), "选择客户");
            choose("选择客户", customer);
        }
        if (project != null) {
            tap(d.getWindow().getDecorView(), "选择项目");
            choose("选择项目", project);
        }
        fill(d, "金额", amount);
        press(d, OK);
    }

    private static void writeoff(Activity a, int from, int to, String amount) {
        tap(screen(a), "核销");
        AlertDialog d = dialog("往来核销");
        fill(d, "来源单据 ID", "" + from);
        fill(d, "目标单据 ID", "" + to);
        fill(d, "核销金额", amount);
        press(d, OK);
    }
}
