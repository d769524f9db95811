/*
 * Shows one server-backed list screen with a debounced search box, optional filter chips and
 * mode-specific action chips, configured by the action, mode and filterKey arguments that the
 * static factories set. load() builds a request body from the search text, the selected filter
 * value and, for payslips, the month. It posts the body through ApiClient under the action name
 * and passes the reply to bindItems, bindContacts or bindResources. Each of these refills the
 * shared items list that RowAdapter renders. Section and group rows are built locally as JSON
 * objects marked by row_type, so the adapter and onRowClick treat them as headers rather than
 * records. Row taps open detail screens or dialogs, and the payslip, chat and group dialogs post
 * further actions and usually reload the list on success.
 */
package com.evvalia.oa.ui.biz;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.oa.ModuleActivity;
import com.evvalia.oa.R;
import com.evvalia.oa.net.ApiClient;
import com.evvalia.oa.util.MediaEncode;
import com.evvalia.oa.util.PhoneNav;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通用列表 + 搜索 + 筛选：对接 API。
 */
public class ApiListFragment extends Fragment {
    /**
     * A shared handler on the main looper. It runs the search debounce, and most ApiClient
     * callbacks post through it before they touch views or show toasts.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Each factory fixes three things: the posted API action, the display mode and the request
     * field used for filtering. The mode decides binding, row text and tap handling, so several
     * actions can share one mode; users.pending and users.disabled both render as "users". Only
     * orders, resources, contacts, sl_labor and sl_expenses get a filter key and therefore filter
     * chips.
     */
    public static ApiListFragment orders() { return of("orders.list", "orders", "status"); }
    /**
     * Uses the orders mode, so its rows open order details like the order list, but it passes no
     * filter key and shows no status chips.
     */
    public static ApiListFragment pool() { return of("pool.list", "orders", null); }
    public static ApiListFragment customers() { return of("customers.list", "customers", null); }
    public static ApiListFragment resources() { return of("resources.list", "resources", "type"); }
    public static ApiListFragment manage() { return of("manage.list", "manage", null); }
    public static ApiListFragment users() { return of("users.list", "users", null); }
    public static ApiListFragment usersPending() { return of("users.pending", "users", null); }
    public static ApiListFragment usersDisabled() { return of("users.disabled", "users", null); }
    public static ApiListFragment chat() { return of("chat.conversations", "chat", null); }
    public static ApiListFragment contacts() { return of("contacts.list", "contacts", "section"); }
    public static ApiListFragment logs() { return of("logs.list", "logs", null); }
    public static ApiListFragment slCustomers() { return of("sl.customers.list", "sl_customers", null); }
    public static ApiListFragment slProjects() { return of("sl.projects.list", "sl_projects", null); }
    public static ApiListFragment slLabor() { return of("sl.labor.list", "sl_labor", "status"); }
    public static ApiListFragment slExpenses() { return of("sl.expenses.list", "sl_expenses", "status"); }
    public static ApiListFragment slHr() { return of("sl.employees.list", "sl_hr", null); }
    public static ApiListFragment slPayslips() { return of("sl.payslips.list", "sl_payslips", null); }
    public static ApiListFragment slAccounts() { return of("sl.arap.list", "sl_accounts", null); }
    public static ApiListFragment slCms() { return of("sl.contracts.list", "sl_cms", null); }
    /**
     * Uses the same string as action and mode, so the mode-specific branches apply only if that
     * string equals a mode tested elsewhere in this class; otherwise every row takes the default
     * handling.
     */
    public static ApiListFragment generic(String mode) { return of(mode, mode, null); }

    /**
     * The three values go into the arguments bundle rather than fields, so they are still
     * available when the system recreates the fragment; a null filterKey means no filter chips.
     */
    private static ApiListFragment of(String action, String mode, String filterKey) {
        ApiListFragment f = new ApiListFragment();
        Bundle b = new Bundle();
        b.putString("action", action);
        b.putString("mode", mode);
        b.putString("filterKey", filterKey);
        f.setArguments(b);
        return f;
    }

    /**
     * The API action name that load() posts on every refresh.
     */
    private String action;
    /**
     * Selects the binding method, the chip set, the row text and the tap behaviour.
     */
    private String mode;
    /**
     * Name of the request field that carries filterValue, or null when this list has no filter
     * row.
     */
    private String filterKey;
    /**
     * Tag of the selected filter chip; "" stands for the 全部 chip and sends no filter field at all.
     */
    private String filterValue = "";
    private EditText searchInput;
    private TextView listHint;
    private LinearLayout filterRow;
    private HorizontalScrollView filterScroll;
    private RowAdapter adapter;
    /**
     * The only list the adapter reads. Every bind method clears it, refills it and then notifies
     * the adapter, so it always mirrors the latest reply or local rebuild.
     */
    private final List<JSONObject> items = new ArrayList<>();
    /**
     * The debounced load still queued on MAIN, kept so that the next keystroke can cancel it.
     */
    private Runnable pendingSearch;

    /**
     * Image picker started from payPayslip; its callback forwards the chosen uri to
     * submitPayslipPay.
     */
    private ActivityResultLauncher<String> payVoucherPicker;
    /**
     * Id of the payslip waiting for a voucher image, stored before the picker opens because the
     * picker result carries only a uri.
     */
    private int pendingPayId;
    /**
     * Month sent as "period" with payslip loads, in YYYY-MM form; it is filled from defaultPeriod
     * whenever it is null or empty.
     */
    private String payslipPeriod;
    /**
     * True once the generate and lock chips have been added to the current chip row, so repeated
     * replies do not add them again.
     */
    private boolean payslipAdminChips;
    /** 本地折叠状态：已展开的分组 sectionKey。 */
    private final Set<String> expandedSections = new HashSet<>();
    /** 缓存 sections 原始结构，本地折叠/展开时用来重排列表。 */
    private JSONArray resourcesSectionsCache;
    /**
     * Reset to 0 on each rebuild and summed from the server's per-section counts, including
     * collapsed sections, so the hint shows the full total even when no device rows are listed.
     */
    private int resourcesTotal; // 各分组 count 累计（不含分组标题行）

