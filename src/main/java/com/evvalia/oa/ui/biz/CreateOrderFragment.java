/*
 * Builds and submits a new work order from one form. A row of three kind chips (install, fault,
 * trunk) drives the field hints, the sub-type word row, the account row and the device grid.
 * Typing a phone number or broadband account looks up a customer and fills the form. A three-level
 * area cascade is loaded from the server, and a map point and photos can be picked. The kind,
 * sub-type, coordinates, area tree, pending area path and busy flag are shared by these paths.
 * Submit validates, posts the order, then uploads the photos one by one and closes the host
 * activity.
 */
package com.evvalia.oa.ui.biz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.evvalia.oa.MapPickActivity;
import com.evvalia.oa.R;
import com.evvalia.oa.net.ApiClient;
import com.evvalia.oa.util.MediaEncode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 新建报单：报单类型 + 类别 + 客户搜索回填 + 安装设备 + 地图定位 */
public class CreateOrderFragment extends Fragment {
    /**
     * Network listener callbacks are moved onto the main thread through this handler before any
     * view is touched. It is static, so every instance shares it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Each pair is {code sent to the server, label shown}. rebuildSubTypes tags each word view
     * with index 0 and displays index 1, so subType always holds the code for a preset.
     */
    private static final String[][] INSTALL = {
            {"install", "新装"}, {"move", "移机"}, {"change", "改套餐"}, {"add", "加装"}, {"other", "其他"}
    };
    /**
     * Switching to the fault kind selects "other", so this table must keep an "other" entry for
     * the default to be highlighted.
     */
    private static final String[][] FAULT = {
            {"no_net", "无法上网"}, {"slow", "网速慢"}, {"modem", "光猫/设备故障"},
            {"line", "线路故障"}, {"wifi", "WiFi问题"}, {"tv", "电视业务故障"}, {"other", "其他维护"}
    };

    /**
     * Trunk kind also defaults to "other", which must exist here for the same reason.
     */
    private static final String[][] TRUNK = {
            {"fiber","光缆中断"}, {"box","交接箱/光交"}, {"pole","杆路/吊线"},
            {"pipe","管道/人手井"}, {"device","干线设备"}, {"other","其他干线"}
    };
    /**
     * DEVICE_CODES and DEVICE_LABELS are matched by index, and deviceChecks is sized from the
     * codes. rebuildDeviceGrid walks the labels and indexes deviceChecks, so both arrays must stay
     * the same length.
     */
    private static final String[] DEVICE_CODES = {"ont", "stb", "router", "fttr_main", "fttr_slave", "cam_out", "cam_in"};
    private static final String[] DEVICE_LABELS = {"光猫", "机顶盒", "路由器", "FTTR主", "FTTR从", "室外摄像", "室内摄像"};

    /**
     * Holds the preset words, then the custom words, then a trailing "+" view tagged "add".
     */
    private WordWrapLayout subTypeRow;
    private LinearLayout kindRow;
    private ViewGroup deviceRow;
    /**
     * Either a preset code or a custom word taken verbatim, since custom words are tagged with
     * their own text. It is sent as biz_type for install and fault_type otherwise.
     */
    private String subType = "install";
    /**
     * One of "install", "fault" or "trunk", copied from the tag of the tapped kind chip.
     */
    private String kind = "install";
    private EditText inputName, inputPhone, inputAddress, inputAccount, inputFault, inputRemark;
    private View accountLabel, accountDivider;
    private Spinner spinArea1, spinArea2, spinArea3;
    private TextView subTypeLabel;
    private TextView tip, photoTip, mapCoordTip;
    /**
     * Nodes carry "name", optional "children" and optional "address". The array stays empty until
     * areas.tree answers, and restoreAreaPath only stores its path while it is empty.
     */
    private JSONArray areaTree = new JSONArray();
    /**
     * Latest requested area path. After a restore it is rewritten to the path that actually
     * matched, so a later tree reload reapplies only what matched.
     */
    private String pendingAreaPath = "";
    /**
     * Stay null until a map point, a customer with loc_lat, or prefill extras set them. A trunk
     * order cannot be submitted while either is null.
     */
    private Double locLat, locLng;
    private ActivityResultLauncher<Intent> mapPickLauncher;
    private ActivityResultLauncher<String> photoPicker;

