/*
 * Shows a searchable customer list grouped into a three-level fold tree, and lets the user call,
 * text, open or create customers. load posts the trimmed query to customers.list, keeps the
 * returned sections in cachedSections and resets the fold state, opening a first path when
 * searching. rebuildRows then flattens the sections into rows, tagging each with a _vt view type
 * that the Adapter uses to pick a layout. Folder clicks change openL1, openL2 and openL3 and
 * rebuild rows from the cached data without a new request, and saving a new customer reloads the
 * list.
 */
package com.evvalia.oa.ui.biz;

import android.app.AlertDialog;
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
import android.widget.ScrollView;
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
import com.evvalia.oa.util.PhoneNav;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 客户-列表：搜索、全地区分组、电话拨打/短信、客户详情
 */
public class CustomerListFragment extends Fragment {

    private EditText searchInput;
    private TextView listHint;
    private Adapter adapter;
    /**
     * Flat display list rebuilt by rebuildRows; each entry is a JSONObject whose _vt field marks
     * it as a section header, group header or person, and the Adapter reads it by position.
     */
    private final List<JSONObject> rows = new ArrayList<>();
    /**
     * Sections from the last successful customers.list response; folder clicks rebuild rows from
     * it, so expanding or collapsing needs no network call.
     */
    private JSONArray cachedSections = new JSONArray();
    /**
     * Index into cachedSections of the one expanded section, or -1 when every section is
     * collapsed; only one section can be open at a time.
     */
    private int openL1 = -1;
    /**
     * Title of the expanded level-2 group inside the open section, empty when none; level-3 groups
     * are listed only when their level2 value equals it.
     */
    private String openL2 = "";
    /**
     * Title of the expanded level-3 group, empty when none; its people are listed under it.
     */
    private String openL3 = "";

    /**
     * Row kinds stored under the _vt key of each row and returned by getItemViewType.
     */
    private static final int VT_SECTION = 1;
    private static final int VT_PERSON = 2;
    private static final int VT_GROUP = 3;
    /**
     * Main-thread handler that the save callbacks post their UI work to.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static CustomerListFragment create() {
        return new CustomerListFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle b) {
        return inflater.inflate(R.layout.fragment_api_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle b) {
        searchInput = v.findViewById(R.id.searchInput);
        searchInput.setHint("搜索姓名/电话/地址/区域");
        listHint = v.findViewById(R.id.listHint);
        RecyclerView rv = v.findViewById(R.id.recycler);
        HorizontalScrollView scroll = v.findViewById(R.id.filterScroll);
        LinearLayout row = v.findViewById(R.id.filterRow);
        // The filter strip is made visible and emptied, then filled with two action chips instead
        // of filters; both use the selected style.
        scroll.setVisibility(View.VISIBLE);
        row.removeAllViews();
        row.addView(chip("客户地图", true, vv -> ModuleActivity.open(requireContext(), "customers_map", "客户地图")));
        row.addView(chip("新建客户", true, vv -> showCreateDialog()));
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new Adapter();
        rv.setAdapter(adapter);
        // Only afterTextChanged acts; the other two callbacks are required by the interface.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Debounce: cancel the previously scheduled load so each keystroke restarts the
                // 300 ms wait. Typing three letters quickly queues three runnables, but only the
                // last survives, giving one request 300 ms after the final key.
                if (pending != null) {
                    searchInput.removeCallbacks(pending);
                }
                pending = () -> load();
                searchInput.postDelayed(pending, 300);
            }
        });
        // The initial load runs right away, without the debounce delay.
        load();
    }

    /**
     * The load scheduled by the search watcher, kept so the next keystroke can cancel it; null
     * until the first edit.
     */
    private Runnable pending;

