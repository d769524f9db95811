/*
 * Builds a work dashboard of metric cells, a grouped to-do list, order-status filter chips and a
 * two-column grid of menu tiles. The static PreviewState.useApi flag picks the source. When it is
 * set, the role switcher is hidden and everything comes from the "workbench.home" request, whose
 * reply also updates the host MainActivity's title, top bar, bottom tabs and "me" menus.
 * Otherwise, role chips switch PreviewState.role and only fixed sample metrics are drawn. Views
 * are looked up in onViewCreated, and the reload paths return early while they are still null.
 */
package com.evvalia.oa.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.evvalia.oa.MainActivity;
import com.evvalia.oa.ModuleActivity;
import com.evvalia.oa.PreviewState;
import com.evvalia.oa.R;
import com.evvalia.oa.net.ApiClient;
import com.evvalia.oa.util.ShortcutHits;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 工作台：数据指标 + 模块入口。
 */
public class WorkFragment extends Fragment {
    /**
     * View references stay null until onViewCreated runs; the null checks in reloadContent,
     * loadFromApi and the bind methods rely on that.
     */
    private LinearLayout roleSwitcher;
    private LinearLayout metricsRow;
    private LinearLayout modulesCol;
    private LinearLayout todosCol;
    private TextView todosTitle;
    private HorizontalScrollView orderFilterScroll;
    private LinearLayout orderFilterRow;
    private TextView menusTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_work, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        roleSwitcher = v.findViewById(R.id.roleSwitcher);
        metricsRow = v.findViewById(R.id.metricsRow);
        modulesCol = v.findViewById(R.id.modulesCol);
        todosCol = v.findViewById(R.id.todosCol);
        todosTitle = v.findViewById(R.id.todosTitle);
        menusTitle = v.findViewById(R.id.menusTitle);
        orderFilterScroll = v.findViewById(R.id.orderFilterScroll);
        orderFilterRow = v.findViewById(R.id.orderFilterRow);

