/*
 * Shows one employee record as labelled text rows plus a column of action buttons, and opens
 * dialogs that edit and save it. onViewCreated hides the layout's fixed buttons, inserts a
 * vertical button column just above the tip text, then calls load. load either fetches the record
 * or, for an id of 0 or less, switches to create mode. bind rebuilds rows and buttons from the
 * fetched JSON and keeps it in employee, which the edit dialogs read for their starting values.
 * Each successful save that arrives while the fragment is attached calls load again, so the screen
 * redraws from server data.
 */
package com.evvalia.oa.ui.biz;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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

import org.json.JSONObject;

/**
 * 员工详情，「按钮选择」风格：
 *   - 纯文本信息展示（姓名 / 关联账号 / 日薪 / 月薪 / 社保 / 状态 / 建档时间），
 *   - 底部一列大按钮（改日薪 / 编辑档案 / 编辑社保），按权限裁剪。
 *
 * 数据走 sl.employees.get；改档走 sl.employees.save / set_daily。
 */
public class EmployeeDetailFragment extends Fragment {

    /**
     * Shared main-looper handler; API callbacks post through it so their view updates run on the
     * main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Record id from the arguments; 0 or less means create mode, and saveFull replaces it with the
     * id the server returns for a new record.
     */
    private int employeeId;
    /**
     * Container that addRow fills; bind and bindCreate clear it before each rebuild.
     */
    private LinearLayout detailCard;
    /**
     * Status line for loading, saving and error text; also the anchor in front of which actionCol
     * is inserted.
     */
    private TextView tip;
    /**
     * Fixed layout buttons, kept only so they can be hidden; all actions go into actionCol
     * instead.
     */
    private TextView btnPrimary;
    private TextView btnSecondary;
    /**
     * Button column created in onViewCreated and refilled through addBtn on each bind.
     */
    private LinearLayout actionCol;
    /**
     * Last loaded record, or an empty object in create mode; the dialogs take their defaults from
     * it and saveSi resends several of its fields.
     */
    private JSONObject employee;

