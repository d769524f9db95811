/*
 * Runs the order screens of ModuleActivity from the workbench onward: the list and pool with chips
 * and search, the detail card whose buttons follow role and status, the finish report with
 * scanning, gallery photos and MapPickActivity, the new-order form with its area spinners, and
 * dial or navigation intents. Each test seeds its own orders or customers into backend.store()
 * through order and customer, and names them with unique so that a search shows only them. Screens
 * are driven through Robolectric shadows. Results are checked on screen (rows, card text, buttons,
 * toasts) and in the store through stored and saved. Screens started for a result hand it back
 * through returnTo.
 */
package com.evvalia.oa;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.evvalia.oa.net.ApiClient;
import com.evvalia.oa.ui.biz.WordWrapLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Order list and pool, the detail workflow, the finish report with map picking and
 * scanning, the new-order form, calling and navigating. Each test makes its own orders. Native
 * graphics, so that the photos the app encodes are real JPEGs.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrdersTest extends AppTestBase {
    /**
     * User ids of seeded accounts, used as creator_id and tech_id. On cards in these tests, TECH
     * appears as 孙师傅 and STORE as 周店长.
     */
    static final int TECHLEAD = 4, TECH = 5, STORE = 6, CLERK = 7;
    /**
     * Shared counter behind unique, the photo file names and the phone numbers in newOrder, so
     * these values differ across the tests of one run.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    @Test
    public void listChipsSearchAndRow() throws Exception {
        String tag = unique();
        int pending = order("install", "pending", STORE, 0, tag + "甲", true);
        order("fault", "assigned", STORE, TECH, tag + "乙", true);
        order("install", "working", STORE, TECH, tag + "丙", true);
        MainActivity main = loginAs("admin");
        // The workbench chip 已领 (assigned) opens the list with its chip 已领取 chosen.
        waitFor("order chips", () -> withText(main.findViewById(R.id.orderFilterRow), "已领") != null);
        tap(main.findViewById(R.id.orderFilterRow), "已领");
        ModuleActivity list = follow(ModuleActivity.class);
        assertEquals("所有订单", text(list, R.id.topBar));
        assertEquals(List.of("已领取"), chosenChips(list));
        type(list, R.id.searchInput, tag);
        // Only the assigned order matches both the search text and the preselected 已领取 chip.
        waitRows(list, tag + "乙 已领取");
        tap(list.findViewById(R.id.filterRow), "施工中");
        waitRows(list, tag + "丙 施工中");
        tap(list.findViewById(R.id.filterRow), "全部");
        // Rows are expected newest first: 丙 was inserted last, so it comes first.
        waitRows(list, tag + "丙 施工中", tag + "乙 已领取", tag + "甲 待派单");
        assertEquals("共 3 条", text(list, R.id.listHint));
        type(list, R.id.searchInput, tag + "甲");
        waitRows(list, tag + "甲 待派单");
        // openRow opens the first row. Its id extra must be the pending order's id, since the
        // search left only that row.
        assertEquals(pending, openRow(list).getIntent().getIntExtra("id", 0));
        // The metric 施工中 (working) opens it with 施工中 chosen.
        tap(main.findViewById(R.id.metricsRow), "施工中");
        ModuleActivity working = follow(ModuleActivity.class);
        assertEquals(List.of("施工中"), chosenChips(working));
        waitFor("rows", () -> !rows(working).isEmpty());
        // Orders left by other tests may also be working, so only the status tag of each row is
        // checked, not which rows appear.
        for (String row : rows(working)) assertTrue(row, row.endsWith(" 施工中"));
        // A status label given as an object whose text is only a code reads as the status.
        assertEquals("待派单", com.evvalia.oa.ui.biz.Labels.orderStatus(new JSONObject().put("status", "pending")
                .put("status_label", new JSONObject().put("text", "pending"))));
    }

    @Test
    public void poolClaimLeavesPool() throws Exception {
        String name = unique();
        int id = order("install", "pending", STORE, 0, name, true);
        MainActivity main = loginAs("tech");
        ModuleActivity pool = openPool(main, name);
        waitRows(pool, name + " 待派单");
        ModuleActivity d = openRow(pool);
        // Before a claim, a technician sees only navigation and claim on a pool order.
        waitButtons(d, "导航到客户家", "领取");
        act(d, "领取");
        waitForToast("已领取");
        waitButtons(d, "导航到客户家", "开始施工", "添加过程", "退回订单池", "互派");
        // After a claim, the card names the claiming technician and shows their phone.
        assertTrue(card(d).contains("装维 孙师傅 · 13800000005"));
        assertEquals("assigned", stored(id).getString("status"));
        ModuleActivity again = openPool(main, name);
        // The claimed order no longer matches in the pool, so the list shows its empty hint.
        waitFor("empty pool", () -> "暂无数据".equals(text(again, R.id.listHint)));
    }

    @Test
    public void technicianSteps() throws Exception {
        int id = order("install", "pending", STORE, 0, unique(), true);
        ModuleActivity d = detailAs("tech", id);
        act(d, "领取");
        waitButtons(d, "导航到客户家", "开始施工", "添加过程", "退回订单池", "互派");
        act(d, "添加过程");
        AlertDialog note = alert();
        // A process note with no text is refused with a toast, and the dialog stays open.
        press(note, BUTTON_POSITIVE);
        waitForToast("请填写过程说明");
        field(note, "过程说明（必填）").setText("光猫已备好");
        press(note, BUTTON_POSITIVE);
        waitForToast("过程已添加");
        waitFor("work log", () -> card(d).contains("孙师傅 · 光猫已备好"));
        act(d, "开始施工");
        waitForToast("已更新");
        waitButtons(d, "导航到客户家", "完工回单", "添加过程", "退回订单池", "互派");
        act(d, "退回订单池");
        confirm("确认退回？装维将清空。");
        waitForToast("已退回订单池");
        waitButtons(d, "导航到客户家", "领取");
        assertTrue(card(d).contains("装维 未派装维"));
        // Returning to the pool resets both fields: status back to pending and tech_id to 0.
        assertEquals("pending 0", stored(id).getString("status") + " " + stored(id).getInt("tech_id"));
        // Claimed just before leaving: the reply finds the page gone.
        act(d, "领取");
        leave(d);
        settle();
        // The claim reached the server even though its screen was gone when the reply came.
        assertEquals("assigned", stored(id).getString("status"));
    }

    @Test
    public void supervisorSteps() throws Exception {
        String name = unique();
        int id = order("install", "pending", STORE, 0, name, true);
        ModuleActivity d = detailAs("admin", id);
        waitButtons(d, "导航到客户家", "互派", "取消工单", "删除", "修改工单");
        act(d, "修改工单");
        AlertDialog edit = alert();
        field(edit, "地址").setText(name + "新址 9 号");
        // Clicking the 光猫 option adds that device to the order; the card then shows it.
        field(edit, "光猫").performClick();
        press(edit, BUTTON_POSITIVE);
        waitForToast("已保存修改");
        waitFor("edited card", () -> card(d).contains(name + "新址 9 号") && card(d).contains("光猫"));
        act(d, "互派");
        // The reassign list names the assignable staff; index 1 picks 孙师傅.
        assertEquals("[钱主管, 孙师傅]", Arrays.toString(shadowOf(alert()).getItems()));
        shadowOf(alert()).clickOnItem(1);
        waitForToast("改派成功");
        waitFor("new technician", () -> card(d).contains("装维 孙师傅"));
        assertEquals("assigned", stored(id).getString("status"));
        act(d, "取消工单");
        confirm("确认取消该工单？");
        waitForToast("已更新");
        // A cancelled order offers only navigation and delete.
        waitButtons(d, "导航到客户家", "删除");
        act(d, "删除");
        confirm("确认删除？不可恢复。");
        waitForToast("已删除");
        waitFor("screen closed", d::isFinishing);
        // stored returns null once the order has been deleted from the store.
        assertNull(stored(id));
    }

    @Test
    public void finishReport() throws Exception {
        String name = unique();
        int id = order("install", "working", STORE, TECH, name, false);
        MainActivity main = loginAs("tech");
        // The tech account's metrics lead to its own working orders. This order has TECH as its
        // technician, so it is listed there.
        waitFor("metrics", () -> withText(main.findViewById(R.id.metricsRow), "施工中") != null);
        tap(main.findViewById(R.id.metricsRow), "施工中");
        ModuleActivity list = follow(ModuleActivity.class);
        type(list, R.id.searchInput, name);
        waitRows(list, name + " 施工中");
        ModuleActivity d = openRow(list);
        act(d, "完工回单");
        AlertDialog dlg = alert();
        View form = dlg.getWindow().getDecorView();
        field(dlg, "完工说明（必填）").setText("光猫机顶盒已装好");
        field(dlg, "光猫序列号").setText("ONT1");
        tap(form, "扫码填入序列号");
        // The scanned code is appended to the typed serial with a comma, giving ONT1,ONT2.
        shadowOf(d).receiveResult(nextStarted(BarcodeScanActivity.class), Activity.RESULT_OK,
                new Intent().putExtra(BarcodeScanActivity.EXTRA_CODE, "ONT2"));
        assertEquals("ONT1,ONT2", field(dlg, "光猫序列号").getText().toString());
        tap(form, "选择分光箱");
        AlertDialog search = alert();
        press(search, BUTTON_POSITIVE);
        // Confirming the search with an empty query opens a further dialog of results. The wait
        // ends when the latest dialog is no longer the search dialog.
        waitFor("splitters of the order's area", () -> ShadowDialog.getLatestDialog() != search);
        // The first result is the splitter box GZTH-FG-001 of the order's area.
        assertTrue(String.valueOf(shadowOf(alert()).getItems()[0]).startsWith("GZTH-FG-001 · "));
        shadowOf(alert()).clickOnItem(0);
        waitForToast("已选：GZTH-FG-001");
        tap(form, "从相册选照片");
        // A picked gallery photo is only counted here; it is uploaded on submit.
        shadowOf(d).receiveResult(nextIntent(Intent.ACTION_GET_CONTENT), Activity.RESULT_OK, new Intent().setData(photo()));
        assertNotNull(withText(form, "已选 1 张照片（提交时上传）"));
        // No location yet: submitting opens the map, and the point picked there goes with the report.
        assertNotNull(withText(form, "回单前需确认客户位置"));
        press(dlg, BUTTON_POSITIVE);
        MapPickActivity pick = follow(MapPickActivity.class);
        // With no stored point, the map opens without a lat extra, so nothing is preselected.
        assertFalse(pick.getIntent().hasExtra("lat"));
        assertEquals("确认客户位置", text(pick, R.id.pickTitle));
        pickPoint(pick, 23.1368, 113.3214);
        assertEquals("已选 23.136800, 113.321400", text(pick, R.id.coordText));
        click(pick, R.id.btnOk);
        // The picker's result is handed back by hand; the report is then sent with the picked
        // point.
        returnTo(d, pick);
        waitForToast("已完工");
        waitFor("done card", () -> card(d).contains("已完工") && card(d).contains("光猫机顶盒已装好"));
        act(d, "回单照片 1");
        // Tapping the photo entry opens it through a VIEW intent at the backend's media URL.
        assertTrue(nextIntent(Intent.ACTION_VIEW).getDataString().startsWith(backend.store().baseUrl + "/media/"));
        JSONObject o = stored(id);
        // loc_lat comes from the picked point, and splitter_box_id 1 is the box picked as
        // GZTH-FG-001.
        assertEquals("done 23.1368 1", o.getString("status") + " " + o.getDouble("loc_lat") + " " + o.getInt("splitter_box_id"));
        // One ont device holds both serials, and one photo is stored with the finish scene.
        assertEquals("[ont=ONT1,ONT2] [finish]", saved(id));
    }

    @Test
    public void newOrder() throws Exception {
        // Two customers on one phone; typing an account fills in its customer.
        String phone = "139" + (10000000 + SEQ.incrementAndGet()), account = "ut" + phone;
        customer("客户甲", phone, account + "a");
        customer("客户乙", phone, account + "b");
        ModuleActivity form = openForm(loginAs("store"));
        type(form, R.id.inputAccount, account + "b");
        // Typing customer b's account matches that customer, and the tip notes two customers share
        // its phone.
        waitForText(form, R.id.createTip, "已匹配客户（同号 2 户）");
        assertEquals("客户乙 " + phone, text(form, R.id.inputName) + " " + text(form, R.id.inputPhone));
        assertEquals("客户乙家 天河路 1 号", text(form, R.id.inputAddress));
        waitArea(form, "广东省", "广州市", "天河区");
        // The marked point comes from customer 乙's stored location, 23.1323, 113.3272, shown to
        // six decimals.
        assertEquals("已标注 23.132300, 113.327200", text(form, R.id.mapCoordTip));
        tap(form.findViewById(R.id.subTypeRow), "移机");
        tap(screen(form), "光猫");
        click(form, R.id.btnPickMap);
        MapPickActivity pick = follow(MapPickActivity.class);
        // The map opens with the form's current point already selected.
        assertEquals("报单选点 已选 23.132300, 113.327200", text(pick, R.id.pickTitle) + " " + text(pick, R.id.coordText));
        pickPoint(pick, 23.137, 113.322);
        click(pick, R.id.btnOk);
        returnTo(form, pick);
        assertEquals("已标注 23.137000, 113.322000", text(form, R.id.mapCoordTip));
        click(form, R.id.btnAddPhoto);
        shadowOf(form).receiveResult(nextIntent(Intent.ACTION_GET_CONTENT), Activity.RESULT_OK, new Intent().setData(photo()));
        assertEquals("已选 1 张报单照片", text(form, R.id.photoTip));

        JSONObject o = submitted(form);
        // Choosing 移机 stores biz_type move; creator_id is the store account that submitted.
        assertEquals("install move pending " + STORE, o.getString("order_kind") + " " + o.getString("biz_type")
                + " " + o.getString("status") + " " + o.getInt("creator_id"));
        assertEquals("客户乙 " + phone + " " + account + "b 广东省/广州市/天河区", o.getString("customer_name") + " "
                + o.getString("customer_phone") + " " + o.getString("broadband_account") + " " + o.getString("area"));
        assertEquals(23.137, o.getDouble("loc_lat"), 1e-9);
        // The 光猫 device is saved with an empty serial, and the photo is stored with the report
        // scene.
        assertEquals("[ont=] [report]", saved(o.getInt("id")));
    }

    @Test
    public void callAndNavigate() throws Exception {
        String name = unique();
        int id = order("fault", "pending", STORE, 0, name, true);
        synchronized (backend.store()) {
            // The phone field holds two numbers separated by a slash.
            backend.store().find("orders", id).put("customer_phone", "0755-26000003 / 13500000003");
        }
        ModuleActivity d = detailAs("tech", id);
        tap(screen(d), name + " · 0755-26000003 / 13500000003 · " + name + "所在 体育西路 1 号");
        // Tapping the customer line dials only the first number, without the part after the slash.
        assertEquals("tel:0755-26000003", nextIntent(Intent.ACTION_DIAL).getDataString());
        tap(screen(d), "发单人 周店长 · 13800000006");
        assertEquals("tel:13800000006", nextIntent(Intent.ACTION_DIAL).getDataString());
        act(d, "导航到客户家");
        Intent nav = nextIntent(Intent.ACTION_VIEW);
        // Navigation targets the Amap app by package. Its androidamap URI carries the point to six
        // decimals and the address as poiname.
        assertEquals("com.autonavi.minimap", nav.getPackage());
        Uri u = nav.getData();
        assertEquals("androidamap 23.136700 113.321500 " + name + "所在 体育西路 1 号", u.getScheme() + " "
                + u.getQueryParameter("lat") + " " + u.getQueryParameter("lon") + " " + u.getQueryParameter("poiname"));
        // With no map app at all the user is told.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        act(d, "导航到客户家");
        waitForToast("未找到可用的地图应用");
    }

    /** The steps each account is offered, and what the server refuses. */
    @Test
    public void rules_stepsFollowRoleAndState() throws Exception {
        int own = order("install", "pending", STORE, 0, unique(), true);
        int others = order("install", "pending", CLERK, 0, unique(), true);
        int techleads = order("install", "working", STORE, TECHLEAD, unique(), true);
        // The store that made an order may edit, cancel or delete it while pending, never claim it.
        ModuleActivity d = detailAs("store", own);
        waitButtons(d, "导航到客户家", "取消工单", "删除", "修改工单");
        // The store account cannot open an order created by the clerk; the server's refusal shows
        // in the detail tip.
        waitForText(openDetail(d, others), R.id.detailTip, "无权查看该工单");
        // A technician may only claim it, and can't open another technician's order.
        ApiClient.clear();
        newProcess();
        ModuleActivity t = detailAs("tech", own);
        waitButtons(t, "导航到客户家", "领取");
        synchronized (backend.store()) {
            // Claimed meanwhile, say on another phone.
            backend.store().find("orders", own).put("status", "assigned").put("tech_id", TECH);
        }
        act(t, "领取");
        // The client still offered a claim, but the server refuses because the order is no longer
        // in the pool.
        waitForText(t, R.id.detailTip, "该工单已被领取或不在订单池");
        // A technician cannot open an order assigned to the techlead.
        waitForText(openDetail(t, techleads), R.id.detailTip, "无权查看该工单");
    }

    /**
     * Finish rules: a note first; the scanner reads a barcode off the camera's frames and adds it,
     * backing out of it says nothing, no camera says so; then a location, which 回单定位 only sets.
     */
    /** A delete the server refuses leaves the order on screen with the reason. */
    @Test
    public void rules_refusedDeleteKeepsOrderShown() throws Exception {
        int id = order("install", "pending", STORE, 0, unique(), true);
        ModuleActivity d = detailAs("store", id);
        waitButtons(d, "导航到客户家", "取消工单", "删除", "修改工单");
        synchronized (backend.store()) {
            // The order is changed behind the screen, so the server refuses a delete the screen
            // still offers.
            backend.store().find("orders", id).put("status", "assigned").put("tech_id", TECH);
        }
        act(d, "删除");
        confirm("确认删除？不可恢复。");
        waitForText(d, R.id.detailTip, "无权删除该工单");
        // One second of main-looper time lets any delayed close run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse("the order is still there, so is its screen", d.isFinishing());
    }

    @Test
    public void rules_finishReport() throws Exception {
        int id = order("fault", "working", STORE, TECH, unique(), false);
        ModuleActivity d = detailAs("tech", id);
        act(d, "完工回单");
        AlertDialog dlg = alert();
        View form = dlg.getWindow().getDecorView();
        // Only install orders offer a splitter box, and this one is a fault order.
        assertNull("fault orders pick no splitter box", withText(form, "选择分光箱"));
        press(dlg, BUTTON_POSITIVE);
        waitForToast("请填写完工说明");
        field(dlg, "完工说明（必填）").setText("换了光猫");

        field(dlg, "设备序列号").setText("SN1");
        // The camera permission and one back-facing camera are registered so the scanner can open
        // a camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        tap(form, "扫码填入序列号");
        BarcodeScanActivity scanner = follow(BarcodeScanActivity.class);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scanner.findViewById(R.id.previewView)).getFakeSurfaceHolder();
        // The fake surface holder does not call its callbacks itself, so surfaceCreated is called
        // here. The list is copied first, in case a callback changes it while the loop runs.
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) cb.surfaceCreated(holder);
        // The scanner's camera is held in a private field, read by reflection to drive its preview
        // callback.
        Field f = BarcodeScanActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(scanner);
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is built at the preview size the scanner set, so the decoder sees the
        // dimensions it expects.
        shadowOf(camera).invokePreviewCallback(barcodeFrame("SN2", size.width, size.height));
        returnTo(d, scanner);
        assertEquals("SN1,SN2", field(dlg, "设备序列号").getText().toString());
        // Toasts are reset, so the count below covers only the backed-out scan.
        ShadowToast.reset();
        tap(form, "扫码填入序列号");
        scanner = follow(BarcodeScanActivity.class);
        scanner.onBackPressed();
        returnTo(d, scanner);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Backing out of the scanner shows no toast and changes no field.
        assertEquals(0, ShadowToast.shownToastCount());
        // With no camera registered, the scanner returns at once, and the report form shows 未找到相机.
        ShadowCamera.clearCameraInfo();
        tap(form, "扫码填入序列号");
        returnTo(d, follow(BarcodeScanActivity.class));
        waitForToast("未找到相机");

        press(dlg, BUTTON_POSITIVE);
        MapPickActivity pick = follow(MapPickActivity.class);
        // Cancelling the map leaves the report unsent with a toast, and the dialog stays open.
        click(pick, R.id.btnCancel);
        returnTo(d, pick);
        waitForToast("请确认客户位置后再回单");
        // 回单定位 only records a point: the dialog stays open and the order stays working until the
        // next submit.
        tap(form, "回单定位");
        pick = follow(MapPickActivity.class);
        pickPoint(pick, 22.5405, 113.9345);
        click(pick, R.id.btnOk);
        returnTo(d, pick);
        assertNotNull(withText(form, "回单定位 22.540500, 113.934500"));
        assertTrue(dlg.isShowing());
        assertEquals("working", stored(id).getString("status"));
        press(dlg, BUTTON_POSITIVE);
        waitForToast("已完工");
        // Fault orders save their device with an empty type. split keeps only the bracketed device
        // part of saved.
        assertEquals("[=SN1,SN2]", saved(id).split(" ")[0]);
        assertEquals(22.5405, stored(id).getDouble("loc_lat"), 1e-9);
    }

    /** The form's checks in order; a trunk repair needs a place and a map point instead of a phone. */
    @Test
    public void rules_newOrderChecks() throws Exception {
        ModuleActivity form = openForm(loginAs("clerk"));
        // Each submit shows the first failing check. The order of tips here is the order in which
        // the form checks.
        submit(form, "请填写联系电话");
        type(form, R.id.inputPhone, "13900001111");
        submit(form, "请选择区域");
        choose(form, R.id.spinArea1, "广东省");
        // Each spinner starts with the placeholder 请选择; picking a province loads its cities.
        assertEquals(List.of("请选择", "广州市", "深圳市"), options(form, R.id.spinArea2));
        submit(form, "请选择二级区域");
        choose(form, R.id.spinArea2, "深圳市");
        assertEquals(List.of("请选择", "南山区", "福田区"), options(form, R.id.spinArea3));
        // Choosing trunk repair makes the phone optional and hides the broadband account.
        tap(form.findViewById(R.id.kindRow), "干线维修");
        assertEquals("联系电话（选填）", ((TextView) form.findViewById(R.id.inputPhone)).getHint().toString());
        assertEquals(View.GONE, form.findViewById(R.id.inputAccount).getVisibility());
        type(form, R.id.inputPhone, "");
        submit(form, "请填写位置说明");
        type(form, R.id.inputAddress, "深南大道光交箱");
        submit(form, "干线维修请先地图标注位置");
        // The map without a point: OK asks for a tap first.
        click(form, R.id.btnPickMap);
        MapPickActivity pick = follow(MapPickActivity.class);
        // With no point picked, the map shows a hint instead of coordinates.
        assertEquals("点按地图选取位置", text(pick, R.id.coordText));
        click(pick, R.id.btnOk);
        waitForToast("请在地图上点选位置");
        pickPoint(pick, 22.54, 113.93);
        click(pick, R.id.btnOk);
        returnTo(form, pick);
        // The third level is not required; a trunk point without a name is called 干线点.
        JSONObject o = submitted(form);
        // With no name, a trunk order is called 干线点, and the area stops at the city when no
        // district is chosen.
        assertEquals("trunk other 干线点 广东省/深圳市", o.getString("order_kind") + " " + o.getString("fault_type")
                + " " + o.getString("customer_name") + " " + o.getString("area"));
    }

    /** Opened from a customer (openCreateOrder) the form arrives filled; its area path stays and can still be changed. */
    @Test
    public void rules_prefilledAreaPath() throws Exception {
        ModuleActivity.openCreateOrder(loginAs("store"), "何先生", "0755-26000003", "深圳市南山区科技园 8 号",
                "广东省/深圳市", "sz05000003", 22.5405, 113.9345);
        ModuleActivity form = follow(ModuleActivity.class);
        assertEquals("何先生 0755-26000003 sz05000003", text(form, R.id.inputName) + " "
                + text(form, R.id.inputPhone) + " " + text(form, R.id.inputAccount));
        assertEquals("已标注 22.540500, 113.934500", text(form, R.id.mapCoordTip));
        // The path has two levels, so the third spinner stays on its placeholder.
        waitArea(form, "广东省", "深圳市", "");
        // Half a second of main-looper time lets late spinner callbacks run; the prefilled path
        // must survive them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(List.of("广东省", "深圳市", ""), area(form));
        choose(form, R.id.spinArea2, "广州市");
        // Changing the city reloads the district options for the new city.
        assertEquals(List.of("请选择", "天河区", "越秀区"), options(form, R.id.spinArea3));
        choose(form, R.id.spinArea2, "深圳市");
        assertEquals(List.of("请选择", "南山区", "福田区"), options(form, R.id.spinArea3));
        choose(form, R.id.spinArea3, "南山区");
        assertEquals("广东省/深圳市/南山区", submitted(form).getString("area"));
    }

    /**
     * A failed area tree is named and a submit loads it again; a form left before its tree comes,
     * or while its order and photo go up, breaks nothing and the photo still arrives.
     */
    @Test
    public void rules_newOrderAreaTreeAndLeaving() throws Exception {
        MainActivity main = loginAs("clerk");
        waitFor("tiles", () -> withText(main.findViewById(R.id.modulesCol), "报单") != null);
        // While the test holds the store lock the backend cannot answer, so the form is left
        // before its area tree arrives.
        synchronized (backend.store()) {
            // The stand-in answers once the test lets go of its records, so the tree comes after.
            tap(main.findViewById(R.id.modulesCol), "报单");
            leave(follow(ModuleActivity.class));
        }
        settle();
        var areas = backend.store().areas;
        // With no areas, the area request fails with a server error. The tree is put back in
        // finally, so later requests and other tests get it.
        backend.store().areas = null;
        tap(main.findViewById(R.id.modulesCol), "报单");
        ModuleActivity form = follow(ModuleActivity.class);
        try {
            waitForText(form, R.id.createTip, "区域加载失败：服务器内部错误");
        } finally {
            backend.store().areas = areas;
        }
        String name = unique();
        type(form, R.id.inputName, name);
        type(form, R.id.inputPhone, "13900002222");
        // Submitting with no area is refused, and the area tree is requested again; the wait below
        // sees it arrive.
        submit(form, "请选择区域");
        waitFor("area tree", () -> options(form, R.id.spinArea1).size() > 1);
        choose(form, R.id.spinArea1, "广东省");
        choose(form, R.id.spinArea2, "深圳市");
        click(form, R.id.btnAddPhoto);
        shadowOf(form).receiveResult(nextIntent(Intent.ACTION_GET_CONTENT), Activity.RESULT_OK, new Intent().setData(photo()));
        click(form, R.id.btnSubmit);
        leave(form);
        // Two settles give the order reply, and then the photo upload after it, time to finish
        // with the form gone.
        settle();
        settle();
        synchronized (backend.store()) {
            // The order was saved with no devices and one report photo, though its form had been
            // left.
            assertEquals("[] [report]", saved(backend.store().findBy("orders", "customer_name", name).getInt("id")));
        }
    }

    // ---- records ----

    /** A name no other order has (none contains another), so a search finds only this test's orders. */
    static String unique() {
        // The counter is zero-padded to three digits; 7 gives 单测007号. The trailing 号 keeps 单测100号
        // from being part of 单测1000号.
        return String.format("单测%03d号", SEQ.incrementAndGet());
    }

    /** An order as orders.create leaves it, put in that status with that technician (0 = none). */
    static int order(String kind, String status, int creator, int tech, String name, boolean located) throws Exception {
        // Install orders get biz_type install, and any other kind gets fault_type no_net, with a
        // matching title.
        boolean install = "install".equals(kind);
        JSONObject o = new JSONObject().put("order_kind", kind)
                .put(install ? "biz_type" : "fault_type", install ? "install" : "no_net")
                .put("title", install ? "宽带新装" : "无法上网").put("status", status)
                .put("customer_name", name).put("customer_phone", "13500000001")
                .put("address", name + "所在 体育西路 1 号").put("area", "广东省/广州市/天河区")
                .put("creator_id", creator).put("tech_id", tech);
        // A located order gets the point that callAndNavigate expects in the navigation URI.
        if (located) o.put("loc_lat", 23.1367).put("loc_lng", 113.3215);
        synchronized (backend.store()) {
            // insert gives o its id, which order_no and the return value then read.
            backend.store().insert("orders", o).put("order_no", "UT" + o.getInt("id"));
        }
        return o.getInt("id");
    }

    static void customer(String name, String phone, String account) throws Exception {
        synchronized (backend.store()) {
            backend.store().insert("customers", new JSONObject().put("name", name).put("phone", phone)
                    .put("address", name + "家 天河路 1 号").put("area", "广东省/广州市/天河区")
                    .put("broadband_account", account).put("loc_lat", 23.1323).put("loc_lng", 113.3272));
        }
    }

    static JSONObject stored(int id) {
        synchronized (backend.store()) {
            return backend.store().find("orders", id);
        }
    }

    /** "[type=sn ...] [scene ...]": the order's devices and photos, each photo checked to be a JPEG. */
    static String saved(int orderId) {
        // Builds the form "[ont=ONT1,ONT2] [finish]" from every device and photo row of the order,
        // in table order.
        List<String> devices = new ArrayList<>(), photos = new ArrayList<>();
        synchronized (backend.store()) {
            for (JSONObject d : backend.store().table("order_devices")) {
                if (d.optInt("order_id") == orderId) devices.add(d.optString("device_type") + "=" + d.optString("sn"));
            }
            for (JSONObject p : backend.store().table("order_photos")) {
                if (p.optInt("order_id") != orderId) continue;
                byte[] jpeg = backend.store().media.get(p.optString("file"));
                // The first two bytes must be the JPEG start marker FF D8, so the PNG from photo
                // was re-encoded before upload.
                assertTrue("a JPEG", (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
                photos.add(p.optString("scene"));
            }
        }
        return devices + " " + photos;
    }

    static Uri photo() throws Exception {
        // A 64 by 48 solid-colour bitmap is written as PNG under a counter-based name in the
        // cache, so each pick is a new file.
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff2878c8);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked-" + SEQ.incrementAndGet() + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    // ---- screens ----

    static ModuleActivity detailAs(String user, int id) {
        return openDetail(loginAs(user), id);
    }

    static ModuleActivity openDetail(Activity from, int id) {
        ModuleActivity.openDetail(from, "order_detail", "工单详情", id);
        // loaded waits until the detail tip no longer reads 加载中…, whether the order or a refusal
        // came back.
        return loaded(follow(ModuleActivity.class));
    }

    static ModuleActivity loaded(ModuleActivity d) {
        waitFor("order loaded", () -> !"加载中…".equals(text(d, R.id.detailTip)));
        return d;
    }

    /** The pool from the workbench metric 待领取, searched for that name. */
    static ModuleActivity openPool(MainActivity main, String name) {
        waitFor("metrics", () -> withText(main.findViewById(R.id.metricsRow), "待领取") != null);
        tap(main.findViewById(R.id.metricsRow), "待领取");
        ModuleActivity pool = follow(ModuleActivity.class);
        // The pool is a list screen with its own key, pool.
        assertEquals("pool", pool.getIntent().getStringExtra("key"));
        type(pool, R.id.searchInput, name);
        return pool;
    }

    static ModuleActivity openRow(Activity list) {
        ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        ModuleActivity d = follow(ModuleActivity.class);
        assertEquals("order_detail", d.getIntent().getStringExtra("key"));
        return loaded(d);
    }

    /** Rows as "name tag" (an order's address starts with its customer's name). */
    static List<String> rows(Activity list) {
        RecyclerView rv = list.findViewById(R.id.recycler);
        List<String> out = new ArrayList<>();
        // The loop stops at the first position with no bound holder, so only rows laid out on
        // screen are read.
        for (int i = 0; i < rv.getAdapter().getItemCount() && rv.findViewHolderForAdapterPosition(i) != null; i++) {
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            // The subtitle starts with the address, and seeded addresses read name + 所在, so the
            // part before 所在 is the customer's name.
            out.add(((TextView) row.findViewById(R.id.rowSub)).getText().toString().split("所在")[0] + " "
                    + ((TextView) row.findViewById(R.id.rowTag)).getText());
        }
        return out;
    }

    static void waitRows(Activity list, String... expected) {
        waitFor(Arrays.toString(expected), () -> rows(list).equals(Arrays.asList(expected)));
    }

    static List<String> chosenChips(Activity list) {
        ViewGroup row = list.findViewById(R.id.filterRow);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView chip = (TextView) row.getChildAt(i);
            // A chip counts as chosen when its text has the card colour.
            if (chip.getCurrentTextColor() == ContextCompat.getColor(list, R.color.oa_card)) out.add(chip.getText().toString());
        }
        return out;
    }

    static String card(Activity d) {
        return allText(d.findViewById(R.id.detailCard));
    }

    static String allText(View v) {
        // Collects text depth-first. Each TextView adds its text and a newline, and groups add
        // their children's text in order.
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(allText(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    static List<String> buttons(Activity d) {
        ViewGroup c = d.findViewById(R.id.detailCard);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < c.getChildCount(); i++) {
            // Buttons are the text of every WordWrapLayout directly inside the card, one per line.
            if (c.getChildAt(i) instanceof WordWrapLayout) out.addAll(Arrays.asList(allText(c.getChildAt(i)).split("\n")));
        }
        return out;
    }

    static void waitButtons(Activity d, String... expected) {
        waitFor(Arrays.toString(expected), () -> buttons(d).equals(Arrays.asList(expected)));
    }

    /** Taps an order button; toasts before it no longer count. */
    static void act(Activity d, String button) {
        ShadowToast.reset();
        tap(d.findViewById(R.id.detailCard), button);
    }

    static AlertDialog alert() {
        return (AlertDialog) latestDialog();
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // The main looper is idled, so the click's handlers and posted work run before the caller
        // checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the confirm dialog's question and says yes. */
    static void confirm(String question) {
        assertEquals(question, shadowOf(alert()).getMessage().toString());
        press(alert(), BUTTON_POSITIVE);
    }

    static TextView field(AlertDialog d, String hintOrText) {
        TextView f = withText(d.getWindow().getDecorView(), hintOrText);
        assertNotNull(hintOrText, f);
        return f;
    }

    static Intent nextIntent(String action) {
        // Waits until some activity has been started, then takes it off the queue and checks its
        // action.
        waitFor(action, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(action, i.getAction());
        return i;
    }

    /** Hands what a finished screen set as its result to the screen that started it. */
    static void returnTo(Activity host, Activity done) {
        // Passes the finished screen's starting intent, result code and data to the host's result
        // handling.
        shadowOf(host).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    static void pickPoint(MapPickActivity pick, double lat, double lng) {
        ((MapView) pick.findViewById(R.id.mapView)).getMap().performMapClick(new LatLng(lat, lng));
    }

    /** The 报单 tile of the workbench, once the area tree is in. */
    static ModuleActivity openForm(MainActivity main) {
        waitFor("tiles", () -> withText(main.findViewById(R.id.modulesCol), "报单") != null);
        tap(main.findViewById(R.id.modulesCol), "报单");
        ModuleActivity form = follow(ModuleActivity.class);
        assertEquals("order_create", form.getIntent().getStringExtra("key"));
        // More than one option means the tree arrived, since the first option is the placeholder.
        waitFor("area tree", () -> options(form, R.id.spinArea1).size() > 1);
        return form;
    }

    static void submit(Activity form, String tip) {
        click(form, R.id.btnSubmit);
        waitForText(form, R.id.createTip, tip);
    }

    /** Submits, waits for 报单成功 and the form to close, and returns the order the toast names. */
    static JSONObject submitted(Activity form) {
        ShadowToast.reset();
        click(form, R.id.btnSubmit);
        // Robolectric keeps only toast text, so the new order is found through the number the
        // toast names.
        waitFor("报单成功", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("报单成功 GD"));
        assertTrue(form.isFinishing());
        synchronized (backend.store()) {
            // The prefix 报单成功 plus the space is five characters, so substring(5) is the order
            // number starting with GD.
            return backend.store().findBy("orders", "order_no", ShadowToast.getTextOfLatestToast().substring(5));
        }
    }

    /** Picks a name as a user would; the spinner reports it at its next layout. */
    static void choose(Activity form, int spinner, String name) {
        ((Spinner) form.findViewById(spinner)).setSelection(options(form, spinner).indexOf(name));
        // The selection is reported at the next layout, so 100 ms of main-looper time lets the
        // listener load the next level.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static List<String> options(Activity form, int spinner) {
        SpinnerAdapter a = ((Spinner) form.findViewById(spinner)).getAdapter();
        List<String> out = new ArrayList<>();
        // A spinner with no adapter yet yields an empty list.
        for (int i = 0; a != null && i < a.getCount(); i++) out.add(String.valueOf(a.getItem(i)));
        return out;
    }

    static void waitArea(Activity form, String... path) {
        waitFor(Arrays.toString(path), () -> area(form).equals(Arrays.asList(path)));
    }

    static List<String> area(Activity form) {
        List<String> out = new ArrayList<>();
        for (int id : new int[]{R.id.spinArea1, R.id.spinArea2, R.id.spinArea3}) {
            Spinner s = form.findViewById(id);
            // Position 0 is the placeholder, and no selection gives -1; both read as an empty
            // string.
            out.add(s.getSelectedItemPosition() <= 0 ? "" : String.valueOf(s.getSelectedItem()));
        }
        return out;
    }

    /** An NV21 preview frame (ZXing reads its luminance) of white paper with a Code 128 barcode across the middle. */
    static byte[] barcodeFrame(String code, int width, int height) throws Exception {
        // An NV21 frame holds a full luminance plane followed by half as many interleaved chroma
        // bytes, so 1.5 bytes per pixel. Filling with 0xff makes the luminance white.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 0xff);
        // Asks for a symbol two thirds of the frame wide and a quarter high, centred. For a 640 by
        // 480 preview, that requests 426 by 120.
        BitMatrix bars = new Code128Writer().encode(code, BarcodeFormat.CODE_128, width * 2 / 3, height / 4);
        int left = (width - bars.getWidth()) / 2, top = (height - bars.getHeight()) / 2;
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                // Only luminance bytes are written; 0 makes that pixel a black bar.
                if (bars.get(x, y)) frame[(top + y) * width + left + x] = 0;
            }
        }
        return frame;
    }
}
