/*
 * Shows one user's profile fetched by the "users.get" call as label/value rows inside a card, and
 * lets the viewer act on that account. load() fetches the user and hands it to bind(), which
 * rebuilds the rows and wires the two buttons according to the account's status and whether
 * ApiClient.system() reports the "evvalia" system. Every action (approve, enable/disable, edit,
 * daily salary, password reset) posts one request and, when the data shown changes, calls load()
 * again to refresh. Network callbacks are pushed onto the main thread through a shared Handler and
 * skip the UI when the fragment is no longer attached.
 */
package com.evvalia.oa.ui.biz;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.evvalia.oa.R;
import com.evvalia.oa.net.ApiClient;

import java.util.ArrayList;

import org.json.JSONObject;

public class UserDetailFragment extends Fragment {

  /**
   * Posting through the main looper makes view updates run on the UI thread, whatever thread
   * ApiClient calls the listener on.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  /**
   * Id of the user being shown; it is sent as "id" in every request this fragment makes.
   */
  private int uid;
  /**
   * Last user object passed to bind(); showEdit and showDailyEdit read their initial values from
   * it.
   */
  private JSONObject user;
  private LinearLayout card;
  private TextView btnPrimary, btnSecondary, tip;

  /**
   * Factory that stores the id in the arguments bundle, which onViewCreated reads back under the
   * same "id" key.
   */
  public static UserDetailFragment newInstance(int id) {
    UserDetailFragment f = new UserDetailFragment();
    Bundle b = new Bundle();
    b.putInt("id", id);
    f.setArguments(b);
    return f;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
    return inflater.inflate(R.layout.fragment_detail, parent, false);
  }

  @Override
  public void onViewCreated(View view, Bundle state) {
    // A missing arguments bundle or a missing key both give id 0.
    uid = getArguments() != null ? getArguments().getInt("id", 0) : 0;
    card = view.findViewById(R.id.detailCard);
    btnPrimary = view.findViewById(R.id.btnPrimary);
    btnSecondary = view.findViewById(R.id.btnSecondary);
    tip = view.findViewById(R.id.detailTip);
    // Both buttons stay hidden until bind() knows the account status and chooses what they do.
    btnPrimary.setVisibility(View.GONE);
    btnSecondary.setVisibility(View.GONE);
    load();
  }

  /**
   * Shows a loading tip, then requests the user and passes the "user" sub-object to bind(); an
   * error puts the server message in the tip instead.
   */
  private void load() {
    tip.setText("加载中…");
    try {
      JSONObject p = new JSONObject();
      p.put("id", uid);
      ApiClient.post("users.get", p, new ApiClient.Listener() {
        @Override
        public void onOk(JSONObject data) {
          // optJSONObject gives null when "user" is absent or not an object, and bind() then shows
          // the no-data tip.
          MAIN.post(() -> { if (!isAdded()) return; bind(data.optJSONObject("user")); });
        }

        @Override
        public void onErr(String msg, int httpCode) {
          MAIN.post(() -> tip.setText(msg));
        }
      });
    } catch (Exception e) {
      tip.setText("加载失败");
    }
  }

  private boolean isEvvalia() {
    return "evvalia".equals(ApiClient.system());
  }

