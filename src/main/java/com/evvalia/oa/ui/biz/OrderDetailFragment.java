/*
 * Shows one work order that the server returns for the id passed to newInstance, draws it as a
 * card tinted by its order kind, and adds one action button for each can_* flag the server sets.
 * Each action posts a request, reports progress or errors in the shared tip line, and reloads the
 * order on success, so the card always reflects the server's latest state. The finish flow gathers
 * a note, per-device serial numbers, an optional splitter box, a location and photos in one
 * dialog. It requires a location, opening the map picker and resuming afterwards if none is set.
 * It then uploads the photos one at a time before sending the done status. Finish-dialog state
 * lives in fields that showFinishDialog resets on every opening.
 */
package com.evvalia.oa.ui.biz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.evvalia.oa.MapPickActivity;
import com.evvalia.oa.R;
import com.evvalia.oa.net.ApiClient;
import com.evvalia.oa.util.BarcodeHelper;
import com.evvalia.oa.util.MediaEncode;
import com.evvalia.oa.util.PhoneNav;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 订单详情 + 状态推进（领取/开始/完工/退回/改派） */
public class OrderDetailFragment extends Fragment {
    /**
     * Main-thread handler; the API listeners hand their results to it before they touch views or
     * show toasts.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Filled from the "id" argument in onViewCreated, with 0 when the arguments are missing;
     * idBody sends it with every request.
     */
    private int orderId;
    /**
     * Card container; bind clears it and rebuilds every row, the action-button row and the log
     * list in it.
     */
    private LinearLayout detailCard;
    /**
     * Single status line that every request writes to, e.g. "提交中…" while pending, a server message
     * on error, and empty after a successful load.
     */
    private TextView tip;
    /**
     * Vertical column inserted above tip in onViewCreated; bind clears it on every load, but the
     * buttons themselves go into actRow inside detailCard.
     */
    private LinearLayout actionCol;
    /** 当前单配色（卡片与按钮用） */
    private int kindColor = 0xFF2A2118;
    /**
     * Wrapping row that holds the action buttons; bind resets it to null so that addOdAct creates
     * a fresh row on the first button of each render.
     */
    private WordWrapLayout actRow;
    /**
     * Tracks whether addOdExtra has already drawn the divider above the extra-info rows; bind
     * resets it so that each render gets exactly one divider.
     */
    private boolean extraStarted;
    // —— 完工回单：装机序列号 / 分光箱 / 回单定位 ——
    private EditText finishSn;
    /**
     * Shows the chosen splitter box; it is null for non-install orders, so the search callback
     * checks it before writing.
     */
    private TextView finishSplitterTip;
    /**
     * Displays the confirmed finish coordinates; the map-picker callback updates it only when
     * hasFinishLoc holds.
     */
    private TextView finishCoordTip;
    /**
     * Shows the running count of photos picked for the finish report.
     */
    private TextView finishPhotoTip;
    /**
     * Zero means no splitter box has been picked; setStatusDone sends splitter_box_id only when
     * this is above 0.
     */
    private int finishSplitterId;
    private String finishSplitterLabel = "";
    /** 完工弹窗按设备的序列号输入框及其 id/type/name */
    private final java.util.List<EditText> finishDeviceSnFields = new java.util.ArrayList<>();
    /**
     * Parallel to finishDeviceSnFields by index: entry i holds the device id (0 when unknown),
     * type and name for the i-th serial box, all appended together in addFinishSnField.
     */
    private final java.util.List<Integer> finishDeviceIds = new java.util.ArrayList<>();
    private final java.util.List<String> finishDeviceTypes = new java.util.ArrayList<>();
    private final java.util.List<String> finishDeviceNames = new java.util.ArrayList<>();
    /**
     * Finish coordinates, null when unknown; they are seeded from the order when the dialog opens
     * and overwritten by the map picker.
     */
    private Double finishLat; private Double finishLng;
    /**
     * Every launcher is registered in onCreate, before the fragment starts, which
     * registerForActivityResult requires.
     */
    private ActivityResultLauncher<Intent> mapPickLauncher;
    private ActivityResultLauncher<Intent> scanLauncher;
    private ActivityResultLauncher<String> photoPicker;
    private ActivityResultLauncher<Uri> takePicture;
    /**
     * Kept because the TakePicture contract reports only success, so the callback needs this URI
     * to find the captured image.
     */
    private Uri pendingCameraUri;
    /** 完工照片：选中后缓存 base64，提交完工时先逐张上传 */
    private final List<String> pendingPhotoB64 = new ArrayList<>();

    /**
     * Passes the order id through the arguments Bundle under "id", where onViewCreated reads it
     * back.
     */
    public static OrderDetailFragment newInstance(int orderId) {
        OrderDetailFragment f = new OrderDetailFragment();
        Bundle b = new Bundle(); b.putInt("id", orderId); f.setArguments(b);
        return f;
    }

    /**
     * Registers the four result launchers used by the finish dialog: map pick, barcode scan,
     * gallery pick and camera.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Map-picker result: it stores the coordinates and, if submitAfterLoc was set by a submit
        // attempt without a location, continues the submission straight away.
        mapPickLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
            if (r.getResultCode() == Activity.RESULT_OK && r.getData() != null) {
                // Missing extras default to 0, and a 0,0 pair then fails hasFinishLoc, so the
                // coordinate line keeps its previous text.
                finishLat = r.getData().getDoubleExtra("lat", 0);
                finishLng = r.getData().getDoubleExtra("lng", 0);
                if (finishCoordTip != null && hasFinishLoc()) {
                    finishCoordTip.setText(String.format(java.util.Locale.US, "回单定位 %.6f, %.6f", finishLat, finishLng));
                }
                // The flag is cleared before submitting so that a later plain location pick does
                // not trigger a second finish.
                if (submitAfterLoc) {
                    submitAfterLoc = false;
                    if (finishDialog != null) finishDialog.dismiss();
                    // Submits a copy of the photo snapshot taken when submit was pressed, not the
                    // live pendingPhotoB64 list.
                    uploadThenFinish(pendingFinishNote, finishLat, finishLng, new ArrayList<>(pendingFinishPhotos));
                }
            } else if (submitAfterLoc) {
                submitAfterLoc = false;
                Toast.makeText(requireContext(), "请确认客户位置后再回单", Toast.LENGTH_SHORT).show();
            }
        });
        // The scan result is appended to a serial box, so several codes can collect in one field.
        scanLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r ->
            BarcodeHelper.handleResult(r.getResultCode(), r.getData(), new BarcodeHelper.Callback() {
                @Override public void onCode(String code) {
                    // No serial box exists when the finish dialog has never been opened, so a scan
                    // result is dropped.
                    if (finishSn == null && activeSnField == null) return;
                    // 追加到当前序列号框（activeSnField 优先，其次 finishSn）
                    EditText target = (activeSnField != null) ? activeSnField : finishSn;
                    if (target == null) return;
                    String cur = text(target);
                    // Appends with a comma, e.g. current "A1" plus scanned "B2" gives "A1,B2"; an
                    // empty box just receives the code.
                    target.setText(cur.isEmpty() ? code : cur + "," + code);
                    target.requestFocus();
                }
                // A cancelled scan is silent; every other failure message is shown as a toast.
                @Override public void onFail(String message) {
                    if (!"已取消扫码".equals(message)) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                }
            }));
        photoPicker = registerForActivityResult(new ActivityResultContracts.GetContent(),
            this::addPhotoUri);
        // Adds the camera image only when capture succeeded and the file URI from launchCamera is
        // still set.
        takePicture = registerForActivityResult(new ActivityResultContracts.TakePicture(), ok -> {
            if (ok && pendingCameraUri != null) addPhotoUri(pendingCameraUri);
        });
    }

    /**
     * Encodes the picked or captured image to base64 right away and queues it, so upload later
     * needs no access to the URI.
     */
    private void addPhotoUri(Uri uri) {
        if (uri == null) return;
        // A null result means the image could not be read; the photo is skipped and the user is
        // told.
        String b64 = MediaEncode.jpegBase64(requireContext(), uri, 1600, 82);
        if (b64 == null) { Toast.makeText(requireContext(), "图片读取失败", Toast.LENGTH_SHORT).show(); return; }
        pendingPhotoB64.add(b64);
        // Shows the running count, e.g. after three successful picks the tip reads "已选 3
        // 张照片（提交时上传）".
        if (finishPhotoTip != null) finishPhotoTip.setText("已选 " + pendingPhotoB64.size() + " 张照片（提交时上传）");
    }

