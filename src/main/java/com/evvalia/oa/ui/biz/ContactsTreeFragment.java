/*
 * Shows a searchable contacts directory as one flat RecyclerView list built from a nested server
 * response of sections, groups, leads and reports. load posts the search text to contacts.list,
 * caches the returned sections and calls rebuildRows, which flattens them into tagged JSONObject
 * rows that the inner Adapter reads by their "_vt" key. The rows list, the expanded set and
 * sectionsCache are shared state: tapping a lead's arrow edits expanded and rebuilds rows from the
 * cache without a new request. Tapping a person opens either an account detail screen or a dialog
 * offering chat and dialing, where chat first resolves a conversation id. Two factory methods
 * choose between the plain contacts mode and the management mode.
 */
package com.evvalia.oa.ui.biz;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.evvalia.oa.util.PhoneNav;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通讯录树形明细：分区 → 分组（负责人可展开直属下级，或分组标题 + 成员）。
 */
public class ContactsTreeFragment extends Fragment {

    /**
     * Row view types stored under "_vt" in each row; VT_LEAD has no layout of its own, so
     * onCreateViewHolder gives it the person layout and onBindViewHolder binds it as a person row.
     */
    private static final int VT_SECTION = 1;
    private static final int VT_GROUP = 2;
    private static final int VT_LEAD = 3;
    private static final int VT_PERSON = 4;

    /**
     * Flattened display rows, rebuilt from sectionsCache on every load result or toggle; person
     * and lead rows are copies and headers are built here, so the "_" keys added to them never
     * reach the cached response.
     */
    private final List<JSONObject> rows = new ArrayList<>();
    /**
     * Group keys of the form "section-group", e.g. "0-2" for the third group of the first section,
     * naming the leads whose reports are shown.
     */
    private final Set<String> expanded = new HashSet<>();
    private Adapter adapter;
    private EditText searchInput;
    private TextView listHint;
    /**
     * When true, requests carry for_manage and the two tool chips appear above the list.
     */
    private boolean forManage;
    /**
     * Either "chat" or "user_detail"; only "user_detail" changes onPersonClick, and any other
     * value shows the dialog.
     */
    private String personOpen;

    /**
     * Last "sections" array from contacts.list; it is null before the first success or when the
     * response lacks it, and rebuildRows then shows the empty hint.
     */
    private JSONArray sectionsCache;

    /**
     * Plain directory: tapping a person opens a dialog with message and dial actions.
     */
    public static ContactsTreeFragment contacts() {
        return of(false, "chat");
    }

    /**
     * Management directory: requests are flagged for_manage and tapping a person opens the account
     * detail screen.
     */
    public static ContactsTreeFragment usersManage() {
        return of(true, "user_detail");
    }