  private void bind(JSONObject user) {
    // this.user is set before the null check, so showEdit later sees null and does nothing, and
    // showDailyEdit falls back to "0".
    this.user = user;
    // Clearing the card first keeps rows from piling up when load() runs again after an action.
    card.removeAllViews();
    if (user == null) {
      tip.setText("无数据");
      return;
    }
    tip.setText("");

    // The name row uses nickname when it is usable and otherwise falls back to title, via nz().
    addRow("姓名", nz(user.optString("nickname"), user.optString("title")));
    addRow("登录账号", user.optString("username"));
    addRow("手机号", user.optString("phone"));

    if (isEvvalia()) {
      String dept = user.optString("evvalia_dept_label", "");
      // evvalia_dept_label is preferred; dept_label is used only when the first is missing or
      // empty.
      if (dept.isEmpty()) dept = user.optString("dept_label", "");
      addRow("恒达部门", dept.isEmpty() ? "未设" : dept);
    } else {
      addRow("岗位", Labels.role(user));
      String role = user.optString("role", "");
      String store = user.optString("store_label", "");
      // The shop name prefers store_label and falls back to store_name; with either branch below,
      // a row appears whenever that name is non-empty.
      if (store.isEmpty()) store = user.optString("store_name", "");
      if (("store".equals(role) || "clerk".equals(role)) && !store.isEmpty()) {
        addRow("店铺名称", store);
      } else if (!store.isEmpty()) {
        addRow("店铺名称", store);
      }
    }

    addRow("账号状态", Labels.userStatus(user));

    if (isEvvalia()) {
      // money() turns a missing, empty or "null" salary into "0", so the row reads ¥0 rather than
      // being skipped.
      addRow("日薪", "¥" + money(user, "daily_salary"));
    }

    addRow("注册时间", user.optString("created_at"));

    String st = user.optString("status");
    // Pending accounts get approve/reject; every other status gets a toggle button plus the "more"
    // menu.
    if ("pending".equals(st)) {
      btnPrimary.setVisibility(View.VISIBLE);
      btnPrimary.setText("审核通过");
      btnPrimary.setOnClickListener(v -> approve("approve"));

      btnSecondary.setVisibility(View.VISIBLE);
      btnSecondary.setText("拒绝");
      btnSecondary.setOnClickListener(v -> approve("reject"));
    } else {
      // A missing status counts as approved, so it lands in the disable branch.
      String status = user.optString("status", "approved");
      tip.setText("");
      if ("disabled".equals(status)) {
        btnPrimary.setVisibility(View.VISIBLE);
        btnPrimary.setText("启用账号");
        btnPrimary.setOnClickListener(v -> setStatus("approved"));
        btnSecondary.setVisibility(View.VISIBLE);
        btnSecondary.setText("更多");
        btnSecondary.setOnClickListener(v -> showMoreMenu());
      } else {
        btnPrimary.setVisibility(View.VISIBLE);
        btnPrimary.setText("停用账号");
        // Disabling asks for confirmation first; enabling on the disabled branch above does not.
        btnPrimary.setOnClickListener(v ->
            new AlertDialog.Builder(requireContext())
                .setTitle("停用账号")
                .setMessage("停用后对方无法登录，通讯录也不再显示。确定停用？")
                .setPositiveButton("停用", (d, w) -> setStatus("disabled"))
                .setNegativeButton("取消", null)
                .show());
        btnSecondary.setVisibility(View.VISIBLE);
        btnSecondary.setText("更多");
        btnSecondary.setOnClickListener(v -> showMoreMenu());
      }
    }
  }

  // ── 更多操作 ──────────────────────────────────
  private void showMoreMenu() {
    // Actions are matched by label text, not index, because "改日薪" appears only under evvalia and
    // would shift the indices of later items.
    ArrayList<String> opts = new ArrayList<>();
    opts.add("编辑资料");
    if (isEvvalia()) opts.add("改日薪");
    opts.add("重置密码");
    String[] arr = opts.toArray(new String[0]);
    new AlertDialog.Builder(requireContext())
        .setTitle("账号操作")
        .setItems(arr, (d, i) -> {
          String pick = arr[i];
          if ("编辑资料".equals(pick)) showEdit();
          else if ("改日薪".equals(pick)) showDailyEdit();
          else if ("重置密码".equals(pick)) showResetPassword();
        })
        .setNegativeButton("取消", null).show();
  }

  // ── 改日薪（users.set_daily）────────────────
  private void showDailyEdit() {
    // The prefilled value comes from the last loaded user, or "0" if none.
    EditText ed = new EditText(requireContext());
    ed.setHint("日薪");
    ed.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    ed.setText(money(user, "daily_salary"));
    ed.setPadding(dp(20), dp(16), dp(20), dp(12));
    new AlertDialog.Builder(requireContext())
        .setTitle("改日薪")
        .setView(ed)
        .setPositiveButton("保存", (d, w) -> {
          String v = text(ed);
          try {
            JSONObject p = new JSONObject();
            p.put("id", uid);
            // Empty input is sent as 0; text that is not a number makes parseDouble throw, and the
            // catch below shows a toast. For example, "12.5" is sent as 12.5.
            p.put("daily_salary", v.isEmpty() ? 0 : Double.parseDouble(v));
            // This runs after parsing, so invalid input leaves the tip unchanged.
            tip.setText("保存中…");
            ApiClient.post("users.set_daily", p, new ApiClient.Listener() {
              @Override
              public void onOk(JSONObject data) {
                MAIN.post(() -> {
                  if (!isAdded()) return;
                  Toast.makeText(requireContext(), "日薪已保存", Toast.LENGTH_SHORT).show();
                  load();
                });
              }

              @Override
              public void onErr(String msg, int httpCode) {
                MAIN.post(() -> tip.setText(msg == null || msg.isEmpty() ? "保存失败" : msg));
              }
            });
          } catch (Exception e) {
            Toast.makeText(requireContext(), "请填写数字", Toast.LENGTH_SHORT).show();
          }
        })
        .setNegativeButton("取消", null)
        .show();
  }