    /**
     * Creates an empty target file in the cache "camera" folder and hands its content URI to the
     * camera app.
     */
    private void launchCamera() {
        try {
            java.io.File dir = new java.io.File(requireContext().getCacheDir(), "camera");
            if (!dir.exists()) dir.mkdirs();
            // The millisecond timestamp in the name gives each capture its own file, e.g.
            // finish_1700000000000.jpg.
            java.io.File f = new java.io.File(dir, "finish_" + System.currentTimeMillis() + ".jpg");
            // FileProvider needs an authority registered by the app; this one is the package name
            // plus ".fileprovider".
            pendingCameraUri = FileProvider.getUriForFile(requireContext(),
                requireContext().getPackageName() + ".fileprovider", f);
            // Any failure while creating the file or the URI, or while launching, lands in the
            // catch and shows a toast rather than crashing.
            takePicture.launch(pendingCameraUri);
        } catch (Exception e) {
            Toast.makeText(requireContext(), "无法打开相机", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inflates the static detail layout; all order content is added in code later.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup c, Bundle b) {
        return inflater.inflate(R.layout.fragment_detail, c, false);
    }

    /**
     * Hides the layout's two fixed buttons, since actions are built per order, inserts the action
     * column just before the tip line, and starts the first load.
     */
    @Override public void onViewCreated(View v, Bundle b) {
        orderId = getArguments() != null ? getArguments().getInt("id", 0) : 0;
        detailCard = v.findViewById(R.id.detailCard);
        tip = v.findViewById(R.id.detailTip);
        v.findViewById(R.id.btnPrimary).setVisibility(View.GONE);
        View sec = v.findViewById(R.id.btnSecondary); if (sec != null) sec.setVisibility(View.GONE);
        // The new column goes into tip's parent; Math.max keeps the insert index at 0 or above if
        // indexOfChild returns -1.
        ViewGroup root = (ViewGroup) tip.getParent();
        actionCol = new LinearLayout(requireContext()); actionCol.setOrientation(LinearLayout.VERTICAL);
        actionCol.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(actionCol, Math.max(0, root.indexOfChild(tip)));
        load();
    }

    /**
     * Fetches the order via orders.get and renders it with bind; the other actions call this again
     * after success to refresh.
     */
    private void load() {
        tip.setText("加载中…");
        try {
            JSONObject body = new JSONObject(); body.put("id", orderId);
            ApiClient.post("orders.get", body, new ApiClient.Listener() {
                @Override public void onOk(JSONObject data) {
                    // Drops the result if the fragment has detached or has no views yet.
                    if (!isAdded() || detailCard == null) return;
                    // Throwable also catches runtime errors raised inside bind, which then show
                    // "详情显示失败" instead of a half-built crash.
                    try { bind(data.optJSONObject("order")); } catch (Throwable e) {
                        if (tip != null) tip.setText("详情显示失败"); // 单个字段异常时给出提示而不是空白
                    }
                }
                // Server errors replace the loading text with the server message.
                @Override public void onErr(String m, int c) { if (isAdded() && tip != null) tip.setText(m); }
            });
        } catch (Exception e) { tip.setText("加载失败"); }
    }

    /** 当前绑定的订单 */
    private JSONObject order;

    /**
     * Rebuilds the whole card from the order JSON: header, customer and staff rows, extras, device
     * list, photo and navigation buttons, permission-based actions, and finally the work log.
     */
    private void bind(JSONObject o) {
        // Stores the order before a null check so that the dialogs later read the latest data; a
        // null order leaves an empty card with "无数据".
        if (!isAdded() || detailCard == null || actionCol == null) return;
        this.order = o;
        detailCard.removeAllViews();
        actionCol.removeAllViews();
        if (o == null) { tip.setText("无数据"); return; }
        tip.setText("");
        // 卡片按工单类型配色
        extraStarted = false; actRow = null;
        // Colour from Labels.kindColor is reused for text, borders and buttons; the card fill
        // comes from Labels.kindBg.
        kindColor = Labels.kindColor(o);
        android.graphics.drawable.GradientDrawable card = new android.graphics.drawable.GradientDrawable();
        card.setColor(Labels.kindBg(o));
        card.setCornerRadius(dp(8));
        // Math.max keeps the border at least one pixel wide even when dp(1) rounds to 0.
        card.setStroke(Math.max(1, dp(1)), kindColor);  // 同色细边框
        detailCard.setBackground(card);
        detailCard.setPadding(dp(14), dp(12), dp(14), dp(12));

        // 标题行：类型 · 业务类型 · 单号，右侧状态
        String kind = o.optString("order_kind", "install");
        String kindLabel = Labels.orderKind(o);
        // Install orders label their business type from biz_type, every other kind from
        // fault_type.
        String biz = "install".equals(kind) ? Labels.installType(o.optString("biz_type", "")) : Labels.faultType(o.optString("fault_type", ""));
        String no = o.optString("order_no", "");
        // Title is kind label, optional business label and order number joined by " · "; with no
        // order_no it falls back to the id, e.g. "#57".
        addOdHead(kindLabel + (biz.isEmpty() ? "" : " · " + biz) + " · " + (no.isEmpty() ? ("#" + o.optInt("id", 0)) : no),
                Labels.orderStatus(o));
        // 客户行：姓名 · 电话 · 地址，号码可点拨号
        String cline = joinOd(" · ", o.optString("customer_name", ""), o.optString("customer_phone", ""), o.optString("address", ""));
        // Phone is passed separately so that the line becomes tappable only when a number can be
        // extracted from it.
        addOdPhoneLine(cline.isEmpty() ? "无客户信息" : cline, o.optString("customer_phone", ""));
        // 发单人 + 电话，右侧创建时间
        String cname = o.optString("creator_name", ""), cphone = o.optString("creator_phone", "");
        String cl = "发单人 " + (cname.isEmpty() ? "—" : cname);
        // Creator line on the left and creation time on the right; an empty creator name shows
        // "—".
        addOdRow2(cphone.isEmpty() ? cl : cl + " · " + cphone, cphone, o.optString("created_at", ""));
        String tname = o.optString("tech_name", ""), tphone = o.optString("tech_phone", "");
        // Example: tech_name "Li" with empty phone gives "装维 Li"; an empty name always gives "装维
        // 未派装维".
        String tn = !tname.isEmpty() ? ("装维 " + tname + (tphone.isEmpty() ? "" : " · " + tphone)) : "装维 未派装维";
        addOdPhoneLine(tn, tphone);
        // 附加信息：描述标签按单类型区分（fault=问题 / trunk=情况 / 其他=需求）
        String otype = "fault".equals(kind) ? "问题" : ("trunk".equals(kind) ? "情况" : "需求");
        addOdExtra("区域", o.optString("area")); addOdExtra("账号", o.optString("broadband_account"));
        addOdExtra(otype, o.optString("fault_desc")); addOdExtra("备注", o.optString("remark"));
        addOdExtra("完工", o.optString("finish_note"));
        // Device names are joined with "、"; entries with neither name nor type are skipped, so an
        // all-blank list adds no row.
        JSONArray dev = o.optJSONArray("devices");
        if (dev != null && dev.length() > 0) {
            StringBuilder d = new StringBuilder();
            for (int i = 0; i < dev.length(); i++) {
                JSONObject dj = dev.optJSONObject(i); if (dj == null) continue;
                // Falls back to device_type when device_name is missing.
                String nm = dj.optString("device_name", dj.optString("device_type", ""));
                if (!nm.isEmpty()) { if (d.length() > 0) d.append("、"); d.append(nm); }
            }
            addOdExtra("设备", d.toString());
        }
        // 订单工作日志：优先 work_logs，空则用 processes；条目为 时间 · 提交人 · 描述
        JSONArray wl = o.optJSONArray("work_logs");
        if (wl == null || wl.length() == 0) wl = o.optJSONArray("processes");
        java.util.List<String> acts = new java.util.ArrayList<>();
        if (wl != null) for (int i = 0; i < wl.length(); i++) {
            JSONObject p = wl.optJSONObject(i); if (p == null) continue;
            // Entry text comes from title, or content if title is missing; entries with neither
            // are left out.
            String desc = p.optString("title", p.optString("content", "")); if (desc.isEmpty()) continue;
            // joinOd drops empty parts, e.g. a log with no user name becomes "time · text".
            acts.add(joinOd(" · ", p.optString("created_at", ""), p.optString("user_name", ""), desc));
        }
        // 照片按 scene 区分报单/回单，点击用外部应用打开
        JSONArray ph = o.optJSONArray("photos");
        if (ph != null && ph.length() > 0) {
            // Separate counters number report and finish photos, e.g. scenes report, finish,
            // report give 报单照片 1, 回单照片 1, 报单照片 2.
            int nb = 0, na = 0;
            for (int i = 0; i < ph.length(); i++) {
                JSONObject pj = ph.optJSONObject(i); if (pj == null) continue;
                final String url = pj.optString("url", ""); if (url.isEmpty()) continue;
                String scene = pj.optString("scene", "");
                // Only scene "report" counts as a report photo; any other scene, including empty,
                // is numbered as a finish photo.
                String lbl = "report".equals(scene) ? ("报单照片 " + (++nb)) : ("回单照片 " + (++na));
                // Opens the URL with ACTION_VIEW; if no app can handle it the exception becomes a
                // toast.
                addOdAct(lbl, () -> { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                    catch (Exception ex) { Toast.makeText(requireContext(), "无法打开照片", Toast.LENGTH_SHORT).show(); } });
            }
        }
        // Null or missing coordinates become null, so that the check below can skip navigation.
        Double la = o.has("loc_lat") && !o.isNull("loc_lat") ? o.optDouble("loc_lat") : null;
        Double lo = o.has("loc_lng") && !o.isNull("loc_lng") ? o.optDouble("loc_lng") : null;
        // Navigation appears only if both coordinates are non-zero beyond 0.0001, e.g. (30.5,
        // 0.00005) gets no button.
        if (la != null && lo != null && Math.abs(la) > 0.0001 && Math.abs(lo) > 0.0001) {
            final String addr = o.optString("address", "");
            addOdAct("导航到客户家", () -> PhoneNav.navigate(requireContext(), la, lo, addr)); }
        // 按后端返回的 can_* 标志渲染操作按钮
        if (o.optInt("can_claim", 0) == 1) addOdAct("领取", this::claim);
        // Start sends status "working" with an empty note and no coordinates through setStatus.
        if (o.optInt("can_start", 0) == 1) addOdAct("开始施工", () -> setStatus("working", "", null, null, null));
        if (o.optInt("can_finish", 0) == 1) addOdAct("完工回单", this::showFinishDialog);
        if (o.optInt("can_add_process", 0) == 1) addOdAct("添加过程", this::showAddProcess);
        if (o.optInt("can_release", 0) == 1) addOdAct("退回订单池", this::release);
        if (o.optInt("can_reassign", 0) == 1) addOdAct("互派", this::showReassign);
        if (o.optInt("can_cancel", 0) == 1) addOdAct("取消工单", this::confirmCancel);
        if (o.optInt("can_delete", 0) == 1) addOdAct("删除", this::confirmDelete);
        if (o.optInt("can_edit", 0) == 1) addOdAct("修改工单", this::showEditDialog);
        // 工作日志列表，条目间细分隔线
        if (!acts.isEmpty()) {
            TextView sh = new TextView(requireContext()); sh.setText("订单工作日志");
            sh.setTextColor(fade(kindColor, 0.7f)); sh.setTextSize(12); sh.setPadding(0, dp(10), 0, dp(4));
            detailCard.addView(sh);
            for (int i = 0; i < acts.size(); i++) {
                // A one-pixel line goes between entries but not before the first.
                if (i > 0) { View d = new View(requireContext());
                    d.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    d.setBackgroundColor(fade(kindColor, 0.22f)); detailCard.addView(d); }
                TextView it = new TextView(requireContext()); it.setText(acts.get(i));
                it.setTextColor(kindColor); it.setTextSize(12); it.setPadding(0, dp(7), 0, dp(7));
                it.setTextIsSelectable(true);   // 长按可选中复制
                detailCard.addView(it);
            }
        }
    }

    /** 添加过程备注（orders.add_process） */
    private void showAddProcess() {
        // Adds a free-text process note; the dialog stays open until the server accepts it.
        EditText et = field("过程说明（必填）", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        et.setMinLines(3);
        // The positive button gets a null listener here and a real one in onShow, because
        // AlertDialog dismisses on a builder-supplied click and validation must be able to keep it
        // open.
        final AlertDialog dlg = new AlertDialog.Builder(requireContext())
            .setTitle("添加过程备注").setView(wrap(et))
            .setPositiveButton("提交", null).setNegativeButton("取消", null).create();
        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(btn -> {
            String c = text(et);
            // Empty input, after trimming by text(), is rejected with a toast and the dialog stays
            // open.
            if (c.isEmpty()) { Toast.makeText(requireContext(), "请填写过程说明", Toast.LENGTH_SHORT).show(); return; }
            tip.setText("提交中…");
            try {
                JSONObject body = idBody(); body.put("content", c);
                ApiClient.post("orders.add_process", body, new ApiClient.Listener() {
                    // On success the dialog closes and the order reloads so that the new entry
                    // shows in the log.
                    @Override public void onOk(JSONObject data) { MAIN.post(() -> { if (!isAdded()) return; dlg.dismiss();
                        Toast.makeText(requireContext(), "过程已添加", Toast.LENGTH_SHORT).show(); load(); }); }
                    // On error the dialog stays open and the server message goes to tip.
                    @Override public void onErr(String m, int code) { MAIN.post(() -> tip.setText(m)); }
                });
            } catch (Exception e) { tip.setText("提交失败"); }
        }));
        dlg.show();
    }

    /** 完工回单弹窗：完工说明(必填) + 设备序列号/扫码 + 分光箱(装机) + 定位 + 照片 */
    private AlertDialog finishDialog;
    private String pendingFinishNote = "";
    private final java.util.List<String> pendingFinishPhotos = new java.util.ArrayList<>();

    /** activeSnField：最后聚焦的序列号输入框，扫码结果追加到这里 */
    private EditText activeSnField;

    /**
     * Resets all finish state, builds the scrollable form, and on submit checks the note, requires
     * a location (opening the map picker if needed), then uploads photos and sends status done.
     */
    private void showFinishDialog() {
        // Clears photos, splitter choice, serial boxes and focus tracking from any earlier
        // opening, because the fields outlive the dialog.
        pendingPhotoB64.clear();
        finishSplitterId = 0; finishSplitterLabel = "";
        finishDeviceSnFields.clear(); finishDeviceIds.clear();
        finishDeviceTypes.clear(); finishDeviceNames.clear();
        // Both are cleared before the boxes are built, so that addFinishSnField can make the first
        // box the scan target.
        activeSnField = null; finishSn = null;
        LinearLayout col = new LinearLayout(requireContext());
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(20), dp(8), dp(20), 0);
        EditText note = field("完工说明（必填）", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        note.setMinLines(2);
        col.addView(note);
        // Only order_kind "install" gets default device boxes and the splitter picker.
        boolean isInstall = order != null && "install".equals(order.optString("order_kind", ""));
        // 序列号框按设备逐件渲染：有设备清单用设备名，否则装机给默认三件、其他单一个输入框
        JSONArray dlist = order != null ? order.optJSONArray("devices") : null;
        // One box per listed device, prefilled with its saved sn; with no list, install orders get
        // ont/stb/router boxes with id 0, and other orders get the single finishSn box.
        if (dlist != null && dlist.length() > 0) {
            for (int i = 0; i < dlist.length(); i++) {
                JSONObject dj = dlist.optJSONObject(i); if (dj == null) continue;
                addFinishSnField(col, dj.optInt("id", 0), dj.optString("device_type", ""),
                    dj.optString("device_name", dj.optString("device_type", "设备")), dj.optString("sn", ""));
            }
        } else if (isInstall) {
            addFinishSnField(col, 0, "ont", "光猫", "");
            addFinishSnField(col, 0, "stb", "机顶盒", "");
            addFinishSnField(col, 0, "router", "路由器", "");
        } else {
            finishSn = field("设备序列号", android.text.InputType.TYPE_CLASS_TEXT);
            col.addView(finishSn); activeSnField = finishSn;
        }
        // Scan results go to whichever serial box last had focus.
        col.addView(chipBtn("扫码填入序列号", v -> BarcodeHelper.scan(this, scanLauncher)));
        // Only install orders get the splitter line and picker; for the rest finishSplitterTip is
        // nulled so that search callbacks skip it.
        if (isInstall) {
            finishSplitterTip = tipLine("");
            col.addView(finishSplitterTip);
            col.addView(chipBtn("选择分光箱", v -> pickSplitterForFinish()));
        } else {
            finishSplitterTip = null;
        }
        // 回单定位：先取工单已有坐标，全为 0 视为无
        finishLat = (order != null && !order.isNull("loc_lat")) ? order.optDouble("loc_lat") : null;
        finishLng = (order != null && !order.isNull("loc_lng")) ? order.optDouble("loc_lng") : null;
        // Example: (0.00003, 0.00002) counts as no location and is cleared, so the user must pick
        // one.
        if (finishLat != null && finishLng != null && Math.abs(finishLat)<0.0001 && Math.abs(finishLng)<0.0001) { finishLat = null; finishLng = null; }
        // The tip shows six decimals with US locale so that the decimal point is always a dot.
        finishCoordTip = tipLine(hasFinishLoc() ? String.format(java.util.Locale.US, "回单定位 %.6f, %.6f", finishLat, finishLng) : "回单前需确认客户位置");
        finishPhotoTip = tipLine("");
        col.addView(finishCoordTip);
        col.addView(chipBtn("回单定位", v -> openFinishLoc(false)));
        col.addView(finishPhotoTip);
        col.addView(chipBtn("拍照回单", v -> launchCamera()));
        col.addView(chipBtn("从相册选照片", v -> photoPicker.launch("image/*")));
        ScrollView sv = new ScrollView(requireContext());
        sv.addView(col);
        // 限高约屏高 72%，内容超出时 ScrollView 滚动
        int maxH = (int)(getResources().getDisplayMetrics().heightPixels * 0.72f);
        sv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxH));
        // The positive listener is set in onShow for the same reason as in showAddProcess: failed
        // checks must keep the dialog open.
        finishDialog = new AlertDialog.Builder(requireContext())
            .setTitle("完工回单").setView(sv)
            .setPositiveButton("提交完工", null).setNegativeButton("返回", null).create();
        finishDialog.setOnShowListener(d -> finishDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(btn -> {
            String n = text(note);
            if (n.isEmpty()) { Toast.makeText(requireContext(), "请填写完工说明", Toast.LENGTH_SHORT).show(); return; }
            // Snapshots note and photos now, so that a submit resumed from the map picker uses
            // exactly what was present at this press.
            pendingFinishNote = n; pendingFinishPhotos.clear(); pendingFinishPhotos.addAll(pendingPhotoB64);
            // With no location, submit is deferred: the map picker opens with submitAfterLoc set,
            // and its callback finishes the submission.
            if (!hasFinishLoc()) { openFinishLoc(true); return; }
            // Dismisses the dialog before uploading; progress then shows in tip.
            finishDialog.dismiss();
            uploadThenFinish(n, finishLat, finishLng, new ArrayList<>(pendingFinishPhotos));
        }));
        finishDialog.show();
    }