    /**
     * The mode travels in the fragment arguments and is read back in onViewCreated, so it survives
     * the framework re-creating the fragment.
     */
    private static ContactsTreeFragment of(boolean forManage, String personOpen) {
        ContactsTreeFragment f = new ContactsTreeFragment();
        Bundle b = new Bundle();
        b.putBoolean("forManage", forManage);
        b.putString("personOpen", personOpen);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.fragment_api_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle state) {
        Bundle a = getArguments();
        // Missing arguments fall back to the plain contacts mode with "chat".
        forManage = a != null && a.getBoolean("forManage", false);
        personOpen = a != null ? a.getString("personOpen", "chat") : "chat";
        searchInput = v.findViewById(R.id.searchInput);
        searchInput.setHint("搜索姓名/店名/电话");
        listHint = v.findViewById(R.id.listHint);
        HorizontalScrollView fs = v.findViewById(R.id.filterScroll);
        LinearLayout fr = v.findViewById(R.id.filterRow);
        // Only management mode shows the filter strip; its existing children are removed first so
        // exactly the two chips for pending and disabled users appear.
        if (forManage) {
            fs.setVisibility(View.VISIBLE);
            fr.removeAllViews();
            fr.addView(chipTool("待审核", view -> ModuleActivity.open(requireContext(), "users_pending", "人员审核")));
            fr.addView(chipTool("已停用", view -> ModuleActivity.open(requireContext(), "users_disabled", "已停用")));
        } else {
            fs.setVisibility(View.GONE);
        }
        RecyclerView rv = v.findViewById(R.id.recycler);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new Adapter();
        rv.setAdapter(adapter);

        // Debounce search input before reloading
        searchInput.addTextChangedListener(new TextWatcher() {
            // The reload scheduled by the latest edit, kept so the next edit can cancel it.
            private Runnable pending;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Debounce: each edit cancels the pending reload and schedules a new one, so a
                // query is sent only after 350 ms without typing, and only if the page is still there.
                if (pending != null) searchInput.removeCallbacks(pending);
                pending = () -> { if (isAdded()) load(); };
                searchInput.postDelayed(pending, 350);
            }
        });
        // First load runs at once with whatever text the field holds, usually empty.
        load();
    }

    /**
     * Builds a filled chip-styled label with an 8 dp right margin so chips in the horizontal row
     * sit apart.
     */
    private TextView chipTool(String label, View.OnClickListener l) {
        TextView t = new TextView(requireContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, dp(8), 0);
        t.setLayoutParams(lp);
        t.setText(label);
        t.setPadding(dp(12), dp(6), dp(12), dp(6));
        t.setTextSize(12f);
        t.setBackgroundResource(R.drawable.bg_chip_on);
        t.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_card));
        t.setOnClickListener(l);
        return t;
    }

    /**
     * Only a non-empty trimmed query is sent as "q", so a search of only spaces reloads the full
     * list.
     */
    private void load() {
        listHint.setText("加载中…");
        ApiClient.init(requireContext());
        try {
            JSONObject body = new JSONObject();
            String q = searchInput.getText() == null ? "" : searchInput.getText().toString().trim();
            if (!q.isEmpty()) body.put("q", q);
            if (forManage) body.put("for_manage", 1);
            // The request is asynchronous; the loading hint stays until onOk (through rebuildRows)
            // or onErr replaces it.
            ApiClient.post("contacts.list", body, new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject data) {
                    sectionsCache = data.optJSONArray("sections");
                    // Open groups are keyed by position, which new results give to other groups.
                    expanded.clear();
                    rebuildRows();
                }

                @Override
                public void onErr(String message, int code) {
                    // On error the rows are also cleared, so results from an earlier query do not
                    // stay under the error message.
                    if (!isAdded()) return;
                    listHint.setText(message);
                    rows.clear();
                    adapter.notifyDataSetChanged();
                    Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // Reached when building the body or starting the post throws; the old rows stay and
            // only the hint changes.
            listHint.setText("加载失败");
        }
    }

    /**
     * Flattens sectionsCache into rows: each section adds a header, then each group becomes either
     * a lead row followed by its reports when open, or an optional title row followed by all its
     * reports. total counts lead and person rows only, e.g. one section whose lead has three
     * reports gives header plus lead and total 1 when closed, and five rows with total 4 when
     * open.
     */
    private void rebuildRows() {
        rows.clear();
        int total = 0;
        if (sectionsCache == null) {
            listHint.setText("暂无数据");
            adapter.notifyDataSetChanged();
            return;
        }
        for (int si = 0; si < sectionsCache.length(); si++) {
            JSONObject sec = sectionsCache.optJSONObject(si);
            if (sec == null) continue;
            try {
                JSONObject shead = new JSONObject();
                shead.put("_vt", VT_SECTION);
                shead.put("title", sec.optString("title", ""));
                // Uses the server's own count for the section, which can differ from the rows
                // listed here, e.g. while a lead is collapsed.
                shead.put("sub", sec.optInt("count", 0) + " 人");
                rows.add(shead);
            } catch (Exception ignored) {
            }
            JSONArray groups = sec.optJSONArray("groups");
            if (groups == null) continue;
            for (int gi = 0; gi < groups.length(); gi++) {
                JSONObject g = groups.optJSONObject(gi);
                if (g == null) continue;
                // Expansion keys are built from section and group positions, not from any id, so
                // each reload starts with every group closed.
                String gk = si + "-" + gi;
                JSONObject lead = g.optJSONObject("lead");
                JSONArray reports = g.optJSONArray("reports");
                // A group is expandable when the server flags it or when it has a lead with at
                // least one report; a flagged group with no reports shows the arrow but opening it
                // adds nothing.
                boolean expandable = g.optBoolean("expandable", false)
                        || (lead != null && reports != null && reports.length() > 0);

                if (lead != null) {
                    try {
                        // Copying through toString keeps the added "_" keys out of sectionsCache,
                        // so every rebuild starts from the server data.
                        JSONObject lr = new JSONObject(lead.toString());
                        lr.put("_vt", VT_LEAD);
                        lr.put("_gk", gk);
                        lr.put("_expandable", expandable);
                        // _open decides whether onBindViewHolder shows the up or down arrow.
                        lr.put("_open", expanded.contains(gk));
                        rows.add(lr);
                        total++;
                    } catch (Exception ignored) {
                    }
                    // Reports under a lead are listed only while its group key is in expanded, and
                    // are marked _child so they bind indented.
                    if (expandable && expanded.contains(gk) && reports != null) {
                        for (int ri = 0; ri < reports.length(); ri++) {
                            JSONObject row = reports.optJSONObject(ri);
                            if (row == null) continue;
                            try {
                                JSONObject rr = new JSONObject(row.toString());
                                rr.put("_vt", VT_PERSON);
                                rr.put("_child", true);
                                rows.add(rr);
                                total++;
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } else {
                    // A group without a lead gets a header only when its title is non-blank; its
                    // reports are always listed, without indent.
                    String gt = g.optString("title", "").trim();
                    if (!gt.isEmpty()) {
                        try {
                            JSONObject ghead = new JSONObject();
                            ghead.put("_vt", VT_GROUP);
                            ghead.put("title", gt);
                            // The header count is the reports array length, which still includes
                            // entries skipped below for not being objects.
                            int cnt = reports != null ? reports.length() : 0;
                            ghead.put("sub", cnt + " 人");
                            rows.add(ghead);
                        } catch (Exception ignored) {
                        }
                    }
                    if (reports != null) {
                        for (int ri = 0; ri < reports.length(); ri++) {
                            JSONObject row = reports.optJSONObject(ri);
                            if (row == null) continue;
                            try {
                                JSONObject rr = new JSONObject(row.toString());
                                rr.put("_vt", VT_PERSON);
                                rows.add(rr);
                                total++;
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }
        }
        // The hint counts listed people only, so collapsing a lead lowers it.
        listHint.setText(total > 0 ? "共 " + total + " 人" : "暂无数据");
        adapter.notifyDataSetChanged();
    }

    private void onPersonClick(JSONObject item) {
        int id = item.optInt("id", 0);
        // Rows without a positive id do nothing when tapped.
        if (id <= 0) return;
        // The dialog title falls back from name to title to the "详情" placeholder.
        String title = item.optString("name", item.optString("title", "详情"));
        // In user_detail mode the account screen opens by id and no dialog is shown.
        if ("user_detail".equals(personOpen)) {
            ModuleActivity.openDetail(requireContext(), "user_detail", "账号详情", id);
            return;
        }
        String desc = item.optString("detail_text", "");
        // When the server gives no detail_text, a three-line summary of name, phone and role is
        // built instead.
        if (desc.isEmpty()) {
            desc = "姓名：" + title + "\n电话：" + item.optString("phone", "")
                    + "\n角色：" + item.optString("role_label", "");
        }
        String phone = item.optString("phone", "");
        AlertDialog.Builder b = new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(desc)
                .setNegativeButton("关闭", null);
        // Messaging is always offered here because id is already known to be positive; dialing
        // only when a phone is present.
        b.setPositiveButton("发消息", (d, which) -> openDirectChat(id, title));
        if (!phone.isEmpty()) {
            b.setNeutralButton("拨打", (d, which) -> PhoneNav.dial(requireContext(), phone));
        }
        b.show();
    }

    /** chat_room takes a conversation id: the contact's user id is resolved through chat.open_direct first. */
    private void openDirectChat(int userId, String title) {
        try {
            JSONObject p = new JSONObject();
            p.put("user_id", userId);
            ApiClient.post("chat.open_direct", p, new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject data) {
                    if (!isAdded()) return;
                    // A missing or non-positive conversation id counts as a failure, so no room is
                    // opened with id 0.
                    int cid = data.optInt("conversation_id", 0);
                    if (cid <= 0) {
                        Toast.makeText(requireContext(), "创建会话失败", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Prefers the server's conversation title and falls back to the contact's
                    // name.
                    ModuleActivity.openDetail(requireContext(), "chat_room", data.optString("title", title), cid);
                }

                @Override
                public void onErr(String message, int code) {
                    if (!isAdded()) return;
                    Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // Reached only if building the body or starting the post throws.
            Toast.makeText(requireContext(), "发起失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Converts dp to pixels with the screen density, e.g. 8 dp at density 2.75 gives 22 px after
     * rounding.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Reads the shared rows list directly, so each change to rows must be followed by a notify
     * call, as rebuildRows and onErr do.
     */
    private class Adapter extends RecyclerView.Adapter<VH> {
        @Override
        public int getItemViewType(int position) {
            // Rows without _vt are bound as persons.
            return rows.get(position).optInt("_vt", VT_PERSON);
        }

        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
            // Lead and person rows share the person layout; only sections and groups have their
            // own.
            int lay = R.layout.item_contact_person;
            if (vt == VT_SECTION) lay = R.layout.item_contact_section;
            else if (vt == VT_GROUP) lay = R.layout.item_contact_group;
            return new VH(LayoutInflater.from(parent.getContext()).inflate(lay, parent, false), vt);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int pos) {
            JSONObject row = rows.get(pos);
            int vt = row.optInt("_vt", VT_PERSON);
            // Header rows show the title and their "N 人" count in the tag, hide any person widgets
            // their layout contains, and take no clicks.
            if (vt == VT_SECTION || vt == VT_GROUP) {
                h.title.setText(row.optString("title", ""));
                if (h.tag != null) {
                    String sub = row.optString("sub", "");
                    h.tag.setVisibility(sub.isEmpty() ? View.GONE : View.VISIBLE);
                    h.tag.setText(sub);
                }
                if (h.sub != null) h.sub.setVisibility(View.GONE);
                if (h.phone != null) h.phone.setVisibility(View.GONE);
                if (h.btnDial != null) h.btnDial.setVisibility(View.GONE);
                if (h.btnMsg != null) h.btnMsg.setVisibility(View.GONE);
                h.itemView.setOnClickListener(null);
                h.itemView.setClickable(false);
                return;
            }
            // The displayed name falls back from name to title to the "未命名" placeholder.
            String name = row.optString("name", row.optString("title", "未命名"));
            String phone = row.optString("phone", "").trim();
            String role = row.optString("role_label", "");
            String store = row.optString("store_label", "");
            // The store label joins the role except when the row's role is "store", e.g.
            // role_label "Sales" and store_label "North" show "Sales · North", and an empty role
            // shows the store alone.
            if (!store.isEmpty() && !"store".equals(row.optString("role", ""))) {
                role = role.isEmpty() ? store : role + " · " + store;
            }
            h.title.setText(name);
            if (h.phone != null) {
                if (phone.isEmpty()) h.phone.setVisibility(View.GONE);
                else {
                    h.phone.setVisibility(View.VISIBLE);
                    h.phone.setText(phone);
                }
            }
            if (h.sub != null) {
                if (role.isEmpty()) h.sub.setVisibility(View.GONE);
                else {
                    h.sub.setVisibility(View.VISIBLE);
                    h.sub.setText(role);
                }
            }
            // Only lead rows carry _expandable; tapping the arrow toggles the group key and
            // rebuilds rows from the cache without a request, and listeners are reset in each
            // branch because holders are reused between rows.
            boolean expandable = row.optBoolean("_expandable", false);
            if (h.tag != null) {
                if (expandable) {
                    h.tag.setVisibility(View.VISIBLE);
                    h.tag.setText(row.optBoolean("_open", false) ? "▲" : "▼");
                    h.tag.setOnClickListener(v -> {
                        String gk = row.optString("_gk", "");
                        if (expanded.contains(gk)) expanded.remove(gk);
                        else expanded.add(gk);
                        rebuildRows();
                    });
                } else {
                    h.tag.setVisibility(View.GONE);
                    h.tag.setOnClickListener(null);
                }
            }
            if (h.btnDial != null) {
                // With no phone the listener is cleared too, so a reused holder cannot dial a
                // number from a row it showed before.
                if (phone.isEmpty()) {
                    h.btnDial.setVisibility(View.GONE);
                    h.btnDial.setOnClickListener(null);
                } else {
                    h.btnDial.setVisibility(View.VISIBLE);
                    h.btnDial.setOnClickListener(v -> PhoneNav.dial(requireContext(), phone));
                }
            }
            if (h.btnMsg != null) {
                int uid = row.optInt("id", 0);
                // The message button needs a positive id, the same rule onPersonClick uses, and
                // sends the displayed name as the chat title fallback.
                if (uid <= 0) {
                    h.btnMsg.setVisibility(View.GONE);
                    h.btnMsg.setOnClickListener(null);
                } else {
                    h.btnMsg.setVisibility(View.VISIBLE);
                    h.btnMsg.setOnClickListener(v -> openDirectChat(uid, name));
                }
            }
            // Reports under an open lead are indented 28 dp and other person rows 14 dp; padding
            // is set on every bind because reused views keep the last value.
            boolean child = row.optBoolean("_child", false);
            h.itemView.setPadding(dp(child ? 28 : 14), h.itemView.getPaddingTop(),
                    h.itemView.getPaddingRight(), h.itemView.getPaddingBottom());
            h.itemView.setClickable(true);
            // The whole row, including fields such as detail_text and phone, is handed to
            // onPersonClick.
            h.itemView.setOnClickListener(v -> onPersonClick(row));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }

    /**
     * Looks up every widget id whatever the view type; ids the inflated layout lacks leave null
     * fields, which onBindViewHolder checks before each use.
     */
    static class VH extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView sub;
        final TextView tag;
        final TextView phone;
        final TextView btnDial;
        final TextView btnMsg;

        VH(View v, int vt) {
            super(v);
            title = v.findViewById(R.id.rowTitle);
            sub = v.findViewById(R.id.rowSub);
            tag = v.findViewById(R.id.rowTag);
            phone = v.findViewById(R.id.rowPhone);
            btnDial = v.findViewById(R.id.btnDial);
            btnMsg = v.findViewById(R.id.btnMsg);
        }
    }
}