        // The role switcher is only meaningful for local preview data, so API mode hides it and
        // never builds chips.
        if (PreviewState.useApi) {
            roleSwitcher.setVisibility(View.GONE);
            loadFromApi();
        } else {
            roleSwitcher.setVisibility(View.VISIBLE);
            buildRoleChips();
            reloadContent();
        }
    }

    /**
     * Public so the host can refresh the page. In API mode it refetches everything. In preview
     * mode it draws only the role highlight and sample metrics and leaves the module grid and
     * to-do list empty with their titles hidden.
     */
    public void reloadContent() {
        if (PreviewState.useApi) {
            loadFromApi();
            return;
        }
        // Guards calls that arrive before onViewCreated has assigned the views.
        if (metricsRow == null || modulesCol == null) return;
        highlightRoleChips();
        bindMetricsLocal();
        modulesCol.removeAllViews();
        if (menusTitle != null) menusTitle.setVisibility(View.GONE);
        if (todosCol != null) todosCol.removeAllViews();
        if (todosTitle != null) todosTitle.setVisibility(View.GONE);
    }

    private void loadFromApi() {
        if (metricsRow == null) return;
        ApiClient.init(requireContext());
        // Any system other than EVVALIA is saved as "gongdan". The request then sends
        // ApiClient.system(), which reads back what was saved here.
        ApiClient.saveSystem(PreviewState.system == PreviewState.System.EVVALIA ? "evvalia" : "gongdan");
        try {
            JSONObject p = new JSONObject();
            p.put("system", ApiClient.system());
            ApiClient.post("workbench.home", p, new ApiClient.Listener() {
                @Override public void onOk(JSONObject data) {
                    // The reply can arrive after the fragment is detached, when requireContext
                    // would throw, so late results are dropped.
                    if (!isAdded()) return;
                    applyApiHome(data);
                }
                @Override public void onErr(String msg, int code) {
                    if (!isAdded()) return;
                    Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // Catches a failure while building the JSON body or one thrown synchronously by post.
            // Server-side errors come through onErr instead.
            Toast.makeText(requireContext(), "加载失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void applyApiHome(JSONObject data) {
        if (!isAdded()) return;
        // Title, tabs and "me" menus are pushed only when hosted by MainActivity; the page content
        // below is rebuilt either way.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setPageTitle(data.optString("title", "工作台"));
            ((MainActivity) getActivity()).refreshTopBar();
            ((MainActivity) getActivity()).applyBottomTabs(data.optJSONArray("bottom_tabs"));
            PreviewState.applyMeMenus(data.optJSONArray("me_menus"));
        }
        // Clearing first keeps repeated loads from stacking duplicate cells.
        metricsRow.removeAllViews();
        modulesCol.removeAllViews();
        if (todosCol != null) todosCol.removeAllViews();

        JSONArray metrics = data.optJSONArray("metrics");
        if (metrics != null) {
            // prioritizeMetrics returns at most three entries, so the row never holds more than
            // three cells.
            List<JSONObject> sorted = prioritizeMetrics(metrics);
            LayoutInflater inf = LayoutInflater.from(requireContext());
            for (JSONObject m : sorted) {
                View cell = inf.inflate(R.layout.item_metric, metricsRow, false);
                ((TextView) cell.findViewById(R.id.metricValue)).setText(String.valueOf(m.optInt("value", 0)));
                ((TextView) cell.findViewById(R.id.metricLabel)).setText(m.optString("label", ""));
                // openMetric ignores keys it does not list, so a cell with an unknown or missing
                // key does nothing when tapped.
                final String key = m.optString("key", "");
                cell.setOnClickListener(vv -> openMetric(key));
                metricsRow.addView(cell);
            }
        }

        bindTodos(data.optJSONArray("todos"));
        // Order status filters appear only outside the EVVALIA system.
        bindOrderStatusFilters(PreviewState.system != PreviewState.System.EVVALIA);

        // Tile taps raise counts through ShortcutHits.bump, and the menu array passes through
        // ShortcutHits.sort before being laid out.
        JSONArray menus = ShortcutHits.sort(requireContext(), data.optJSONArray("menus"));
        int menuCount = 0;
        if (menus != null) {
            LayoutInflater inf = LayoutInflater.from(requireContext());
            LinearLayout currentRow = null;
            for (int i = 0; i < menus.length(); i++) {
                JSONObject m = menus.optJSONObject(i);
                if (m == null) continue;
                // Pairing uses menuCount, not i, so skipped non-object entries do not leave gaps.
                // For example, [a, null, b, c] gives rows [a, b] and [c].
                if (menuCount % 2 == 0) {
                    currentRow = new LinearLayout(requireContext());
                    currentRow.setOrientation(LinearLayout.HORIZONTAL);
                    currentRow.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    modulesCol.addView(currentRow);
                }
                View tile = inf.inflate(R.layout.item_menu_card, currentRow, false);
                ((TextView) tile.findViewById(R.id.moduleTitle)).setText(m.optString("title", ""));
                TextView sub = tile.findViewById(R.id.moduleSub);
                if (sub != null) sub.setVisibility(View.GONE);
                final String title = m.optString("title", "");
                // Falls back to the title when the entry has no "key".
                final String key = m.optString("key", title);
                tile.setClickable(true);
                tile.setFocusable(true);
                tile.setOnClickListener(vv -> {
                    // The hit is recorded before navigation, so the next load can place this tile
                    // differently.
                    ShortcutHits.bump(requireContext(), key);
                    Nav.openMenu(requireContext(), key, title);
                });
                currentRow.addView(tile);
                menuCount++;
            }
            // With an odd count, the last row holds one tile. A weight-1 spacer with the same 4dp
            // margins fills the second slot of that row.
            if (menuCount % 2 == 1 && currentRow != null) {
                View spacer = new View(requireContext());
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                sp.setMargins(dp(4), dp(4), dp(4), dp(4));
                spacer.setLayoutParams(sp);
                currentRow.addView(spacer);
            }
        }
        // The section title shows only if at least one tile was actually added.
        if (menusTitle != null) menusTitle.setVisibility(menuCount > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds the chips on every call. When show is false the whole strip is hidden and left
     * empty.
     */
    private void bindOrderStatusFilters(boolean show) {
        if (orderFilterScroll == null || orderFilterRow == null) return;
        orderFilterRow.removeAllViews();
        if (!show) {
            orderFilterScroll.setVisibility(View.GONE);
            return;
        }
        orderFilterScroll.setVisibility(View.VISIBLE);
        // Each pair is a status code passed to ModuleActivity.openOrders and its label. The empty
        // code is the all-orders entry.
        String[][] defs = {
                {"", "全部订单"},
                {"pending", "待派"},
                {"assigned", "已领"},
                {"working", "施工"},
                {"done", "完工"},
        };
        for (String[] d : defs) {
            final String status = d[0];
            TextView chip = new TextView(requireContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, dp(8), 0);
            chip.setLayoutParams(lp);
            chip.setText(d[1]);
            chip.setPadding(dp(14), dp(8), dp(14), dp(8));
            chip.setTextSize(13);
            chip.setBackgroundResource(R.drawable.bg_chip);
            chip.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_text));
            chip.setOnClickListener(vv -> ModuleActivity.openOrders(requireContext(), status));
            orderFilterRow.addView(chip);
        }
    }

    /** 待办列表：按分组插入小标题，最多显示 12 条 */
    private void bindTodos(JSONArray todos) {
        // Both the list and its title are needed; without either, the section is left untouched.
        if (todosCol == null || todosTitle == null) return;
        todosCol.removeAllViews();
        if (todos == null || todos.length() == 0) {
            todosTitle.setVisibility(View.GONE);
            return;
        }
        todosTitle.setVisibility(View.VISIBLE);
        LayoutInflater inf = LayoutInflater.from(requireContext());
        int shown = 0;
        String lastGroup = "";
        // The limit of 12 counts only rendered to-do rows. Skipped entries and group headers do
        // not count toward it.
        for (int i = 0; i < todos.length() && shown < 12; i++) {
            JSONObject t = todos.optJSONObject(i);
            if (t == null) continue;
            String group = t.optString("group", "");
            // A header is added whenever the group differs from the previous row's group, so
            // groups A, A, B, A give headers A, B, A. Because lastGroup starts empty, leading
            // items without a group get no header.
            if (!group.equals(lastGroup)) {
                TextView gh = new TextView(requireContext());
                gh.setText(group);
                gh.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_muted));
                gh.setTextSize(11);
                gh.setPadding(0, dp(8), 0, dp(4));
                todosCol.addView(gh);
                lastGroup = group;
            }
            View row = inf.inflate(R.layout.item_menu_card, todosCol, false);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rp.setMargins(0, 0, 0, dp(6));
            row.setLayoutParams(rp);
            ((TextView) row.findViewById(R.id.moduleTitle)).setText(t.optString("title", "待办"));
            String sub = t.optString("sub", "");
            String time = t.optString("time", "");
            // Joins as "sub · time", uses whichever one is present alone, and hides the subtitle
            // line when both are empty.
            if (!time.isEmpty()) sub = sub.isEmpty() ? time : sub + " · " + time;
            TextView subView = row.findViewById(R.id.moduleSub);
            if (subView != null) {
                if (sub.isEmpty()) {
                    subView.setVisibility(View.GONE);
                } else {
                    subView.setVisibility(View.VISIBLE);
                    subView.setText(sub);
                }
            }
            // A missing module defaults to sl_labor. Any "kind" containing 工资 overrides the module
            // to the payslip page.
            String module = t.optString("module", "sl_labor");
            if (t.optString("kind", "").contains("工资")) module = "sl_payslips";
            String navTitle = "待办";
            // Modules not matched here keep the generic 待办 title.
            if ("sl_labor".equals(module) || "sl_expenses".equals(module)) navTitle = "人工及费用申报";
            else if ("sl_accounts".equals(module)) navTitle = "账务";
            else if ("sl_payslips".equals(module)) navTitle = "工资条";
            else if ("sl_hr".equals(module)) navTitle = "人事档案";
            else if ("map_library".equals(module)) navTitle = "地图库";
            // Expense items open the sl_labor entry, which shares the 人工及费用申报 title.
            final String navKey = "sl_expenses".equals(module) ? "sl_labor" : module;
            final String titleFinal = navTitle;
            row.setOnClickListener(vv -> Nav.openMenu(requireContext(), navKey, titleFinal));
            todosCol.addView(row);
            shown++;
        }
    }

    /** 优先展示关键指标，最多取 3 个 */
    private List<JSONObject> prioritizeMetrics(JSONArray metrics) {
        // Non-object entries are dropped before ranking.
        List<JSONObject> all = new ArrayList<>();
        if (metrics == null) return all;
        for (int i = 0; i < metrics.length(); i++) {
            JSONObject m = metrics.optJSONObject(i);
            if (m != null) all.add(m);
        }
        String[] priority = {
                "pool", "todo", "approve", "my_labor",
                "mine_claimed", "mine_doing", "doing", "accept",
                "follow", "mine", "expense", "user_pending",
        };
        List<JSONObject> out = new ArrayList<>();
        // For each priority key in turn, only the first metric with that key is moved out. For
        // example, server order [expense, x, pool, doing] yields [pool, doing, expense]. [x, y,
        // pool] yields pool, and then x and y are filled in below.
        for (String key : priority) {
            for (int i = 0; i < all.size(); i++) {
                if (key.equals(all.get(i).optString("key", ""))) {
                    out.add(all.remove(i));
                    break;
                }
            }
            // Returns as soon as three metrics are picked, so lower-priority keys are never
            // checked.
            if (out.size() >= 3) return out;
        }
        while (out.size() < 3 && !all.isEmpty()) out.add(all.remove(0));
        return out;
    }

    /**
     * Maps a metric key to a menu entry or an order list filtered by status. The order statuses
     * match the filter chip codes, and "" opens all orders.
     */
    private void openMetric(String key) {
        if (key == null) return;
        switch (key) {
            case "pool":
                Nav.openMenu(requireContext(), "pool", "订单池");
                break;
            case "todo":
            case "approve":
            case "my_labor":
            case "expense":
                Nav.openMenu(requireContext(), "sl_labor", "人工及费用申报");
                break;
            case "mine_claimed":
                ModuleActivity.openOrders(requireContext(), "assigned");
                break;
            case "mine_doing":
            case "doing":
                ModuleActivity.openOrders(requireContext(), "working");
                break;
            case "accept":
                ModuleActivity.openOrders(requireContext(), "done");
                break;
            case "follow":
            case "mine":
                ModuleActivity.openOrders(requireContext(), "");
                break;
            case "user_pending":
                ModuleActivity.open(requireContext(), "users_pending", "人员审核");
                break;
            // Unlisted keys, including any empty key from the server, do nothing.
            default:
                break;
        }
    }

    /**
     * Recreates one chip per PreviewState.Role value. Each chip's tag holds its role, which the
     * click handler and highlightRoleChips read back.
     */
    private void buildRoleChips() {
        roleSwitcher.removeAllViews();
        for (PreviewState.Role role : PreviewState.Role.values()) {
            TextView chip = new TextView(requireContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 8, 0);
            chip.setLayoutParams(lp);
            chip.setBackgroundResource(R.drawable.bg_chip);
            chip.setPadding(dp(12), dp(6), dp(12), dp(6));
            chip.setTextSize(12);
            String name;
            switch (role) {
                case ADMIN: name = "管理员"; break;
                case STORE: name = "门店"; break;
                case TECH: name = "装维"; break;
                // Every role other than the three listed gets the 业务员 label.
                default: name = "业务员"; break;
            }
            chip.setText("预览·" + name);
            chip.setTag(role);
            chip.setOnClickListener(vv -> {
                PreviewState.role = (PreviewState.Role) vv.getTag();
                // The server-side role label is cleared so that it does not override the locally
                // chosen preview role.
                com.evvalia.oa.PreviewState.roleLabelApi = "";
                // The order matters: chips are rebuilt, then content reloads with the new role,
                // then MainActivity is told so it can update its own role-dependent parts.
                buildRoleChips();
                reloadContent();
                if (getActivity() instanceof com.evvalia.oa.MainActivity) {
                    ((com.evvalia.oa.MainActivity) getActivity()).onRoleChanged();
                }
            });
            roleSwitcher.addView(chip);
        }
        highlightRoleChips();
    }

    /**
     * Expects every child of roleSwitcher to be a TextView tagged with a Role, as buildRoleChips
     * creates them. Enum tags can be compared with ==.
     */
    private void highlightRoleChips() {
        if (roleSwitcher == null) return;
        for (int i = 0; i < roleSwitcher.getChildCount(); i++) {
            TextView chip = (TextView) roleSwitcher.getChildAt(i);
            boolean on = chip.getTag() == PreviewState.role;
            chip.setBackgroundResource(on ? R.drawable.bg_chip_on : R.drawable.bg_chip);
            // The selected chip uses white text on the "on" background; the others use the normal
            // text color.
            chip.setTextColor(on ? 0xFFFFFFFF : ContextCompat.getColor(requireContext(), R.color.oa_text));
        }
    }

    /**
     * Preview cells get no click listeners, unlike the API cells.
     */
    private void bindMetricsLocal() {
        metricsRow.removeAllViews();
        java.util.List<String[]> metrics = new java.util.ArrayList<>();
        // These are fixed sample numbers. EVVALIA shows the same three for every role, while the
        // other system varies them by role.
        if (PreviewState.system == PreviewState.System.EVVALIA) {
            metrics.add(new String[]{"3", "待办"});
            metrics.add(new String[]{"1", "待审批"});
            metrics.add(new String[]{"2", "人工及费用申报"});
        } else {
            // Only the non-EVVALIA system varies the sample numbers by the current preview role.
            switch (PreviewState.role) {
                case ADMIN:
                    metrics.add(new String[]{"2", "人员审核"});
                    metrics.add(new String[]{"8", "待派单"});
                    metrics.add(new String[]{"1", "异常"});
                    break;
                case STORE:
                    metrics.add(new String[]{"6", "今日报单"});
                    metrics.add(new String[]{"4", "待派单"});
                    metrics.add(new String[]{"11", "完成"});
                    break;
                case TECH:
                    metrics.add(new String[]{"4", "待领取"});
                    metrics.add(new String[]{"2", "施工中"});
                    metrics.add(new String[]{"1", "待回单"});
                    break;
                default:
                    metrics.add(new String[]{"5", "待跟进"});
                    metrics.add(new String[]{"3", "施工中"});
                    metrics.add(new String[]{"2", "待验收"});
            }
        }
        LayoutInflater inf = LayoutInflater.from(requireContext());
        for (String[] m : metrics) {
            View cell = inf.inflate(R.layout.item_metric, metricsRow, false);
            ((TextView) cell.findViewById(R.id.metricValue)).setText(m[0]);
            ((TextView) cell.findViewById(R.id.metricLabel)).setText(m[1]);
            metricsRow.addView(cell);
        }
    }

    /**
     * Empties the module grid and hides its title, the same steps reloadContent performs inline in
     * preview mode.
     */
    private void bindModulesLocal() {
        if (modulesCol != null) modulesCol.removeAllViews();
        if (menusTitle != null) menusTitle.setVisibility(View.GONE);
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, 14dp at density 2.75 is
     * 38.5, which rounds to 39px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