  // ── 停用 / 启用（users.set_status）───────────
  private void setStatus(String status) {
    // Sends the target status ("approved" or "disabled") and reloads on success so the buttons are
    // rebuilt for the new state.
    tip.setText("处理中…");
    try {
      JSONObject p = new JSONObject();
      p.put("id", uid);
      p.put("status", status);
      ApiClient.post("users.set_status", p, new ApiClient.Listener() {
        @Override
        public void onOk(JSONObject data) {
          MAIN.post(() -> {
            if (!isAdded()) return;
            Toast.makeText(requireContext(), "disabled".equals(status) ? "已停用" : "已启用", Toast.LENGTH_SHORT).show();
            load();
          });
        }

        @Override
        public void onErr(String msg, int httpCode) {
          // Server messages that are empty or look like codes (per Labels.isCode) are replaced
          // with a generic failure text.
          MAIN.post(() -> tip.setText(msg == null || msg.isEmpty() || Labels.isCode(msg) ? "操作失败" : msg));
        }
      });
    } catch (Exception e) {
      tip.setText("操作失败");
    }
  }

  // ── 编辑资料（users.save）────────────────────
  private void showEdit() {
    // Needs a loaded user, because every field below is prefilled from it.
    if (user == null) return;
    LinearLayout box = new LinearLayout(requireContext());
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(dp(20), dp(8), dp(20), 0);

    EditText name = field("姓名/昵称", user.optString("nickname"));
    EditText phone = field("手机号", user.optString("phone"));
    phone.setInputType(InputType.TYPE_CLASS_PHONE);
    box.addView(name);
    box.addView(phone);

    boolean evvalia = isEvvalia();
    // The key and label arrays are parallel: index i of a label array names index i of its key
    // array, and the pickers rely on that pairing.
    final String[] roleKeys = {"salesperson", "store", "clerk", "tech_lead", "technician", "dispatcher", "manager"};
    final String[] roleLabels = {"业务员", "店长", "文员", "技术主管", "装维", "调度", "经理"};
    final String[] depKeys = {"field", "office", "lead"};
    final String[] depLabels = {"现场", "内勤", "负责人"};
    final String[] statusKeys = {"approved", "disabled"};
    final String[] statusLabels = {"正常", "停用"};

    // Single-element arrays act as mutable holders that the picker lambdas can write to. An
    // unknown or missing value maps to index 0; for example, a role not in roleKeys is preselected
    // as "salesperson" and would be sent as that on save.
    final String[] pickRole = {roleKeys[indexOf(roleKeys, user.optString("role", "salesperson"), 0)]};
    final String[] pickDep = {depKeys[indexOf(depKeys, user.optString("evvalia_dept", "field"), 0)]};
    // Only approved and disabled are offered, so any other stored status starts out as approved.
    final String[] pickStatus = {statusKeys[indexOf(statusKeys, user.optString("status", "approved"), 0)]};

    // Non-evvalia accounts edit a role and evvalia accounts edit a department; the status picker
    // below is shown in both cases.
    if (!evvalia) {
      TextView rolePick = pickLabel("岗位：" + roleLabels[indexOf(roleKeys, pickRole[0], 0)]);
      rolePick.setOnClickListener(v -> new AlertDialog.Builder(requireContext())
          .setTitle("选择岗位")
          .setItems(roleLabels, (d, w) -> {
            pickRole[0] = roleKeys[w];
            rolePick.setText("岗位：" + roleLabels[w]);
          })
          .show());
      box.addView(rolePick);
    } else {
      TextView depPick = pickLabel("部门：" + depLabels[indexOf(depKeys, pickDep[0], 0)]);
      depPick.setOnClickListener(v -> new AlertDialog.Builder(requireContext())
          .setTitle("恒达部门")
          .setItems(depLabels, (d, w) -> {
            pickDep[0] = depKeys[w];
            depPick.setText("部门：" + depLabels[w]);
          })
          .show());
      box.addView(depPick);
    }

    TextView statusPick = pickLabel("状态：" + statusLabels[indexOf(statusKeys, pickStatus[0], 0)]);
    statusPick.setOnClickListener(v -> new AlertDialog.Builder(requireContext())
        .setTitle("账号状态")
        .setItems(statusLabels, (d, w) -> {
          pickStatus[0] = statusKeys[w];
          statusPick.setText("状态：" + statusLabels[w]);
        })
        .show());
    box.addView(statusPick);

    new AlertDialog.Builder(requireContext())
        .setTitle("编辑资料")
        .setView(box)
        .setPositiveButton("保存", (d, w) -> {
          // Evvalia accounts send a department and no role; others send a role and no department,
          // so saveUser omits whichever is null.
          String dept = evvalia ? pickDep[0] : null;
          String role = evvalia ? null : pickRole[0];
          // Name and phone are trimmed by text() before sending.
          saveUser(text(name), text(phone), role, dept, pickStatus[0]);
        })
        .setNegativeButton("取消", null)
        .show();
  }