    /**
     * True when both values are set and at least one is non-zero beyond 0.0001, e.g. (0, 116.4)
     * passes and (0, 0) fails.
     */
    private boolean hasFinishLoc() {
        return finishLat != null && finishLng != null && (Math.abs(finishLat)>0.0001 || Math.abs(finishLng)>0.0001);
    }

    /** 选点返回后是否直接提交完工 */
    private boolean submitAfterLoc;
    /**
     * after=true means the map result should go straight on to submission; the plain location
     * button passes false.
     */
    private void openFinishLoc(boolean after) {
        submitAfterLoc = after;
        // Current coordinates (possibly null) seed the picker's starting point.
        mapPickLauncher.launch(MapPickActivity.intent(requireContext(), finishLat, finishLng, "确认客户位置"));
    }

    /** 给一个设备加一个序列号输入框（记录 id/type/name 供 device_items 提交） */
    private void addFinishSnField(LinearLayout col, int id, String type, String name, String prefill) {
        // Hint is the device name plus 序列号, with 设备 standing in for a null or empty name.
        EditText f = field((name == null || name.isEmpty() ? "设备" : name) + "序列号", android.text.InputType.TYPE_CLASS_TEXT);
        // A prefill equal to the text "null" is ignored.
        if (prefill != null && !prefill.isEmpty() && !"null".equals(prefill)) f.setText(prefill);
        // 聚焦追踪：扫码结果追加到最后点的那个框
        f.setOnFocusChangeListener((v, hasFocus) -> { if (hasFocus) activeSnField = f; });
        // The four lists are appended together, keeping index i aligned across ids, types, names
        // and boxes.
        finishDeviceIds.add(id); finishDeviceTypes.add(type == null ? "" : type);
        finishDeviceNames.add(name == null ? "" : name); finishDeviceSnFields.add(f);
        col.addView(f);
        // The first box created becomes the default scan target before any focus change.
        if (activeSnField == null) activeSnField = f;
    }

