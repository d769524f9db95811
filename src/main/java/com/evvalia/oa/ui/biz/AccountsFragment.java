/*
 * Shows a list of receivable/payable and income/expense records fetched from the server. A row of
 * filter chips chooses which list action is queried, and a set of action chips opens entry,
 * write-off and export dialogs. Filter chips set the shared fields action and balanceMode, then
 * highlight() restyles the chips and load() posts the query; its reply replaces items and
 * refreshes the adapter, and loadSeq drops replies overtaken by a newer load. Customer and project
 * lists are fetched into customers and projects to feed the picker dialogs. Every save goes
 * through postSave, which reloads the current list on success, and every network callback is
 * re-posted to the main looper before it touches views.
 */
package com.evvalia.oa.ui.biz;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.oa.R;
import com.evvalia.oa.net.ApiClient;
import com.evvalia.oa.util.MapFileIo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 往来/应收应付：列表 + 客户/项目余额 + 登记
 */
public class AccountsFragment extends Fragment {
    /**
     * Rows of the current list. Each accepted load() reply replaces them all, and the adapter
     * reads them by position.
     */
    private final List<JSONObject> items = new ArrayList<>();
    /**
     * Picker source for customers, filled by preloadPickers through fillList. It stays empty until
     * that reply arrives.
     */
    private final List<JSONObject> customers = new ArrayList<>();
    /**
     * Picker source for projects, filled the same way as customers.
     */
    private final List<JSONObject> projects = new ArrayList<>();
    private Adapter adapter;
    private TextView listHint;
    /**
     * Holds both the filter chips, tagged with an action name, and the action chips, tagged with
     * an "action:" prefix. highlight() tells the two kinds apart by that tag.
     */
    private LinearLayout filterRow;
    /**
     * Server action queried by load(), taken from a filter chip tag. Both balance chips collapse
     * to sl.arap.balance, and the part of their tag after the colon moves into balanceMode.
     */
    private String action = "sl.arap.list";
    /**
     * Sent as mode together with sl.arap.balance. It is set from the chip tag suffix, so it holds
     * customer or project.
     */
    private String balanceMode = "customer";
    /**
     * Optional yyyy-MM-dd bounds set in pickExportDateRange, where empty means no bound. They feed
     * finance exports and, in load(), the finance summary query.
     */
    private String exportDateFrom = "";
    private String exportDateTo = "";
    /** Counts load() calls; only the reply to the latest one is shown. */
    private int loadSeq;
    /**
     * Shared main-thread handler. Every network and export callback posts through it before
     * updating views.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static AccountsFragment create() {
        return new AccountsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the generic list layout; onViewCreated hides its search input and shows the
        // filter strip.
        return inflater.inflate(R.layout.fragment_api_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.searchInput).setVisibility(View.GONE);
        view.findViewById(R.id.filterScroll).setVisibility(View.VISIBLE);
        filterRow = view.findViewById(R.id.filterRow);
        listHint = view.findViewById(R.id.listHint);
        RecyclerView rv = view.findViewById(R.id.recycler);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new Adapter();
        rv.setAdapter(adapter);

        // Filter chips are added first and action chips after, so in filterRow the five list
        // choices come before the five actions. The two balance tags carry the mode after a colon,
        // which addChip's click handler splits off.
        addChip("往来", "sl.arap.list");
        addChip("客户余额", "sl.arap.balance:customer");
        addChip("项目余额", "sl.arap.balance:project");
        addChip("收入支出", "sl.finance.list");
        addChip("收支汇总", "sl.finance.summary");
        addActionChip("登记收入", () -> showFinanceCreateFixed("income"));
        addActionChip("登记支出", () -> showFinanceCreateFixed("expense"));
        addActionChip("新建往来", this::showArapCreate);
        addActionChip("核销", this::showWriteoffDialog);
        addActionChip("导出", this::showExportMenu);
        // Runs after all chips exist so the default sl.arap.list chip is marked; load then fetches
        // that default list.
        highlight();
        load();
        // Picker lists load alongside the main list; pickFromList asks for them again if they are
        // still empty.
        preloadPickers();
    }

    private void showExportMenu() {
        // The menu depends on the current filter. Any sl.finance action, list or summary, gets the
        // finance options; everything else gets the arap ones.
        final boolean fin = action.startsWith("sl.finance");
        String[] opts = fin
                ? new String[]{"设导出日期区间", "财务明细+汇总 CSV", "财务汇总 CSV"}
                : new String[]{"往来明细 CSV", "客户余额 CSV", "项目余额 CSV"};
        new AlertDialog.Builder(requireContext())
                .setTitle(fin ? "导出财务" : "导出往来")
                .setItems(opts, (d, w) -> {
                    // In finance mode option 0 only edits the date range and exports nothing. Its
                    // confirm toast tells the user to tap export again.
                    if (fin && w == 0) {
                        pickExportDateRange();
                        return;
                    }
                    try {
                        JSONObject p = new JSONObject();
                        String act;
                        if (fin) {
                            act = "sl.finance.export";
                            // Finance option 1 exports docs and option 2 the summary. Both carry
                            // the stored date bounds when they are set.
                            p.put("mode", w == 2 ? "summary" : "docs");
                            if (!exportDateFrom.isEmpty()) {
                                p.put("date_from", exportDateFrom);
                            }
                            if (!exportDateTo.isEmpty()) {
                                p.put("date_to", exportDateTo);
                            }
                        } else {
                            act = "sl.arap.export";
                            // Arap options map by index: 0 is docs, 1 is customer balance, 2 is
                            // project balance. Picking the third item, for example, sends mode
                            // balance_project.
                            if (w == 1) {
                                p.put("mode", "balance_customer");
                            } else if (w == 2) {
                                p.put("mode", "balance_project");
                            } else {
                                p.put("mode", "docs");
                            }
                        }
                        listHint.setText("导出中…");
                        // The result is posted to the main thread and ignored once the fragment is
                        // detached, since requireContext would throw then.
                        MapFileIo.exportAndShare(requireContext(), act, p, (ok, msg) -> MAIN.post(() -> {
                            if (!isAdded()) return;
                            Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
                            if (!ok) {
                                listHint.setText(msg);
                            } else {
                                // A successful export reloads the current list, which also
                                // replaces the pending hint.
                                load();
                            }
                        }));
                    } catch (Exception e) {
                        // Any exception from building the parameters or starting the export ends
                        // in this toast.
                        Toast.makeText(requireContext(), "导出失败", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void pickExportDateRange() {
        LinearLayout box = formBox();
        // Each row shows the stored bound, or a placeholder when that bound is unset.
        TextView from = pickRow(box, exportDateFrom.isEmpty() ? "起始日（可选）" : exportDateFrom);
        TextView to = pickRow(box, exportDateTo.isEmpty() ? "截止日（可选）" : exportDateTo);
        // One-element arrays let the date-picker lambdas write the picked value. The fields change
        // only on confirm, so cancelling keeps the old range.
        String[] fromDate = {exportDateFrom};
        String[] toDate = {exportDateTo};
        from.setOnClickListener(v -> pickDate(fromDate, from));
        to.setOnClickListener(v -> pickDate(toDate, to));
        new AlertDialog.Builder(requireContext())
                .setTitle("导出日期区间")
                .setView(box)
                .setPositiveButton("确定", (d, w) -> {
                    // Confirm copies both picks at once. A row the user didn't touch keeps its
                    // earlier value, so confirming never clears a bound by itself.
                    exportDateFrom = fromDate[0];
                    exportDateTo = toDate[0];
                    // With only a start set, the toast shows the start followed by "~ …"; with
                    // neither set, it reports that no dates are limited.
                    String tip = exportDateFrom.isEmpty() && exportDateTo.isEmpty()
                            ? "未限制日期（全部）"
                            : "已设区间：" + (exportDateFrom.isEmpty() ? "…" : exportDateFrom) + " ~ " + (exportDateTo.isEmpty() ? "…" : exportDateTo);
                    Toast.makeText(requireContext(), tip + "，再点导出", Toast.LENGTH_SHORT).show();
                })
                .setNeutralButton("清空", (d, w) -> {
                    // Clearing resets only the fields. The list is not reloaded, so a summary
                    // already on screen keeps its old range until the next load.
                    exportDateFrom = "";
                    exportDateTo = "";
                    Toast.makeText(requireContext(), "已清空日期区间", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * The tag stores the action name, which highlight() and the click handler read back.
     */
    private void addChip(String label, String act) {
        TextView chip = new TextView(requireContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 8, 0);
        chip.setLayoutParams(lp);
        chip.setText(label);
        chip.setTag(act);
        chip.setPadding(dp(12), dp(6), dp(12), dp(6));
        chip.setTextSize(12);
        chip.setOnClickListener(v -> {
            // For example, tag sl.arap.balance:project sets action to sl.arap.balance and
            // balanceMode to project. Any other tag becomes action as it is.
            String a = String.valueOf(v.getTag());
            if (a.startsWith("sl.arap.balance:")) {
                action = "sl.arap.balance";
                balanceMode = a.substring("sl.arap.balance:".length());
            } else {
                action = a;
            }
            highlight();
            load();
        });
        filterRow.addView(chip);
    }