  /**
   * Builds the "users.save" payload: id, nickname, phone and status are always sent, and role and
   * evvalia_dept only when non-null. On success it reloads the detail view.
   */
  private void saveUser(String nickname, String phone, String role, String evvaliaDept, String status) {
    tip.setText("保存中…");
    try {
      JSONObject p = new JSONObject();
      p.put("id", uid);
      p.put("nickname", nickname);
      p.put("phone", phone);
      p.put("status", status);
      if (role != null) p.put("role", role);
      if (evvaliaDept != null) {
        p.put("evvalia_dept", evvaliaDept);
        // access_evvalia is sent only together with a department, so only on the evvalia path.
        p.put("access_evvalia", 1);
      }
      ApiClient.post("users.save", p, new ApiClient.Listener() {
        @Override
        public void onOk(JSONObject data) {
          MAIN.post(() -> {
            if (!isAdded()) return;
            Toast.makeText(requireContext(), "已保存", Toast.LENGTH_SHORT).show();
            load();
          });
        }

        @Override
        public void onErr(String msg, int httpCode) {
          MAIN.post(() -> tip.setText(msg == null || msg.isEmpty() || Labels.isCode(msg) ? "保存失败" : msg));
        }
      });
    } catch (Exception e) {
      tip.setText("保存失败");
    }
  }

  // ── 重置密码（users.password_reset）──
  private void showResetPassword() {
    // The password field masks its input; the six-character minimum is checked on the trimmed text
    // when the user confirms.
    EditText pw = new EditText(requireContext());
    pw.setHint("新密码（至少6位）");
    pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    pw.setPadding(dp(20), dp(12), dp(20), dp(12));
    new AlertDialog.Builder(requireContext())
        .setTitle("重置密码")
        .setView(pw)
        .setPositiveButton("确定", (d, w) -> {
          String np = text(pw);
          // Short input gets a toast and no request, and returning from the click handler still
          // closes the dialog.
          if (np.length() < 6) {
            Toast.makeText(requireContext(), "新密码至少 6 位", Toast.LENGTH_SHORT).show();
            return;
          }
          resetPassword(np);
        })
        .setNegativeButton("取消", null)
        .show();
  }

  /**
   * On success it only clears the tip and shows a toast, with no reload, because no displayed
   * field changes.
   */
  private void resetPassword(String newPwd) {
    tip.setText("处理中…");
    try {
      JSONObject p = new JSONObject();
      p.put("id", uid);
      p.put("password", newPwd);
      ApiClient.post("users.password_reset", p, new ApiClient.Listener() {
        @Override
        public void onOk(JSONObject data) {
          MAIN.post(() -> {
            if (!isAdded()) return;
            tip.setText("");
            Toast.makeText(requireContext(), "密码已重置", Toast.LENGTH_SHORT).show();
          });
        }

        @Override
        public void onErr(String msg, int httpCode) {
          MAIN.post(() -> tip.setText(msg == null || msg.isEmpty() || Labels.isCode(msg) ? "重置失败" : msg));
        }
      });
    } catch (Exception e) {
      tip.setText("重置失败");
    }
  }