    /**
     * Asks for a box number or address keyword; an empty query is still sent to the search.
     */
    private void pickSplitterForFinish() {
        EditText et = new EditText(requireContext());
        et.setHint("箱号 / 地址关键词（可空=附近）"); et.setPadding(dp(20),dp(12),dp(20),dp(12));
        new AlertDialog.Builder(requireContext()).setTitle("选择分光箱").setView(et)
            .setPositiveButton("搜索", (d,w) -> searchSplitters(text(et)))
            .setNegativeButton("取消", null).show();
    }
    /**
     * Searches splitter boxes with the query, the order's area and any finish coordinates, then
     * lets the user pick one from a list.
     */
    private void searchSplitters(String q) {
        tip.setText("搜索分光箱…");
        try {
            JSONObject body = new JSONObject(); body.put("q", q);
            // Area falls back to an empty string when the order has none.
            if (order != null) body.put("area", order.optString("area", ""));
            // Coordinates are added only when set, so an unpicked location sends just q and area.
            if (finishLat != null) body.put("lat", finishLat);
            if (finishLng != null) body.put("lng", finishLng);
            ApiClient.post("splitters.search", body, new ApiClient.Listener() {
                @Override public void onOk(JSONObject data) {
                    MAIN.post(() -> {
                        if (!isAdded()) return;
                        tip.setText("");
                        JSONArray items = data.optJSONArray("items");
                        if (items == null || items.length() == 0) { Toast.makeText(requireContext(),"未找到分光箱",Toast.LENGTH_SHORT).show(); return; }
                        // labels is sized to the full array, and null entries become empty
                        // objects, so index w from the list always matches boxes.
                        List<JSONObject> boxes = new ArrayList<>(); String[] labels = new String[items.length()];
                        // Label is the title (default 箱), plus " · sub" when sub is non-empty.
                        for (int i=0;i<items.length();i++){ JSONObject it=items.optJSONObject(i); if(it==null)it=new JSONObject(); boxes.add(it);
                            labels[i]=it.optString("title","箱")+(it.optString("sub","").isEmpty()?"":" · "+it.optString("sub")); }
                        new AlertDialog.Builder(requireContext()).setTitle("选择分光箱").setItems(labels,(d,w)->{
                            // Picking stores the id for setStatusDone; a box without an id leaves
                            // 0, which counts as none.
                            JSONObject it=boxes.get(w); finishSplitterId=it.optInt("id",0);
                            finishSplitterLabel=it.optString("title","箱#"+finishSplitterId);
                            Toast.makeText(requireContext(),"已选："+finishSplitterLabel,Toast.LENGTH_SHORT).show();
                            if(finishSplitterTip!=null) finishSplitterTip.setText("已选："+finishSplitterLabel);
                        }).setNegativeButton("取消",null).show();
                    });
                }
                // Errors appear in both tip and a toast, because the finish dialog may hide the
                // tip line.
                @Override public void onErr(String m, int c) { MAIN.post(() -> { if (!isAdded()) return; tip.setText(m); Toast.makeText(requireContext(),m,Toast.LENGTH_SHORT).show(); }); }
            });
        } catch(Exception e){ tip.setText("搜索失败"); }
    }