    /**
     * Stores the id under the "id" argument, which onViewCreated reads back; passing 0 opens the
     * create form.
     */
    public static EmployeeDetailFragment newInstance(int employeeId) {
        EmployeeDetailFragment fragment = new EmployeeDetailFragment();
        Bundle args = new Bundle();
        args.putInt("id", employeeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Missing arguments or a missing id default to 0, which load treats as create mode.
        employeeId = getArguments() != null ? getArguments().getInt("id", 0) : 0;
        detailCard = view.findViewById(R.id.detailCard);
        tip = view.findViewById(R.id.detailTip);
        btnPrimary = view.findViewById(R.id.btnPrimary);
        // 把底部按钮区改造成动态一列竖排
        btnPrimary.setVisibility(View.GONE);
        btnSecondary = view.findViewById(R.id.btnSecondary);
        if (btnSecondary != null) {
            btnSecondary.setVisibility(View.GONE);
        }
        // The new column takes tip's index in tip's parent, so the buttons appear just above the
        // tip text and tip moves down one slot.
        ViewGroup parent = (ViewGroup) tip.getParent();
        actionCol = new LinearLayout(requireContext());
        actionCol.setOrientation(LinearLayout.VERTICAL);
        int idx = parent.indexOfChild(tip);
        parent.addView(actionCol, idx);
        // load needs detailCard, tip and actionCol to be set, so it runs last.
        load();
    }

    private void load() {
        // No id: show the empty create form instead of calling the API.
        if (employeeId <= 0) {
            bindCreate();
            return;
        }
        tip.setText("加载中…");
        try {
            JSONObject params = new JSONObject();
            params.put("id", employeeId);
            ApiClient.post("sl.employees.get", params, new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject data) {
                    // The record is under "item"; a missing item makes bind show the no-data text.
                    // The isAdded check skips binding once the fragment has left its activity.
                    MAIN.post(() -> { if (!isAdded()) return; bind(data.optJSONObject("item")); });
                }

                @Override
                public void onErr(String message, int code) {
                    // A null or empty server message falls back to the generic load-failure text.
                    MAIN.post(() -> tip.setText(message == null || message.isEmpty() ? "加载失败" : message));
                }
            });
        } catch (Exception error) {
            // Reached if building params or starting the request throws.
            tip.setText("加载失败");
        }
    }

    private void bindCreate() {
        // An empty record gives the form blank fields and zero amounts.
        employee = new JSONObject();
        detailCard.removeAllViews();
        actionCol.removeAllViews();
        tip.setText("填写员工资料后保存");
        // Placeholder row so the card is not empty in create mode.
        addRow("姓名", "（新建）");
        addBtn("保存新建", true, this::showFullEdit);
        // Posting to the view's queue opens the form once the view is attached, rather than during
        // onViewCreated.
        detailCard.post(this::showFullEdit);
    }

    private void bind(JSONObject item) {
        employee = item;
        detailCard.removeAllViews();
        actionCol.removeAllViews();
        // The fixed buttons are hidden again on every rebind.
        btnPrimary.setVisibility(View.GONE);
        if (btnSecondary != null) {
            btnSecondary.setVisibility(View.GONE);
        }
        if (item == null) {
            tip.setText("无数据");
            return;
        }
        tip.setText("");

        // ---- 基础信息纯文本展示 ----
        addRow("姓名", first(item, "name", "nickname", "title"));
        // A missing username shows 未关联 instead of dropping the row.
        addRow("关联账号", emptyAs(item.optString("username"), "未关联"));
        addRow("日薪", "¥" + money(item, "daily_salary"));
        addRow("月薪", "¥" + money(item, "month_salary"));
        // The flag may arrive as 1 or as a JSON boolean; either counts as enabled.
        boolean siOn = item.optInt("si_enabled", 0) == 1 || item.optBoolean("si_enabled", false);
        if (siOn) {
            // Prefers the effective cap, then the stored one, then "10"; e.g. with only
            // si_max_days=15 present the row ends in 最多15天.
            String maxDays = item.optString("si_max_days_effective", item.optString("si_max_days", "10"));
            addRow("社保", "已开通 · ¥" + money(item, "si_amount") + " · 每天10% · 最多" + maxDays + "天");
        } else {
            addRow("社保", "未缴社保");
        }
        String st = item.optString("status_label", "");
        // When status_label is a value Labels.isCode accepts, it is replaced by a label mapped
        // from the raw status; unknown codes map to "" so addRow hides the row.
        if (Labels.isCode(st)) {
            String code = item.optString("status", "");
            switch (code) {
                case "active":
                    st = "在职";
                    break;
                case "left":
                    st = "离职";
                    break;
                case "disabled":
                    st = "停用";
                    break;
                default:
                    st = "";
                    break;
            }
        }
        addRow("在职状态", st);
        addRow("建档时间", item.optString("created_at", ""));

        // ---- 底部大按钮（按权限动态创建）----
        boolean canEdit = item.optInt("can_edit", 0) == 1;
        // Permissions nest: can_edit implies insurance editing, and either implies daily-wage
        // editing. E.g. can_edit_si=1 alone yields 改日薪 and 编辑社保 but not 编辑档案; can_edit=1 yields
        // all three.
        boolean canEditSi = item.optInt("can_edit_si", 0) == 1 || canEdit;
        if (item.optInt("can_edit_daily", 0) == 1 || canEdit || canEditSi) {
            addBtn("改日薪", true, this::showDailyOnly);
        }
        if (canEdit) {
            addBtn("编辑档案", false, this::showFullEdit);
        }
        if (canEditSi) {
            addBtn("编辑社保", false, this::showSiEdit);
        }
    }

    /* ======================== 编辑对话框（文本框输入）======================== */

    private void showDailyOnly() {
        // Single number field prefilled through money, so a missing wage shows 0.
        EditText input = new EditText(requireContext());
        input.setHint("日薪");
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setText(money(employee, "daily_salary"));
        input.setPadding(dp(20), dp(16), dp(20), dp(12));
        new AlertDialog.Builder(requireContext())
                .setTitle("改日薪")
                .setView(input)
                .setPositiveButton("保存", (dialog, which) -> {
                    // Empty input is sent as 0; text Double.parseDouble rejects lands in the catch
                    // below with a numbers-only toast and nothing is sent.
                    String val = text(input);
                    try {
                        JSONObject params = new JSONObject();
                        params.put("id", employeeId);
                        params.put("daily_salary", val.isEmpty() ? 0 : Double.parseDouble(val));
                        tip.setText("保存中…");
                        ApiClient.post("sl.employees.set_daily", params, new ApiClient.Listener() {
                            @Override
                            public void onOk(JSONObject data) {
                                MAIN.post(() -> {
                                    if (!isAdded()) return;
                                    Toast.makeText(requireContext(), "日薪已保存", Toast.LENGTH_SHORT).show();
                                    // Reload so the detail rows show the saved wage.
                                    load();
                                });
                            }

                            @Override
                            public void onErr(String message, int code) {
                                MAIN.post(() -> tip.setText(message == null || message.isEmpty() ? "保存失败" : message));
                            }
                        });
                    } catch (Exception error) {
                        Toast.makeText(requireContext(), "请填写数字", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Form used both for editing and for creating; the title and saveFull choose between them by
     * employeeId. Widget values are read only when 保存 is tapped.
     */
    private void showFullEdit() {
        // Guards against opening the form before any record was bound.
        if (employee == null) {
            employee = new JSONObject();
        }
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(20), dp(8), dp(20), 0);
        EditText etName = field("姓名", employee.optString("name"));
        EditText etDaily = field("日薪", money(employee, "daily_salary"));
        etDaily.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText etMonth = field("月薪", money(employee, "month_salary"));
        etMonth.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        CheckBox cbSi = new CheckBox(requireContext());
        cbSi.setText("开通社保");
        cbSi.setChecked(employee.optInt("si_enabled", 0) == 1 || employee.optBoolean("si_enabled", false));
        EditText etSiAmount = field("社保金额", money(employee, "si_amount"));
        etSiAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Max days keeps the stored string as is; per the hint, 0 means the company default.
        EditText etSiDays = field("最多补贴天数（0=跟公司默认）", employee.optString("si_max_days", "0"));
        etSiDays.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        layout.addView(etName);
        layout.addView(etDaily);
        layout.addView(etMonth);
        layout.addView(cbSi);
        layout.addView(etSiAmount);
        layout.addView(etSiDays);

        // 状态用按钮（点击切换 active/disabled）
        String curStatus = employee.optString("status", "active");
        // An empty stored status is treated as active.
        if (curStatus.isEmpty()) {
            curStatus = "active";
        }
        // A one-element array lets the click lambda change the choice. Only active and disabled
        // can be chosen. A stored "left" is kept until the button is tapped; any other stored
        // status starts as active and is saved that way.
        final String[] status = {"active"};
        status[0] = "left".equals(curStatus) || "disabled".equals(curStatus) ? curStatus : "active";
        TextView statusBtn = new TextView(requireContext());
        statusBtn.setPadding(0, dp(10), 0, dp(6));
        statusBtn.setTextSize(14);
        // The first label can read 离职, but after any tap only 停用 or 在职 can appear.
        statusBtn.setText("状态：" + ("left".equals(status[0]) ? "离职" : "disabled".equals(status[0]) ? "停用" : "在职") + "（点此切换）");
        statusBtn.setOnClickListener(v -> {
            // Tap cycle: disabled becomes active, anything else becomes disabled; e.g. left →
            // disabled → active → disabled.
            status[0] = "disabled".equals(status[0]) ? "active" : "disabled";
            statusBtn.setText("状态：" + ("disabled".equals(status[0]) ? "停用" : "在职") + "（点此切换）");
        });
        layout.addView(statusBtn);

        // No checks happen here; saveFull validates the name and parses the numbers.
        new AlertDialog.Builder(requireContext())
                .setTitle(employeeId <= 0 ? "新建员工" : "编辑档案")
                .setView(layout)
                .setPositiveButton("保存", (dialog, which) ->
                        saveFull(text(etName), text(etDaily), text(etMonth),
                                status[0], cbSi.isChecked(), text(etSiAmount), text(etSiDays)))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Insurance-only dialog; does nothing until a record has been bound.
     */
    private void showSiEdit() {
        if (employee == null) return;
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(20), dp(8), dp(20), 0);
        CheckBox cbSi = new CheckBox(requireContext());
        cbSi.setText("开通社保");
        cbSi.setChecked(employee.optInt("si_enabled", 0) == 1 || employee.optBoolean("si_enabled", false));
        // Built by hand rather than through field, so this input gets no top margin or explicit
        // layout params.
        EditText etSiAmount = new EditText(requireContext());
        etSiAmount.setHint("社保金额");
        etSiAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etSiAmount.setText(money(employee, "si_amount"));
        etSiAmount.setTextSize(14);
        EditText etSiDays = field("最多补贴天数（0=跟公司默认）", employee.optString("si_max_days", "0"));
        etSiDays.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        layout.addView(cbSi);
        layout.addView(etSiAmount);
        layout.addView(etSiDays);

        // The amount read for saveSi falls back to "0" when the text is null, unlike text() which
        // gives ""; both end up sent as 0.
        new AlertDialog.Builder(requireContext())
                .setTitle("编辑社保")
                .setView(layout)
                .setPositiveButton("保存", (dialog, which) ->
                        saveSi(cbSi.isChecked(), etSiAmount.getText() == null ? "0" : etSiAmount.getText().toString().trim(), text(etSiDays)))
                .setNegativeButton("取消", null)
                .show();
    }

    /* ======================== 保存 API ======================== */

    private void saveFull(String name, String daily, String month,
                          String status, boolean siEnabled, String siAmount, String siMaxDays) {
        // Name is the only required field, checked before any request is made.
        if (name.isEmpty()) {
            Toast.makeText(requireContext(), "请填写姓名", Toast.LENGTH_SHORT).show();
            return;
        }
        tip.setText("保存中…");
        try {
            JSONObject params = new JSONObject();
            // Create mode always sends 0, never a negative id.
            params.put("id", employeeId > 0 ? employeeId : 0);
            params.put("name", name);
            // Each numeric field maps empty to 0; a non-number throws, and the catch below shows
            // 保存失败 without sending anything.
            params.put("daily_salary", daily.isEmpty() ? 0 : Double.parseDouble(daily));
            params.put("month_salary", month.isEmpty() ? 0 : Double.parseDouble(month));
            params.put("status", status);
            params.put("si_enabled", siEnabled ? 1 : 0);
            params.put("si_amount", siAmount.isEmpty() ? 0 : Double.parseDouble(siAmount));
            params.put("si_max_days", siMaxDays == null || siMaxDays.isEmpty() ? 0 : Double.parseDouble(siMaxDays));
            // An existing account link is resent only when user_id is positive.
            if (employee != null && employee.optInt("user_id", 0) > 0) {
                params.put("user_id", employee.optInt("user_id"));
            }
            ApiClient.post("sl.employees.save", params, new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject data) {
                    MAIN.post(() -> {
                        if (!isAdded()) return;
                        int newId = data.optInt("id", 0);
                        if (newId > 0) {
                            // Adopting the returned id makes the following load fetch the new
                            // record instead of reopening the create form.
                            employeeId = newId;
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
        } catch (Exception error) {
            tip.setText("保存失败");
        }
    }

    /**
     * Saves only the insurance settings, through the same save endpoint as saveFull, so the
     * remaining fields are taken from the loaded record.
     */
    private void saveSi(boolean siEnabled, String siAmount, String siMaxDays) {
        tip.setText("保存中…");
        try {
            JSONObject params = new JSONObject();
            params.put("id", employeeId);
            params.put("si_enabled", siEnabled ? 1 : 0);
            // A non-numeric amount or day count throws here and the catch reports 保存失败 with
            // nothing sent.
            params.put("si_amount", siAmount.isEmpty() ? 0 : Double.parseDouble(siAmount));
            params.put("si_max_days", siMaxDays == null || siMaxDays.isEmpty() ? 0 : Double.parseDouble(siMaxDays));
            // 其余字段从当前 employee 一并带上
            if (employee != null) {
                // Missing keys fall back to an empty name, user_id 0, zero wages and active
                // status.
                params.put("name", employee.optString("name", ""));
                params.put("user_id", employee.optInt("user_id", 0));
                params.put("daily_salary", employee.optString("daily_salary", "0"));
                params.put("month_salary", employee.optString("month_salary", "0"));
                params.put("status", employee.optString("status", "active"));
            }
            ApiClient.post("sl.employees.save", params, new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject data) {
                    MAIN.post(() -> {
                        if (!isAdded()) return;
                        Toast.makeText(requireContext(), "已保存", Toast.LENGTH_SHORT).show();
                        // Reload so the insurance row reflects what the server stored.
                        load();
                    });
                }

                @Override
                public void onErr(String message, int code) {
                    MAIN.post(() -> tip.setText(message));
                }
            });
        } catch (Exception error) {
            tip.setText("保存失败");
        }
    }

    /* ======================== 工具 ======================== */

    private EditText field(String hint, String text) {
        // Full-width input with a 6dp top gap; a null text becomes an empty field.
        EditText editText = new EditText(requireContext());
        editText.setHint(hint);
        editText.setText(text == null ? "" : text);
        editText.setTextSize(14);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(6);
        editText.setLayoutParams(params);
        return editText;
    }

    /**
     * Appends a full-width 48dp button to actionCol; the order of calls is the on-screen order.
     */
    private void addBtn(String label, boolean primary, Runnable action) {
        TextView btn = new TextView(requireContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        params.topMargin = dp(10);
        btn.setLayoutParams(params);
        btn.setGravity(Gravity.CENTER);
        btn.setText(label);
        btn.setTextSize(16);
        btn.setTypeface(btn.getTypeface(), Typeface.BOLD);
        // 主按钮用选中样式，其余用普通样式
        btn.setBackgroundResource(primary ? R.drawable.bg_chip_on : R.drawable.bg_chip);
        // Primary buttons pair the oa_card text colour with the highlighted background; others use
        // oa_text.
        btn.setTextColor(ContextCompat.getColor(requireContext(),
                primary ? R.color.oa_card : R.color.oa_text));
        btn.setOnClickListener(v -> action.run());
        actionCol.addView(btn);
    }

    /**
     * Adds a label-over-value row to detailCard; null, empty, the string "null" and values
     * Labels.isCode accepts add nothing.
     */
    private void addRow(String label, String value) {
        if (value == null || value.isEmpty() || "null".equals(value)) {
            return;
        }
        if (Labels.isCode(value)) {
            return; // code 值不展示
        }
        // A 1px divider goes before every row except the first, so dividers sit only between rows.
        if (detailCard.getChildCount() > 0) {
            View divider = new View(requireContext());
            divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            divider.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.oa_border));
            detailCard.addView(divider);
        }
        LinearLayout row = new LinearLayout(requireContext());
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(10), 0, dp(10));
        TextView labelView = new TextView(requireContext());
        labelView.setText(label);
        labelView.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_muted));
        labelView.setTextSize(12);
        TextView valueView = new TextView(requireContext());
        valueView.setText(value);
        valueView.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_text));
        valueView.setTextSize(15);
        valueView.setPadding(0, dp(2), 0, 0);
        row.addView(labelView);
        row.addView(valueView);
        detailCard.addView(row);
    }

    /**
     * Returns the first value among keys that is non-empty, not "null" and not accepted by
     * Labels.isCode; e.g. name "" and nickname "Li" gives "Li", and no match gives "".
     */
    private static String first(JSONObject item, String... keys) {
        for (String key : keys) {
            String value = item.optString(key, "");
            if (value != null && !value.isEmpty() && !"null".equals(value) && !Labels.isCode(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Returns the field as raw text, or "0" when missing, empty or "null"; no formatting is
     * applied, so 300.5 stays "300.5".
     */
    private static String money(JSONObject item, String key) {
        String value = item.optString(key, "0");
        return value.isEmpty() || "null".equals(value) ? "0" : value;
    }

    private static String emptyAs(String value, String fallback) {
        // Treats null, empty and the text "null" alike as absent.
        return value == null || value.isEmpty() || "null".equals(value) ? fallback : value;
    }

    private static String text(EditText et) {
        // Trimmed field text, "" when there is none; e.g. " 12 " becomes "12".
        return et.getText() == null ? "" : et.getText().toString().trim();
    }

    private int dp(int dpValue) {
        // Converts dp to pixels with rounding, e.g. dp(48) at density 2.75 gives 132.
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dpValue * density);
    }
}
