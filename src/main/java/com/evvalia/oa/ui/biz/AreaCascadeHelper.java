package com.evvalia.oa.ui.biz;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.evvalia.oa.net.ApiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 三级区域级联（客户表单用）：挂到表单末尾，区域树取自 areas.tree。
 * path() 给出 "一级/二级/三级"；树未载入前给出初始路径。
 */
public final class AreaCascadeHelper {
    private final Context ctx;
    private final EditText address;
    private final Spinner[] spins = new Spinner[3];
    /** The parent path each level's list was filled for; a selection callback for the same parent changes nothing. */
    private final String[] filledFor = {"", "", ""};
    private final String initialPath;
    private JSONArray tree;
    private boolean addressFilled;

    private AreaCascadeHelper(Context ctx, EditText address, String initialPath) {
        this.ctx = ctx;
        this.address = address;
        this.initialPath = initialPath == null ? "" : initialPath.trim();
    }

    public static AreaCascadeHelper mount(Context ctx, LinearLayout form, EditText address, String initialPath) {
        AreaCascadeHelper h = new AreaCascadeHelper(ctx, address, initialPath);
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Math.round(6 * ctx.getResources().getDisplayMetrics().density);
        row.setLayoutParams(lp);
        for (int i = 0; i < 3; i++) {
            Spinner sp = new Spinner(ctx, Spinner.MODE_DROPDOWN);
            sp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            fill(ctx, sp, new JSONArray());
            sp.setEnabled(i == 0);
            final int level = i;
            sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { h.picked(level); }
                @Override public void onNothingSelected(AdapterView<?> p) {}
            });
            h.spins[i] = sp;
            row.addView(sp);
        }
        form.addView(row);
        h.load();
        return h;
    }

    /** The chosen names joined by "/", unselected levels left out; the initial path until the tree has loaded. */
    public String path() {
        return tree == null ? initialPath : prefix(3);
    }

    /** The chosen names of the first `levels` levels joined by "/". */
    private String prefix(int levels) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < levels; i++) {
            String n = selected(spins[i]);
            if (n.isEmpty()) break;
            if (sb.length() > 0) sb.append('/');
            sb.append(n);
        }
        return sb.toString();
    }

    private void load() {
        ApiClient.init(ctx);
        ApiClient.post("areas.tree", new JSONObject(), new ApiClient.Listener() {
            @Override public void onOk(JSONObject data) {
                JSONArray t = data.optJSONArray("tree");
                tree = t == null ? new JSONArray() : t;
                fill(ctx, spins[0], tree);
                // The initial path is restored level by level; a name the tree lacks stops there.
                String[] parts = initialPath.split("/");
                for (int i = 0; i < 3; i++) {
                    if (i > 0) refill(i);
                    if (i < parts.length) select(spins[i], parts[i].trim());
                }
            }
            @Override public void onErr(String message, int status) {}
        });
    }

    /** A user's pick on a level refills the levels below it (when its parent changed) and may fill the address. */
    private void picked(int level) {
        if (tree == null) return;
        for (int i = level + 1; i < 3; i++) {
            if (!filledFor[i].equals(prefix(i))) refill(i);
        }
        JSONObject node = node(3);
        String addr = node == null ? "" : node.optString("address", "").trim();
        // Only an empty address, or one this picker filled, is replaced.
        if (!addr.isEmpty() && (address.getText().toString().trim().isEmpty() || addressFilled)) {
            address.setText(addr);
            addressFilled = true;
        }
    }

    /** Fills level i (1 or 2) with the children of the node chosen above it. */
    private void refill(int i) {
        JSONObject parent = node(i);
        JSONArray kids = parent == null ? null : parent.optJSONArray("children");
        if (kids == null) kids = new JSONArray();
        filledFor[i] = prefix(i);
        fill(ctx, spins[i], kids);
        spins[i].setEnabled(kids.length() > 0);
    }

    /** The deepest chosen node among the first `levels` levels, or null. */
    private JSONObject node(int levels) {
        JSONArray nodes = tree;
        JSONObject hit = null;
        for (int i = 0; i < levels && nodes != null; i++) {
            JSONObject n = find(nodes, selected(spins[i]));
            if (n == null) break;
            hit = n;
            nodes = n.optJSONArray("children");
        }
        return hit;
    }

    private static JSONObject find(JSONArray nodes, String name) {
        if (name.isEmpty()) return null;
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject n = nodes.optJSONObject(i);
            if (n != null && name.equals(n.optString("name"))) return n;
        }
        return null;
    }

    private static String selected(Spinner sp) {
        // Position 0 is the placeholder.
        return sp.getSelectedItemPosition() <= 0 ? "" : String.valueOf(sp.getSelectedItem()).trim();
    }

    private static void select(Spinner sp, String name) {
        for (int i = 1; i < sp.getCount(); i++) {
            if (name.equals(String.valueOf(sp.getItemAtPosition(i)))) {
                sp.setSelection(i);
                return;
            }
        }
    }

    private static void fill(Context ctx, Spinner sp, JSONArray nodes) {
        List<String> items = new ArrayList<>();
        items.add("请选择");
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject n = nodes.optJSONObject(i);
            if (n != null) items.add(n.optString("name", ""));
        }
        ArrayAdapter<String> ad = new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_item, items);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(ad);
    }
}