    /**
     * Entry point of the finish submission: uploads photos in order and then sends the done
     * status.
     */
    private void uploadThenFinish(String note, Double lat, Double lng, List<String> photos) {
        // With no photos the text reads 提交完工…; otherwise it starts at "上传照片 0/n…".
        tip.setText(photos.isEmpty() ? "提交完工…" : "上传照片 0/" + photos.size() + "…");
        // uploadNext calls the final step only after the last photo, whether each upload succeeded
        // or failed.
        uploadNext(photos, 0, () -> setStatusDone(note, lat, lng));
    }

    /**
     * Builds the orders.status "done" request from the note, coordinates, splitter and every
     * non-empty serial box, then posts it.
     */
    private void setStatusDone(String note, Double lat, Double lng) {
        tip.setText("提交中…");
        try {
            JSONObject body = idBody();
            body.put("status", "done"); body.put("finish_note", note);
            // Null coordinates are left out rather than sent as null.
            if (lat != null) body.put("loc_lat", lat); if (lng != null) body.put("loc_lng", lng);
            // Sent only when a box was picked during this dialog session.
            if (finishSplitterId > 0) body.put("splitter_box_id", finishSplitterId);
            // 设备序列号：device_items 逐件提交；device_sns 按 id 键，无 id 按类型键，都没有则用单串
            org.json.JSONArray items = new org.json.JSONArray();
            JSONObject byId = new JSONObject(), byType = new JSONObject();
            // Empty boxes are skipped, so a device left blank is absent from both structures.
            for (int i = 0; i < finishDeviceSnFields.size(); i++) {
                String sn = text(finishDeviceSnFields.get(i)); if (sn.isEmpty()) continue;
                // Bounds checks default id to 0 and type to "" if the parallel lists are ever
                // shorter than the box list.
                int id = i < finishDeviceIds.size() ? finishDeviceIds.get(i) : 0;
                String type = i < finishDeviceTypes.size() ? finishDeviceTypes.get(i) : "";
                JSONObject it = new JSONObject();
                if (id > 0) it.put("id", id);
                if (!type.isEmpty()) it.put("device_type", type);
                it.put("sn", sn); items.put(it);
                // Boxes with an id are keyed by id, others by type; a box with neither goes only
                // into device_items.
                if (id > 0) byId.put(String.valueOf(id), sn); else if (!type.isEmpty()) byType.put(type, sn);
            }
            // Example: boxes for devices 12 and 13 filled "A1" and "B2" give device_sns
            // {"12":"A1","13":"B2"}.
            if (items.length() > 0) body.put("device_items", items);
            // Any id-keyed entry wins, and type-keyed entries are then sent only inside
            // device_items; the finishSn string is used only when both maps are empty.
            if (byId.length() > 0) body.put("device_sns", byId);
            else if (byType.length() > 0) body.put("device_sns", byType);
            else if (finishSn != null) { String sn = text(finishSn); if (!sn.isEmpty()) body.put("device_sns", sn); }
            // Success shows 已完工 and reloads the order.
            post("orders.status", body, "已完工");
        } catch (Exception e) { tip.setText("提交失败"); }
    }