    /**
     * Blocks a second submit while one is in flight. It is set only after validation passes and
     * cleared on error or in finishOk.
     */
    private boolean busy;
    /** 地址是否由区域选择联动自动填入（为真时区域再次变化会覆盖地址） */
    private boolean areaFilledAddress;
    /** 区域级联刷新中 */
    private boolean areaLock;
    /** The position restoreAreaPath left on each level; that level's next callback reports it and is ignored. */
    private final int[] restoredPos = {-1, -1, -1};
    /**
     * Encoded images in pick order. After the order is created they are uploaded in the same
     * order, and nothing in the form removes them.
     */
    private final List<String> reportPhotos = new ArrayList<>();
    /**
     * Checked state of the preset devices, indexed like DEVICE_CODES. It lives outside the views,
     * so rebuilding the grid keeps the ticks.
     */
    private final boolean[] deviceChecks = new boolean[DEVICE_CODES.length];
    /**
     * Custom device names persisted under "order_devices", kept in insertion order without
     * duplicates.
     */
    private final List<String> extraDevices = new ArrayList<>();
    /**
     * Checked custom devices, keyed by name. Only the names in extraDevices are saved, so this set
     * is not persisted.
     */
    private final java.util.Set<String> extraDeviceChecked = new java.util.HashSet<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launchers are registered in onCreate because AndroidX requires registration before the
        // fragment is started. Missing "lat" or "lng" extras read as 0.
        mapPickLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled pick or a missing result intent keeps the previous coordinates.
                    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
                    locLat = result.getData().getDoubleExtra("lat", 0);
                    locLng = result.getData().getDoubleExtra("lng", 0);
                    // The tip is only updated when the view has been bound.
                    if (mapCoordTip != null) {
                        mapCoordTip.setText(String.format(java.util.Locale.US, "已标注 %.6f, %.6f", locLat, locLng));
                    }
                });
        photoPicker = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> {
                    // GetContent delivers null when the user backs out of the picker.
                    if (uri == null) return;
                    // A null result is treated as a read failure, and nothing is added.
                    String b64 = MediaEncode.jpegBase64(requireContext(), uri, 1600, 82);
                    if (b64 == null) {
                        Toast.makeText(requireContext(), "图片读取失败", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Each successful pick appends one image, and the tip shows the running count.
                    reportPhotos.add(b64);
                    if (photoTip != null) photoTip.setText("已选 " + reportPhotos.size() + " 张报单照片");
                });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_create_order, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        kindRow = view.findViewById(R.id.kindRow);
        subTypeRow = view.findViewById(R.id.subTypeRow);
        subTypeLabel = view.findViewById(R.id.subTypeLabel);
        inputName = view.findViewById(R.id.inputName);
        inputPhone = view.findViewById(R.id.inputPhone);
        inputAddress = view.findViewById(R.id.inputAddress);
        spinArea1 = view.findViewById(R.id.spinArea1);
        spinArea2 = view.findViewById(R.id.spinArea2);
        spinArea3 = view.findViewById(R.id.spinArea3);
        inputAccount = view.findViewById(R.id.inputAccount);
        accountLabel = view.findViewById(R.id.accountLabel);
        accountDivider = view.findViewById(R.id.accountDivider);
        inputFault = view.findViewById(R.id.inputFault);
        inputRemark = view.findViewById(R.id.inputRemark);
        tip = view.findViewById(R.id.createTip);
        mapCoordTip = view.findViewById(R.id.mapCoordTip);
        photoTip = view.findViewById(R.id.photoTip);

        // Chips are tagged with the kind id. highlightKind runs after all of them exist, so the
        // initial "install" chip is styled and its hints are set.
        addKind("装机", "install");
        addKind("维护", "fault");
        addKind("干线维修", "trunk");
        highlightKind();
        // Saved custom words and devices are loaded before the rows that list them are built.
        loadExtraWords();
        loadExtraDevices();
        rebuildSubTypes();
        // Runs before the text watchers are attached in setupCustomerSearchAndDevices, so
        // prefilled phone and account values do not start lookups. A prefilled area is only stored
        // as pending, because the tree is still empty.
        applyPrefill();
        // Spinners get their listener and placeholder adapters before loadAreaTree, so the tree
        // response has something to refill.
        bindAreaSpinners();
        loadAreaTree();
        // Must follow applyPrefill for the watcher ordering above. It also creates deviceRow,
        // which refreshDeviceVisibility needs.
        setupCustomerSearchAndDevices(view);

        // The picker starts from the current coordinates, which may still be null.
        view.findViewById(R.id.btnPickMap).setOnClickListener(v ->
                mapPickLauncher.launch(MapPickActivity.intent(requireContext(), locLat, locLng, "报单选点")));

        view.findViewById(R.id.btnAddPhoto).setOnClickListener(v -> photoPicker.launch("image/*"));
        view.findViewById(R.id.btnSubmit).setOnClickListener(v -> submit());
    }

    /* ---- 客户搜索回填 + 安装设备 ---- */

    private void setupCustomerSearchAndDevices(View view) {
        // The device label and grid are appended to the end of the section that holds the name
        // field. refreshDeviceVisibility later finds the label among the same parent's children.
        ViewGroup sec = (ViewGroup) inputName.getParent();

        bindCustomerAutofill();

        // 安装设备 → 追加到基本信息区域末尾
        TextView deviceLabel = new TextView(requireContext());
        deviceLabel.setText("安装设备");
        deviceLabel.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_muted));
        deviceLabel.setTextSize(11);
        deviceLabel.setPadding(0, dp(8), 0, dp(4));
        // This tag is how refreshDeviceVisibility finds the label again.
        deviceLabel.setTag("deviceLabel");
        sec.addView(deviceLabel);

        GridLayout gl = new GridLayout(requireContext());
        gl.setColumnCount(4);
        gl.setTag("deviceRow");
        gl.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
        // Assigned before rebuildDeviceGrid, which returns early unless deviceRow is a GridLayout.
        deviceRow = gl;
        sec.addView(gl);
        rebuildDeviceGrid();
        // Hides the label and grid unless the current kind is install.
        refreshDeviceVisibility();

    }

    /** 设备格：四列等宽铺满整行，格内靠上 */
    private GridLayout.LayoutParams deviceCellLp() {
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        // A zero width plus a column weight of 1 makes the four columns share the row width
        // equally.
        lp.width = 0;
        lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        lp.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);
        return lp;
    }

    /** 圆格：对勾上、标题下，两行紧凑 */
    private LinearLayout deviceCellColumn() {
        LinearLayout cell = new LinearLayout(requireContext());
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        cell.setLayoutParams(deviceCellLp());
        cell.setPadding(dp(2), dp(2), dp(2), dp(2));
        return cell;
    }

    /**
     * One grid cell holds a circular checkbox above a single-line label. Tapping anywhere in the
     * cell toggles the box, and the toggle fires the listener, so the state arrays stay in sync
     * with the views.
     */
    private void addDeviceCheckCell(GridLayout row, String label, boolean checked,
                                    android.widget.CompoundButton.OnCheckedChangeListener listener) {
        LinearLayout cell = deviceCellColumn();
        android.widget.CheckBox cb = new android.widget.CheckBox(requireContext());
        cb.setText("");
        cb.setButtonDrawable(R.drawable.oa_circle_check);
        cb.setChecked(checked);
        cb.setOnCheckedChangeListener(listener);
        // Minimum sizes and padding are cleared so the 18dp layout params alone size the box.
        cb.setMinHeight(0);
        cb.setMinWidth(0);
        cb.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams cbLp = new LinearLayout.LayoutParams(dp(18), dp(18));
        cbLp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        cb.setLayoutParams(cbLp);
        TextView lab = new TextView(requireContext());
        lab.setText(label);
        lab.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_text));
        lab.setTextSize(11);
        lab.setSingleLine(true);
        lab.setGravity(android.view.Gravity.CENTER);
        lab.setPadding(0, dp(4), 0, 0);
        cell.addView(cb);
        cell.addView(lab);
        cell.setOnClickListener(v -> cb.toggle());
        row.addView(cell);
    }

    /**
     * Rebuilds the whole grid from state each time: presets, then custom devices, then a "+" cell.
     * For example, 7 presets and 1 custom device give 9 cells, which wrap into 3 rows of 4
     * columns.
     */
    private void rebuildDeviceGrid() {
        if (!(deviceRow instanceof GridLayout)) return;
        GridLayout row = (GridLayout) deviceRow;
        row.removeAllViews();
        row.setColumnCount(4);
        row.setUseDefaultMargins(false);

        for (int i = 0; i < DEVICE_LABELS.length; i++) {
            // A final copy of the index is needed for the lambda to capture.
            final int idx = i;
            addDeviceCheckCell(row, DEVICE_LABELS[idx], deviceChecks[idx],
                    (b, c) -> deviceChecks[idx] = c);
        }
        for (String dev : extraDevices) {
            addDeviceCheckCell(row, dev, extraDeviceChecked.contains(dev),
                    (b, c) -> { if (c) extraDeviceChecked.add(dev); else extraDeviceChecked.remove(dev); });
        }
        // The "+" cell is always the last cell.
        LinearLayout addCell = deviceCellColumn();
        TextView add = new TextView(requireContext());
        add.setText("+");
        add.setTextSize(15);
        add.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_muted));
        add.setGravity(android.view.Gravity.CENTER);
        add.setBackgroundResource(R.drawable.oa_circle_add);
        LinearLayout.LayoutParams addLp = new LinearLayout.LayoutParams(dp(18), dp(18));
        addLp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        add.setLayoutParams(addLp);
        addCell.addView(add);
        addCell.setOnClickListener(v -> promptAddDevice());
        row.addView(addCell);
    }

    /**
     * Normalises input by trimming, removing all whitespace and cutting to 12 characters. For
     * example, " Wi Fi 6 " becomes "WiFi6". A name equal to a preset label or code ticks that
     * preset instead of adding a new cell.
     */
    private void promptAddDevice() {
        final EditText input = new EditText(requireContext());
        input.setSingleLine(true);
        new AlertDialog.Builder(requireContext())
                .setTitle("添加")
                .setView(input)
                .setPositiveButton("确定", (d, w) -> {
                    String n = input.getText() == null ? "" : input.getText().toString().trim().replaceAll("\\s+", "");
                    // Truncation comes before the empty check. An input of only spaces ends up
                    // empty and closes the dialog with no change.
                    if (n.length() > 12) n = n.substring(0, 12);
                    if (n.isEmpty()) return;
                    for (int i = 0; i < DEVICE_LABELS.length; i++) {
                        if (n.equals(DEVICE_LABELS[i]) || n.equals(DEVICE_CODES[i])) {
                            deviceChecks[i] = true;
                            rebuildDeviceGrid();
                            return;
                        }
                    }
                    if (!extraDevices.contains(n)) extraDevices.add(n);
                    // Adding a name that already exists ticks it again without making a second
                    // entry.
                    extraDeviceChecked.add(n);
                    // Only the names are saved; which ones are ticked is kept only in memory.
                    saveExtraDevices();
                    rebuildDeviceGrid();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Reads a JSON array from the "oa" preferences, skipping blanks and duplicates. Unreadable
     * JSON throws before anything is added, leaving the list empty.
     */
    private void loadExtraDevices() {
        extraDevices.clear();
        try {
            String raw = requireContext().getSharedPreferences("oa", Context.MODE_PRIVATE).getString("order_devices", "[]");
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                String v = arr.optString(i, "").trim();
                if (!v.isEmpty() && !extraDevices.contains(v)) extraDevices.add(v);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Rewrites the whole name list on each save.
     */
    private void saveExtraDevices() {
        try {
            JSONArray arr = new JSONArray();
            for (String v : extraDevices) arr.put(v);
            requireContext().getSharedPreferences("oa", Context.MODE_PRIVATE)
                    .edit().putString("order_devices", arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * A separate main-thread handler used only to debounce the two lookups. Each edit removes the
     * pending runnable before posting a new one.
     */
    private final Handler lookupHandler = new Handler(Looper.getMainLooper());
    private Runnable phoneLookupRunnable, accountLookupRunnable;
    /**
     * These hold the last value queried, so repeated values are skipped. The phone value is reset
     * when fewer than 11 digits remain, so retyping the same number queries again. The account
     * value is never reset here.
     */
    private String lastPhoneLookup = "", lastAccountLookup = "";

    /** 输入手机号/宽带账号后自动联想匹配客户档案并回填；同一手机号多户则由宽带账号消歧 */
    private void bindCustomerAutofill() {
        // Each edit cancels the pending phone lookup. With 11 or more digits it schedules a new
        // one 280 ms later. For example, "138-0013-8000" reduces to 13800138000, which is 11
        // digits, so a lookup is posted.
        inputPhone.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                if (phoneLookupRunnable != null) lookupHandler.removeCallbacks(phoneLookupRunnable);
                String d = digitsOnly(s == null ? "" : s.toString());
                if (d.length() < 11) { lastPhoneLookup = ""; return; }
                phoneLookupRunnable = () -> lookupByPhone();
                lookupHandler.postDelayed(phoneLookupRunnable, 280);
            }
        });
        // Leaving the field looks up at once. lookupByPhone's own duplicate check prevents a
        // second request if the debounced one already ran.
        inputPhone.setOnFocusChangeListener((v, has) -> { if (!has) lookupByPhone(); });

        // Every edit reschedules the lookup 320 ms later with no length check here;
        // lookupByAccount enforces the minimum of 3 characters.
        inputAccount.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                if (accountLookupRunnable != null) lookupHandler.removeCallbacks(accountLookupRunnable);
                accountLookupRunnable = () -> lookupByAccount();
                lookupHandler.postDelayed(accountLookupRunnable, 320);
            }
        });
        inputAccount.setOnFocusChangeListener((v, has) -> { if (!has) lookupByAccount(); });
    }

    /**
     * Removes every non-digit. For example, "+86 138" becomes "86138", so a number typed with a
     * country code counts 13 digits and passes the length check.
     */
    private static String digitsOnly(String s) { return s == null ? "" : s.replaceAll("\\D+", ""); }

    /**
     * Sends {"phone": digits} to customers.list. The result is applied on the main thread only if
     * the fragment is still attached, and errors are ignored.
     */
    private void lookupByPhone() {
        String phone = digitsOnly(text(inputPhone));
        // The digit count is checked again because a focus change calls this without passing
        // through the watcher.
        if (phone.length() < 11 || phone.equals(lastPhoneLookup)) return;
        lastPhoneLookup = phone;
        try {
            JSONObject body = new JSONObject();
            body.put("phone", phone);
            ApiClient.post("customers.list", body, new ApiClient.Listener() {
                @Override public void onOk(JSONObject data) {
                    MAIN.post(() -> { if (!isAdded()) return; applyMatchList(data.optJSONArray("items"), true); });
                }
                @Override public void onErr(String message, int status) {}
            });
        } catch (Exception ignored) {}
    }

    /**
     * Uses the trimmed raw text rather than digits, because accounts need not be numeric.
     */
    private void lookupByAccount() {
        String acc = text(inputAccount);
        if (acc.length() < 3 || acc.equals(lastAccountLookup)) return;
        lastAccountLookup = acc;
        try {
            JSONObject body = new JSONObject();
            body.put("account", acc);
            ApiClient.post("customers.list", body, new ApiClient.Listener() {
                @Override public void onOk(JSONObject data) {
                    MAIN.post(() -> { if (!isAdded()) return; applyMatchList(data.optJSONArray("items"), false); });
                }
                @Override public void onErr(String message, int status) {}
            });
        } catch (Exception ignored) {}
    }

    /**
     * Picks the first item by default. For a phone search with several matches, it prefers the one
     * whose account equals the typed account. For example, with 3 matches and "ab123" typed, the
     * item holding "ab123" wins; if none holds it, item 0 is used.
     */
    private void applyMatchList(JSONArray items, boolean byPhone) {
        if (items == null || items.length() == 0) return;
        JSONObject best = items.optJSONObject(0);
        if (byPhone && items.length() > 1) {
            String acc = text(inputAccount);
            if (!acc.isEmpty()) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject c = items.optJSONObject(i);
                    // The broadband_account key is read first, falling back to account.
                    if (c != null && acc.equals(c.optString("broadband_account", c.optString("account", "")))) {
                        best = c;
                        break;
                    }
                }
            }
        }
        if (best == null) return;
        applyCustomer(best, byPhone);
        if (tip != null) {
            // For a phone shared by several customers, the tip reports the count instead of a
            // name.
            if (items.length() > 1) {
                tip.setText("已匹配客户（同号 " + items.length() + " 户）");
            } else {
                tip.setText("已匹配客户：" + best.optString("name", best.optString("title", "客户")));
            }
        }
    }

    /**
     * Always overwrites the name, address and area. The phone is only written when the match came
     * from an account search, and the account only when it came from an account search or the
     * field is empty. Setting these texts fires their watchers again; the last-lookup checks stop
     * a value already queried from being requested again.
     */
    private void applyCustomer(JSONObject c, boolean fromPhone) {
        inputName.setText(c.optString("name", c.optString("title", "")));
        if (!fromPhone) {
            String p = c.optString("phone_primary", "");
            // With no primary phone, the first entry of the phone list is used, splitting on
            // whitespace, commas, semicolons, slashes, pipes and enumeration commas. For example,
            // "13800138000, 0571-123" gives "13800138000".
            if (p.isEmpty()) p = c.optString("phone", "").split("[\\s,，;；/|、]+")[0];
            inputPhone.setText(p);
        }
        inputAddress.setText(c.optString("address", ""));
        // The address now comes from the customer, so a later area pick only replaces it if the
        // field is empty.
        areaFilledAddress = false;
        // Defers to loadAreaTree if the tree has not arrived yet.
        restoreAreaPath(c.optString("area", ""));
        if (!fromPhone || text(inputAccount).isEmpty()) {
            inputAccount.setText(c.optString("broadband_account", c.optString("account", "")));
        }
        // Coordinates are taken only when loc_lat is present and not null; otherwise any earlier
        // point is kept.
        if (c.has("loc_lat") && !c.isNull("loc_lat")) {
            locLat = c.optDouble("loc_lat");
            locLng = c.optDouble("loc_lng");
            if (mapCoordTip != null && locLat != null) {
                mapCoordTip.setText(String.format(java.util.Locale.US, "已标注 %.6f, %.6f", locLat, locLng));
            }
        }
    }

    /**
     * Shows the grid and its label only for the install kind. The label is found by its tag among
     * the section's children.
     */
    private void refreshDeviceVisibility() {
        if (deviceRow == null) return;
        boolean install = "install".equals(kind);
        int v = install ? View.VISIBLE : View.GONE;
        deviceRow.setVisibility(v);
        ViewGroup sec = (ViewGroup) inputName.getParent();
        for (int i = 0; i < sec.getChildCount(); i++) {
            View ch = sec.getChildAt(i);
            if ("deviceLabel".equals(ch.getTag())) ch.setVisibility(v);
        }
    }

    /**
     * Reads prefill_* extras from the host activity's intent. Absent or empty strings leave a
     * field untouched. Coordinates need both extras; values of 0 are stored and later sent, but
     * the tip is only shown when both are nonzero.
     */
    private void applyPrefill() {
        if (getActivity() == null || getActivity().getIntent() == null) return;
        android.content.Intent in = getActivity().getIntent();
        String name = in.getStringExtra("prefill_name");
        String phone = in.getStringExtra("prefill_phone");
        String address = in.getStringExtra("prefill_address");
        String area = in.getStringExtra("prefill_area");
        String account = in.getStringExtra("prefill_account");
        if (name != null && !name.isEmpty()) inputName.setText(name);
        if (phone != null && !phone.isEmpty()) inputPhone.setText(phone);
        if (address != null && !address.isEmpty()) inputAddress.setText(address);
        if (area != null && !area.isEmpty()) restoreAreaPath(area);
        if (account != null && !account.isEmpty()) inputAccount.setText(account);
        if (in.hasExtra("prefill_lat") && in.hasExtra("prefill_lng")) {
            locLat = in.getDoubleExtra("prefill_lat", 0);
            locLng = in.getDoubleExtra("prefill_lng", 0);
            if (mapCoordTip != null && locLat != 0 && locLng != 0) {
                mapCoordTip.setText(String.format(java.util.Locale.US, "已标注 %.6f, %.6f", locLat, locLng));
            }
        }
    }

    /**
     * Chips share the row through equal weights. On click, kind is set first because
     * highlightKind, rebuildSubTypes and refreshDeviceVisibility all read it.
     */
    private void addKind(String label, String id) {
        TextView t = new TextView(requireContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(0, 0, dp(6), 0);
        t.setLayoutParams(lp);
        t.setGravity(Gravity.CENTER);
        t.setText(label);
        t.setTag(id);
        t.setPadding(0, dp(10), 0, dp(10));
        t.setTextSize(13);
        t.setOnClickListener(v -> {
            kind = String.valueOf(v.getTag());
            highlightKind();
            rebuildSubTypes();
            refreshDeviceVisibility();
        });
        kindRow.addView(t);
    }


    /**
     * Casts every child to TextView, so kindRow must only contain chips added by addKind.
     */
    private void highlightKind() {
        for (int i = 0; i < kindRow.getChildCount(); i++) {
            TextView t = (TextView) kindRow.getChildAt(i);
            boolean on = kind.equals(String.valueOf(t.getTag()));
            t.setBackgroundResource(on ? R.drawable.bg_chip_on : R.drawable.bg_chip);
            t.setTextColor(on ? ContextCompat.getColor(requireContext(), R.color.oa_card)
                    : ContextCompat.getColor(requireContext(), R.color.oa_text));
        }
        // 干线维修：位置说明为必填，联系电话选填，隐藏宽带账号
        if ("trunk".equals(kind)) {
            inputName.setHint("点位名称（可填干线点）");
            inputPhone.setHint("联系电话（选填）");
            inputAddress.setHint("位置说明");
            inputFault.setHint("情况说明（选填）");
            setAccountRowVisible(false);
        } else if ("fault".equals(kind)) {
            inputName.setHint("客户姓名（选填）");
            inputPhone.setHint("联系电话（必填）");
            inputAddress.setHint("地址（选填）");
            inputFault.setHint("现象描述（选填）");
            setAccountRowVisible(true);
        } else {
            inputName.setHint("客户姓名（选填）");
            inputPhone.setHint("联系电话（必填）");
            inputAddress.setHint("安装地址（选填）");
            inputFault.setHint("需求描述（选填）");
            setAccountRowVisible(true);
        }
    }

    /**
     * Hides the field, its label and its divider together; null views are skipped.
     */
    private void setAccountRowVisible(boolean visible) {
        int v = visible ? View.VISIBLE : View.GONE;
        if (inputAccount != null) inputAccount.setVisibility(v);
        if (accountLabel != null) accountLabel.setVisibility(v);
        if (accountDivider != null) accountDivider.setVisibility(v);
    }

    /**
     * Resets subType to the kind's default on every call, "install" for install and "other" for
     * the other kinds, so switching kind drops the previous choice. It lists the presets, then
     * this kind's custom words, then "+", and highlights last.
     */
    private void rebuildSubTypes() {
        subTypeRow.removeAllViews();
        String[][] base;
        if ("fault".equals(kind)) { subTypeLabel.setText("维护类型"); base = FAULT; subType = "other"; }
        else if ("trunk".equals(kind)) { subTypeLabel.setText("维修类型"); base = TRUNK; subType = "other"; }
        else { subTypeLabel.setText("装机类型"); base = INSTALL; subType = "install"; }
        for (String[] w : base) addTypeWord(w[1], w[0]);
        // A custom word is both its label and its tag, so selecting it puts the word itself into
        // subType.
        for (String extra : extraList()) addTypeWord(extra, extra);
        // 「+」放在词列表末尾
        TextView add = new TextView(requireContext());
        add.setText("+");
        add.setTag("add");
        add.setPadding(dp(4), dp(2), dp(4), dp(2));
        add.setTextSize(11);
        add.setSingleLine(true);
        add.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_muted));
        add.setOnClickListener(v -> promptAddTypeWord());
        subTypeRow.addView(add);
        highlightSub();
    }

    /** 类型词：小字、无底纹，选中加粗 */
    private void addTypeWord(String label, String tag) {
        TextView t = new TextView(requireContext());
        t.setText(label);
        t.setTag(tag);
        t.setPadding(dp(4), dp(2), dp(4), dp(2));
        t.setTextSize(11);
        t.setSingleLine(true);
        t.setOnClickListener(v -> { subType = String.valueOf(v.getTag()); highlightSub(); });
        subTypeRow.addView(t);
    }

    /** 取当前报单类型对应的动态词籍列表（不含预设） */
    private List<String> extraList() {
        // Returns the live list, so adding to it changes what saveExtraWords writes.
        if ("fault".equals(kind)) return extraFault;
        if ("trunk".equals(kind)) return extraTrunk;
        return extraInstall;
    }

    /**
     * Uses the same normalisation as promptAddDevice. An existing custom word or a matching preset
     * is only selected. A new word is added to the current kind's list, saved, and the row is
     * rebuilt.
     */
    private void promptAddTypeWord() {
        final EditText input = new EditText(requireContext());
        input.setSingleLine(true);
        new AlertDialog.Builder(requireContext())
                .setTitle("添加")
                .setView(input)
                .setPositiveButton("确定", (d, w) -> {
                    String t = input.getText() == null ? "" : input.getText().toString().trim().replaceAll("\\s+", "");
                    if (t.length() > 12) t = t.substring(0, 12);
                    if (t.isEmpty()) return;
                    List<String> list = extraList();
                    // 已存在：仅选中
                    for (String e : list) if (t.equals(e)) { subType = t; highlightSub(); return; }
                    // 与预设词同名：仅选中预设，不重复加入
                    for (String[] preset : ("fault".equals(kind) ? FAULT : "trunk".equals(kind) ? TRUNK : INSTALL)) {
                        // A preset matches by code or by label. For example, typing the label of
                        // "slow" under the fault kind selects "slow" instead of adding a word.
                        if (t.equals(preset[0]) || t.equals(preset[1])) { subType = preset[0]; highlightSub(); return; }
                    }
                    list.add(t);
                    saveExtraWords();
                    subType = t;
                    rebuildSubTypes();
                    // rebuildSubTypes has just reset subType to the kind's default, so the new
                    // word is selected again here.
                    subType = t;
                    highlightSub();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 本地保存的 install / fault / trunk 三套动态词籍 */
    private final List<String> extraInstall = new ArrayList<>();
    private final List<String> extraFault = new ArrayList<>();
    private final List<String> extraTrunk = new ArrayList<>();

    /**
     * Reads a JSON object holding "install", "fault" and "trunk" arrays from the "oa" preferences,
     * with a missing key read as "{}". Only blank entries are dropped here, not duplicates.
     */
    private void loadExtraWords() {
        extraInstall.clear(); extraFault.clear(); extraTrunk.clear();
        try {
            String raw = requireContext().getSharedPreferences("oa", Context.MODE_PRIVATE).getString("order_type_words", "{}");
            JSONObject o = new JSONObject(raw);
            fillExtra(extraInstall, o.optJSONArray("install"));
            fillExtra(extraFault, o.optJSONArray("fault"));
            fillExtra(extraTrunk, o.optJSONArray("trunk"));
        } catch (Exception ignored) {}
    }

    /**
     * Converts a list to a JSON array in list order for saving.
     */
    private static JSONArray jsonArr(List<String> list) {
        JSONArray a = new JSONArray();
        for (String s : list) a.put(s);
        return a;
    }

    private static void fillExtra(List<String> to, JSONArray arr) {
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            String v = arr.optString(i, "").trim();
            if (!v.isEmpty()) to.add(v);
        }
    }

    /**
     * Writes all three lists on every save, not only the one that changed.
     */
    private void saveExtraWords() {
        try {
            JSONObject o = new JSONObject();
            o.put("install", jsonArr(extraInstall));
            o.put("fault", jsonArr(extraFault));
            o.put("trunk", jsonArr(extraTrunk));
            requireContext().getSharedPreferences("oa", Context.MODE_PRIVATE).edit().putString("order_type_words", o.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Skips non-TextView children and the "+" view. Only the word whose tag equals subType is bold
     * and uses the text colour; the others are muted.
     */
    private void highlightSub() {
        for (int i = 0; i < subTypeRow.getChildCount(); i++) {
            View child = subTypeRow.getChildAt(i);
            if (!(child instanceof TextView)) continue;
            TextView t = (TextView) child;
            Object tg = t.getTag();
            if ("add".equals(String.valueOf(tg))) continue;  // add 键不参与
            boolean on = subType.equals(String.valueOf(tg));
            t.setBackground(null);
            t.setTypeface(null, on ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            t.setTextColor(on ? ContextCompat.getColor(requireContext(), R.color.oa_text)
                    : ContextCompat.getColor(requireContext(), R.color.oa_muted));
        }
    }


    /**
     * Validation order: the trunk kind needs an address and a map point and defaults the name,
     * while the other kinds need a phone. Every kind then needs a first-level area, plus a second
     * level whenever that spinner is enabled. Each failure shows its message in the tip and
     * returns before busy is set.
     */
    private void submit() {
        if (busy) return;
        String name = text(inputName);
        String phone = text(inputPhone);
        String address = text(inputAddress);
        if ("trunk".equals(kind)) {
            if (address.isEmpty()) { tip.setText("请填写位置说明"); return; }
            if (name.isEmpty()) name = "干线点";
            if (locLat == null || locLng == null) { tip.setText("干线维修请先地图标注位置"); return; }
        } else {
            if (phone.isEmpty()) { tip.setText("请填写联系电话"); return; }
        }
        // Non-trunk orders with no name are sent under a generic customer name.
        if (!"trunk".equals(kind) && name.isEmpty()) name = "客户";
        // An area is required for every kind; the third level is never enforced.
        // Without a tree (its load failed) the submit asks for it again.
        if (areaPath().isEmpty()) { if (areaTree.length() == 0) loadAreaTree(); tip.setText("请选择区域"); return; }
        // 已有二级分支但未选（区域树分支强校验；无二级分支则免）
        if (spinArea2.isEnabled() && selectedName(spinArea2).isEmpty()) {
            tip.setText("请选择二级区域"); return;
        }
        // Set only after every check passes, so a rejected form can be submitted again.
        busy = true;
        tip.setText("提交中…");
        try {
            JSONObject body = new JSONObject();
            body.put("order_kind", kind);
            body.put("customer_name", name);
            body.put("customer_phone", phone);
            body.put("address", address);
            body.put("area", areaPath());
            // The account text is read even when its row is hidden for the trunk kind.
            body.put("broadband_account", text(inputAccount));
            body.put("fault_desc", text(inputFault));
            body.put("remark", text(inputRemark));
            // Install orders send biz_type and device_types, which holds codes for presets and
            // names for custom devices and is omitted when none are ticked. The other kinds send
            // fault_type.
            if ("install".equals(kind)) {
                body.put("biz_type", subType);
                JSONArray devs = new JSONArray();
                for (int i = 0; i < deviceChecks.length; i++) {
                    if (deviceChecks[i]) devs.put(DEVICE_CODES[i]);
                }
                for (String dev : extraDevices) {
                    if (extraDeviceChecked.contains(dev)) devs.put(dev);
                }
                if (devs.length() > 0) body.put("device_types", devs);
            } else { body.put("fault_type", subType); }
            // Coordinates are sent only when both are set.
            if (locLat != null && locLng != null) {
                body.put("loc_lat", locLat);
                body.put("loc_lng", locLng);
            }
            ApiClient.post("orders.create", body, new ApiClient.Listener() {
                @Override public void onOk(JSONObject data) {
                    // A missing id reads as 0, which makes the photo step skip straight to
                    // finishing.
                    int id = data.optInt("id", 0);
                    String no = data.optString("order_no", "");
                    MAIN.post(() -> uploadReportPhotosThenFinish(id, no));
                }
                @Override public void onErr(String message, int status) {
                    // Clears busy and shows the server message. The photos are kept, so a retry
                    // sends them again.
                    MAIN.post(() -> { busy = false; tip.setText(message); });
                }
            });
        } catch (Exception e) {
            // Reached when building the body throws before any request is made.
            busy = false; tip.setText("提交失败");
        }
    }

    /**
     * With no valid id or no photos, the order is finished at once.
     */
    private void uploadReportPhotosThenFinish(int orderId, String orderNo) {
        if (orderId <= 0 || reportPhotos.isEmpty()) {
            finishOk(orderNo);
            return;
        }
        tip.setText("上传报单照片…");
        uploadNext(orderId, 0, orderNo);
    }

    /**
     * Uploads one photo per call and starts the next only from the previous callback, so uploads
     * never overlap. A failed upload shows a toast and moves on. For 3 photos, indexes 0, 1 and 2
     * upload, then index 3 finishes.
     */
    private void uploadNext(int orderId, int idx, String orderNo) {
        if (idx >= reportPhotos.size()) {
            finishOk(orderNo);
            return;
        }
        tip.setText("上传报单照片 " + (idx + 1) + "/" + reportPhotos.size() + "…");
        try {
            JSONObject body = new JSONObject();
            body.put("id", orderId);
            body.put("scene", "report");
            body.put("image_base64", reportPhotos.get(idx));
            ApiClient.post("orders.photo_upload", body, new ApiClient.Listener() {
                @Override public void onOk(JSONObject data) {
                    MAIN.post(() -> uploadNext(orderId, idx + 1, orderNo));
                }
                @Override public void onErr(String message, int status) {
                    MAIN.post(() -> {
                        // The toast needs an attached fragment, but the chain continues either
                        // way.
                        if (isAdded()) Toast.makeText(requireContext(), "照片上传失败：" + message, Toast.LENGTH_SHORT).show();
                        uploadNext(orderId, idx + 1, orderNo);
                    });
                }
            });
        } catch (Exception e) {
            // An exception while building a body finishes the order and skips the remaining
            // photos.
            finishOk(orderNo);
        }
    }

    /**
     * Clears busy and the tip before the attach check. Success closes the host activity rather
     * than only this fragment.
     */
    private void finishOk(String orderNo) {
        busy = false;
        tip.setText("");
        // A form left while the order and its photos went up has nothing more to show.
        if (!isAdded()) return;
        Toast.makeText(requireContext(), "报单成功" + (orderNo == null || orderNo.isEmpty() ? "" : " " + orderNo), Toast.LENGTH_SHORT).show();
        if (getActivity() != null) getActivity().finish();
    }

    /* ---- 区域三级级联 ---- */

    private void bindAreaSpinners() {
        AdapterView.OnItemSelectedListener l = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Spinners report a selection only at their next layout, after the lock is gone: each
                // level's first report of the position restoreAreaPath left is ignored.
                int level = p == spinArea1 ? 0 : p == spinArea2 ? 1 : 2;
                // A waiting restored position is used up by the level's first report either way. A
                // different position means the user moved, and the change is handled.
                boolean restored = restoredPos[level] == pos;
                restoredPos[level] = -1;
                if (areaLock || restored) return;
                // fromUser is true here, so the chosen node's address may fill the address field.
                if (p == spinArea1) refillLevel(2, true);
                else if (p == spinArea2) refillLevel(3, true);
                else applyAreaAddress(true);
            }
            public void onNothingSelected(AdapterView<?> p) {}
        };
        spinArea1.setOnItemSelectedListener(l);
        spinArea2.setOnItemSelectedListener(l);
        spinArea3.setOnItemSelectedListener(l);
        // All three start with only the placeholder. Levels 2 and 3 stay disabled until their
        // parent has children.
        fillSpinner(spinArea1, new JSONArray(), "请选择");
        fillSpinner(spinArea2, new JSONArray(), "请选择");
        fillSpinner(spinArea3, new JSONArray(), "请选择");
        spinArea2.setEnabled(false);
        spinArea3.setEnabled(false);
    }

    /**
     * Posts an empty body. On success it stores the tree, with null read as empty, refills all
     * levels and then reapplies any path stored by prefill or a customer match. On failure the tip
     * shows the message, and submit requests the tree again while it is empty.
     */
    private void loadAreaTree() {
        try {
            JSONObject body = new JSONObject();
            ApiClient.post("areas.tree", body, new ApiClient.Listener() {
                @Override public void onOk(JSONObject data) {
                    JSONArray tree = data.optJSONArray("tree");
                    MAIN.post(() -> {
                        if (!isAdded()) return;
                        areaTree = tree == null ? new JSONArray() : tree;
                        refillLevel(1, false);
                        if (!pendingAreaPath.isEmpty()) restoreAreaPath(pendingAreaPath);
                    });
                }
                @Override public void onErr(String message, int status) {
                    MAIN.post(() -> tip.setText("区域加载失败：" + message));
                }
            });
        } catch (Exception ignored) {}
    }

    /** 按 "一级/二级/三级" 路径回填三级级联；区域树未载入时先暂存 */
    private void restoreAreaPath(String path) {
        // The path is stored even when the tree is missing, which is how loadAreaTree applies it
        // later. For example, "A/B/C" is kept until the tree arrives.
        pendingAreaPath = path == null ? "" : path.trim();
        if (areaTree.length() == 0) return;
        // A two-part path such as "A/B" leaves level 3 at the placeholder. A name not found leaves
        // its level at the placeholder, and the level below it refills empty.
        String[] parts = pendingAreaPath.split("/");
        // Each level is refilled here in order. The listener ignores these selections: each
        // level's first report of the restored position arrives after the lock is cleared.
        areaLock = true;
        refillLevel(1, false);
        if (parts.length > 0) selectName(spinArea1, parts[0].trim());
        refillLevel(2, false);
        if (parts.length > 1) selectName(spinArea2, parts[1].trim());
        refillLevel(3, false);
        if (parts.length > 2) selectName(spinArea3, parts[2].trim());
        areaLock = false;
        // The positions are recorded after the lock is cleared, so the listener's next report of
        // each position can be recognised.
        restoredPos[0] = spinArea1.getSelectedItemPosition();
        restoredPos[1] = spinArea2.getSelectedItemPosition();
        restoredPos[2] = spinArea3.getSelectedItemPosition();
        // With fromUser false applyAreaAddress changes nothing, so restoring a path never rewrites
        // the address.
        applyAreaAddress(false);
        // Rewrites the pending path to what matched. For example, restoring "A/X" when X is
        // missing leaves "A".
        pendingAreaPath = areaPath();
    }

    /**
     * from=1 refills all three levels, 2 refills levels 2 and 3, and 3 refills only level 3; level
     * 3 is refilled in every case. Each new adapter returns its spinner to the placeholder at
     * position 0, so every level below a change starts unselected.
     */
    private void refillLevel(int from, boolean fromUser) {
        areaLock = true;
        if (from <= 1) fillSpinner(spinArea1, areaTree, "请选择");
        JSONObject provinceNode = findByName(areaTree, selectedName(spinArea1));

        JSONArray cities = provinceNode == null ? new JSONArray() : provinceNode.optJSONArray("children");
        if (cities == null) cities = new JSONArray();
        if (from <= 2) {
            fillSpinner(spinArea2, cities, "请选择");
            // A level is enabled only when its parent node has children.
            spinArea2.setEnabled(cities.length() > 0);
        }
        JSONObject cityNode = findByName(cities, selectedName(spinArea2));
        JSONArray dists = cityNode == null ? new JSONArray() : cityNode.optJSONArray("children");
        if (dists == null) dists = new JSONArray();
        fillSpinner(spinArea3, dists, "请选择");
        spinArea3.setEnabled(dists.length() > 0);
        areaLock = false;
        applyAreaAddress(fromUser);
    }

    /** 从区域树回填地址：仅在地址为空或上次由区域自动填入时覆盖 */
    private void applyAreaAddress(boolean fromUser) {
        // Acts only on user picks and uses the deepest selected node's address. It overwrites the
        // field only when the field is empty or was last filled this way. For example, choosing
        // one district fills the address, and choosing another district replaces it.
        if (!fromUser || inputAddress == null) return;
        JSONObject node = pickedNode();
        if (node == null) return;
        String addr = node.optString("address", "").trim();
        if (addr.isEmpty()) return;
        if (text(inputAddress).isEmpty() || areaFilledAddress) {
            inputAddress.setText(addr);
            areaFilledAddress = true;
        }
    }

    /** 当前选中链上最深的一级节点（能取到地址） */
    private JSONObject pickedNode() {
        // Walks down the selected names and falls back to the parent when a level is at the
        // placeholder or has no match.
        JSONObject p = findByName(areaTree, selectedName(spinArea1));
        if (p == null) return null;
        JSONObject city = findByName(p.optJSONArray("children"), selectedName(spinArea2));
        if (city == null) return p;
        JSONObject dist = findByName(city.optJSONArray("children"), selectedName(spinArea3));
        return dist != null ? dist : city;
    }

    /**
     * Joins the non-empty names with "/". For example, "A", "B" and the level-3 placeholder give
     * "A/B".
     */
    private String areaPath() {
        String p1 = selectedName(spinArea1);
        String p2 = selectedName(spinArea2);
        String p3 = selectedName(spinArea3);
        StringBuilder sb = new StringBuilder();
        if (!p1.isEmpty()) sb.append(p1);
        if (!p2.isEmpty()) sb.append('/').append(p2);
        if (!p3.isEmpty()) sb.append('/').append(p3);
        return sb.toString();
    }

    /**
     * Position 0 is the placeholder, so it and an empty spinner both give "".
     */
    private String selectedName(Spinner sp) {
        if (sp == null || sp.getSelectedItemPosition() <= 0 || sp.getSelectedItem() == null) return "";
        return String.valueOf(sp.getSelectedItem()).trim();
    }

    /**
     * Selects the first item whose text equals the name exactly; with no match the selection stays
     * as it was.
     */
    private void selectName(Spinner sp, String name) {
        if (sp.getAdapter() == null || name == null || name.isEmpty()) return;
        for (int i = 0; i < sp.getAdapter().getCount(); i++) {
            if (name.equals(String.valueOf(sp.getAdapter().getItem(i)))) {
                sp.setSelection(i);
                return;
            }
        }
    }

    /**
     * Returns the first node with that name; a null or empty name never matches.
     */
    private JSONObject findByName(JSONArray nodes, String name) {
        if (nodes == null || name == null || name.isEmpty()) return null;
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject n = nodes.optJSONObject(i);
            if (n != null && name.equals(n.optString("name"))) return n;
        }
        return null;
    }

    /** 级联下拉：首项为占位提示，文字 12sp，下拉项 13sp */
    private void fillSpinner(Spinner sp, JSONArray nodes, String ph) {
        List<String> items = new ArrayList<>();
        items.add(ph);
        if (nodes != null) {
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject n = nodes.optJSONObject(i);
                if (n != null) items.add(n.optString("name", ""));
            }
        }
        ArrayAdapter<String> ad = new ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_item, items) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v instanceof TextView) ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                return v;
            }
            @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                if (v instanceof TextView) ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                return v;
            }
        };
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(ad);
    }

    private static String text(EditText edit) {
        // Returns the trimmed text, so input made only of spaces counts as empty.
        return edit.getText() == null ? "" : edit.getText().toString().trim();
    }

    /**
     * Converts dp to pixels with rounding. For example, at density 2.75, 18 dp is 49.5, which
     * rounds to 50 px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