    @Override
    public void onCreate(@Nullable Bundle s) {
        super.onCreate(s);
        // The launcher is registered in onCreate because the Activity Result API requires
        // registration before the fragment is started. The callback receives only the uri, so the
        // payslip id travels through pendingPayId, which is saved with the instance state.
        if (s != null) pendingPayId = s.getInt("pendingPayId");
        // A cancelled pick delivers a null uri; that case shows a toast and sends no request.
        payVoucherPicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            if (uri == null) {
                Toast.makeText(requireContext(), "请选择发放凭证图片", Toast.LENGTH_SHORT).show();
                return;
            }
            submitPayslipPay(pendingPayId, uri);
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle out) {
        super.onSaveInstanceState(out);
        // Restored in onCreate, so a payment started before the fragment was recreated still
        // targets the right payslip.
        out.putInt("pendingPayId", pendingPayId);
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup c, Bundle b) {
        // Inflated without attaching to the parent; all view lookups and wiring happen in
        // onViewCreated.
        return inf.inflate(R.layout.fragment_api_list, c, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle s) {
        // Without an arguments bundle, action and mode become empty strings, so an empty action
        // name is posted and every mode check falls to its default branch.
        Bundle a = getArguments();
        action = a != null ? a.getString("action", "") : "";
        mode = a != null ? a.getString("mode", "") : "";
        filterKey = a != null ? a.getString("filterKey") : null;
        // The initial filter comes from an optional "status" argument and is "" when that key is
        // absent, which highlights the 全部 chip.
        filterValue = a != null ? a.getString("status", "") : "";
        searchInput = v.findViewById(R.id.searchInput);
        // Only the contacts list gets its own search hint; the other lists keep the hint from the
        // layout.
        if ("contacts".equals(mode)) {
            searchInput.setHint("搜索姓名/账号/电话");
        }
        listHint = v.findViewById(R.id.listHint);
        filterRow = v.findViewById(R.id.filterRow);
        filterScroll = v.findViewById(R.id.filterScroll);
        RecyclerView rv = v.findViewById(R.id.recycler);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The adapter must exist before the chips are set up and before the first load, because
        // the bind methods call notifyDataSetChanged on it.
        adapter = new RowAdapter();
        rv.setAdapter(adapter);
        // Order matters here. setupFilters clears the row and adds the filter chips first.
        // setupActionChips then appends its chips and clears the row only when there is no filter
        // key, so filter chips survive in a mode that has both.
        setupFilters();
        setupActionChips();
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // This debounces typing. Each edit cancels the queued load, so a request goes out
                // only after input has paused for 350 ms, and only if the page is still there.
                if (pendingSearch != null) MAIN.removeCallbacks(pendingSearch);
                // The queued runnable checks isAdded when it fires, because the fragment may have
                // been detached during the 350 ms wait.
                pendingSearch = () -> { if (isAdded()) load(); };
                MAIN.postDelayed(pendingSearch, 350);
            }
        });
        // The first load runs at once with an empty search box; later loads come from the
        // debounce, chip taps or completed actions.
        load();
    }

    /** 列表顶部打开指定模块的快捷按钮。 */
    private void addMapChip(String label, String target) {
        // The chip always starts in the selected style. In the resources list it is added before
        // the filter chips, and highlightFilters restyles every child: its tag is null,
        // String.valueOf turns that into "null", the comparison fails, and the chip is shown as
        // unselected.
        TextView tv = new TextView(requireContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 8, 0);
        tv.setLayoutParams(lp);
        tv.setText(label);
        tv.setPadding(dp(12), dp(6), dp(12), dp(6));
        tv.setTextSize(12);
        tv.setBackgroundResource(R.drawable.bg_chip_on);
        tv.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_card));
        tv.setOnClickListener(x -> ModuleActivity.open(requireContext(), target, label));
        filterRow.addView(tv);
    }

    /** 操作按钮 chip（发起私聊 / 建群 / 新建等）。 */
    private void addActionChip(String label, Runnable onClick) {
        // Styled like the map chip but without a tag, and a tap runs the given callback instead of
        // opening a module.
        TextView tv = new TextView(requireContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 8, 0);
        tv.setLayoutParams(lp);
        tv.setText(label);
        tv.setPadding(dp(12), dp(6), dp(12), dp(6));
        tv.setTextSize(12);
        tv.setBackgroundResource(R.drawable.bg_chip_on);
        tv.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_card));
        tv.setOnClickListener(x -> onClick.run());
        filterRow.addView(tv);
    }

    /** 消息 / 客户 / 工程 / 员工 / 工资条：顶部操作按钮。 */
    private void setupActionChips() {
        // Only these five modes get action chips; any other mode leaves the row exactly as
        // setupFilters left it.
        if (!"chat".equals(mode) && !"sl_customers".equals(mode)
                && !"sl_projects".equals(mode) && !"sl_hr".equals(mode)
                && !"sl_payslips".equals(mode)) return;
        filterScroll.setVisibility(View.VISIBLE);
        // The row is cleared only when setupFilters added nothing to it, so this step never
        // removes filter chips.
        if (filterKey == null) filterRow.removeAllViews();
        if ("chat".equals(mode)) {
            addActionChip("发起私聊", this::pickDirectChat);
            addActionChip("建群", this::pickGroupCreate);
        } else if ("sl_customers".equals(mode)) {
            addActionChip("新建客户", () ->
                    ModuleActivity.openDetail(requireContext(), "sl_customer_detail", "新建客户", 0));
        } else if ("sl_projects".equals(mode)) {
            addActionChip("新建项目", () ->
                    ModuleActivity.openDetail(requireContext(), "project_detail", "新建项目", 0));
        } else if ("sl_hr".equals(mode)) {
            addActionChip("新建员工", () ->
                    ModuleActivity.openDetail(requireContext(), "employee_detail", "新建员工", 0));
        } else if ("sl_payslips".equals(mode)) {
            // A new view has a new chip row, so the admin chips are added to it again.
            payslipAdminChips = false;
            // Keeps a month already chosen in this fragment instance when the view is rebuilt, and
            // starts with the previous month otherwise.
            if (payslipPeriod == null || payslipPeriod.isEmpty()) {
                payslipPeriod = defaultPeriod();
            }
            // The month field commits on focus loss, not on each keystroke. An emptied field falls
            // back to the previous month, though the blank text is left in place, and a load runs
            // only when the month actually changed.
            EditText monthInput = new EditText(requireContext());
            monthInput.setHint("YYYY-MM");
            monthInput.setText(payslipPeriod);
            monthInput.setInputType(InputType.TYPE_CLASS_TEXT);
            monthInput.setPadding(dp(12), dp(6), dp(12), dp(6));
            monthInput.setTextSize(12);
            monthInput.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) return;
                String m = monthInput.getText() == null
                        ? "" : monthInput.getText().toString().trim();
                if (m.isEmpty()) m = defaultPeriod();
                if (!m.equals(payslipPeriod)) {
                    payslipPeriod = m;
                    load();
                }
            });
            filterRow.addView(monthInput);
        }
    }

    private void setupFilters() {
        // With no filter key, the whole chip strip is hidden; setupActionChips may show it again
        // for its own modes.
        if (filterKey == null) {
            filterScroll.setVisibility(View.GONE);
            return;
        }
        filterScroll.setVisibility(View.VISIBLE);
        filterRow.removeAllViews();
        // In the resources list, the map shortcut sits in front of the type chips in the same row.
        if ("resources".equals(mode)) {
            addMapChip("资源地图", "port_lines_map");
        }
        String[][] opts;
        // The mode-specific checks come before the generic "status" check, so orders and contacts
        // get their own chip sets. Every set starts with "" for "全部", which matches the initial
        // filterValue unless the list was opened with a status, so that chip starts highlighted.
        if ("status".equals(filterKey) && "orders".equals(mode)) {
            opts = new String[][]{
                    {"", "全部"}, {"pending", "待派单"}, {"claimed", "已领取"},
                    {"processing", "施工中"}, {"done", "已完工"}};
        } else if ("section".equals(filterKey) && "contacts".equals(mode)) {
            opts = new String[][]{
                    {"", "全部"}, {"store", "店长/店员"}, {"biz", "业务"},
                    {"tech", "装维"}, {"dispatcher", "派单员"}};
        } else if ("status".equals(filterKey)) {
            opts = new String[][]{{"", "全部"}, {"pending", "待审"}, {"approved", "已通过"}};
        } else if ("type".equals(filterKey)) {
            opts = new String[][]{{"", "全部"}, {"splitter", "分光箱"}, {"line", "线路"}};
        } else {
            opts = new String[][]{{"", "全部"}};
        }
        // Each chip holds the request value in its tag and the label in its text. A tap stores the
        // tag as filterValue, restyles the row and reloads at once, without the search debounce.
        for (String[] o : opts) {
            TextView tv = new TextView(requireContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 8, 0);
            tv.setLayoutParams(lp);
            tv.setText(o[1]);
            tv.setTag(o[0]);
            tv.setPadding(dp(12), dp(6), dp(12), dp(6));
            tv.setTextSize(12);
            tv.setOnClickListener(x -> {
                filterValue = String.valueOf(x.getTag());
                highlightFilters();
                load();
            });
            filterRow.addView(tv);
        }
        // The initial highlight marks the chip whose tag equals the starting filterValue.
        highlightFilters();
    }

    /**
     * Compares each child's tag string with filterValue. Every child is cast to TextView, so only
     * TextView or its subclasses can be placed in filterRow.
     */
    private void highlightFilters() {
        for (int i = 0; i < filterRow.getChildCount(); i++) {
            TextView tv = (TextView) filterRow.getChildAt(i);
            boolean on = String.valueOf(tv.getTag()).equals(filterValue);
            tv.setBackgroundResource(on ? R.drawable.bg_chip_on : R.drawable.bg_chip);
            tv.setTextColor(on ? ContextCompat.getColor(requireContext(), R.color.oa_card)
                    : ContextCompat.getColor(requireContext(), R.color.oa_text));
        }
    }

    /**
     * Reads the search box at call time, so a chip tap also sends the current search text. For
     * example, in orders mode with search "abc" and the 待派单 chip selected, the body is
     * {"q":"abc","status":"pending"}.
     */
    private void load() {
        listHint.setText("加载中…");
        // ApiClient is initialised with the context before every request.
        ApiClient.init(requireContext());
        try {
            JSONObject body = new JSONObject();
            String q = searchInput.getText() == null ? "" : searchInput.getText().toString().trim();
            if (!q.isEmpty()) body.put("q", q);
            if (filterKey != null && filterValue != null && !filterValue.isEmpty()) {
                body.put(filterKey, filterValue);
            }
            // The period is sent when either the mode or the action is the payslip one, so
            // generic("sl.payslips.list") also sends it even though its mode differs.
            if ("sl_payslips".equals(mode) || "sl.payslips.list".equals(action)) {
                if (payslipPeriod == null || payslipPeriod.isEmpty()) {
                    payslipPeriod = defaultPeriod();
                }
                body.put("period", payslipPeriod);
            }
            ApiClient.post(action, body, new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject data) {
                    // Replies that arrive after the fragment has been detached are dropped,
                    // because the views and the context are no longer usable.
                    if (!isAdded()) return;
                    // can_all may arrive with every payslip response. The flag makes sure the two
                    // admin chips are added only once per view.
                    if ("sl_payslips".equals(mode) && data.optInt("can_all", 0) == 1
                            && !payslipAdminChips) {
                        payslipAdminChips = true;
                        addActionChip("生成工资条", () -> showGeneratePayslips());
                        addActionChip("锁定薪月", () -> showLockPeriod());
                    }
                    // Contacts and resources replies have their own nested structures; every other
                    // mode reads the flat "items" array.
                    if ("contacts".equals(mode)) {
                        bindContacts(data);
                    } else if ("resources".equals(mode)) {
                        bindResources(data);
                    } else {
                        bindItems(data.optJSONArray("items"));
                    }
                }

                @Override
                public void onErr(String msg, int code) {
                    if (!isAdded()) return;
                    // The error message replaces the hint and the list is emptied, so old rows are
                    // not left next to the error.
                    listHint.setText(msg);
                    items.clear();
                    adapter.notifyDataSetChanged();
                    Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while building the body or starting the post end up here; the
            // list keeps whatever rows it had before.
            listHint.setText("加载失败");
        }
    }

    /**
     * A null array gives an empty list, and null entries are skipped. For example, three objects
     * and one null give three rows and the hint "共 3 条".
     */
    private void bindItems(JSONArray arr) {
        items.clear();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) items.add(o);
            }
        }
        listHint.setText(items.isEmpty() ? "暂无数据" : "共 " + items.size() + " 条");
        adapter.notifyDataSetChanged();
    }

    /** 资源页：按 sections(内含 groups->行) 渲染；默认全部折叠，只显示分组标题与合计，点击展开。 */
    private void bindResources(JSONObject data) {
        JSONArray sections = data.optJSONArray("sections");
        // The sections are cached before the empty check so that rebuildResourcesRows and later
        // toggles can work without the network; the cache is cleared again when there is nothing
        // to group.
        resourcesSectionsCache = sections;
        if (sections == null || sections.length() == 0) {
            // 无 sections 时按 items 平铺
            resourcesSectionsCache = null;
            bindItems(data.optJSONArray("items"));
            return;
        }
        // Section rows are built from the cache together with the current expand state.
        rebuildResourcesRows();
    }

    /**
     * 根据 resourcesSectionsCache 与本地 expandedSections 状态重排 items。
     * 每个分组一行 section 头（含合计）；展开时再列出其下所有设施行；默认收起。
     */
    private void rebuildResourcesRows() {
        items.clear();
        resourcesTotal = 0;
        // Any non-empty search text expands every section, so matching devices are visible without
        // tapping the headers.
        boolean global = !(searchInput.getText() == null ? "" : searchInput.getText().toString().trim()).isEmpty();
        if (resourcesSectionsCache != null) {
            for (int s = 0; s < resourcesSectionsCache.length(); s++) {
                JSONObject sec = resourcesSectionsCache.optJSONObject(s);
                if (sec == null) continue;
                // The key depends only on the section's position, so expand state stays attached
                // to the index across reloads. If the server reorders its sections, the section
                // that is now at that index stays open instead.
                String sk = "sec-" + s;
                // 有搜索词时整段强制展开，否则按本地折叠状态
                boolean expanded = global || expandedSections.contains(sk);
                String title = sec.optString("title", "");
                // The count comes from the server, not from the device rows listed here, so
                // collapsed sections still add to the total.
                int count = sec.optInt("count", 0);
                resourcesTotal += count;
                // A section without a title gets no header row and so cannot be toggled; its
                // devices appear only while a search is active.
                if (!title.isEmpty()) {
                    try {
                        JSONObject row = new JSONObject();
                        row.put("row_type", "section");
                        row.put("title", title);
                        row.put("name", title);
                        // For example, count 5 when expanded gives "5 台  ▲", and count 0 when
                        // collapsed gives "  ▼".
                        row.put("sub", (count > 0 ? count + " 台" : "") + (expanded ? "  ▲" : "  ▼"));
                        row.put("count", count);
                        row.put("id", 0);
                        row.put("_sk", sk);
                        row.put("_open", expanded);
                        items.add(row);
                    } catch (Exception ignore) {}
                }
                if (!expanded) continue;
                JSONArray groups = sec.optJSONArray("groups");
                if (groups == null) continue;
                for (int gi = 0; gi < groups.length(); gi++) {
                    JSONObject g = groups.optJSONObject(gi);
                    if (g == null) continue;
                    // Devices are read from "reports" first and then "members"; a group with
                    // neither is skipped.
                    JSONArray devs = g.optJSONArray("reports");
                    if (devs == null) devs = g.optJSONArray("members");
                    if (devs == null) continue;
                    for (int di = 0; di < devs.length(); di++) {
                        JSONObject d = devs.optJSONObject(di);
                        if (d == null) continue;
                        // 未设 row_type 的行按普通行（person）显示
                        try {
                            // The row is parsed afresh from the device's text form, so setting
                            // row_type changes a copy and not the cached section data.
                            JSONObject row = new JSONObject(d.toString());
                            if (!row.has("row_type") || row.optString("row_type").isEmpty()) {
                                row.put("row_type", "person");
                            }
                            items.add(row);
                        } catch (Exception ignore) {}
                    }
                }
            }
        }
        // The hint uses the section-count total, not the number of rows listed.
        listHint.setText(resourcesTotal <= 0 ? "暂无数据" : "共 " + resourcesTotal + " 台");
        adapter.notifyDataSetChanged();
    }

    /** 资源页分组行点击：切换本地展开并重排。 */
    private void toggleResourceSection(String sk) {
        // An empty key is ignored; a non-empty key flips its state and rebuilds from the cache
        // without a request.
        if (sk.isEmpty()) return;
        if (expandedSections.contains(sk)) expandedSections.remove(sk);
        else expandedSections.add(sk);
        rebuildResourcesRows();
    }

    /** 联系人：优先 grouped_items；否则展开 sections → 分区 / 分组 / 成员；都没有时回退 items。 */
    private void bindContacts(JSONObject data) {
        items.clear();
        // A non-empty grouped_items array is used exactly as delivered, including any row_type
        // values it carries.
        JSONArray grouped = data.optJSONArray("grouped_items");
        if (grouped != null && grouped.length() > 0) {
            for (int i = 0; i < grouped.length(); i++) {
                JSONObject g = grouped.optJSONObject(i);
                if (g != null) items.add(g);
            }
        } else {
            JSONArray sections = data.optJSONArray("sections");
            if (sections != null && sections.length() > 0) {
                for (int s = 0; s < sections.length(); s++) {
                    JSONObject sec = sections.optJSONObject(s);
                    if (sec == null) continue;
                    String title = sec.optString("title", "");
                    int count = sec.optInt("count", 0);
                    if (!title.isEmpty()) {
                        try {
                            JSONObject header = new JSONObject();
                            header.put("row_type", "section");
                            header.put("title", title);
                            header.put("name", title);
                            header.put("sub", count > 0 ? count + " 人" : "");
                            header.put("count", count);
                            header.put("id", 0);
                            items.add(header);
                        } catch (Exception ignore) {}
                    }
                    JSONArray groups = sec.optJSONArray("groups");
                    if (groups == null) continue;
                    for (int gi = 0; gi < groups.length(); gi++) {
                        JSONObject grp = groups.optJSONObject(gi);
                        if (grp == null) continue;
                        String gt = grp.optString("title", "").trim();
                        JSONArray members = grp.optJSONArray("members");
                        int gc = members == null ? 0 : members.length();
                        // A group label is added only when the group has a title and at least one
                        // member; the members are listed even when the label is skipped.
                        if (!gt.isEmpty() && gc > 0) {
                            try {
                                JSONObject label = new JSONObject();
                                label.put("row_type", "group");
                                label.put("title", gt);
                                label.put("name", gt);
                                label.put("sub", gc + " 人");
                                label.put("count", gc);
                                label.put("id", 0);
                                items.add(label);
                            } catch (Exception ignore) {}
                        }
                        if (members == null) continue;
                        for (int mi = 0; mi < members.length(); mi++) {
                            JSONObject u = members.optJSONObject(mi);
                            if (u != null) items.add(u);
                        }
                    }
                }
            } else {
                // A reply with neither grouped_items nor sections falls back to the flat items
                // list.
                JSONArray flat = data.optJSONArray("items");
                if (flat != null) {
                    for (int i = 0; i < flat.length(); i++) {
                        JSONObject u = flat.optJSONObject(i);
                        if (u != null) items.add(u);
                    }
                }
            }
        }
        // Only member rows are counted, not section or group headers. For example, one section,
        // one group label and four members give "共 4 人".
        int total = 0;
        for (JSONObject o : items) {
            String rt = o.optString("row_type", "");
            if (!"section".equals(rt) && !"group".equals(rt)) total++;
        }
        listHint.setText(total <= 0 ? "暂无数据" : "共 " + total + " 人");
        adapter.notifyDataSetChanged();
    }

    private void onRowClick(JSONObject o) {
        String rt = o.optString("row_type", "");
        // Section and group headers never react here; resource headers are handled by their own
        // click listener in the adapter.
        if ("section".equals(rt) || "group".equals(rt)) return;
        int id = o.optInt("id", 0);
        // The navigating modes require a positive id. Rows without one fall through to the generic
        // detail dialog, while contacts and resources always open their own dialogs.
        if ("orders".equals(mode) && id > 0) {
            ModuleActivity.openDetail(requireContext(), "order_detail", "工单详情", id);
            return;
        }
        if ("chat".equals(mode) && id > 0) {
            ModuleActivity.openDetail(requireContext(), "chat_room",
                    pickZh(o, "title", "name"), id);
            return;
        }
        if ("sl_projects".equals(mode) && id > 0) {
            ModuleActivity.openDetail(requireContext(), "project_detail", "项目详情", id);
            return;
        }
        if ("sl_customers".equals(mode) && id > 0) {
            ModuleActivity.openDetail(requireContext(), "sl_customer_detail", "客户详情", id);
            return;
        }
        if ("contacts".equals(mode)) {
            showContactDetail(o);
            return;
        }
        if ("resources".equals(mode)) {
            showResourceDetail(o);
            return;
        }
        if ("sl_hr".equals(mode) && id > 0) {
            ModuleActivity.openDetail(requireContext(), "employee_detail", "员工档案", id);
            return;
        }
        if ("sl_payslips".equals(mode) && id > 0) {
            showPayslipActions(o);
            return;
        }
        // Users with an id open the account screen; without one, a dialog is built from the row's
        // own fields.
        if ("users".equals(mode)) {
            if (id > 0) {
                ModuleActivity.openDetail(requireContext(), "user_detail", "账号详情", id);
                return;
            }
            String t = pick(o, "nickname", "username", "title");
            String det = o.optString("detail_text", "");
            // A detail_text that is empty or the literal string "null" is treated as missing, and
            // a fixed set of fields is shown instead.
            String msg = det.isEmpty() || "null".equals(det)
                    ? "角色：" + Labels.role(o) + "\n状态：" + Labels.userStatus(o)
                    + "\n账号：" + o.optString("username", "") + "\n电话：" + o.optString("phone", "")
                    + "\n注册：" + o.optString("created_at", "")
                    : det;
            new AlertDialog.Builder(requireContext())
                    .setTitle(t.isEmpty() ? "人员详情" : t)
                    .setMessage(msg)
                    .setPositiveButton("关闭", null)
                    .show();
            return;
        }
        // The generic dialog title skips values that Labels.isCode rejects, so a raw code is never
        // used as the heading.
        String t = pickZh(o, "title", "name", "nickname", "order_no", "customer_name", "project_name");
        String det = o.optString("detail_text", "");
        if (det.isEmpty() || "null".equals(det)) {
            StringBuilder sb = new StringBuilder();
            // appendZh leaves out empty or code-like values, so only readable fields appear, one
            // per line.
            appendZh(sb, "状态", Labels.genericTag(o));
            appendZh(sb, "类型", pickZh(o, "type_label", "doc_type_label", "flow_type_label", "order_kind_label", "type"));
            appendZh(sb, "客户", pickZh(o, "customer_name"));
            appendZh(sb, "项目", pickZh(o, "project_name"));
            appendZh(sb, "地址", pickZh(o, "address"));
            appendZh(sb, "电话", pickZh(o, "phone", "customer_phone"));
            appendZh(sb, "金额", pickZh(o, "amount"));
            appendZh(sb, "时长", pickZh(o, "duration_label"));
            appendZh(sb, "时间", pickZh(o, "occur_date", "work_date", "created_at", "updated_at"));
            // When no readable field remains, a fixed placeholder message is shown.
            det = sb.length() == 0 ? "暂无更多信息" : sb.toString();
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(t.isEmpty() ? "详情" : t)
                .setMessage(det)
                .setPositiveButton("关闭", null)
                .show();
    }

    /** 联系人详情：展示账号信息；有 id 可发起单聊，有电话可拨打。 */
    private void showContactDetail(JSONObject o) {
        // A detail_text equal to "null" is not treated as missing here, unlike in onRowClick.
        String t = pickZh(o, "title", "nickname", "username");
        String det = o.optString("detail_text", "");
        if (det.isEmpty()) {
            det = "姓名：" + t
                    + "\n账号：" + o.optString("username", "")
                    + "\n电话：" + o.optString("phone", "")
                    + "\n角色：" + Labels.role(o);
        }
        String phone = o.optString("phone", "");
        int id = o.optInt("id", 0);
        // Contacts may carry user_id instead of id; the 发消息 button appears only when one of them
        // is positive.
        if (id <= 0) id = o.optInt("user_id", 0);
        AlertDialog.Builder b = new AlertDialog.Builder(requireContext())
                .setTitle(t.isEmpty() ? "联系人" : t)
                .setMessage(det)
                .setNegativeButton("关闭", null);
        if (id > 0) {
            final int uid = id;
            b.setPositiveButton("发消息", (d, w) -> openDirectChat(uid, t));
        }
        if (!phone.isEmpty()) {
            // The dial button appears only when the row has a phone number.
            b.setNeutralButton("拨打", (d, w) -> PhoneNav.dial(requireContext(), phone));
        }
        b.show();
    }

    /** 拼装工资条明细（detail_text 中缺少时补充人工/费用明细块）。 */
    private String payslipDetailMessage(JSONObject o) {
        // Uses the server's detail_text when it is present; otherwise the message starts from the
        // title and sub lines.
        StringBuilder sb = new StringBuilder();
        String det = o.optString("detail_text", "");
        if (!det.isEmpty() && !"null".equals(det)) {
            sb.append(det);
        } else {
            sb.append(pickZh(o, "title")).append('\n').append(pickZh(o, "sub"));
        }
        // Each block is appended only when the text does not already contain its bracketed
        // heading, so blocks the server already wrote are not repeated.
        if (sb.indexOf("【人工明细】") < 0) {
            appendPayslipLineBlock(sb, "人工明细", o.optJSONArray("labor_lines"), true);
        }
        if (sb.indexOf("【费用明细】") < 0) {
            appendPayslipLineBlock(sb, "费用明细", o.optJSONArray("expense_lines"), false);
        }
        return sb.toString();
    }

    /**
     * Numbering uses the array index plus one, so a null entry that is skipped leaves a gap in the
     * numbers. A labor line reads "1. date duration · project · content", and an expense line
     * reads "2. date ¥amount · title · project".
     */
    private void appendPayslipLineBlock(StringBuilder sb, String title, JSONArray lines, boolean labor) {
        // A missing or empty array still adds the heading followed by 暂无.
        if (lines == null || lines.length() == 0) {
            sb.append("\n\n【").append(title).append("】\n暂无");
            return;
        }
        sb.append("\n\n【").append(title).append("】");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject it = lines.optJSONObject(i);
            if (it == null) continue;
            sb.append('\n').append(i + 1).append(". ");
            if (labor) {
                sb.append(it.optString("work_date", "")).append(' ')
                        .append(it.optString("duration_label", ""));
                String proj = it.optString("project_name", "");
                if (!proj.isEmpty() && !"null".equals(proj)) {
                    sb.append(" · ").append(proj);
                }
                String content = it.optString("content", "");
                if (!content.isEmpty() && !"null".equals(content)) {
                    sb.append(" · ").append(content);
                }
            } else {
                sb.append(it.optString("expense_date", "")).append(" ¥")
                        .append(it.optString("amount", "0"));
                String itemTitle = it.optString("title", "");
                if (!itemTitle.isEmpty() && !"null".equals(itemTitle)) {
                    sb.append(" · ").append(itemTitle);
                }
                String proj = it.optString("project_name", "");
                if (!proj.isEmpty() && !"null".equals(proj)) {
                    sb.append(" · ").append(proj);
                }
            }
        }
    }

    private void showPayslipActions(JSONObject o) {
        final int id = o.optInt("id", 0);
        String st = o.optString("status", "");
        String detail = payslipDetailMessage(o);
        List<String> labels = new ArrayList<>();
        // 发放 is offered only for a draft payslip that the server marks as payable.
        if ("draft".equals(st) && o.optInt("can_pay", 0) == 1) {
            labels.add("发放");
        }
        labels.add("查看详情");
        // 查看凭证 appears only when a voucher URL is present and is not the literal "null".
        if (!o.optString("pay_file_url", "").isEmpty()
                && !"null".equals(o.optString("pay_file_url", ""))) {
            labels.add("查看凭证");
        }
        // This local array hides the items field inside this method. The menu length varies, so
        // the tap handler reads the label text instead of relying on a fixed position.
        final String[] items = labels.toArray(new String[0]);
        new AlertDialog.Builder(requireContext())
                .setTitle(pickZh(o, "title").isEmpty() ? "工资条" : pickZh(o, "title"))
                .setItems(items, (d, which) -> {
                    String t = items[which];
                    if ("发放".equals(t)) {
                        payPayslip(id);
                    } else if ("查看凭证".equals(t)) {
                        String url = o.optString("pay_file_url", "");
                        if (!url.isEmpty()) {
                            try {
                                // The URL is opened through ACTION_VIEW; if starting the activity
                                // throws, a toast is shown instead.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            } catch (Exception e) {
                                Toast.makeText(requireContext(), "无法打开凭证",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        new AlertDialog.Builder(requireContext())
                                .setTitle("详情")
                                .setMessage(detail)
                                .setPositiveButton("关闭", null)
                                .show();
                    }
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    private void payPayslip(int id) {
        // The id must be stored before the picker opens, because the picker result delivers only
        // the uri.
        pendingPayId = id;
        new AlertDialog.Builder(requireContext())
                .setTitle("发放")
                .setMessage("发放必须上传凭证图片（转账截图等）。")
                .setPositiveButton("选图片并发放", (d, w) -> payVoucherPicker.launch("image/*"))
                .setNegativeButton("取消", null)
                .show();
    }

    private void submitPayslipPay(int id, Uri uri) {
        // A missing id or uri sends nothing, for example after a cancelled pick.
        if (id <= 0 || uri == null) return;
        // The image is first re-encoded through jpegBase64; when that returns null, the raw file
        // is encoded instead. The filename sent is voucher.jpg in both cases.
        String b64 = MediaEncode.jpegBase64(requireContext(), uri, 1600, 82);
        if (b64 == null) {
            b64 = MediaEncode.fileBase64(requireContext(), uri);
        }
        if (b64 == null || b64.isEmpty()) {
            Toast.makeText(requireContext(), "无法读取图片", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject p = new JSONObject();
            p.put("id", id);
            p.put("file_base64", b64);
            p.put("filename", "voucher.jpg");
            ApiClient.post("sl.payslips.pay", p, new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject d) {
                    // A successful payment reloads the list so the payslip's new status is shown.
                    MAIN.post(() -> {
                        if (!isAdded()) return;
                        Toast.makeText(requireContext(), "已发放", Toast.LENGTH_SHORT).show();
                        load();
                    });
                }

                @Override
                public void onErr(String msg, int code) {
                    MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
                }
            });
        } catch (Exception e) {
            Toast.makeText(requireContext(), "操作失败", Toast.LENGTH_SHORT).show();
        }
    }

    /** 默认上一月 YYYY-MM。 */
    private String defaultPeriod() {
        // Calendar months are zero-based, hence the +1. Subtracting one month in January moves
        // back to December of the previous year. Locale.US keeps the digits ASCII.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);
        return String.format(Locale.US, "%04d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
    }

    /** 汇总已审批用工 & 费用，调用 sl.payslips.generate。 */
    private void showGeneratePayslips() {
        // The field is pre-filled with the previous month. The text is only trimmed and checked
        // for emptiness, with no format check, before it is sent.
        final EditText in = new EditText(requireContext());
        in.setHint("YYYY-MM");
        in.setInputType(InputType.TYPE_CLASS_TEXT);
        in.setText(defaultPeriod());
        in.setPadding(dp(20), dp(12), dp(20), dp(12));
        new AlertDialog.Builder(requireContext())
                .setTitle("生成工资条")
                .setMessage("汇总该月已审批用工和已审批费用。没有工资也没有费用的人不列出。")
                .setView(in)
                .setPositiveButton("生成", (d, w) -> {
                    String period = textOf(in);
                    if (period.isEmpty()) {
                        Toast.makeText(requireContext(), "请填写月份", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        JSONObject p = new JSONObject();
                        p.put("period", period);
                        ApiClient.post("sl.payslips.generate", p, new ApiClient.Listener() {
                            @Override
                            public void onOk(JSONObject d) {
                                MAIN.post(() -> {
                                    if (!isAdded()) return;
                                    Toast.makeText(requireContext(), "已生成", Toast.LENGTH_SHORT).show();
                                    // The reload uses payslipPeriod, which may differ from the
                                    // month that was just generated.
                                    load();
                                });
                            }

                            @Override
                            public void onErr(String msg, int code) {
                                MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
                            }
                        });
                    } catch (Exception e) {
                        Toast.makeText(requireContext(), "生成失败", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showLockPeriod() {
        // Same input flow as generating payslips, but a successful lock shows a toast and does not
        // reload the list.
        final EditText in = new EditText(requireContext());
        in.setHint("YYYY-MM");
        in.setText(defaultPeriod());
        in.setPadding(dp(20), dp(12), dp(20), dp(12));
        new AlertDialog.Builder(requireContext())
                .setTitle("锁定薪月")
                .setMessage("锁定后该月用工不可再改")
                .setView(in)
                .setPositiveButton("锁定", (d, w) -> {
                    String period = textOf(in);
                    if (period.isEmpty()) {
                        Toast.makeText(requireContext(), "请填写月份", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        JSONObject p = new JSONObject();
                        p.put("period", period);
                        ApiClient.post("sl.payslips.lock_period", p, new ApiClient.Listener() {
                            @Override
                            public void onOk(JSONObject d) {
                                MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), "已锁定", Toast.LENGTH_SHORT).show(); });
                            }

                            @Override
                            public void onErr(String msg, int code) {
                                MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
                            }
                        });
                    } catch (Exception e) {
                        Toast.makeText(requireContext(), "锁定失败", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Receives the flat contact list on the main looper, after the isAdded check in loadContacts.
     */
    private interface ContactsCb {
        void onList(List<JSONObject> list);
    }

    private void pickDirectChat() {
        // Each label falls back to "用户#" plus the id when no readable name exists. The chosen
        // contact's id falls back to user_id, and openDirectChat rejects anything not positive.
        loadContacts(list -> {
            if (list.isEmpty()) {
                Toast.makeText(requireContext(), "暂无联系人", Toast.LENGTH_SHORT).show();
                return;
            }
            String[] labels = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                JSONObject u = list.get(i);
                labels[i] = pickZh(u, "title", "nickname", "username");
                if (labels[i].isEmpty()) labels[i] = "用户#" + u.optInt("id", 0);
            }
            new AlertDialog.Builder(requireContext())
                    .setTitle("选择联系人")
                    .setItems(labels, (d, w) -> {
                        JSONObject u = list.get(w);
                        int uid = u.optInt("id", 0);
                        if (uid <= 0) uid = u.optInt("user_id", 0);
                        openDirectChat(uid, labels[w]);
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });
    }

    private void pickGroupCreate() {
        // The default name 群聊 is pre-filled; an emptied name is replaced with 群聊 again in
        // createGroup.
        final EditText nameInput = new EditText(requireContext());
        nameInput.setHint("群名称");
        nameInput.setText("群聊");
        nameInput.setPadding(dp(20), dp(12), dp(20), dp(12));
        new AlertDialog.Builder(requireContext())
                .setTitle("建群")
                .setView(nameInput)
                .setPositiveButton("下一步", (d, w) -> {
                    String title = textOf(nameInput);
                    pickGroupMembers(title);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void pickGroupMembers(String title) {
        loadContacts(list -> {
            if (list.isEmpty()) {
                Toast.makeText(requireContext(), "暂无联系人", Toast.LENGTH_SHORT).show();
                return;
            }
            String[] labels = new String[list.size()];
            // The listener writes each toggle into this array, which the 创建 button reads
            // afterwards, so both lambdas share one array.
            boolean[] checked = new boolean[list.size()];
            for (int i = 0; i < list.size(); i++) {
                JSONObject u = list.get(i);
                labels[i] = pickZh(u, "title", "nickname", "username");
                if (labels[i].isEmpty()) labels[i] = "用户#" + u.optInt("id", 0);
            }
            new AlertDialog.Builder(requireContext())
                    .setTitle("选择群成员")
                    .setMultiChoiceItems(labels, checked, (d, i, on) -> checked[i] = on)
                    .setPositiveButton("创建", (d, w) -> {
                        JSONArray mids = new JSONArray();
                        // Only checked contacts with a positive id or user_id become members; if
                        // none qualify, nothing is sent and a toast asks for a selection.
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) {
                                int id = list.get(i).optInt("id", 0);
                                if (id <= 0) id = list.get(i).optInt("user_id", 0);
                                if (id > 0) mids.put(id);
                            }
                        }
                        if (mids.length() == 0) {
                            Toast.makeText(requireContext(), "请至少选一名成员", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        createGroup(title, mids);
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });
    }

    /**
     * Posts contacts.list with an empty body and reads only the flat items array. A reply that
     * carries only grouped_items or sections therefore yields an empty list, and the pickers show
     * 暂无联系人.
     */
    private void loadContacts(ContactsCb cb) {
        try {
            ApiClient.post("contacts.list", new JSONObject(), new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject data) {
                    MAIN.post(() -> {
                        if (!isAdded()) return;
                        List<JSONObject> out = new ArrayList<>();
                        JSONArray rows = data.optJSONArray("items");
                        if (rows != null) {
                            for (int i = 0; i < rows.length(); i++) {
                                JSONObject r = rows.optJSONObject(i);
                                if (r != null) out.add(r);
                            }
                        }
                        cb.onList(out);
                    });
                }

                @Override
                public void onErr(String msg, int code) {
                    MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
                }
            });
        } catch (Exception e) {
            Toast.makeText(requireContext(), "加载联系人失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void openDirectChat(int userId, String title) {
        // A non-positive id shows a toast and sends no request.
        if (userId <= 0) {
            Toast.makeText(requireContext(), "无效联系人", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject p = new JSONObject();
            p.put("user_id", userId);
            ApiClient.post("chat.open_direct", p, new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject data) {
                    MAIN.post(() -> {
                        if (!isAdded()) return;
                        // The server's conversation_id is required. The title prefers the server's
                        // value, then the name passed in, then 私聊.
                        int cid = data.optInt("conversation_id", 0);
                        String t = data.optString("title", title);
                        if (cid <= 0) {
                            Toast.makeText(requireContext(), "创建会话失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ModuleActivity.openDetail(requireContext(), "chat_room",
                                t.isEmpty() ? "私聊" : t, cid);
                    });
                }

                @Override
                public void onErr(String msg, int code) {
                    MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
                }
            });
        } catch (Exception e) {
            Toast.makeText(requireContext(), "发起失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void createGroup(String title, JSONArray memberIds) {
        try {
            JSONObject p = new JSONObject();
            // A null or empty name is sent as 群聊.
            p.put("title", title == null || title.isEmpty() ? "群聊" : title);
            p.put("member_ids", memberIds);
            ApiClient.post("chat.group_create", p, new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject data) {
                    MAIN.post(() -> {
                        if (!isAdded()) return;
                        int cid = data.optInt("conversation_id", 0);
                        String t = data.optString("title", title);
                        Toast.makeText(requireContext(), "群已创建", Toast.LENGTH_SHORT).show();
                        // The list reloads before the room opens, so the new group is already
                        // there on return; the room opens only when the reply has a positive
                        // conversation_id.
                        load();
                        if (cid > 0) {
                            ModuleActivity.openDetail(requireContext(), "chat_room",
                                    t.isEmpty() ? "群聊" : t, cid);
                        }
                    });
                }

                @Override
                public void onErr(String msg, int code) {
                    MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
                }
            });
        } catch (Exception e) {
            Toast.makeText(requireContext(), "建群失败", Toast.LENGTH_SHORT).show();
        }
    }

    private static String textOf(EditText et) {
        // A null Editable counts as empty text, and surrounding whitespace is trimmed.
        return et.getText() == null ? "" : et.getText().toString().trim();
    }

    /** 资源详情：展示地址/状态；有坐标可导航。 */
    private void showResourceDetail(JSONObject o) {
        String t = pickZh(o, "title", "name");
        String det = o.optString("detail_text", "");
        if (det.isEmpty()) {
            det = "类型：" + pickZh(o, "type_label", "type")
                    + "\n地址：" + pickZh(o, "address")
                    + "\n状态：" + Labels.genericTag(o);
        }
        // Navigation is offered when the server sets can_navigate to 1, or when both coordinates
        // are present and not JSON null.
        boolean nav = o.optInt("can_navigate", 0) == 1
                || (o.has("loc_lat") && !o.isNull("loc_lat") && o.has("loc_lng") && !o.isNull("loc_lng"));
        AlertDialog.Builder b = new AlertDialog.Builder(requireContext())
                .setTitle(t.isEmpty() ? "资源详情" : t)
                .setMessage(det)
                .setPositiveButton("关闭", null);
        if (nav) {
            // optDouble yields NaN for a missing key, so when only can_navigate enables the
            // button, the coordinates reach PhoneNav as NaN and only the address is meaningful.
            final Double lat = o.optDouble("loc_lat"), lng = o.optDouble("loc_lng");
            final String addr = o.optString("address", "");
            b.setNeutralButton("导航", (d, w) -> PhoneNav.navigate(requireContext(), lat, lng, addr));
        }
        b.show();
    }

    /**
     * Posts the decision for one user and reloads on success. The toast shows 已通过 only for
     * "approve" and 已拒绝 for any other value.
     */
    private void approveUser(int id, String decision) {
        try {
            JSONObject p = new JSONObject();
            p.put("id", id);
            p.put("decision", decision);
            ApiClient.post("users.approve", p, new ApiClient.Listener() {
                @Override public void onOk(JSONObject d) {
                    MAIN.post(() -> { if (!isAdded()) return; Toast.makeText(requireContext(),
                            "approve".equals(decision) ? "已通过" : "已拒绝", Toast.LENGTH_SHORT).show();
                        load(); });
                }
                @Override public void onErr(String msg, int c) {
                    MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
                }
            });
        } catch (Exception e) {
            Toast.makeText(requireContext(), "操作失败", Toast.LENGTH_SHORT).show();
        }
    }

    /** 按顺序取第一个非空字段（仍可能是英文，用于姓名等）。 */
    private static String pick(JSONObject o, String... keys) {
        for (String k : keys) {
            String v = o.optString(k, "");
            if (v != null && !v.isEmpty() && !"null".equals(v)) return v;
        }
        return "";
    }

    /** 取第一个可读字段，跳过 Labels.isCode 判定的英文码。 */
    private static String pickZh(JSONObject o, String... keys) {
        for (String k : keys) {
            String v = o.optString(k, "");
            if (v == null || v.isEmpty() || "null".equals(v)) continue;
            if (Labels.isCode(v)) continue;
            return v;
        }
        return "";
    }

    private static void appendZh(StringBuilder sb, String label, String v) {
        // Empty or code-like values add nothing, and a newline is written only between entries,
        // never before the first one.
        if (v == null || v.isEmpty() || Labels.isCode(v)) return;
        if (sb.length() > 0) sb.append('\n');
        sb.append(label).append("：").append(v);
    }

    /**
     * Joins role, phone and username with " · ", leaving out empty parts; for example, an empty
     * role gives "phone · username".
     */
    private static String userSub(JSONObject o) {
        String role = Labels.role(o);
        String phone = o.optString("phone", "");
        String user = o.optString("username", "");
        StringBuilder sb = new StringBuilder();
        if (!role.isEmpty()) sb.append(role);
        if (!phone.isEmpty()) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(phone);
        }
        if (!user.isEmpty()) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(user);
        }
        return sb.toString();
    }

    /**
     * A readable server "sub" wins. Otherwise role and phone are joined like userSub, without the
     * username.
     */
    private static String contactSub(JSONObject o) {
        String role = Labels.role(o);
        String phone = o.optString("phone", "");
        String raw = o.optString("sub", "");
        if (!raw.isEmpty() && !Labels.isCode(raw)) return raw;
        StringBuilder sb = new StringBuilder();
        if (!role.isEmpty()) sb.append(role);
        if (!phone.isEmpty()) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(phone);
        }
        return sb.toString();
    }

    /**
     * Converts dp to pixels using the screen density and rounds to the nearest pixel; for example,
     * 12 at density 2.75 gives 33.
     */
    private int dp(int v) {
        float d = getResources().getDisplayMetrics().density;
        return Math.round(v * d);
    }

    /**
     * Binding checks sub and tag for null before using them, so a layout that lacks those views
     * still binds its title.
     */
    static class RowVH extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView sub;
        final TextView tag;

        RowVH(View v, int viewType) {
            super(v);
            title = v.findViewById(R.id.rowTitle);
            sub = v.findViewById(R.id.rowSub);
            tag = v.findViewById(R.id.rowTag);
        }
    }

    /**
     * Reads the fragment's items list directly, so every change to that list must be followed by a
     * notify call.
     */
    private class RowAdapter extends RecyclerView.Adapter<RowVH> {
        static final int VT_PERSON = 0;
        static final int VT_SECTION = 1;
        static final int VT_GROUP = 2;

        @Override
        public int getItemViewType(int position) {
            // Rows without row_type count as person rows, so plain API records need no marker.
            String rt = items.get(position).optString("row_type", "person");
            if ("section".equals(rt)) return VT_SECTION;
            if ("group".equals(rt)) return VT_GROUP;
            return VT_PERSON;
        }

        @NonNull
        @Override
        public RowVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Person rows use the plain row layout, and sections and groups use the contact header
            // layouts, in every mode including resources.
            int layout = R.layout.item_list_row;
            if (viewType == VT_SECTION) layout = R.layout.item_contact_section;
            else if (viewType == VT_GROUP) layout = R.layout.item_contact_group;
            View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            return new RowVH(v, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull RowVH h, int position) {
            JSONObject o = items.get(position);
            String rt = o.optString("row_type", "person");

            // Header rows show only a title and a count tag, and return early so the record-row
            // text and click handling below are skipped.
            if ("section".equals(rt) || "group".equals(rt)) {
                String t = pick(o, "title", "name");
                h.title.setText(t.isEmpty() ? "分类" : t);
                if (h.tag != null) {
                    String c = o.optString("sub", "");
                    // A header without sub but with a positive count gets a count built here; for
                    // example, count 7 gives "7 台" in resources and "7 人" elsewhere.
                    if (c.isEmpty() && o.optInt("count", 0) > 0) {
                        // 资源页按台计；其他按人计
                        c = o.optInt("count", 0)
                                + ("resources".equals(mode) ? " 台" : " 人");
                    }
                    if (c.isEmpty()) h.tag.setVisibility(View.GONE);
                    else { h.tag.setVisibility(View.VISIBLE); h.tag.setText(c); }
                }
                if (h.sub != null) h.sub.setVisibility(View.GONE);
                // 资源页分组行可点击，折叠/展开设施；其他仍不可点
                if ("resources".equals(mode) && "section".equals(rt)
                        && !o.optString("_sk", "").isEmpty()) {
                    // The listener is set or cleared on every bind because holders are recycled: a
                    // holder that showed a clickable resource header must not keep that click when
                    // it shows another header.
                    h.itemView.setClickable(true);
                    h.itemView.setOnClickListener(x -> toggleResourceSection(o.optString("_sk", "")));
                } else {
                    h.itemView.setOnClickListener(null);
                    h.itemView.setClickable(false);
                }
                return;
            }

            // The title skips code-like values and falls back to 未命名, so a row never shows a blank
            // title.
            String t = pickZh(o, "title", "name", "nickname", "order_no",
                    "customer_name", "project_name");
            if (t.isEmpty()) t = "未命名";
            String sub;
            String tag;
            if ("users".equals(mode)) {
                sub = userSub(o);
                tag = Labels.userStatus(o);
            } else if ("contacts".equals(mode)) {
                sub = contactSub(o);
                tag = Labels.role(o);
            } else if ("chat".equals(mode)) {
                sub = pickZh(o, "sub", "last_text");
                if (sub.isEmpty() || Labels.isCode(sub)) {
                    // When no readable preview exists, the text is built from the message type,
                    // read from last_type and then msg_type.
                    String mt = o.optString("last_type", o.optString("msg_type", ""));
                    sub = Labels.chatMsgType(mt);
                }
                int unread = o.optInt("unread", 0);
                // A positive unread count replaces the type or status label as the tag.
                if (unread > 0) tag = unread + "条未读";
                else tag = pickZh(o, "type_label", "status_label");
            } else {
                // Other modes take the first readable of sub, address, phone and last_text, and
                // fall back to the timestamps.
                sub = pickZh(o, "sub", "address", "phone", "customer_phone", "last_text");
                if (sub.isEmpty()) sub = pickZh(o, "created_at", "updated_at");
                tag = Labels.genericTag(o);
            }
            h.title.setText(t);
            if (h.sub != null) {
                h.sub.setVisibility(View.VISIBLE);
                h.sub.setText(sub);
            }
            if (h.tag != null) {
                // An empty tag hides the view so that no blank tag appears on the row.
                if (tag.isEmpty()) {
                    h.tag.setVisibility(View.GONE);
                } else {
                    h.tag.setVisibility(View.VISIBLE);
                    h.tag.setText(tag);
                }
            }
            h.itemView.setClickable(true);
            // The listener captures the row object bound here, and rebinding replaces it, so a
            // recycled holder opens its current record.
            h.itemView.setOnClickListener(vw -> onRowClick(o));
        }

        /**
         * The count follows the shared items list, so headers and records are all counted.
         */
        @Override public int getItemCount() { return items.size(); }
    }
}