    // —— 修改工单（orders.edit），装机单可多选设备类型 ——
    private void showEditDialog() {
        // Edits customer fields and, for install orders, the device type set; the dialog closes on
        // save, and errors show in tip.
        if (order == null) return;
        LinearLayout col = new LinearLayout(requireContext()); col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(20), dp(8), dp(20), 0);
        EditText cn = field("客户姓名", android.text.InputType.TYPE_CLASS_TEXT); cn.setText(order.optString("customer_name"));
        EditText cp = field("电话", android.text.InputType.TYPE_CLASS_PHONE); cp.setText(order.optString("customer_phone"));
        EditText ad = field("地址", android.text.InputType.TYPE_CLASS_TEXT); ad.setText(order.optString("address"));
        EditText ar = field("区域", android.text.InputType.TYPE_CLASS_TEXT); ar.setText(order.optString("area"));
        EditText acc = field("宽带账号", android.text.InputType.TYPE_CLASS_TEXT); acc.setText(order.optString("broadband_account"));
        EditText bz = field("备注", android.text.InputType.TYPE_CLASS_TEXT); bz.setText(order.optString("remark"));
        EditText fd = field("故障/说明", android.text.InputType.TYPE_CLASS_TEXT); fd.setText(order.optString("fault_desc"));
        col.addView(cn); col.addView(cp); col.addView(ad); col.addView(ar); col.addView(acc); col.addView(bz); col.addView(fd);
        // Both stay null for non-install orders, which makes the save step leave out device_types.
        String[] dt = null; boolean[] dsel = null;
        if ("install".equals(order.optString("order_kind", ""))) {
            dt = new String[]{"ont","stb","router","fttr_main","fttr_slave","cam_out","cam_in"};
            String[] dn = {"光猫","机顶盒","路由器","FTTR主","FTTR从","室外摄像","室内摄像"};
            // sel is the live checkbox state, prefilled from the order's device types and updated
            // by each checkbox.
            final boolean[] sel = new boolean[dt.length];
            dsel = sel;
            JSONArray devs = order.optJSONArray("devices");
            if (devs != null) for (int i=0;i<devs.length();i++){ JSONObject dj=devs.optJSONObject(i); if(dj==null)continue;
                // Each device type found on the order checks its matching box; unknown types match
                // nothing.
                String t=dj.optString("device_type",""); for(int k=0;k<dt.length;k++) if(dt[k].equals(t)) sel[k]=true; }
            col.addView(tipLine("装机设备（可多选）"));
            for (int k=0;k<dt.length;k++){ final int kk=k; CheckBox c=new CheckBox(requireContext());
                // Each listener writes to its own index through the copied kk.
                c.setText(dn[k]); c.setChecked(sel[k]); c.setOnCheckedChangeListener((br,isChecked)->sel[kk]=isChecked);
                col.addView(c); }
        }
        // Final copies let the save lambda read the arrays chosen above.
        final String[] fdt = dt; final boolean[] fdsel = dsel;
        new AlertDialog.Builder(requireContext()).setTitle("修改工单").setView(col)
            .setPositiveButton("保存", (dlg, w) -> {
                try {
                    JSONObject body = idBody();
                    body.put("customer_name", text(cn)); body.put("customer_phone", text(cp));
                    body.put("address", text(ad)); body.put("area", text(ar));
                    body.put("broadband_account", text(acc)); body.put("remark", text(bz));
                    body.put("fault_desc", text(fd));
                    if (fdsel != null && fdt != null) { JSONArray arr = new JSONArray();
                        // Example: ont and router checked gives device_types ["ont","router"]; no
                        // boxes checked sends an empty array.
                        for (int k=0;k<fdsel.length;k++) if (fdsel[k]) arr.put(fdt[k]); body.put("device_types", arr); }
                    tip.setText("保存中…");
                    post("orders.edit", body, "已保存修改");
                } catch (Exception e) { tip.setText("保存失败"); }
            }).setNegativeButton("取消", null).show();
    }

    /**
     * Asks for confirmation, then posts orders.delete.
     */
    private void confirmDelete() {
        new AlertDialog.Builder(requireContext()).setTitle("删除工单").setMessage("确认删除？不可恢复。")
            .setPositiveButton("删除", (dlg, w) -> {
                tip.setText("删除中…");
                // The screen closes once the order is gone; a refusal stays on it in tip.
                ApiClient.post("orders.delete", idBody(), new ApiClient.Listener() {
                    // The success path shows 已删除 and ends the host activity, and does nothing when
                    // the fragment has no activity.
                    @Override public void onOk(JSONObject data) { MAIN.post(() -> { if (getActivity() == null) return;
                        Toast.makeText(requireContext(), "已删除", Toast.LENGTH_SHORT).show(); getActivity().finish(); }); }
                    @Override public void onErr(String m, int c) { MAIN.post(() -> tip.setText(m)); }
                });
            }).setNegativeButton("取消", null).show();
    }

    /** 逐张上传完工照片（scene=finish），成功/失败都继续，最后回调 */
    private void uploadNext(final List<String> photos, final int i, final Runnable done) {
        // Recursion ends after the last index and runs done exactly once on this path.
        if (i >= photos.size()) { done.run(); return; }
        tip.setText("上传照片 " + (i + 1) + "/" + photos.size() + "…");
        try {
            // Each photo goes out as a separate request with scene "finish".
            JSONObject body = idBody(); body.put("scene", "finish"); body.put("image_base64", photos.get(i));
            ApiClient.post("orders.photo_upload", body, new ApiClient.Listener() {
                // The next upload starts only after this one answers, so uploads never overlap.
                @Override public void onOk(JSONObject d) { MAIN.post(() -> uploadNext(photos, i + 1, done)); }
                // A failed photo is reported and skipped; the remaining photos and the status
                // update still go ahead.
                @Override public void onErr(String m, int c) {
                    MAIN.post(() -> { tip.setText(m);
                        if (isAdded()) Toast.makeText(requireContext(), "照片上传失败：" + m + "，仍将提交完工", Toast.LENGTH_LONG).show();
                        uploadNext(photos, i + 1, done); });
                }
            });
        } catch (Exception e) { tip.setText("上传失败"); done.run(); }
    }

    /**
     * Muted helper text line used in the finish and edit dialogs.
     */
    private TextView tipLine(String t) {
        TextView tv = new TextView(requireContext()); tv.setText(t); tv.setTextSize(13);
        tv.setPadding(0, dp(8), 0, dp(4)); tv.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_muted)); return tv;
    }
    /**
     * Full-width, 44dp-tall tappable chip used for the dialog buttons.
     */
    private android.widget.TextView chipBtn(String label, android.view.View.OnClickListener cb) {
        android.widget.TextView b = new android.widget.TextView(requireContext());
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44));
        lp.topMargin = dp(6); b.setLayoutParams(lp); b.setGravity(android.view.Gravity.CENTER); b.setText(label);
        b.setBackgroundResource(R.drawable.bg_chip); b.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_text));
        b.setOnClickListener(cb); return b;
    }
    /**
     * Wraps a single input in padded vertical layout so that it gets dialog margins.
     */
    private View wrap(EditText e) { LinearLayout f = new LinearLayout(requireContext()); f.setOrientation(LinearLayout.VERTICAL); f.setPadding(dp(20),dp(8),dp(20),0); f.addView(e); return f; }

    // —— 卡片 view helper ——
    private void addPrimary(String label, Runnable act) { addOdAct(label, act); }
    private void addAction(String label, Runnable act) { addOdAct(label, act); }
    /**
     * Adds an outlined button in the order colour; the first call in each render creates actRow
     * and appends it to the card, so the buttons sit at that point in the card.
     */
    private void addOdAct(String label, Runnable act) {
        if (actRow == null) {
            actRow = new WordWrapLayout(requireContext()); actRow.setGaps(dp(6), dp(6));
            actRow.setPadding(0, dp(10), 0, 0); detailCard.addView(actRow); }
        TextView b = new TextView(requireContext());
        b.setText(label); b.setTextSize(12); b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(30)); b.setPadding(dp(10), 0, dp(10), 0);
        b.setTextColor(kindColor);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(Color.TRANSPARENT); bg.setStroke(Math.max(1, dp(1)), kindColor);   // 空心同色细边框
        bg.setCornerRadius(dp(6)); b.setBackground(bg);
        // Clicks after detach are ignored so that actions never call requireContext without a
        // host.
        b.setOnClickListener(v -> { if (!isAdded()) return; act.run(); });   // fragment 已脱离时忽略点击
        actRow.addView(b, new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(30)));   // 宽度自适应，按行折行
    }
    /**
     * Example: 0xFF2A2118 at 0.7 gives alpha round(255×0.7)=179=0xB3, i.e. 0xB32A2118; the RGB
     * bits stay unchanged.
     */
    private int fade(int c, float a) { return (c & 0xFFFFFF) | (Math.round(android.graphics.Color.alpha(c) * a) << 24); }  // 同色按比例降低透明度
    /**
     * Posts orders.claim with no confirmation.
     */
    private void claim() {
        tip.setText("领取中…");
        post("orders.claim", idBody(), "已领取");
    }
    /**
     * Asks for confirmation before releasing the order back to the pool.
     */
    private void release() {
        new AlertDialog.Builder(requireContext()).setTitle("退回订单池").setMessage("确认退回？装维将清空。")
            .setPositiveButton("退回", (d, w) -> { tip.setText("处理中…"); post("orders.release", idBody(), "已退回订单池"); })
            .setNegativeButton("取消", null).show();
    }
    /**
     * Cancelling goes through setStatus with status "cancelled" after confirmation.
     */
    private void confirmCancel() {
        new AlertDialog.Builder(requireContext()).setTitle("取消工单").setMessage("确认取消该工单？")
            .setPositiveButton("取消工单", (d, w) -> setStatus("cancelled", "", null, null, null))
            .setNegativeButton("返回", null).show();
    }
    /**
     * Full-width input with a 6dp top margin; the hint carries the label.
     */
    private EditText field(String hint, int type) {
        EditText e = new EditText(requireContext()); e.setHint(hint); e.setInputType(type); e.setTextSize(14);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); lp.topMargin = dp(6);
        e.setLayoutParams(lp); return e;
    }
    /**
     * Loads technicians, shows them as a list, and posts orders.reassign with the picked id.
     */
    private void showReassign() {
        tip.setText("加载装维…");
        try {
            ApiClient.post("techs.list", new JSONObject(), new ApiClient.Listener() {
                @Override public void onOk(JSONObject data) {
                    MAIN.post(() -> { if (!isAdded()) return; tip.setText("");
                        JSONArray items = data.optJSONArray("items");
                        // Empty or missing lists show a toast and open no dialog.
                        if (items == null || items.length() == 0) { Toast.makeText(requireContext(), "暂无可改派装维", Toast.LENGTH_SHORT).show(); return; }
                        java.util.List<String> names = new java.util.ArrayList<>(); java.util.List<Integer> ids = new java.util.ArrayList<>();
                        // Null items are skipped for both lists together, so index w from the
                        // dialog lines up with ids.
                        for (int i=0;i<items.length();i++){ JSONObject t=items.optJSONObject(i); if(t==null)continue;
                            ids.add(t.optInt("id",0)); names.add(t.optString("title", t.optString("nickname","装维"))); }
                        new AlertDialog.Builder(requireContext()).setTitle("选择装维")
                            .setItems(names.toArray(new String[0]), (d, w) -> {
                                tip.setText("改派中…");
                                // Sends the chosen technician's id as to_technician_id.
                                try { JSONObject b = idBody(); b.put("to_technician_id", ids.get(w));
                                    post("orders.reassign", b, "改派成功"); } catch (Exception e) { tip.setText("改派失败"); }
                            }).setNegativeButton("取消", null).show();
                    });
                }
                @Override public void onErr(String m, int c) { MAIN.post(() -> tip.setText(m)); }
            });
        } catch (Exception e) { tip.setText("加载失败"); }
    }
    /**
     * Generic status update; note is sent whenever non-null, so start and cancel send an empty
     * finish_note, and sns only when non-empty.
     */
    private void setStatus(String status, String note, String sns, Double lat, Double lng) {
        tip.setText("提交中…");
        try {
            JSONObject body = idBody(); body.put("status", status);
            if (note != null) body.put("finish_note", note);
            if (sns != null && !sns.isEmpty()) body.put("device_sns", sns);
            if (lat != null) body.put("loc_lat", lat);
            if (lng != null) body.put("loc_lng", lng);
            post("orders.status", body, "已更新");
        } catch (Exception e) { tip.setText("提交失败"); }
    }
    /**
     * Always returns an object; if put fails, the result is an empty object without the id.
     */
    private JSONObject idBody() { try { JSONObject b = new JSONObject(); b.put("id", orderId); return b; } catch (Exception e) { return new JSONObject(); } }

    /**
     * Shared request helper: on success it shows the given toast and reloads; on error it puts the
     * server message in tip.
     */
    private void post(String action, JSONObject body, String ok) {
        ApiClient.post(action, body, new ApiClient.Listener() {
            // Skips the toast and reload if the fragment has detached before the reply.
            @Override public void onOk(JSONObject data) { MAIN.post(() -> { if (!isAdded()) return; Toast.makeText(requireContext(), ok, Toast.LENGTH_SHORT).show(); load(); }); }
            @Override public void onErr(String m, int c) { MAIN.post(() -> tip.setText(m)); }
        });
    }

    /**
     * Joins only meaningful parts, e.g. ("a", "", "null", "b") with " · " gives "a · b"; all-empty
     * input gives "".
     */
    private static String joinOd(String sep, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) if (p != null && !p.isEmpty() && !"null".equals(p)) {
            if (sb.length() > 0) sb.append(sep); sb.append(p);
        }
        return sb.toString();
    }

    /** 标题行：左侧粗体标题，右侧空心同色状态徽章 */
    private void addOdHead(String text, String statusLabel) {
        // Title takes the remaining width (weight 1), so the status badge keeps its natural size
        // on the right.
        android.widget.LinearLayout hr = new android.widget.LinearLayout(requireContext());
        hr.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        hr.setGravity(Gravity.CENTER_VERTICAL); hr.setPadding(0, 0, 0, dp(2));
        TextView t = new TextView(requireContext());
        t.setLayoutParams(new android.widget.LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        t.setText(text); t.setTextColor(kindColor); t.setTextSize(14);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextIsSelectable(true);   // 长按可选中复制
        TextView s = new TextView(requireContext());
        // A null status label shows an empty badge.
        s.setText(statusLabel == null ? "" : statusLabel);
        s.setTextColor(kindColor); s.setTextSize(11);
        s.setPadding(dp(6), dp(1), dp(6), dp(1));
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(Color.TRANSPARENT); bg.setStroke(Math.max(1, dp(1)), kindColor); bg.setCornerRadius(dp(2));
        s.setBackground(bg);
        hr.addView(t); hr.addView(s); detailCard.addView(hr);
    }

    /** 卡内文本行；号码有效时可点拨号 */
    private void addOdPhoneLine(String text, String phone) {
        // Plain card line in the order colour; it becomes a dial link only when wireDial finds a
        // number.
        TextView tv = odLineView();
        tv.setText(text == null ? "" : text);
        wireDial(tv, phone); detailCard.addView(tv);
    }

    /** 左文本 + 右侧小字（如时间）单行；号码可点拨号 */
    private void addOdRow2(String left, String phone, String right) {
        // Left text takes the remaining width; the right text is added only when it has a value.
        android.widget.LinearLayout row = new android.widget.LinearLayout(requireContext());
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, dp(2), 0, dp(2));
        TextView tv = odLineView();
        // Padding is zeroed because the row itself supplies vertical padding.
        tv.setLayoutParams(new android.widget.LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        tv.setText(left == null ? "" : left);
        tv.setPadding(0, 0, 0, 0);
        wireDial(tv, phone); row.addView(tv);
        // Empty and "null" times add no right-hand view.
        if (right != null && !right.isEmpty() && !"null".equals(right)) {
            TextView rv = new TextView(requireContext()); rv.setText(right);
            rv.setTextColor(fade(kindColor, 0.8f)); rv.setTextSize(11);
            rv.setPadding(dp(8), 0, 0, 0);
            rv.setTextIsSelectable(true);   // 长按可选中复制
            row.addView(rv);
        }
        detailCard.addView(row);
    }

    /** 有值才加行；首项前加分隔线 */
    private void addOdExtra(String label, String text) {
        // Skips null, empty and the literal "null".
        if (text == null || text.isEmpty() || "null".equals(text)) return;
        // Values that Labels.isCode accepts are hidden.
        if (Labels.isCode(text)) return;   // 分类码/人员码不显示
        // The first accepted row of each render draws a divider above the extra-info section.
        if (!extraStarted) {
            extraStarted = true;
            View d = new View(requireContext());
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            lp.topMargin = dp(8); lp.bottomMargin = dp(4); d.setLayoutParams(lp);
            d.setBackgroundColor(fade(kindColor, 0.25f)); detailCard.addView(d);
        }
        // Row is a fixed-width-minimum label and a weighted value that wraps.
        android.widget.LinearLayout row = new android.widget.LinearLayout(requireContext());
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL); row.setPadding(0, dp(3), 0, dp(3));
        TextView l = new TextView(requireContext()); l.setText(label); l.setTextColor(fade(kindColor, 0.75f));
        l.setTextSize(12); l.setMinWidth(dp(40));
        TextView v = new TextView(requireContext());
        v.setLayoutParams(new android.widget.LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        v.setText(text); v.setTextColor(kindColor); v.setTextSize(12); v.setPadding(dp(8), 0, 0, 0);
        v.setTextIsSelectable(true);   // 长按可选中复制
        row.addView(l); row.addView(v); detailCard.addView(row);
    }

    /** 卡内标准行文本视图（同色 13sp） */
    private TextView odLineView() {
        // Selectable text in the order colour, shared by the card's plain lines.
        TextView tv = new TextView(requireContext());
        tv.setTextColor(kindColor); tv.setTextSize(13);
        tv.setPadding(0, dp(3), 0, dp(3)); tv.setTextIsSelectable(true);
        tv.setLongClickable(true);
        return tv;
    }

    /** 号码有效才接拨号点击 */
    private void wireDial(TextView tv, String phone) {
        // Only a phone that PhoneNav.firstNumber turns into a non-empty number gets link style and
        // a tap handler.
        if (PhoneNav.firstNumber(phone).isEmpty()) return;
        styleDialLink(tv);
        // The full phone string is passed to dial, not the extracted number.
        tv.setOnClickListener(v -> { if (!isAdded()) return; PhoneNav.dial(requireContext(), phone); });   // fragment 已脱离时忽略点击
    }

    /** 标签 + 电话行，点击拨打；空值、分类码或无有效号码时跳过 */
    private void addPhoneRow(String label, String phone) {
        // Skips null, empty, "null", code values and strings without a number.
        if (phone == null || phone.isEmpty() || "null".equals(phone)) return;
        if (Labels.isCode(phone)) return;
        // ensureDivider runs only after all checks pass, so skipped rows leave no stray divider.
        if (PhoneNav.firstNumber(phone).isEmpty()) return;
        ensureDivider();
        android.widget.LinearLayout one = new android.widget.LinearLayout(requireContext());
        one.setOrientation(android.widget.LinearLayout.VERTICAL); one.setPadding(0, dp(10), 0, dp(10));
        TextView l = labelView(label), v = valueView(phone);
        styleDialLink(v);
        // Both the value and the whole row dial on tap.
        v.setOnClickListener(x -> PhoneNav.dial(requireContext(), phone));
        one.setOnClickListener(x -> PhoneNav.dial(requireContext(), phone));   // 整行都可点
        one.addView(l); one.addView(v); detailCard.addView(one);
    }

    /** 人员行：姓名 · 电话，电话含有效号码才可拨号 */
    private void addPersonPhoneRow(String label, String name, String phone) {
        // Trims both values, treating null as empty.
        String n = name == null ? "" : name.trim(), p = phone == null ? "" : phone.trim();
        // The row is dropped only when both name and phone are empty or "null".
        if ((n.isEmpty() || "null".equals(n)) && (p.isEmpty() || "null".equals(p))) return;   // 全空不呈现
        // Example: a code in the name with an empty phone passes the check above and then shows
        // "—".
        if (Labels.isCode(n)) n = "";   // 姓名位是码时当作无名
        // A row is still drawn without a number, just without dialing.
        String num = PhoneNav.firstNumber(p);
        ensureDivider();
        android.widget.LinearLayout one = new android.widget.LinearLayout(requireContext());
        one.setOrientation(android.widget.LinearLayout.VERTICAL); one.setPadding(0, dp(10), 0, dp(10));
        TextView l = labelView(label);
        // Name and phone give "n · p"; phone alone gives p; name alone gives n; neither gives "—".
        String disp = !n.isEmpty() && !p.isEmpty() ? n + " · " + p : (!p.isEmpty() ? p : (n.isEmpty()?"—":n));
        TextView v = valueView(disp);
        // Dialing is wired only when a number was found, on both value and row.
        if (!num.isEmpty()) {
            styleDialLink(v);
            View.OnClickListener dial = x -> PhoneNav.dial(requireContext(), p); v.setOnClickListener(dial);
            one.setOnClickListener(dial);
        }
        one.addView(l); one.addView(v); detailCard.addView(one);
    }

    /**
     * Small muted label used by the stacked label/value rows.
     */
    private TextView labelView(String label) {
        TextView l = new TextView(requireContext()); l.setText(label);
        l.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_muted)); l.setTextSize(12); return l;
    }
    /**
     * Larger selectable value text under a label.
     */
    private TextView valueView(String text) {
        TextView v = new TextView(requireContext()); v.setText(text);
        v.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_text)); v.setTextSize(15);
        v.setPadding(0, dp(2), 0, 0); v.setTextIsSelectable(true);   // 长按可选中复制
        v.setLongClickable(true);
        return v;
    }
    /**
     * Marks a text view as a dial link by adding underline and the danger colour.
     */
    private void styleDialLink(TextView v) {
        v.setPaintFlags(v.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        v.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_danger));
        v.setTextIsSelectable(true); v.setLongClickable(true);   // 下划线 + 醒目色，仍可长按复制
    }
    /**
     * Draws a border-coloured line only when the card already has children, so the first row gets
     * none.
     */
    private void ensureDivider() {
        if (detailCard.getChildCount() > 0) {
            View line = new View(requireContext()); line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
            line.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.oa_border)); detailCard.addView(line);
        }
    }

    /**
     * Stacked label/value row; skips empty, "null" and code values.
     */
    private void addRow(String label, String value) {
        if (value == null || value.isEmpty() || "null".equals(value)) return;
        if (Labels.isCode(value)) return;   // 分类码/人员码不显示
        ensureDivider();
        LinearLayout one = new LinearLayout(requireContext());
        one.setOrientation(LinearLayout.VERTICAL); one.setPadding(0, dp(10), 0, dp(10));
        one.addView(labelView(label)); one.addView(valueView(value));
        detailCard.addView(one);
    }

    /**
     * Trimmed input text, with a null Editable treated as "".
     */
    private static String text(EditText et) { return et.getText() == null ? "" : et.getText().toString().trim(); }
    /**
     * Converts dp to pixels and rounds, e.g. 14dp at density 2.0 gives 28 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
