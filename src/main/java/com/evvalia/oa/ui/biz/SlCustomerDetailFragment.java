/*
 * Shows one customer record fetched from the server by id, or opens a creation form when the id is
 * zero or negative. newInstance stores the id as an argument, and onViewCreated reads it, hides
 * the layout's own buttons and puts a new action column above the tip text before calling load.
 * load either enters create mode or posts "sl.customers.get" and hands the returned "item" to
 * bind, which fills detail rows and action buttons. The edit dialog is prefilled from the shared
 * customer field, and save posts "sl.customers.save". On success save adopts the returned id and
 * reloads, so a newly created record switches into detail mode.
 */
package com.evvalia.oa.ui.biz;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import com.evvalia.oa.R;
import com.evvalia.oa.net.ApiClient;
import com.evvalia.oa.util.PhoneNav;

import org.json.JSONObject;

public class SlCustomerDetailFragment extends Fragment {

    /**
     * Network callbacks are not assumed to run on the main thread, so every view update from them
     * is posted through this handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Zero or less means create mode; a successful save replaces it with the id the server
     * returns.
     */
    private int customerId;
    private LinearLayout detailCard;
    private LinearLayout actionCol;
    private TextView tip;
    /**
     * The record last bound: an empty object in create mode, or null when the server returned no
     * item; showEdit prefills its fields from it.
     */
    private JSONObject customer;

    /**
     * The id travels in the arguments under "id" so it survives fragment recreation; pass 0 to
     * open the creation form.
     */
    public static SlCustomerDetailFragment newInstance(int id) {
        SlCustomerDetailFragment f = new SlCustomerDetailFragment();
        Bundle b = new Bundle();
        b.putInt("id", id);
        f.setArguments(b);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Missing arguments fall back to 0, which sends load into create mode.
        customerId = getArguments() != null ? getArguments().getInt("id", 0) : 0;
        detailCard = view.findViewById(R.id.detailCard);
        tip = view.findViewById(R.id.detailTip);
        View btnPrimary = view.findViewById(R.id.btnPrimary);
        btnPrimary.setVisibility(View.GONE);
        View bs = view.findViewById(R.id.btnSecondary);
        // The secondary button may not exist in the layout, hence the null check; actions are
        // drawn in actionCol instead.
        if (bs != null) { bs.setVisibility(View.GONE); }
        ViewGroup parent = (ViewGroup) tip.getParent();
        actionCol = new LinearLayout(requireContext());
        actionCol.setOrientation(LinearLayout.VERTICAL);
        // Inserting at the tip's index pushes the tip down one slot, so the action buttons appear
        // directly above it.
        parent.addView(actionCol, parent.indexOfChild(tip));
        load();
    }

