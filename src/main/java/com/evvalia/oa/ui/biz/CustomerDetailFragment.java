/*
 * Shows one customer's record, fetched by id, as a card of key/value rows with an equal-width
 * action button row and that customer's order list beneath it. load() calls "customers.get".
 * bind() stores the returned object in customer, rebuilds the card and action area from it, and
 * starts refreshing the device and splitter box lists, which are cached in fields so their dialogs
 * can open at once. Profile edits and map-picked coordinates post a full customer object to
 * "customers.save" and then call load() again, which runs bind() anew. Device and splitter changes
 * reload only their own list. Each network callback posts its work to the main looper before
 * touching views.
 */
package com.evvalia.oa.ui.biz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.evvalia.oa.MapPickActivity;
import com.evvalia.oa.ModuleActivity;
import com.evvalia.oa.R;
import com.evvalia.oa.net.ApiClient;
import com.evvalia.oa.util.PhoneNav;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** 客户详情：资料 + 从此报单/标注坐标。 */
public class CustomerDetailFragment extends Fragment {
    /**
     * One main-looper handler shared by all instances. Every ApiClient callback posts its view
     * work through it, so that work runs on the main thread whatever thread the listener is
     * invoked on.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Read from the arguments in onViewCreated. It is 0 when the fragment was created without
     * arguments.
     */
    private int customerId;
    /**
     * The last object returned by customers.get. It is null before the first bind or when the
     * response had no "customer". saveLocation, createOrder and showEdit return early while it is
     * null.
     */
    private JSONObject customer;
    /**
     * actionCol is inserted just above the tip text. It holds actionRow (the buttons), followed by
     * the orders header and order rows. resetActionArea replaces actionRow with a new one.
     */
    private LinearLayout detailCard, actionCol, actionRow;
    private TextView tip;
    /**
     * Registered in onCreate because the Activity Result API needs registration before the
     * fragment is started. It is launched later from the "标注坐标" button.
     */
    private ActivityResultLauncher<Intent> mapPickLauncher;
    /**
     * Caches filled by loadDevices and loadSplitters. The dialogs show whatever was fetched last,
     * and the lists stay empty until the first response arrives.
     */
    private final List<JSONObject> devices = new ArrayList<>();
    private final List<JSONObject> splitters = new ArrayList<>();