  /**
   * Sends "approve" or "reject" as the decision for a pending account and reloads so the
   * status-dependent buttons are rebuilt.
   */
  private void approve(String decision) {
    tip.setText("处理中…");
    try {
      JSONObject p = new JSONObject();
      p.put("id", uid);
      p.put("decision", decision);
      ApiClient.post("users.approve", p, new ApiClient.Listener() {
        @Override
        public void onOk(JSONObject data) {
          MAIN.post(() -> {
            if (!isAdded()) return;
            Toast.makeText(requireContext(), "approve".equals(decision) ? "已通过" : "已拒绝", Toast.LENGTH_SHORT).show();
            load();
          });
        }

        @Override
        public void onErr(String msg, int httpCode) {
          MAIN.post(() -> tip.setText(msg == null || msg.isEmpty() || Labels.isCode(msg) ? "操作失败" : msg));
        }
      });
    } catch (Exception e) {
      tip.setText("操作失败");
    }
  }

  /**
   * Builds a full-width edit field for the edit dialog; a null value starts as empty text.
   */
  private EditText field(String hint, String value) {
    EditText ed = new EditText(requireContext());
    ed.setHint(hint);
    ed.setText(value == null ? "" : value);
    ed.setTextSize(14);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(6);
    ed.setLayoutParams(lp);
    return ed;
  }

  /**
   * Builds a full-width, chip-styled label that showEdit makes tappable to open a choice list.
   */
  private TextView pickLabel(String label) {
    TextView tv = new TextView(requireContext());
    tv.setText(label);
    tv.setTextSize(14);
    tv.setPadding(dp(4), dp(12), dp(4), dp(12));
    tv.setBackgroundResource(R.drawable.bg_chip);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(8);
    tv.setLayoutParams(lp);
    return tv;
  }

  private void addRow(String label, String value) {
    // Blank values, the literal "null" and code-like values (per Labels.isCode) produce no row at
    // all, so the card shows only meaningful fields.
    if (value == null || value.isEmpty() || "null".equals(value)) return;
    if (Labels.isCode(value)) return;

    // Drawing a 1px divider only when a row already exists puts lines between rows, never above
    // the first.
    if (card.getChildCount() > 0) {
      View line = new View(requireContext());
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, 1);
      line.setLayoutParams(lp);
      line.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.oa_border));
      card.addView(line);
    }

    LinearLayout row = new LinearLayout(requireContext());
    row.setOrientation(LinearLayout.VERTICAL);
    row.setPadding(0, dp(10), 0, dp(10));

    TextView k = new TextView(requireContext());
    k.setText(label);
    k.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_muted));
    k.setTextSize(12);

    TextView v = new TextView(requireContext());
    v.setText(value);
    v.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_text));
    v.setTextSize(15);
    v.setPadding(0, dp(2), 0, 0);

    row.addView(k);
    row.addView(v);
    card.addView(row);
  }

  /**
   * Gives the field as text, or "0" when the object is null or the value is missing, empty or the
   * literal "null".
   */
  private static String money(JSONObject obj, String key) {
    if (obj == null) return "0";
    String v = obj.optString(key, "0");
    return v.isEmpty() || "null".equals(v) ? "0" : v;
  }

  /**
   * Returns a when it is non-empty and not the literal "null"; otherwise b, with null turned into
   * "".
   */
  private static String nz(String a, String b) {
    if (a != null && !a.isEmpty() && !"null".equals(a)) return a;
    return b == null ? "" : b;
  }

  /**
   * Reads and trims the field's text, treating a null Editable as empty.
   */
  private static String text(EditText ed) {
    return ed.getText() == null ? "" : ed.getText().toString().trim();
  }

  /**
   * Exact-match linear search that returns def when val is absent or null, because equals(null) is
   * false.
   */
  private static int indexOf(String[] arr, String val, int def) {
    for (int i = 0; i < arr.length; i++) {
      if (arr[i].equals(val)) return i;
    }
    return def;
  }

  /**
   * Converts dp to pixels, rounding; for example, at density 2.75, dp(20) gives 55.
   */
  private int dp(int v) {
    return Math.round(v * getResources().getDisplayMetrics().density);
  }
}
