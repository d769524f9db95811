/*
 * Shows a list of labor or expense requests from the server, filtered by approval status, and lets
 * the user approve, reject, view or edit rows. onViewCreated reads the kind argument, builds one
 * status chip per filter and calls load(). load() posts sl.labor.list with the selected status
 * and, on the main thread, replaces the shared items list that the inner Adapter reads. Approve
 * and reject buttons on a card go through approve(), which confirms or asks for a reason in a
 * dialog. doApprove() then posts the decision and reloads. onResume also reloads once the view
 * exists.
 */
package com.evvalia.oa.ui.biz;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import com.evvalia.oa.ModuleActivity;
import com.evvalia.oa.R;
import com.evvalia.oa.net.ApiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LaborListFragment extends Fragment {

    /**
     * Replies from ApiClient are posted through this handler so that views and the items list are
     * only touched on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Rows as returned by the server. They are filled only in load()'s reply and read by position
     * in the Adapter, so any change must happen on the main thread and be followed by
     * notifyDataSetChanged().
     */
    private final List<JSONObject> items = new ArrayList<>();
    private Adapter adapter;
    /**
     * Status filter sent to the server. The empty string means all statuses and leaves the field
     * out of the request; it starts at pending, so the first load shows pending rows.
     */
    private String status = "pending";
    private TextView listHint;
    private TextView btnCreate;
    private LinearLayout filterRow;
    private boolean canCreate;
    /**
     * Either labor or expense. onViewCreated switches it only for the argument value expense; any
     * other value keeps labor.
     */
    private String kind = "labor";
    /** Counts load() calls; only the reply to the latest one is shown. */
    private int loadSeq;

    public static LaborListFragment create() {
        return create("labor");
    }

    /**
     * A null or empty kind is stored as labor, so the argument always holds a non-empty value.
     */
    public static LaborListFragment create(String kind) {
        LaborListFragment f = new LaborListFragment();
        Bundle args = new Bundle();
        args.putString("kind", kind == null || kind.isEmpty() ? "labor" : kind);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_labor_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Reading with a default of labor makes a missing key behave like labor.
        if (args != null && "expense".equals(args.getString("kind", "labor"))) {
            kind = "expense";
        }
        listHint = view.findViewById(R.id.listHint);
        filterRow = view.findViewById(R.id.filterRow);
        btnCreate = view.findViewById(R.id.btnCreate);

        // The list layout's filter strip is shown and its search box hidden, because this screen
        // filters only by status.
        view.findViewById(R.id.filterScroll).setVisibility(View.VISIBLE);
        view.findViewById(R.id.searchInput).setVisibility(View.GONE);

        RecyclerView recycler = view.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new Adapter();
        recycler.setAdapter(adapter);

        // Each pair is the server value and then the label. The empty value becomes the all chip,
        // for which load() sends no status.
        String[][] filters = {{"pending", "待审"}, {"approved", "已通过"}, {"rejected", "已驳回"}, {"", "全部"}};
        for (String[] filter : filters) {
            filterRow.addView(statusChip(filter[1], filter[0]));
        }
        // Runs after every chip is added, so the chip for the starting pending status is lit.
        highlight();
        btnCreate.setVisibility(View.GONE);
        load();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first resume, adapter is already set by onViewCreated, so this starts a second load
        // right after the first. The sequence check in load() drops the earlier reply.
        if (adapter != null) {
            load();
        }
    }

    @SuppressWarnings("unused")
    private TextView kindChip(String label, String value) {
        TextView c = new TextView(requireContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 8, 0);
        c.setLayoutParams(lp);
        c.setText(label);
        c.setTag("kind:" + value);
        c.setPadding(dp(12), dp(6), dp(12), dp(6));
        c.setTextSize(12);
        c.setOnClickListener(v -> {
            kind = value;
            highlight();
            load();
        });
        return c;
    }

    /**
     * Tags the chip with st: plus its value so highlight() can recover the value. A click updates
     * status, recolours the chips and reloads.
     */
    private TextView statusChip(String label, String value) {
        TextView c = new TextView(requireContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 8, 0);
        c.setLayoutParams(lp);
        c.setText(label);
        c.setTag("st:" + value);
        c.setPadding(dp(12), dp(6), dp(12), dp(6));
        c.setTextSize(12);
        c.setOnClickListener(v -> {
            status = value;
            highlight();
            load();
        });
        return c;
    }

    /**
     * Compares the part of each chip's tag after st: with status. For example, st:approved is lit
     * only when status is approved, and st: matches the empty all filter. Every child is cast to
     * TextView, so the row must hold only chips.
     */
    private void highlight() {
        for (int i = 0; i < filterRow.getChildCount(); i++) {
            TextView c = (TextView) filterRow.getChildAt(i);
            String tag = String.valueOf(c.getTag());
            boolean on = false;
            if (tag.startsWith("st:")) {
                on = status.equals(tag.substring(3));
            }
            c.setBackgroundResource(on ? R.drawable.bg_chip_on : R.drawable.bg_chip);
            c.setTextColor(ContextCompat.getColor(requireContext(), on ? R.color.oa_card : R.color.oa_text));
        }
    }

    private boolean isExpense() {
        return "expense".equals(kind);
    }

    private void load() {
        listHint.setText("加载中…");
        // Each call increments the counter and keeps its own number, and a reply is applied only
        // if no newer load began. For example, the pending load is 3; the user taps approved,
        // making 4; when reply 3 arrives it is ignored.
        final int seq = ++loadSeq;
        try {
            JSONObject req = new JSONObject();
            // The all filter sends an empty object, leaving the choice of statuses to the server.
            if (!status.isEmpty()) {
                req.put("status", status);
            }
            // Both kinds use this one list action. Each row's own kind field decides how the row
            // is shown and which approve action it uses.
            ApiClient.post("sl.labor.list", req, new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject response) {
                    MAIN.post(() -> {
                        // A reply to an earlier load, overtaken by a later one, is dropped.
                        if (seq != loadSeq) return;
                        items.clear();
                        // A missing items array gives an empty list, and non-object entries are
                        // skipped, so the count shown matches the rows bound.
                        JSONArray arr = response.optJSONArray("items");
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject o = arr.optJSONObject(i);
                                if (o != null) {
                                    items.add(o);
                                }
                            }
                        }
                        canCreate = response.optInt("can_create", 0) == 1;
                        btnCreate.setVisibility(View.GONE);
                        // For example, three rows show 共 3 单, and no rows show the empty text.
                        listHint.setText(items.isEmpty() ? "暂无申报" : "共 " + items.size() + " 单");
                        adapter.notifyDataSetChanged();
                    });
                }

                @Override
                public void onErr(String msg, int code) {
                    MAIN.post(() -> {
                        // An error is shown only for the latest load and only while the fragment
                        // is attached, since requireContext() throws when detached.
                        if (!isAdded() || seq != loadSeq) return;
                        listHint.setText(msg);
                        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
                    });
                }
            });
        } catch (Exception e) {
            // Covers exceptions thrown while building or sending the request itself, as opposed to
            // failures reported through onErr.
            listHint.setText("加载失败");
        }
    }

    /**
     * Rows without a kind field count as labor.
     */
    private boolean rowIsExpense(JSONObject it) {
        return it != null && "expense".equals(it.optString("kind", ""));
    }

    /**
     * Rejecting opens a dialog with a reason box; approving asks only for confirmation. The id and
     * kind are read here and captured for the dialog callbacks.
     */
    private void approve(JSONObject it, boolean ok) {
        if (it == null) {
            return;
        }
        // A row without an id sends 0.
        final int id = it.optInt("id", 0);
        final boolean exp = rowIsExpense(it);
        final String unit = exp ? "费用" : "用工";
        if (!ok) {
            EditText reasonEd = new EditText(requireContext());
            reasonEd.setHint("驳回原因");
            new AlertDialog.Builder(requireContext())
                    .setTitle("驳回" + unit)
                    .setView(reasonEd)
                    .setPositiveButton("驳回", (d, w) -> {
                        // The reason is trimmed, so a blank reason becomes empty and doApprove
                        // leaves it out of the request.
                        String reason = reasonEd.getText() == null ? "" : reasonEd.getText().toString().trim();
                        doApprove(id, exp, false, reason);
                    })
                    .setNegativeButton("取消", null)
                    .show();
            return;
        }
        new AlertDialog.Builder(requireContext())
                .setTitle("通过" + unit)
                .setMessage("确认通过？")
                .setPositiveButton("通过", (d, w) -> doApprove(id, exp, true, ""))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Sends the decision both as approve 1/0 and as decision approve/reject, and picks the expense
     * or labor action from the row's kind. On success it shows a toast and reloads with the
     * current filter, so the row's new state comes from the server.
     */
    private void doApprove(int id, boolean exp, boolean ok, String reason) {
        listHint.setText("处理中…");
        try {
            JSONObject req = new JSONObject();
            req.put("id", id);
            req.put("approve", ok ? 1 : 0);
            req.put("decision", ok ? "approve" : "reject");
            if (!reason.isEmpty()) {
                req.put("reason", reason);
            }
            String action = exp ? "sl.expenses.approve" : "sl.labor.approve";
            ApiClient.post(action, req, new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject response) {
                    MAIN.post(() -> {
                        if (!isAdded()) return;
                        Toast.makeText(requireContext(), ok ? "已通过" : "已驳回", Toast.LENGTH_SHORT).show();
                        load();
                    });
                }

                @Override
                public void onErr(String msg, int code) {
                    MAIN.post(() -> {
                        if (!isAdded()) return;
                        listHint.setText(msg);
                        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
                    });
                }
            });
        } catch (Exception e) {
            listHint.setText("操作失败");
        }
    }

    /**
     * Holds the card's views, looked up once per inflated card so binding does not search the view
     * tree again.
     */
    static class VH extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;
        final TextView sub;
        final TextView content;
        final TextView btnOk;
        final TextView btnNo;

        VH(@NonNull View v) {
            super(v);
            title = v.findViewById(R.id.laborTitle);
            status = v.findViewById(R.id.laborStatus);
            sub = v.findViewById(R.id.laborSub);
            content = v.findViewById(R.id.laborContent);
            btnOk = v.findViewById(R.id.laborApprove);
            btnNo = v.findViewById(R.id.laborReject);
        }
    }

    /**
     * Binds cards straight from items; the item count is always items.size().
     */
    private class Adapter extends RecyclerView.Adapter<VH> {
        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_labor_card, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            JSONObject it = items.get(position);
            boolean exp = rowIsExpense(it);
            String unit = exp ? "费用" : "用工";
            h.title.setText(it.optString("title", unit));
            h.status.setText(Labels.genericTag(it));
            h.sub.setText(it.optString("sub", ""));
            // Expense rows fall back to remark when content is empty. The text view is hidden when
            // the result is still empty.
            String content = it.optString("content", "");
            if (content.isEmpty() && exp) {
                content = it.optString("remark", "");
            }
            h.content.setText(content);
            h.content.setVisibility(content.isEmpty() ? View.GONE : View.VISIBLE);

            // Both buttons appear together only when the server sets can_approve to 1. Any other
            // value, or a missing field, hides them.
            boolean canApprove = it.optInt("can_approve", 0) == 1;
            boolean canEdit = it.optInt("can_edit", 0) == 1;
            h.btnOk.setVisibility(canApprove ? View.VISIBLE : View.GONE);
            h.btnNo.setVisibility(canApprove ? View.VISIBLE : View.GONE);

            final int id = it.optInt("id", 0);

            // Listeners are set again on every bind because holders are recycled; otherwise a
            // click would act on the row last bound to this holder.
            h.btnOk.setOnClickListener(v -> approve(it, true));
            h.btnNo.setOnClickListener(v -> approve(it, false));

            // Expense cards only open a read-only summary. Labor cards offer edit and view when
            // can_edit is 1, and otherwise show only the summary.
            h.itemView.setOnClickListener(v -> {
                if (exp) {
                    new AlertDialog.Builder(requireContext())
                            .setTitle(it.optString("title", "费用"))
                            .setMessage(it.optString("sub", "") + "\n" + it.optString("remark", ""))
                            .setPositiveButton("关闭", null)
                            .show();
                    return;
                }
                if (!canEdit) {
                    new AlertDialog.Builder(requireContext())
                            .setTitle(it.optString("title", "用工"))
                            .setMessage(it.optString("sub", "") + "\n" + it.optString("content", ""))
                            .setPositiveButton("关闭", null)
                            .show();
                    return;
                }
                new AlertDialog.Builder(requireContext())
                        .setTitle(it.optString("title", "用工"))
                        .setItems(new String[]{"编辑", "查看"}, (d, which) -> {
                            if (which == 0) {
                                // Opens the create screen in edit mode for this row's id.
                                ModuleActivity.openDetail(requireContext(), "sl_labor_create", "编辑申报", id);
                            } else {
                                new AlertDialog.Builder(requireContext())
                                        .setTitle(it.optString("title", "用工"))
                                        .setMessage(it.optString("sub", "") + "\n" + it.optString("content", ""))
                                        .setPositiveButton("关闭", null)
                                        .show();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Converts dp to pixels, rounding. For example, 12 at density 2.0 gives 24.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