    private void load() {
        if (customerId <= 0) {
            bindCreate();
            return;
        }
        tip.setText("加载中…");
        try {
            JSONObject req = new JSONObject();
            req.put("id", customerId);
            ApiClient.post("sl.customers.get", req, new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject data) {
                    // The result is posted to the main looper before any view is touched, and
                    // dropped once the screen is gone. A response without "item" binds null and
                    // shows the no-data text.
                    MAIN.post(() -> { if (!isAdded()) return; bind(data.optJSONObject("item")); });
                }

                @Override
                public void onErr(String message, int code) {
                    MAIN.post(() -> tip.setText(message));
                }
            });
        } catch (Exception e) {
            // Covers JSON building or a synchronous throw from post; this runs on the caller's
            // thread, which is the main thread for every call site here.
            tip.setText("加载失败");
        }
    }

    private void bindCreate() {
        // An empty object makes the edit form start blank and default the type to "person".
        customer = new JSONObject();
        detailCard.removeAllViews();
        actionCol.removeAllViews();
        tip.setText("填写客户资料后保存");
        addRow("名称", "（新建）");
        addBtn("保存新建", true, this::showEdit);
        // Posting to the card's queue opens the dialog once the view is attached; the button
        // reopens it if the user cancels.
        detailCard.post(this::showEdit);
    }

    private void bind(JSONObject c) {
        customer = c;
        detailCard.removeAllViews();
        actionCol.removeAllViews();
        if (c == null) {
            tip.setText("无数据");
            return;
        }
        tip.setText("");
        // The "title" fallback is used only when the "name" key is absent.
        addRow("名称", c.optString("name", c.optString("title")));
        addRow("类型", c.optString("type_label"));
        addRow("电话", c.optString("phone"));
        addRow("地址", c.optString("address"));
        addRow("备注", c.optString("remark"));
        // A JSON null would read as the text "null", so it is mapped to empty; {"phone":null}
        // therefore shows no dial button.
        String phone = c.isNull("phone") ? "" : c.optString("phone", "");
        if (!phone.isEmpty()) {
            addBtn("拨打", false, () -> PhoneNav.dial(requireContext(), phone));
        }
        addBtn("编辑", true, this::showEdit);
    }

    private void showEdit() {
        // customer is null after a response with no item; editing then starts from blank fields.
        if (customer == null) { customer = new JSONObject(); }
        LinearLayout form = new LinearLayout(requireContext());
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20), dp(8), dp(20), 0);
        EditText name = field("名称", customer.optString("name"));
        EditText phone = field("电话", customer.optString("phone"));
        phone.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        EditText addr = field("地址", customer.optString("address"));
        EditText remark = field("备注", customer.optString("remark"));
        form.addView(name);
        form.addView(phone);
        form.addView(addr);
        form.addView(remark);
        String[] types = {"person", "unit"};
        String[] labels = {"个人", "单位"};
        // An empty stored type is treated as "person"; only "unit" preselects the second choice.
        String sel = customer.optString("type", "person");
        if (sel.isEmpty()) { sel = "person"; }
        // A one-element array lets the click lambda update the choice. It keeps the stored type
        // until a radio item is tapped.
        final String[] chosen = {sel};
        int which = "unit".equals(sel) ? 1 : 0;
        new AlertDialog.Builder(requireContext())
                .setTitle(customerId <= 0 ? "新建客户" : "编辑客户")
                .setSingleChoiceItems(labels, which, (d, w) -> chosen[0] = types[w])
                .setView(form)
                .setPositiveButton("保存", (d, w) -> save(chosen[0], text(name), text(phone), text(addr), text(remark)))
                .setNegativeButton("取消", null)
                .show();
    }

    private void save(String type, String name, String phone, String addr, String remark) {
        // Names are trimmed by text(), so a whitespace-only name is rejected here as well.
        if (name.isEmpty()) {
            Toast.makeText(requireContext(), "请填写名称", Toast.LENGTH_SHORT).show();
            return;
        }
        tip.setText("保存中…");
        try {
            JSONObject body = new JSONObject();
            // A non-positive id is sent as 0.
            body.put("id", customerId > 0 ? customerId : 0);
            body.put("type", type);
            body.put("name", name);
            body.put("phone", phone);
            body.put("address", addr);
            body.put("remark", remark);
            ApiClient.post("sl.customers.save", body, new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject data) {
                    MAIN.post(() -> {
                        if (!isAdded()) return;
                        // Adopting the returned id moves the screen out of create mode; e.g. a new
                        // record answered with id 42 makes load fetch record 42. Without a
                        // positive id, customerId is unchanged.
                        int nid = data.optInt("id", 0);
                        if (nid > 0) {
                            customerId = nid;
                        }
                        Toast.makeText(requireContext(), "已保存", Toast.LENGTH_SHORT).show();
                        load();
                    });
                }

                @Override
                public void onErr(String message, int code) {
                    MAIN.post(() -> tip.setText(message));
                }
            });
        } catch (Exception e) {
            tip.setText("保存失败");
        }
    }

    /**
     * A null value becomes empty text.
     */
    private EditText field(String hint, String value) {
        EditText et = new EditText(requireContext());
        et.setHint(hint);
        et.setText(value == null ? "" : value);
        et.setTextSize(14);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(6);
        et.setLayoutParams(lp);
        return et;
    }

    /**
     * Buttons are appended to actionCol in call order. primary selects the filled chip background
     * with card-colored text; otherwise the plain chip with normal text color.
     */
    private void addBtn(String label, boolean primary, Runnable onClick) {
        TextView btn = new TextView(requireContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        lp.topMargin = dp(10);
        btn.setLayoutParams(lp);
        btn.setGravity(Gravity.CENTER);
        btn.setText(label);
        btn.setTextSize(16);
        btn.setTypeface(btn.getTypeface(), Typeface.BOLD);
        btn.setBackgroundResource(primary ? R.drawable.bg_chip_on : R.drawable.bg_chip);
        btn.setTextColor(ContextCompat.getColor(requireContext(),
                primary ? R.color.oa_card : R.color.oa_text));
        btn.setOnClickListener(v -> onClick.run());
        actionCol.addView(btn);
    }

    private void addRow(String k, String v) {
        // Empty values and the literal "null" produce no row, so fields the server left blank are
        // hidden.
        if (v == null || v.isEmpty() || "null".equals(v)) { return; }
        // A 1-pixel divider goes before every row except the first, so dividers only ever sit
        // between rows.
        if (detailCard.getChildCount() > 0) {
            View line = new View(requireContext());
            line.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));
            line.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.oa_border));
            detailCard.addView(line);
        }
        LinearLayout row = new LinearLayout(requireContext());
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(10), 0, dp(10));
        TextView key = new TextView(requireContext());
        key.setText(k);
        key.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_muted));
        key.setTextSize(12);
        TextView val = new TextView(requireContext());
        val.setText(v);
        val.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_text));
        val.setTextSize(15);
        row.addView(key);
        row.addView(val);
        detailCard.addView(row);
    }

    private static String text(EditText e) {
        return e.getText() == null ? "" : e.getText().toString().trim();
    }

    /**
     * Converts dp to pixels by screen density; at density 2.75, dp(20) = 55.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