    /**
     * Action chips only run their Runnable and never change action. Their "action:" tag makes
     * highlight() skip them, so they keep the on style set here.
     */
    private void addActionChip(String label, Runnable r) {
        TextView chip = new TextView(requireContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 8, 0);
        chip.setLayoutParams(lp);
        chip.setText(label);
        chip.setTag("action:" + label);
        chip.setPadding(dp(12), dp(6), dp(12), dp(6));
        chip.setTextSize(12);
        chip.setBackgroundResource(R.drawable.bg_chip_on);
        chip.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_card));
        chip.setOnClickListener(v -> r.run());
        filterRow.addView(chip);
    }

    private void highlight() {
        for (int i = 0; i < filterRow.getChildCount(); i++) {
            // Casts every child to TextView, so filterRow must hold only chips.
            TextView chip = (TextView) filterRow.getChildAt(i);
            String tag = String.valueOf(chip.getTag());
            if (tag.startsWith("action:")) {
                continue;
            }
            boolean on;
            // A balance chip is on only when the action is balance and its mode suffix matches
            // balanceMode. Any other chip needs its tag to equal action exactly.
            if (tag.startsWith("sl.arap.balance:")) {
                on = "sl.arap.balance".equals(action)
                        && balanceMode.equals(tag.substring("sl.arap.balance:".length()));
            } else {
                on = action.equals(tag);
            }
            chip.setBackgroundResource(on ? R.drawable.bg_chip_on : R.drawable.bg_chip);
            chip.setTextColor(ContextCompat.getColor(requireContext(), on ? R.color.oa_card : R.color.oa_text));
        }
    }

    /**
     * Sends two independent requests. Each success replaces its whole list on the main thread, and
     * an error leaves that list as it was.
     */
    private void preloadPickers() {
        try {
            ApiClient.post("sl.customers.list", new JSONObject(), new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject data) {
                    MAIN.post(() -> fillList(customers, data));
                }

                @Override
                public void onErr(String m, int c) {
                }
            });
            ApiClient.post("sl.projects.list", new JSONObject(), new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject data) {
                    MAIN.post(() -> fillList(projects, data));
                }

                @Override
                public void onErr(String m, int c) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    private void fillList(List<JSONObject> target, JSONObject data) {
        // Clears first, so a reply without an items array leaves the list empty. Array entries
        // that are not objects are skipped.
        target.clear();
        JSONArray arr = data.optJSONArray("items");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) {
                    target.add(o);
                }
            }
        }
    }

    /** 登记收入/支出（预选对应流水类型） */
    private void showFinanceCreateFixed(String flowType) {
        // Switches the highlighted filter to the finance list and loads it, so the list shown is
        // the one highlighted even when the form is cancelled. postSave reloads after a submit.
        action = "sl.finance.list";
        highlight();
        load();
        showFinanceCreate(flowType);
    }

    /** 新建往来：应收/应付/收款/付款 */
    private void showArapCreate() {
        LinearLayout box = formBox();
        LinearLayout type = new LinearLayout(requireContext());
        type.setOrientation(LinearLayout.HORIZONTAL);
        box.addView(type);
        // Preselects receivable; the four chips write their value into this holder when tapped.
        String[] docType = {"receivable"};
        addDocTypeChip(type, "应收", "receivable", docType);
        addDocTypeChip(type, "应付", "payable", docType);
        addDocTypeChip(type, "收款", "receipt", docType);
        addDocTypeChip(type, "付款", "payment", docType);
        highlightDocType(type, docType[0]);
        TextView cust = pickRow(box, "选择客户");
        TextView proj = pickRow(box, "选择项目");
        EditText amt = field(box, "金额");
        amt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        TextView date = pickRow(box, today());
        EditText remark = field(box, "备注（选填）");
        // Zero means nothing chosen, and the save handler rejects it. Ids come from optInt, so a
        // picked item with no id also leaves 0.
        int[] customerId = {0};
        int[] projectId = {0};
        // Defaults to today, so saving without touching the date row still sends a date.
        String[] occurDate = {today()};
        cust.setOnClickListener(v -> pickFromList("选择客户", customers, o -> {
            customerId[0] = o.optInt("id", 0);
            // The row label falls back from title to name to a fixed word.
            cust.setText(o.optString("title", o.optString("name", "客户")));
        }));
        proj.setOnClickListener(v -> pickFromList("选择项目", projects, o -> {
            projectId[0] = o.optInt("id", 0);
            proj.setText(o.optString("title", o.optString("name", "项目")));
        }));
        date.setOnClickListener(v -> pickDate(occurDate, date));

        new AlertDialog.Builder(requireContext())
                .setTitle("新建往来")
                .setView(box)
                .setPositiveButton("保存", (d, w) -> {
                    // Checks run in order: the amount must parse, then a customer and a project
                    // must be chosen, then the amount must be positive. Each failure shows a toast
                    // and returns without sending.
                    String amtStr = amt.getText() == null ? "" : amt.getText().toString().trim();
                    double amount;
                    try {
                        // Blank text throws NumberFormatException, so an empty amount lands in the
                        // catch.
                        amount = Double.parseDouble(amtStr);
                    } catch (Exception e) {
                        Toast.makeText(requireContext(), "请填写金额", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (customerId[0] <= 0) {
                        Toast.makeText(requireContext(), "请选择客户", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (projectId[0] <= 0) {
                        Toast.makeText(requireContext(), "请选择项目", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (amount <= 0) {
                        Toast.makeText(requireContext(), "金额须大于 0", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        JSONObject p = new JSONObject();
                        p.put("doc_type", docType[0]);
                        p.put("customer_id", customerId[0]);
                        p.put("project_id", projectId[0]);
                        p.put("amount", amount);
                        p.put("occur_date", occurDate[0]);
                        p.put("remark", remark.getText() == null ? "" : remark.getText().toString().trim());
                        // On success postSave reloads whatever filter is active; it does not
                        // switch to the arap list.
                        postSave("sl.arap.save", p, "已登记");
                    } catch (Exception e) {
                        Toast.makeText(requireContext(), "保存失败", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 登记收入/支出 */
    private void showFinanceCreate() {
        showFinanceCreate("income");
    }

    private void showFinanceCreate(String fixedFlow) {
        LinearLayout box = formBox();
        LinearLayout type = new LinearLayout(requireContext());
        type.setOrientation(LinearLayout.HORIZONTAL);
        box.addView(type);
        // Any value other than expense falls back to income.
        String[] flow = {"expense".equals(fixedFlow) ? "expense" : "income"};
        addDocTypeChip(type, "收入", "income", flow);
        addDocTypeChip(type, "支出", "expense", flow);
        highlightDocType(type, flow[0]);
        EditText category = field(box, "类别");
        // The default category follows only the preselected flow. Tapping the other flow chip
        // later does not change the text.
        category.setText("income".equals(flow[0]) ? "营业收入" : "费用支出");
        EditText amt = field(box, "金额");
        amt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        TextView date = pickRow(box, today());
        TextView proj = pickRow(box, "项目");
        TextView cust = pickRow(box, "客户");
        EditText remark = field(box, "备注");
        // Project and customer are optional here; an id that stays zero is left out of the
        // request.
        int[] projectId = {0};
        int[] customerId = {0};
        String[] occurDate = {today()};
        proj.setOnClickListener(v -> pickFromList("选择项目", projects, o -> {
            projectId[0] = o.optInt("id", 0);
            proj.setText(o.optString("title", o.optString("name", "项目")));
        }));
        cust.setOnClickListener(v -> pickFromList("选择客户", customers, o -> {
            customerId[0] = o.optInt("id", 0);
            cust.setText(o.optString("title", o.optString("name", "客户")));
        }));
        date.setOnClickListener(v -> pickDate(occurDate, date));

        new AlertDialog.Builder(requireContext())
                .setTitle("登记收入支出")
                .setView(box)
                .setPositiveButton("提交", (d, w) -> {
                    String cat = category.getText() == null ? "" : category.getText().toString().trim();
                    String amtStr = amt.getText() == null ? "" : amt.getText().toString().trim();
                    // Category is checked first, then the amount must parse and be greater than
                    // zero.
                    if (cat.isEmpty()) {
                        Toast.makeText(requireContext(), "请填写类别", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    double amount;
                    try {
                        amount = Double.parseDouble(amtStr);
                    } catch (Exception e) {
                        Toast.makeText(requireContext(), "请填写金额", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (amount <= 0) {
                        Toast.makeText(requireContext(), "金额须大于 0", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        JSONObject p = new JSONObject();
                        p.put("flow_type", flow[0]);
                        p.put("category", cat);
                        p.put("amount", amount);
                        p.put("occur_date", occurDate[0]);
                        if (projectId[0] > 0) {
                            p.put("project_id", projectId[0]);
                        }
                        if (customerId[0] > 0) {
                            p.put("customer_id", customerId[0]);
                        }
                        p.put("remark", remark.getText() == null ? "" : remark.getText().toString().trim());
                        postSave("sl.finance.save", p, "已提交");
                    } catch (Exception e) {
                        Toast.makeText(requireContext(), "保存失败", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showWriteoffDialog() {
        LinearLayout box = formBox();
        EditText fromId = field(box, "来源单据 ID");
        fromId.setInputType(InputType.TYPE_CLASS_NUMBER);
        EditText toId = field(box, "目标单据 ID");
        toId.setInputType(InputType.TYPE_CLASS_NUMBER);
        EditText amt = field(box, "核销金额");
        amt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        new AlertDialog.Builder(requireContext())
                .setTitle("往来核销")
                .setView(box)
                .setPositiveButton("核销", (d, w) -> {
                    try {
                        // IDs and amount are parsed inside one try. A blank or non-numeric field,
                        // or a JSON failure, gives the same toast and sends nothing.
                        int f = Integer.parseInt(fromId.getText().toString().trim());
                        int t = Integer.parseInt(toId.getText().toString().trim());
                        double a = Double.parseDouble(amt.getText().toString().trim());
                        JSONObject p = new JSONObject();
                        p.put("from_id", f);
                        p.put("to_id", t);
                        p.put("amount", a);
                        postSave("sl.arap.writeoff", p, "已核销");
                    } catch (Exception e) {
                        Toast.makeText(requireContext(), "请填写有效的 ID 与金额", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Shared submit path for every form and approval. On success it toasts okTip and reloads the
     * current list; on failure it puts the server message in the hint and in a toast.
     */
    private void postSave(String act, JSONObject p, String okTip) {
        listHint.setText("提交中…");
        ApiClient.post(act, p, new ApiClient.Listener() {
            @Override
            public void onOk(JSONObject data) {
                MAIN.post(() -> {
                    // Skips the update once the fragment is detached, since requireContext would
                    // throw.
                    if (!isAdded()) return;
                    Toast.makeText(requireContext(), okTip, Toast.LENGTH_SHORT).show();
                    load();
                });
            }

            @Override
            public void onErr(String msg, int httpCode) {
                MAIN.post(() -> {
                    if (!isAdded()) return;
                    listHint.setText(msg);
                    Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void approveFinance(int id, boolean ok) {
        try {
            JSONObject p = new JSONObject();
            p.put("id", id);
            // The decision is sent both as a 1/0 approve flag and as an action word.
            p.put("approve", ok ? 1 : 0);
            p.put("action", ok ? "approve" : "reject");
            postSave("sl.finance.approve", p, ok ? "已通过" : "已驳回");
        } catch (Exception e) {
            Toast.makeText(requireContext(), "操作失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void addDocTypeChip(LinearLayout row, String label, String val, String[] flow) {
        TextView chip = new TextView(requireContext());
        // Zero width with weight 1 splits the row evenly among the chips.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(0, 0, dp(6), dp(6));
        chip.setLayoutParams(lp);
        chip.setGravity(Gravity.CENTER);
        chip.setText(label);
        chip.setTag(val);
        chip.setPadding(0, dp(8), 0, dp(8));
        chip.setTextSize(13);
        // Writes the chip's value into the caller's one-element holder, so the dialog's submit
        // reads the last choice tapped.
        chip.setOnClickListener(v -> {
            flow[0] = val;
            highlightDocType(row, val);
        });
        row.addView(chip);
    }

    private void highlightDocType(LinearLayout row, String val) {
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView chip = (TextView) row.getChildAt(i);
            // Only the chip whose tag equals val gets the on style; every other chip is reset.
            boolean on = val.equals(String.valueOf(chip.getTag()));
            chip.setBackgroundResource(on ? R.drawable.bg_chip_on : R.drawable.bg_chip);
            chip.setTextColor(ContextCompat.getColor(requireContext(), on ? R.color.oa_card : R.color.oa_text));
        }
    }

    private interface PickCb {
        void onPick(JSONObject o);
    }

    private void pickFromList(String title, List<JSONObject> list, PickCb cb) {
        // An empty list means the preload reply has not arrived or has failed. The method shows a
        // toast and requests both lists again, and the user must tap again.
        if (list.isEmpty()) {
            Toast.makeText(requireContext(), "列表为空，请稍后重试", Toast.LENGTH_SHORT).show();
            preloadPickers();
            return;
        }
        String[] names = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            JSONObject o = list.get(i);
            // The label falls back to title, then name, then "#" plus the id, which is 0 when the
            // id is missing.
            names[i] = o.optString("title", o.optString("name", "#" + o.optInt("id")));
        }
        // The chosen index w maps straight back to the JSONObject at the same position.
        new AlertDialog.Builder(requireContext()).setTitle(title).setItems(names, (dd, w) -> cb.onPick(list.get(w))).setNegativeButton("取消", null).show();
    }

    private void pickDate(String[] holder, TextView target) {
        // The picker always opens on today's date, whatever value is already held.
        Calendar c = Calendar.getInstance();
        new DatePickerDialog(requireContext(), (dp, y, m, d) -> {
            // Calendar months are 0-based, hence m + 1; month index 0 with day 5 formats as
            // -01-05. Locale.US keeps the digits ASCII.
            holder[0] = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d);
            target.setText(holder[0]);
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private String today() {
        Calendar c = Calendar.getInstance();
        return String.format(Locale.US, "%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    private LinearLayout formBox() {
        LinearLayout box = new LinearLayout(requireContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(8), dp(20), dp(4));
        return box;
    }

    private EditText field(LinearLayout box, String hint) {
        EditText e = new EditText(requireContext());
        e.setHint(hint);
        e.setTextSize(15);
        e.setPadding(dp(8), dp(10), dp(8), dp(10));
        box.addView(e);
        return e;
    }

    /**
     * A tappable row styled like an unselected chip, used for the picker and date rows. The caller
     * attaches the click handler.
     */
    private TextView pickRow(LinearLayout box, String text) {
        TextView tv = new TextView(requireContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
        lp.topMargin = dp(6);
        tv.setLayoutParams(lp);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setPadding(dp(12), 0, dp(12), 0);
        tv.setText(text);
        tv.setBackgroundResource(R.drawable.bg_chip);
        tv.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_text));
        box.addView(tv);
        return tv;
    }

    private void load() {
        // Builds parameters from the current filter. Balance adds mode, summary adds the stored
        // date bounds, and other actions send an empty object.
        listHint.setText("加载中…");
        // Captured before the request so both callbacks can compare against the latest value.
        final int seq = ++loadSeq;
        try {
            JSONObject p = new JSONObject();
            if ("sl.arap.balance".equals(action)) {
                p.put("mode", balanceMode);
            }
            if ("sl.finance.summary".equals(action)) {
                if (!exportDateFrom.isEmpty()) {
                    p.put("date_from", exportDateFrom);
                }
                if (!exportDateTo.isEmpty()) {
                    p.put("date_to", exportDateTo);
                }
            }
            ApiClient.post(action, p, new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject data) {
                    MAIN.post(() -> {
                        // A reply to an earlier load, overtaken by a later one, is dropped.
                        if (seq != loadSeq) return;
                        items.clear();
                        JSONArray arr = data.optJSONArray("items");
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject o = arr.optJSONObject(i);
                                if (o != null) {
                                    items.add(o);
                                }
                            }
                        }
                        // The hint wording follows action at reply time. Every change to action is
                        // followed by a load, so a reply that passes the sequence check matches
                        // that action.
                        if ("sl.arap.balance".equals(action)) {
                            listHint.setText(items.isEmpty() ? "暂无余额数据" : ("customer".equals(balanceMode) ? "客户余额" : "项目余额") + " · " + items.size() + " 条");
                        } else if ("sl.finance.summary".equals(action)) {
                            listHint.setText(items.isEmpty() ? "暂无汇总" : "财务汇总（点导出可带日期）");
                        } else {
                            listHint.setText(items.isEmpty() ? "暂无单据" : ("共 " + items.size() + " 条"));
                        }
                        // Full refresh, because items was replaced wholesale.
                        adapter.notifyDataSetChanged();
                    });
                }

                @Override
                public void onErr(String msg, int httpCode) {
                    MAIN.post(() -> {
                        // Error replies check attachment as well as sequence before showing the
                        // message.
                        if (!isAdded() || seq != loadSeq) return;
                        listHint.setText(msg);
                        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
                    });
                }
            });
        } catch (Exception e) {
            // Reached only if building the parameters or starting the request throws. The sequence
            // has already advanced, so earlier replies are still dropped.
            listHint.setText("加载失败");
        }
    }

    private void showItemDetail(JSONObject o) {
        // A detail_text from the server replaces the built summary; the id is appended either way.
        String detailText = o.optString("detail_text", "");
        String msg = detailText.isEmpty()
                ? ("标题：" + o.optString("title") + "\n摘要：" + o.optString("sub") + "\n状态：" + Labels.genericTag(o) + "\nID：" + o.optInt("id", 0))
                : (detailText + "\nID：" + o.optInt("id", 0));
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(o.optString("title", "详情"))
                .setMessage(msg)
                .setPositiveButton("关闭", null);
        // Approve and reject buttons appear only on the finance list, for rows whose status is
        // pending. The id falls back to 0 when missing.
        boolean canApprove = "sl.finance.list".equals(action);
        String st = o.optString("status", "");
        if (canApprove && "pending".equals(st)) {
            int id = o.optInt("id", 0);
            builder.setNeutralButton("通过", (dialog, which) -> approveFinance(id, true));
            builder.setNegativeButton("驳回", (dialog, which) -> approveFinance(id, false));
        }
        builder.show();
    }

    private int dp(int v) {
        // Converts dp to pixels by display density and rounds, so 12 at density 2.0 gives 24.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Reads the fragment's items directly, so every change to items must be followed by
     * notifyDataSetChanged.
     */
    private class Adapter extends RecyclerView.Adapter<VH> {
        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_row, parent, false);
            return new VH(row);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            JSONObject o = items.get(position);
            h.title.setText(o.optString("title", "单据"));
            h.sub.setText(o.optString("sub", ""));
            String tag = Labels.genericTag(o);
            // The tag view is hidden when Labels.genericTag returns an empty string.
            if (tag.isEmpty()) {
                h.tag.setVisibility(View.GONE);
            } else {
                h.tag.setVisibility(View.VISIBLE);
                h.tag.setText(tag);
            }
            // The listener is rebound on every bind, so a click opens the details of the row's
            // current object.
            h.itemView.setOnClickListener(v -> showItemDetail(o));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Holds the three row views, looked up once for each inflated row.
     */
    static class VH extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView sub;
        final TextView tag;

        VH(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.rowTitle);
            sub = itemView.findViewById(R.id.rowSub);
            tag = itemView.findViewById(R.id.rowTag);
        }
    }
}