    /**
     * The id travels in the arguments Bundle, so it is restored when the system recreates the
     * fragment.
     */
    public static CustomerDetailFragment newInstance(int id) {
        CustomerDetailFragment f = new CustomerDetailFragment();
        Bundle b = new Bundle(); b.putInt("id", id); f.setArguments(b); return f;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a RESULT_OK result that carries data is saved. A missing lat or lng extra defaults
        // to 0.
        mapPickLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                r -> { if (r.getResultCode() == Activity.RESULT_OK && r.getData() != null)
                    saveLocation(r.getData().getDoubleExtra("lat", 0), r.getData().getDoubleExtra("lng", 0)); });
    }

    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inf, @Nullable ViewGroup c, @Nullable Bundle b) {
        return inf.inflate(R.layout.fragment_detail, c, false);
    }

    @Override public void onViewCreated(@NonNull View v, @Nullable Bundle b) {
        // Falls back to 0 when there are no arguments, and that 0 is sent as the id to
        // customers.get.
        customerId = getArguments() != null ? getArguments().getInt("id", 0) : 0;
        detailCard = v.findViewById(R.id.detailCard);
        tip = v.findViewById(R.id.detailTip);
        // The layout's stock buttons are hidden because every action here is built in code.
        v.findViewById(R.id.btnPrimary).setVisibility(View.GONE);
        View sec = v.findViewById(R.id.btnSecondary);
        if (sec != null) sec.setVisibility(View.GONE);

        // 动作扩展区（放在提示文字上方）
        ViewGroup parent = (ViewGroup) tip.getParent();
        // The action column is added at tip's current index, which pushes tip down so the buttons
        // and orders appear above it. This assumes tip's parent is a ViewGroup, which the cast
        // enforces.
        actionCol = new LinearLayout(requireContext());
        actionCol.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(12);
        actionCol.setLayoutParams(lp);
        actionRow = new LinearLayout(requireContext());
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        actionRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        actionCol.addView(actionRow);
        parent.addView(actionCol, parent.indexOfChild(tip));

        // The first fetch runs only after the views exist, since bind() writes into detailCard and
        // actionCol.
        load();
    }

    /**
     * Clears everything in actionCol, including order rows from a previous bind, and adds a fresh
     * empty actionRow. Without this step, each reload would append a second set of buttons and
     * orders.
     */
    private void resetActionArea() {
        actionCol.removeAllViews();
        actionRow = new LinearLayout(requireContext());
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        actionRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        actionCol.addView(actionRow);
    }

    private void load() {
        // The tip doubles as the status line for loading, errors and "no data".
        tip.setText("加载中…");
        try {
            JSONObject p = new JSONObject(); p.put("id", customerId);
            ApiClient.post("customers.get", p, new ApiClient.Listener() {
                // The isAdded check skips bind after the fragment is detached, where
                // requireContext would throw.
                @Override public void onOk(JSONObject d) { MAIN.post(() -> { if (!isAdded()) return; bind(d.optJSONObject("customer")); }); }
                @Override public void onErr(String m, int code) { MAIN.post(() -> tip.setText(m)); }
            });
        } catch (Exception e) { tip.setText("加载失败"); }
    }

    /**
     * Renders a fresh customer object. Both areas are cleared first, so calling bind repeatedly
     * never stacks rows. The order is card rows, then action buttons, then the orders list, then
     * the background list loads.
     */
    private void bind(JSONObject cu) {
        customer = cu;
        detailCard.removeAllViews();
        resetActionArea();
        // With a null customer only the "no data" tip remains: no rows, no buttons, and no device
        // or splitter fetch.
        if (cu == null) { tip.setText("无数据"); return; }
        tip.setText("");

        String phone = cu.optString("phone", "");
        String addr = cu.optString("address", "");
        // These are Double rather than double so that a missing key or JSON null stays null and is
        // not confused with a real 0 coordinate.
        Double la = cu.has("loc_lat") && !cu.isNull("loc_lat") ? cu.optDouble("loc_lat") : null;
        Double ln = cu.has("loc_lng") && !cu.isNull("loc_lng") ? cu.optDouble("loc_lng") : null;

        // The name row carries an edit link. Because an action is attached, an empty name still
        // shows as "—" instead of the row being dropped.
        addRowWithActs("姓名", cu.optString("name"),
                act("编辑资料", this::showEdit));

        // Dial and SMS links are added only for a non-empty phone. With an empty phone and no
        // actions, addRowWithActs skips the row entirely.
        List<Act> phoneActs = new ArrayList<>();
        if (!phone.isEmpty()) {
            phoneActs.add(act("拨打电话", () -> PhoneNav.dial(requireContext(), phone)));
            phoneActs.add(act("发短信", () -> PhoneNav.sms(requireContext(), phone)));
        }
        addRowWithActs("电话", phone, phoneActs.toArray(new Act[0]));

        // addRow drops empty values and the literal "null", so absent fields leave no row.
        addRow("分类", cu.optString("category"));
        addRow("宽带账号", cu.optString("broadband_account"));
        addRow("地址", addr);
        addRow("区域", cu.optString("area"));
        addRow("备注", cu.optString("remark"));

        // With both coordinates present, one row gets a navigation link. With only one present,
        // that single value shows without a link. With neither, there is no row. Example: loc_lat
        // 30.5 with no loc_lng shows "纬度 30.500000".
        if (la != null && ln != null) {
            addRowWithActs("坐标", formatCoord(la) + ", " + formatCoord(ln),
                    act("地图导航", () -> PhoneNav.navigate(requireContext(), la, ln, addr)));
        } else if (la != null) {
            addRow("纬度", formatCoord(la));
        } else if (ln != null) {
            addRow("经度", formatCoord(ln));
        }

        // 四个动作按钮依次放入同一行
        addAction("从此报单", true, this::createOrder);
        // la and ln may be null, meaning no starting point for the picker. The picked point comes
        // back through mapPickLauncher to saveLocation.
        addAction("标注坐标", false, () -> mapPickLauncher.launch(
                MapPickActivity.intent(requireContext(), la, ln, "客户选点")));

        // These dialogs read the cached lists. If loadDevices or loadSplitters below has not
        // answered yet, they show only the "add" entry.
        addAction("客户设备", false, this::showDevices);
        addAction("绑定分光箱", false, this::showSplitters);

        // Order rows are appended to actionCol after the button row, so they appear below the
        // buttons.
        bindOrders(cu.optJSONArray("orders"));
        loadDevices();
        loadSplitters();
    }

    /** 该客户的所有装维记录：状态徽标 + 工单号 + 维修状况摘要，点击进工单详情。 */
    private void bindOrders(JSONArray orders) {
        // Shows nothing when there are no orders. The header and the rows go into actionCol
        // directly.
        if (orders == null || orders.length() == 0 || actionCol == null) return;
        TextView head = new TextView(requireContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(16);
        head.setLayoutParams(lp);
        // The count is the full array length, including entries skipped below for being null or
        // having an id ≤ 0, so it can exceed the number of rows shown.
        head.setText("装维记录 " + orders.length());
        head.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_muted));
        head.setTextSize(12);
        actionCol.addView(head);

        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.optJSONObject(i);
            if (o == null) continue;
            int id = o.optInt("id", 0);
            // An id is required because tapping a row opens the order detail by id.
            if (id <= 0) continue;

            LinearLayout row = new LinearLayout(requireContext());
            row.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rlp.topMargin = dp(8);
            row.setLayoutParams(rlp);
            row.setPadding(dp(12), dp(9), dp(12), dp(9));
            // One color from Labels is used for the border and every text in the row, and the fill
            // comes from kindBg.
            int c = Labels.kindColor(o);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Labels.kindBg(o));
            bg.setCornerRadius(dp(8));
            // Math.max keeps the border at least one pixel if dp(1) rounds to 0 on a low-density
            // screen.
            bg.setStroke(Math.max(1, dp(1)), c);
            row.setBackground(bg);

            LinearLayout topRow = new LinearLayout(requireContext());
            topRow.setOrientation(LinearLayout.HORIZONTAL);
            topRow.setGravity(Gravity.CENTER_VERTICAL);

            TextView tvTitle = new TextView(requireContext());
            // Zero width with weight 1 lets the title take the leftover space, pushing the status
            // tag to the right at its natural width.
            tvTitle.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            String no = o.optString("order_no", "");
            tvTitle.setText(Labels.orderKind(o) + (no.isEmpty() ? "" : " · " + no));
            tvTitle.setTextColor(c);
            tvTitle.setTextSize(15);
            tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
            topRow.addView(tvTitle);

            TextView tvTag = new TextView(requireContext());
            tvTag.setText(Labels.orderStatus(o));
            tvTag.setTextColor(c);
            tvTag.setTextSize(11);
            topRow.addView(tvTag);
            row.addView(topRow);

            LinearLayout botRow = new LinearLayout(requireContext());
            botRow.setOrientation(LinearLayout.HORIZONTAL);
            botRow.setPadding(0, dp(4), 0, 0);

            TextView tvTech = new TextView(requireContext());
            tvTech.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            String tech = o.optString("tech_name", "");
            // An empty tech_name shows a placeholder instead of a bare label.
            tvTech.setText(tech.isEmpty() ? "未派装维" : "装维 " + tech);
            tvTech.setTextColor(c);
            tvTech.setTextSize(12);
            botRow.addView(tvTech);

            TextView tvTime = new TextView(requireContext());
            tvTime.setText(o.optString("created_at", ""));
            tvTime.setTextColor(c);
            tvTime.setTextSize(11);
            botRow.addView(tvTime);
            row.addView(botRow);

            // fault_desc is preferred, and the address is the fallback. When both are empty, the
            // row has only two lines.
            String repair = o.optString("fault_desc", "");
            if (repair.isEmpty()) repair = o.optString("address", "");
            if (!repair.isEmpty()) {
                TextView tvFault = new TextView(requireContext());
                tvFault.setText(repair);
                tvFault.setTextColor(c);
                tvFault.setTextSize(12);
                tvFault.setPadding(0, dp(2), 0, 0);
                row.addView(tvFault);
            }

            // id is a fresh local in each iteration, so every row's listener opens its own order.
            row.setOnClickListener(x -> ModuleActivity.openDetail(requireContext(), "order_detail", "工单详情", id));
            actionCol.addView(row);
        }
    }

    // ============= 分光箱 =============
    private void loadSplitters() {
        // Replaces the splitter cache on success. Errors are ignored, so the list keeps its
        // previous content. The callback touches no views, so it has no isAdded check.
        try {
            JSONObject p = new JSONObject(); p.put("customer_id", customerId);
            ApiClient.post("customers.splitters_list", p, new ApiClient.Listener() {
                @Override public void onOk(JSONObject d) { MAIN.post(() -> {
                    // Clearing before refilling makes the cache mirror the latest response. Null
                    // items are skipped.
                    splitters.clear();
                    JSONArray arr = d.optJSONArray("items");
                    if (arr != null) for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.optJSONObject(i); if (o != null) splitters.add(o);
                    }
                }); }
                @Override public void onErr(String m, int code) { /* 静默 */ }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Lists the cached boxes plus a final "bind" entry, with labels index-aligned to splitters.
     * Example: with 2 boxes there are 3 labels, and tapping index 2 opens the search.
     */
    private void showSplitters() {
        final List<String> labels = new ArrayList<>();
        for (JSONObject s : splitters) labels.add(s.optString("title", "分光箱") +
                (s.optString("sub", "").isEmpty() ? "" : " · " + s.optString("sub")));
        labels.add("＋ 绑定分光箱");
        new AlertDialog.Builder(requireContext())
                .setTitle("分光箱（" + splitters.size() + "）")
                .setItems(labels.toArray(new String[0]), (dlg, which) -> {
                    // Any index at or past the cache size is the trailing "bind" entry.
                    if (which >= splitters.size()) { bindSplitterSearch(); return; }
                    JSONObject s = splitters.get(which);
                    new AlertDialog.Builder(requireContext())
                            .setTitle(s.optString("title", "分光箱"))
                            .setMessage(s.optString("sub","") + "\n绑定于 " + s.optString("bound_at",""))
                            .setNeutralButton("解绑", (d2, w2) -> unbindSplitter(s.optInt("id", 0)))
                            .setNegativeButton("关闭", null)
                            .show();
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    /**
     * Three steps: a keyword dialog, then splitters.search, then a pick list whose choice goes to
     * doBindSplitter.
     */
    private void bindSplitterSearch() {
        EditText et = new EditText(requireContext());
        et.setHint("箱号关键词");
        et.setPadding(dp(20), dp(12), dp(20), dp(12));
        new AlertDialog.Builder(requireContext())
                .setTitle("搜索分光箱").setView(et)
                .setPositiveButton("搜索", (d, w) -> {
                    // The keyword is trimmed, and an empty keyword is still sent.
                    String q = text(et);
                    tip.setText("搜索中…");
                    try {
                        JSONObject p = new JSONObject(); p.put("q", q);
                        // Area and, when both are set, the customer's coordinates go with the
                        // keyword to narrow the search.
                        if (customer != null) p.put("area", customer.optString("area", ""));
                        // Coordinates are sent only as a pair, so a half-set location adds
                        // neither.
                        if (customer != null && customer.has("loc_lat") && !customer.isNull("loc_lat")
                                && customer.has("loc_lng") && !customer.isNull("loc_lng")) {
                            p.put("lat", customer.optDouble("loc_lat"));
                            p.put("lng", customer.optDouble("loc_lng"));
                        }
                        ApiClient.post("splitters.search", p, new ApiClient.Listener() {
                            @Override public void onOk(JSONObject data) { MAIN.post(() -> {
                                if (!isAdded()) return;
                                tip.setText("");
                                JSONArray items = data.optJSONArray("items");
                                // An empty result gives a toast and no pick dialog.
                                if (items == null || items.length() == 0) { Toast.makeText(requireContext(), "未找到", Toast.LENGTH_SHORT).show(); return; }
                                List<JSONObject> list = new ArrayList<>();
                                String[] labels = new String[items.length()];
                                // Null items become empty objects so that list and labels stay
                                // index-aligned. Such an entry yields id 0, which doBindSplitter
                                // ignores.
                                for (int i = 0; i < items.length(); i++) { JSONObject o = items.optJSONObject(i); if (o == null) o = new JSONObject(); list.add(o); labels[i] = o.optString("title") + " · " + o.optString("sub"); }
                                new AlertDialog.Builder(requireContext())
                                        .setTitle("选择分光箱")
                                        .setItems(labels, (dlg, which) -> doBindSplitter(list.get(which).optInt("id", 0)) )
                                        .setNegativeButton("取消", null).show();
                            }); }
                            @Override public void onErr(String m, int c) { MAIN.post(() -> tip.setText(m)); }
                        });
                    } catch (Exception e) { tip.setText("搜索失败"); }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Links the chosen box to this customer. A non-positive id does nothing. On success the
     * splitter cache is refetched.
     */
    private void doBindSplitter(int boxId) {
        if (boxId <= 0) return;
        tip.setText("绑定中…");
        try {
            JSONObject p = new JSONObject();
            p.put("customer_id", customerId); p.put("splitter_box_id", boxId);
            ApiClient.post("customers.bind_splitter", p, new ApiClient.Listener() {
                @Override public void onOk(JSONObject d) { MAIN.post(() -> { if (!isAdded()) return; tip.setText(""); Toast.makeText(requireContext(), "已绑定", Toast.LENGTH_SHORT).show(); loadSplitters(); }); }
                @Override public void onErr(String m, int c) { MAIN.post(() -> tip.setText(m)); }
            });
        } catch (Exception e) { tip.setText("绑定失败"); }
    }

    private void unbindSplitter(int bindId) {
        // A non-positive id returns before any dialog. Otherwise the server call runs only after
        // confirmation.
        if (bindId <= 0) return;
        new AlertDialog.Builder(requireContext())
                .setTitle("解绑分光箱")
                .setMessage("确认解绑？")
                .setPositiveButton("解绑", (d, w) -> {
                    try {
                        JSONObject p = new JSONObject();
                        p.put("customer_id", customerId); p.put("bind_id", bindId);
                        ApiClient.post("customers.unbind_splitter", p, new ApiClient.Listener() {
                            // A successful unbind refetches the splitter cache so the next dialog
                            // no longer lists the box.
                            @Override public void onOk(JSONObject data) { MAIN.post(() -> { if (!isAdded()) return; Toast.makeText(requireContext(), "已解绑", Toast.LENGTH_SHORT).show(); loadSplitters(); }); }
                            @Override public void onErr(String m, int c) { MAIN.post(() -> { if (!isAdded()) return; Toast.makeText(requireContext(), m, Toast.LENGTH_SHORT).show(); }); }
                        });
                    } catch (Exception e) { Toast.makeText(requireContext(), "解绑失败", Toast.LENGTH_SHORT).show(); }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // ============= 客户设备 =============
    private void loadDevices() {
        // Works the same way as loadSplitters: on success it replaces the device cache, and errors
        // leave the cache unchanged.
        try {
            JSONObject p = new JSONObject(); p.put("customer_id", customerId);
            ApiClient.post("customers.devices_list", p, new ApiClient.Listener() {
                @Override public void onOk(JSONObject d) { MAIN.post(() -> {
                    devices.clear();
                    JSONArray arr = d.optJSONArray("items");
                    if (arr != null) for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.optJSONObject(i); if (o != null) devices.add(o);
                    }
                }); }
                @Override public void onErr(String m, int code) { /* 静默 */ }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Lists the cached devices plus a trailing "add" entry, with indexes aligned to devices the
     * same way as showSplitters.
     */
    private void showDevices() {
        final List<String> labels = new ArrayList<>();
        for (JSONObject dev : devices) labels.add(dev.optString("title", "设备") + (dev.optString("sn","").isEmpty() ? "" : " · " + dev.optString("sn")));
        labels.add("＋ 添加设备");
        new AlertDialog.Builder(requireContext())
                .setTitle("客户设备（" + devices.size() + "）")
                .setItems(labels.toArray(new String[0]), (d, which) -> {
                    // The trailing entry opens the editor with null, which means add mode.
                    if (which >= devices.size()) { editDevice(null); return; }
                    JSONObject dev = devices.get(which);
                    new AlertDialog.Builder(requireContext())
                            .setTitle(dev.optString("title","设备"))
                            .setMessage("名称：" + dev.optString("device_name") + "\nSN：" + dev.optString("sn") + "\n备注：" + dev.optString("remark"))
                            .setPositiveButton("编辑", (d2, w2) -> editDevice(dev))
                            .setNeutralButton("删除", (d2, w2) -> deleteDevice(dev.optInt("id", 0)))
                            .setNegativeButton("关闭", null)
                            .show();
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    /**
     * Shared add and edit form. With dev null the fields start empty and no id is sent. Otherwise
     * they are prefilled, and the device id is included so the save applies to that record.
     */
    private void editDevice(JSONObject dev) {
        LinearLayout ll = new LinearLayout(requireContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(dp(20), dp(8), dp(20), dp(4));
        EditText name = new EditText(requireContext()); name.setHint("设备名称");
        name.setText(dev == null ? "" : dev.optString("device_name")); ll.addView(name);
        EditText sn = new EditText(requireContext()); sn.setHint("SN / 串号");
        sn.setText(dev == null ? "" : dev.optString("sn")); ll.addView(sn);
        EditText remark = new EditText(requireContext()); remark.setHint("备注");
        remark.setText(dev == null ? "" : dev.optString("remark")); ll.addView(remark);
        new AlertDialog.Builder(requireContext())
                .setTitle(dev == null ? "添加设备" : "编辑设备").setView(ll)
                .setPositiveButton("保存", (d, w) -> {
                    try {
                        JSONObject p = new JSONObject();
                        p.put("customer_id", customerId);
                        if (dev != null) p.put("id", dev.optInt("id", 0));
                        // Values are trimmed when "save" is tapped. Empty strings are sent as they
                        // are.
                        p.put("device_name", text(name)); p.put("sn", text(sn)); p.put("remark", text(remark));
                        ApiClient.post("customers.devices_save", p, new ApiClient.Listener() {
                            @Override public void onOk(JSONObject data) { MAIN.post(() -> { if (!isAdded()) return; Toast.makeText(requireContext(), "已保存", Toast.LENGTH_SHORT).show(); loadDevices(); }); }
                            @Override public void onErr(String m, int c) { MAIN.post(() -> { if (!isAdded()) return; Toast.makeText(requireContext(), m, Toast.LENGTH_SHORT).show(); }); }
                        });
                    } catch (Exception e) { Toast.makeText(requireContext(), "保存失败", Toast.LENGTH_SHORT).show(); }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void deleteDevice(int devId) {
        // A non-positive id is ignored. Deletion runs directly, with no confirmation dialog.
        if (devId <= 0) return;
        try {
            JSONObject p = new JSONObject(); p.put("customer_id", customerId); p.put("id", devId);
            ApiClient.post("customers.devices_delete", p, new ApiClient.Listener() {
                @Override public void onOk(JSONObject d) { MAIN.post(() -> { if (!isAdded()) return; Toast.makeText(requireContext(), "已删除", Toast.LENGTH_SHORT).show(); loadDevices(); }); }
                @Override public void onErr(String m, int c) { MAIN.post(() -> { if (!isAdded()) return; Toast.makeText(requireContext(), m, Toast.LENGTH_SHORT).show(); }); }
            });
        } catch (Exception e) { Toast.makeText(requireContext(), "删除失败", Toast.LENGTH_SHORT).show(); }
    }

    // ============= 坐标 =============
    private void saveLocation(double lat, double lng) {
        // Needs the cached customer, because the save request carries its profile fields along
        // with the new coordinates.
        if (customer == null) return;
        tip.setText("保存坐标…");
        try {
            JSONObject p = new JSONObject();
            p.put("id", customerId);
            p.put("name", customer.optString("name")); p.put("phone", customer.optString("phone"));
            p.put("address", customer.optString("address")); p.put("area", customer.optString("area"));
            p.put("broadband_account", customer.optString("broadband_account"));
            p.put("remark", customer.optString("remark"));
            p.put("loc_lat", lat); p.put("loc_lng", lng);
            ApiClient.post("customers.save", p, new ApiClient.Listener() {
                // A full reload rebinds the card, so the new coordinate row and navigation link
                // appear.
                @Override public void onOk(JSONObject data) { MAIN.post(() -> { if (!isAdded()) return; Toast.makeText(requireContext(), "坐标已保存", Toast.LENGTH_SHORT).show(); load(); }); }
                @Override public void onErr(String m, int c) { MAIN.post(() -> tip.setText(m)); }
            });
        } catch (Exception e) { tip.setText("保存失败"); }
    }

    /**
     * Opens order creation prefilled from the cached customer. The coordinates are null when
     * absent, using the same rule as bind.
     */
    private void createOrder() {
        if (customer == null) return;
        Double la = customer.has("loc_lat") && !customer.isNull("loc_lat") ? customer.optDouble("loc_lat") : null;
        Double ln = customer.has("loc_lng") && !customer.isNull("loc_lng") ? customer.optDouble("loc_lng") : null;
        ModuleActivity.openCreateOrder(requireContext(),
                customer.optString("name", ""),
                customer.optString("phone", ""),
                customer.optString("address", ""),
                customer.optString("area", ""),
                customer.optString("broadband_account", ""),
                la, ln);
    }

    // ============= 编辑 =============
    private void showEdit() {
        // Builds a scrolling form from the cached customer. The area picker is mounted after the
        // address field is added and before the broadband field, so anything it adds to ll sits
        // between them. Its path() is read only when "save" is tapped.
        if (customer == null) return;
        ScrollView sv = new ScrollView(requireContext());
        LinearLayout ll = new LinearLayout(requireContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(dp(20), dp(8), dp(20), dp(8));
        EditText name = field("姓名", customer.optString("name"));
        EditText phone = field("电话", customer.optString("phone")); phone.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        EditText addr = field("地址", customer.optString("address"));
        ll.addView(name); ll.addView(phone); ll.addView(addr);
        AreaCascadeHelper area = AreaCascadeHelper.mount(requireContext(), ll, addr, customer.optString("area", ""));
        EditText bb = field("宽带账号", customer.optString("broadband_account"));
        ll.addView(bb);
        sv.addView(ll);
        new AlertDialog.Builder(requireContext()).setTitle("编辑资料").setView(sv)
                .setPositiveButton("保存", (d, w) -> save(text(name), text(phone), text(addr), area.path(), text(bb)))
                .setNegativeButton("取消", null).show();
    }

    /**
     * Makes a full-width, prefilled input with 6dp of spacing above it. A null value becomes empty
     * text.
     */
    private EditText field(String hint, String val) {
        EditText et = new EditText(requireContext());
        et.setHint(hint); et.setText(val == null ? "" : val);
        et.setTextSize(14);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(6); et.setLayoutParams(lp);
        return et;
    }

    private void save(String name, String phone, String addr, String area, String bb) {
        // Name, phone and address are required. If any is missing, a toast appears and nothing is
        // sent.
        if (name.isEmpty() || phone.isEmpty() || addr.isEmpty()) {
            Toast.makeText(requireContext(), "请填写姓名、电话、地址", Toast.LENGTH_SHORT).show(); return;
        }
        tip.setText("保存中…");
        try {
            JSONObject p = new JSONObject();
            p.put("id", customerId); p.put("name", name); p.put("phone", phone);
            p.put("address", addr); p.put("area", area); p.put("broadband_account", bb);
            // Remark and coordinates come from the cached customer, so the request includes them
            // even though the form does not edit them. Coordinates are added only as a complete
            // pair.
            if (customer != null) {
                p.put("remark", customer.optString("remark", ""));
                if (customer.has("loc_lat") && !customer.isNull("loc_lat") && customer.has("loc_lng") && !customer.isNull("loc_lng")) {
                    p.put("loc_lat", customer.optDouble("loc_lat"));
                    p.put("loc_lng", customer.optDouble("loc_lng"));
                }
            }
            ApiClient.post("customers.save", p, new ApiClient.Listener() {
                @Override public void onOk(JSONObject d) { MAIN.post(() -> { if (!isAdded()) return; Toast.makeText(requireContext(), "已保存", Toast.LENGTH_SHORT).show(); load(); }); }
                @Override public void onErr(String m, int code) { MAIN.post(() -> tip.setText(m)); }
            });
        } catch (Exception e) { tip.setText("保存失败"); }
    }

    // ============= 工具 =============
    private static String formatCoord(double d) { return String.format(Locale.US, "%.6f", d); }

    /**
     * Pairs a link label with the action run when that link is tapped in a detail row.
     */
    private static final class Act {
        final String label; final Runnable run;
        Act(String l, Runnable r) { label = l; run = r; }
    }

    /** 填充动作栏：按钮平分宽度；actionRow 为空时先重建动作区 */
    private void addAction(String label, boolean primary, Runnable run) {
        // Rebuilds the area when actionRow is missing, so buttons always have a row to go into.
        if (actionRow == null) resetActionArea();
        TextView tv = new TextView(requireContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, dp(40), 1);
        // Only buttons after the first get a left margin, so the gaps fall between buttons and not
        // at the edge. With weight 1 and zero width, four buttons each take a quarter of what
        // remains after three 6dp gaps.
        if (actionRow.getChildCount() > 0) lp.leftMargin = dp(6);
        tv.setLayoutParams(lp);
        tv.setGravity(Gravity.CENTER);
        tv.setText(label);
        tv.setTextSize(12);
        tv.setMaxLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        // Primary buttons use the "on" chip background with card-colored text. Others use the
        // plain chip with normal text.
        tv.setBackgroundResource(primary ? R.drawable.bg_chip_on : R.drawable.bg_chip);
        tv.setTextColor(ContextCompat.getColor(requireContext(), primary ? R.color.oa_card : R.color.oa_text));
        tv.setOnClickListener(v -> run.run());
        actionRow.addView(tv);
    }

    /**
     * Shorthand for building an Act.
     */
    private Act act(String label, Runnable run) {
        return new Act(label, run);
    }

    /**
     * Passes no actions, so an empty or "null" value drops the row.
     */
    private void addRow(String k, String v) { addRowWithActs(k, v); }

    /** 一行 = 键值 + 可选的右侧动作链接（纯文字操作） */
    private void addRowWithActs(String k, String v, Act... acts) {
        // An empty or "null" value hides the row unless actions exist, in which case "—" is shown
        // so the links stay reachable. Example: an empty remark is skipped, while an empty name
        // still shows "—" with its edit link.
        if (v == null || v.isEmpty() || "null".equals(v)) {
            if (acts == null || acts.length == 0) return;
            v = "—";
        }
        // A 1px divider is added before every row except the first, so rows are separated without
        // a leading line.
        if (detailCard.getChildCount() > 0) {
            View div = new View(requireContext());
            div.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
            div.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.oa_border));
            detailCard.addView(div);
        }
        LinearLayout row = new LinearLayout(requireContext());
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(10), 0, dp(10));

        TextView key = new TextView(requireContext());
        key.setText(k); key.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_muted));
        key.setTextSize(12); row.addView(key);

        LinearLayout valRow = new LinearLayout(requireContext());
        valRow.setOrientation(LinearLayout.HORIZONTAL);
        valRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView val = new TextView(requireContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        val.setLayoutParams(lp);
        val.setText(v); val.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_text));
        val.setTextSize(15);
        valRow.addView(val);

        // Null entries in the varargs are skipped. Each remaining Act becomes a text link placed
        // after the value.
        if (acts != null) for (Act a : acts) {
            if (a == null) continue;
            TextView linkTv = new TextView(requireContext());
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.leftMargin = dp(8);
            linkTv.setLayoutParams(llp);
            linkTv.setText(a.label);
            linkTv.setTextSize(13);
            // Links use a fixed color that does not come from the theme resources.
            linkTv.setTextColor(Color.parseColor("#CF5600"));
            linkTv.setPadding(dp(6), dp(4), dp(6), dp(4));
            linkTv.setOnClickListener(x -> a.run.run());
            valRow.addView(linkTv);
        }
        row.addView(valRow);
        detailCard.addView(row);
    }
    /**
     * Returns trimmed text, and never returns null.
     */
    private static String text(EditText et) { return et.getText() == null ? "" : et.getText().toString().trim(); }
    /**
     * Converts dp to pixels rounded to the nearest integer. Example: dp(12) at density 2.75 gives
     * round(33.0) = 33.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