    /**
     * Builds a clickable label; selected picks the highlighted background with the card color for
     * text, otherwise the plain chip with normal text color. Margins and padding go through dp so
     * they scale with screen density.
     */
    private TextView chip(String text, boolean selected, View.OnClickListener on) {
        TextView tv = new TextView(requireContext());
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, dp(8), 0);
        tv.setLayoutParams(lp);
        tv.setText(text);
        tv.setPadding(dp(14), dp(8), dp(14), dp(8));
        tv.setTextSize(13f);
        tv.setBackgroundResource(selected ? R.drawable.bg_chip_on : R.drawable.bg_chip);
        tv.setTextColor(ContextCompat.getColor(requireContext(), selected ? R.color.oa_card : R.color.oa_text));
        tv.setOnClickListener(on);
        return tv;
    }

    /**
     * Builds the new-customer form inside a scroll view: name, phone and address, then the area
     * cascade mounted into the form together with the address field, then the broadband account.
     */
    private void showCreateDialog() {
        ScrollView sv = new ScrollView(requireContext());
        LinearLayout form = new LinearLayout(requireContext());
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        form.setPadding(pad, dp(8), pad, dp(8));
        EditText name = field("姓名", InputType.TYPE_CLASS_TEXT);
        EditText phone = field("电话", InputType.TYPE_CLASS_PHONE);
        EditText address = field("地址", InputType.TYPE_CLASS_TEXT);
        form.addView(name);
        form.addView(phone);
        form.addView(address);
        // The helper's path() supplies the area value at save time.
        AreaCascadeHelper cascade = AreaCascadeHelper.mount(requireContext(), form, address, "");
        EditText bb = field("宽带账号", InputType.TYPE_CLASS_TEXT);
        form.addView(bb);
        sv.addView(form);
        AlertDialog dlg = new AlertDialog.Builder(requireContext())
                .setTitle("新建客户")
                .setView(sv)
                .setPositiveButton("保存", null)
                .setNegativeButton("取消", null)
                .create();
        // Attaching the click handler after show replaces the builder's default handling, which
        // would dismiss the dialog on any tap; here the dialog closes only on a successful save.
        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String n = text(name);
            String p = text(phone);
            String a = text(address);
            // Name, phone and address are required after trimming; the broadband account may be
            // empty.
            if (n.isEmpty() || p.isEmpty() || a.isEmpty()) {
                Toast.makeText(requireContext(), "请填写姓名、电话、地址", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject body = new JSONObject();
                body.put("name", n);
                body.put("phone", p);
                body.put("address", a);
                body.put("area", cascade.path());
                body.put("broadband_account", text(bb));
                listHint.setText("保存中…");
                // One save at a time: the button stays off until a failure gives it back.
                view.setEnabled(false);
                ApiClient.post("customers.save", body, new ApiClient.Listener() {
                    @Override
                    public void onOk(JSONObject data) {
                        // UI work is posted to MAIN and dropped if the fragment is no longer
                        // added, since the reply can arrive after the user has left.
                        MAIN.post(() -> {
                            if (!isAdded()) return;
                            dlg.dismiss();
                            Toast.makeText(requireContext(), "客户已入库", Toast.LENGTH_SHORT).show();
                            // A missing or non-positive id skips opening the detail screen; the
                            // list is reloaded in either case.
                            int id = data.optInt("id", 0);
                            if (id > 0) {
                                ModuleActivity.openDetail(requireContext(), "customer_detail", "客户详情", id);
                            }
                            load();
                        });
                    }

                    @Override
                    public void onErr(String m, int c) {
                        MAIN.post(() -> {
                            if (!isAdded()) return;
                            // Saving is re-enabled so the user can correct the input and retry.
                            view.setEnabled(true);
                            listHint.setText(m);
                            Toast.makeText(requireContext(), m, Toast.LENGTH_SHORT).show();
                        });
                    }
                });
            } catch (Exception e) {
                // Reached if building the body or starting the request throws; the dialog stays
                // open.
                Toast.makeText(requireContext(), "保存失败", Toast.LENGTH_SHORT).show();
            }
        }));
        dlg.show();
    }

    /**
     * Creates a full-width form input with the given hint and input type, spaced 6 dp below the
     * field above.
     */
    private EditText field(String hint, int type) {
        EditText e = new EditText(requireContext());
        e.setHint(hint);
        e.setInputType(type);
        e.setTextSize(14f);
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(6);
        e.setLayoutParams(lp);
        return e;
    }

    /**
     * Requests up to 300 customers matching the search box and replaces the whole tree with the
     * result. Every successful load collapses all folders first, so expansion state does not
     * survive a search or a save.
     */
    private void load() {
        listHint.setText("加载中…");
        ApiClient.init(requireContext());
        try {
            JSONObject p = new JSONObject();
            // q is captured by the callback, so the auto-expansion below follows the query that
            // was sent, not text typed since.
            String q = searchInput.getText() == null ? "" : searchInput.getText().toString().trim();
            // An empty query leaves out the q key entirely rather than sending an empty string.
            if (!q.isEmpty()) {
                p.put("q", q);
            }
            p.put("page_size", 300);
            ApiClient.post("customers.list", p, new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject data) {
                    JSONArray sections = data.optJSONArray("sections");
                    // A response without sections is treated as an empty list, which later shows
                    // the no-customers hint.
                    cachedSections = sections == null ? new JSONArray() : sections;
                    openL1 = -1;
                    openL2 = "";
                    openL3 = "";
                    // While searching, open the path to the first hits: section 0, then its first
                    // group below level 3 with a non-empty title, then the first level-3 group
                    // whose level2 names that group. For example, groups [{level 2, title A},
                    // {level 3, level2 A, title A1}] open section 0, A and A1.
                    if (!q.isEmpty() && cachedSections.length() > 0) {
                        openL1 = 0;
                        JSONObject sec = cachedSections.optJSONObject(0);
                        JSONArray groups = sec == null ? null : sec.optJSONArray("groups");
                        if (groups != null) {
                            for (int gi = 0; gi < groups.length(); gi++) {
                                JSONObject g = groups.optJSONObject(gi);
                                if (g != null && (g.optInt("level", 0) < 3) && !g.optString("title", "").isEmpty()) {
                                    openL2 = g.optString("title", "");
                                    break;
                                }
                            }
                            // Only searched when a level-2 group was found; otherwise openL3 stays
                            // empty.
                            if (!openL2.isEmpty()) {
                                for (int gi = 0; gi < groups.length(); gi++) {
                                    JSONObject g = groups.optJSONObject(gi);
                                    if (g != null && g.optInt("level", 0) >= 3
                                            && openL2.equals(g.optString("level2", ""))) {
                                        openL3 = g.optString("title", "");
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    rebuildRows();
                }

                @Override
                public void onErr(String m, int c) {
                    // Errors keep the previous rows and only replace the hint.
                    if (!isAdded()) return;
                    listHint.setText(m);
                    Toast.makeText(requireContext(), m, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // Reached if building the request parameters throws; the list is left unchanged.
            listHint.setText("加载失败");
        }
    }

    /**
     * Flattens cachedSections into rows according to the fold state. Every section yields a
     * header, but only the open section's groups are walked. Level-3 groups appear only under the
     * open level-2 group. People are added under open groups, and untitled groups below level 3
     * list theirs inline. total counts only the person rows actually added, so with every section
     * collapsed the hint reads 共 0 户.
     */
    private void rebuildRows() {
        rows.clear();
        int total = 0;
        for (int si = 0; si < cachedSections.length(); si++) {
            JSONObject sec = cachedSections.optJSONObject(si);
            if (sec == null) {
                continue;
            }
            boolean open = (si == openL1);
            try {
                JSONObject h = new JSONObject();
                h.put("_vt", VT_SECTION);
                h.put("title", (open ? "▼ " : "▶ ") + sec.optString("title", ""));
                // The header count comes from the section's count field, not from the members in
                // the data.
                h.put("sub", sec.optInt("count", 0) + " 户");
                // _si ties the header back to its section index for onFolderClick.
                h.put("_si", si);
                rows.add(h);
            } catch (Exception ignored) {
            }
            if (!open) {
                continue;
            }
            JSONArray groups = sec.optJSONArray("groups");
            if (groups == null) {
                continue;
            }
            for (int gi = 0; gi < groups.length(); gi++) {
                JSONObject g = groups.optJSONObject(gi);
                if (g == null) {
                    continue;
                }
                int level = g.optInt("level", 0);
                String title = g.optString("title", "");
                String lv2 = g.optString("level2", "");
                // Members are read from reports, falling back to members and then to an empty
                // array, so counts and addPeople never see null.
                JSONArray people = g.optJSONArray("reports");
                if (people == null) {
                    people = g.optJSONArray("members");
                }
                if (people == null) {
                    people = new JSONArray();
                }
                // Level-3 groups belong to the level-2 group named by their level2 field and are
                // skipped unless that group is open; _l2 and _l3 let onFolderClick reopen the
                // exact path.
                if (level >= 3) {
                    if (!openL2.equals(lv2)) {
                        continue;
                    }
                    boolean on = openL3.equals(title);
                    try {
                        JSONObject gh = new JSONObject();
                        gh.put("_vt", VT_GROUP);
                        gh.put("title", (on ? "▼ " : "▶ ") + title);
                        // Falls back to the number of listed people when the group has no count;
                        // three members and no count show 3 户.
                        gh.put("sub", g.optInt("count", people.length()) + " 户");
                        gh.put("level", 3);
                        gh.put("_l2", lv2);
                        gh.put("_l3", title);
                        gh.put("_si", si);
                        rows.add(gh);
                    } catch (Exception ignored) {
                    }
                    if (on) {
                        total += addPeople(people);
                    }
                } else if (!title.isEmpty()) {
                    boolean on = openL2.equals(title);
                    try {
                        JSONObject gh = new JSONObject();
                        gh.put("_vt", VT_GROUP);
                        gh.put("title", (on ? "▼ " : "▶ ") + title);
                        gh.put("sub", g.optInt("count", people.length()) + " 户");
                        gh.put("level", 2);
                        gh.put("_l2", title);
                        gh.put("_si", si);
                        rows.add(gh);
                    } catch (Exception ignored) {
                    }
                    if (on) {
                        total += addPeople(people);
                    }
                } else {
                    total += addPeople(people);
                }
            }
        }
        // An empty cachedSections means no customers; otherwise the hint shows the visible person
        // total. The whole list is redrawn since rows was rebuilt from scratch.
        listHint.setText(cachedSections.length() > 0 ? "共 " + total + " 户" : "暂无客户");
        adapter.notifyDataSetChanged();
    }

    /**
     * Appends a copy of each person object to rows, tagged as a person row, and returns how many
     * were added. Copying by reparsing the JSON text keeps the _vt key out of cachedSections;
     * entries that are not objects are skipped and not counted.
     */
    private int addPeople(JSONArray people) {
        int n = 0;
        for (int i = 0; i < people.length(); i++) {
            JSONObject p = people.optJSONObject(i);
            if (p == null) {
                continue;
            }
            try {
                JSONObject row = new JSONObject(p.toString());
                row.put("_vt", VT_PERSON);
                rows.add(row);
                n++;
            } catch (Exception ignored) {
            }
        }
        return n;
    }

    /**
     * Updates the fold state for a clicked header and rebuilds rows. A section click toggles that
     * section and always clears the lower levels, so switching sections starts fully collapsed. A
     * group click also makes its section the open one.
     */
    private void onFolderClick(@NonNull JSONObject item) {
        int vt = item.optInt("_vt");
        int si = item.optInt("_si", -1);
        if (vt == VT_SECTION) {
            if (openL1 == si) {
                openL1 = -1;
                openL2 = "";
                openL3 = "";
            } else {
                openL1 = si;
                openL2 = "";
                openL3 = "";
            }
            rebuildRows();
            return;
        }
        int level = item.optInt("level", 2);
        String lv2 = item.optString("_l2", "");
        String lv3 = item.optString("_l3", "");
        openL1 = si;
        // A level-3 click keeps its parent level-2 group open and toggles itself, so clicking A1
        // twice opens and then closes it. A level-2 click toggles the group and clears any open
        // level-3 child.
        if (level >= 3) {
            openL2 = lv2;
            openL3 = openL3.equals(lv3) ? "" : lv3;
        } else if (openL2.equals(lv2)) {
            openL2 = "";
            openL3 = "";
        } else {
            openL2 = lv2;
            openL3 = "";
        }
        rebuildRows();
    }

    /**
     * Keeps only the digits of a phone string: "(010) 555-12" becomes "01055512", and a leading +
     * is dropped too. Null gives an empty string.
     */
    private static String digits(String p) {
        return p == null ? "" : p.replaceAll("\\D+", "");
    }

    /**
     * Passes only the digits on; a number with no digits shows a toast instead.
     */
    private void dial(String phone) {
        String t = digits(phone);
        if (t.isEmpty()) {
            Toast.makeText(requireContext(), "无电话", Toast.LENGTH_SHORT).show();
            return;
        }
        PhoneNav.dial(requireContext(), t);
    }

    /**
     * Opens a messaging app addressed to the digit-only number through an smsto: URI; if starting
     * the activity throws, for example when no app handles it, a toast is shown.
     */
    private void sms(String phone) {
        String t = digits(phone);
        if (t.isEmpty()) {
            Toast.makeText(requireContext(), "无电话", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + t));
            startActivity(it);
        } catch (Exception e) {
            Toast.makeText(requireContext(), "无法打开短信", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest: with density 2.75, 8
     * dp gives 22 px.
     */
    private int dp(int dp) {
        float d = getResources().getDisplayMetrics().density;
        return Math.round(dp * d);
    }

    /**
     * Trimmed field text, or an empty string when the field has no text.
     */
    private static String text(EditText e) {
        return e.getText() == null ? "" : e.getText().toString().trim();
    }

    /**
     * Renders rows: section and group rows as fold headers, and every other row as a person.
     */
    private class Adapter extends RecyclerView.Adapter<VH> {
        @Override
        public int getItemViewType(int position) {
            // A row without _vt would be treated as a person.
            return rows.get(position).optInt("_vt", VT_PERSON);
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The person layout is the default; headers get their own layouts.
            int res = R.layout.item_contact_person;
            if (viewType == VT_SECTION) {
                res = R.layout.item_contact_section;
            } else if (viewType == VT_GROUP) {
                res = R.layout.item_contact_group;
            }
            View iv = LayoutInflater.from(parent.getContext()).inflate(res, parent, false);
            return new VH(iv);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            JSONObject r = rows.get(position);
            int vt = r.optInt("_vt");
            // Header rows reuse the holder's optional views: the count goes into tag and the
            // person-only views are hidden, each guarded because a layout may lack that view.
            if (vt == VT_SECTION || vt == VT_GROUP) {
                h.title.setText(r.optString("title", ""));
                if (h.tag != null) {
                    String sub = r.optString("sub", "");
                    h.tag.setVisibility(sub.isEmpty() ? View.GONE : View.VISIBLE);
                    h.tag.setText(sub);
                }
                if (h.sub != null) {
                    h.sub.setVisibility(View.GONE);
                }
                if (h.phone != null) {
                    h.phone.setVisibility(View.GONE);
                }
                if (h.btnDial != null) {
                    h.btnDial.setVisibility(View.GONE);
                }
                if (h.btnMsg != null) {
                    h.btnMsg.setVisibility(View.GONE);
                }
                int level = r.optInt("level", 2);
                // Indentation shows depth: 4 dp for sections, 14 dp for level-2 groups and 22 dp
                // for level-3 groups; the other paddings keep the layout's values.
                int pad = vt == VT_SECTION ? 4 : (level >= 3 ? 22 : 14);
                h.itemView.setPadding(dp(pad), h.itemView.getPaddingTop(), h.itemView.getPaddingRight(),
                        h.itemView.getPaddingBottom());
                // The row object itself is captured, so the click reads its _si, level, _l2 and
                // _l3.
                h.itemView.setOnClickListener(v -> onFolderClick(r));
                return;
            }
            String name = r.optString("name", "客户");
            // phone_primary wins over phone when both are present.
            String phone = r.optString("phone_primary", "");
            if (phone.isEmpty()) {
                phone = r.optString("phone", "");
            }
            String sub = r.optString("sub", "");
            // Without a sub line from the server, one is built from category, area and address,
            // joined by " · " and skipping empty parts; category A, no area and address B give "A
            // · B".
            if (sub.isEmpty()) {
                String cat = r.optString("category", "");
                String area = r.optString("area", "");
                String addr = r.optString("address", "");
                StringBuilder sb = new StringBuilder();
                if (!cat.isEmpty()) {
                    sb.append(cat);
                }
                if (!area.isEmpty()) {
                    if (sb.length() > 0) {
                        sb.append(" · ");
                    }
                    sb.append(area);
                }
                if (!addr.isEmpty()) {
                    if (sb.length() > 0) {
                        sb.append(" · ");
                    }
                    sb.append(addr);
                }
                sub = sb.toString();
            }
            h.title.setText(name);
            // Every view's visibility is set on each bind because holders are recycled between
            // rows and would otherwise keep the previous row's state.
            if (h.phone != null) {
                if (phone.isEmpty()) {
                    h.phone.setVisibility(View.GONE);
                } else {
                    h.phone.setVisibility(View.VISIBLE);
                    h.phone.setText(phone);
                }
            }
            if (h.sub != null) {
                h.sub.setVisibility(sub.isEmpty() ? View.GONE : View.VISIBLE);
                h.sub.setText(sub);
            }
            if (h.tag != null) {
                h.tag.setVisibility(View.GONE);
            }
            if (h.btnDial != null) {
                // The call and message buttons show only when the phone has at least one digit,
                // matching the check in dial and sms.
                if (digits(phone).isEmpty()) {
                    h.btnDial.setVisibility(View.GONE);
                } else {
                    h.btnDial.setVisibility(View.VISIBLE);
                    String ph = phone;
                    h.btnDial.setOnClickListener(v -> dial(ph));
                }
            }
            if (h.btnMsg != null) {
                if (digits(phone).isEmpty()) {
                    h.btnMsg.setVisibility(View.GONE);
                } else {
                    h.btnMsg.setVisibility(View.VISIBLE);
                    String ph = phone;
                    h.btnMsg.setOnClickListener(v -> sms(ph));
                }
            }
            // Rows without a positive id do nothing when tapped.
            int cid = r.optInt("id", 0);
            h.itemView.setOnClickListener(v -> {
                if (cid > 0) {
                    ModuleActivity.openDetail(requireContext(), "customer_detail", "客户详情", cid);
                }
            });
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }

    /**
     * Holds the views of any row layout; findViewById returns null for ids a layout lacks, which
     * is why the binder checks every field except title.
     */
    static class VH extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView sub;
        final TextView tag;
        final TextView phone;
        final TextView btnDial;
        final TextView btnMsg;

        VH(View iv) {
            super(iv);
            title = iv.findViewById(R.id.rowTitle);
            sub = iv.findViewById(R.id.rowSub);
            tag = iv.findViewById(R.id.rowTag);
            phone = iv.findViewById(R.id.rowPhone);
            btnDial = iv.findViewById(R.id.btnDial);
            btnMsg = iv.findViewById(R.id.btnMsg);
        }
    }
}
