/*
 * Runs an expense-claim form. When the view is created it loads projects, temporary workers and
 * regular workers from the server into in-memory lists, and the pick dialogs read those lists to
 * set projectId, workerId or tempWorkerId. A chosen attachment is Base64-encoded and held in
 * fields until submit. submit checks the inputs, builds a JSON body and posts it, and the busy
 * flag blocks repeat submits until a reply arrives. Network callbacks post back through one shared
 * main-thread Handler before they touch the lists or views.
 */
package com.evvalia.oa.ui.biz;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evvalia.oa.R;
import com.evvalia.oa.net.ApiClient;
import com.evvalia.oa.util.MediaEncode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** 报销管理 · 新建。 */
public class ExpenseCreateFragment extends Fragment {

    /**
     * Static, so every instance shares it. ApiClient callbacks go through it so that list changes
     * and view updates run on the main thread, whatever thread the callback arrives on.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Filled by loadProjects. A dialog item's index maps straight to the entry at the same
     * position, so a reload between showing a dialog and tapping an item could shift what that
     * index points to.
     */
    private final List<JSONObject> projects = new ArrayList<>();
    private final List<JSONObject> temps = new ArrayList<>();
    private final List<JSONObject> workers = new ArrayList<>();

    private TextView projectPick;
    private TextView datePick;
    private TextView workerPick;
    private EditText inputTitle, inputAmount, inputRemark;
    private TextView tip;
    private TextView fileTip;
    /**
     * Zero means nothing chosen. submit rejects any value of zero or less.
     */
    private int projectId;
    /**
     * A pick in pickWorker sets workerId and zeroes tempWorkerId, and a pick in pickTemp does the
     * reverse, so after any pick only one of the two is non-zero.
     */
    private int workerId;
    private int tempWorkerId;
    /** worker | temp; empty until a person is chosen */
    private String ownerMode = "";
    /**
     * Kept as yyyy-MM-dd text. submit sends it as both expense_date and record_date, and pickDate
     * parses it back to seed the dialog.
     */
    private String expenseDate;
    private boolean busy;
    /**
     * Stays null until a file is read successfully. fileName is assigned at the same moment, so
     * the pair is always consistent when submit sends them.
     */
    private String fileBase64;
    private String fileName = "voucher.jpg";
    private ActivityResultLauncher<String> filePicker;

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity-result launchers have to be registered while the fragment is being created, so
        // this is done here and not in the button's click handler.
        filePicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            // A null Uri means the picker was closed without a choice, and any earlier attachment
            // is kept.
            if (uri == null) return;
            String name = queryDisplayName(uri);
            if (name == null || name.isEmpty()) name = "voucher.jpg";
            String lower = name.toLowerCase(Locale.US);
            String b64;
            // The extension check uses the lower-cased name, so "SCAN.PDF" also keeps its raw
            // bytes.
            if (lower.endsWith(".pdf")) {
                b64 = MediaEncode.fileBase64(requireContext(), uri);
            } else {
                // If re-encoding to JPEG fails, the raw file bytes are used instead, under their own name.
                b64 = MediaEncode.jpegBase64(requireContext(), uri, 1600, 82);
                if (b64 == null) b64 = MediaEncode.fileBase64(requireContext(), uri);
                // A re-encoded file without a JPEG extension gets ".jpg" added, so "scan.heic" becomes
                // "scan.heic.jpg".
                else if (!lower.endsWith(".jpg") && !lower.endsWith(".jpeg")) {
                    name = name + ".jpg";
                }
            }
            // Both encodings failed. The toast is shown and the previously chosen attachment, if
            // any, is left unchanged.
            if (b64 == null) {
                Toast.makeText(requireContext(), "附件读取失败", Toast.LENGTH_SHORT).show();
                return;
            }
            fileBase64 = b64;
            fileName = name;
            // The null check covers a result that arrives before onViewCreated has assigned the
            // label.
            if (fileTip != null) fileTip.setText("已选：" + fileName);
        });
    }

    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                                 @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_expense_create, container, false);
    }

    @Override public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        projectPick = v.findViewById(R.id.projectPick);
        datePick = v.findViewById(R.id.datePick);
        workerPick = v.findViewById(R.id.workerPick);
        inputTitle = v.findViewById(R.id.inputTitle);
        inputAmount = v.findViewById(R.id.inputAmount);
        inputRemark = v.findViewById(R.id.inputRemark);
        tip = v.findViewById(R.id.createTip);
        fileTip = v.findViewById(R.id.fileTip);

        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, so month index 2 is formatted as "03".
        expenseDate = String.format(Locale.US, "%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        datePick.setText(expenseDate);
        datePick.setOnClickListener(vv -> pickDate());
        projectPick.setOnClickListener(vv -> pickProject());
        workerPick.setOnClickListener(vv -> pickWorkerMode());
        workerPick.setText("请选择人员");

        // Any MIME type is accepted. The handler then decides between raw bytes and JPEG
        // re-encoding by file extension alone.
        v.findViewById(R.id.btnAddFile).setOnClickListener(vv -> filePicker.launch("*/*"));
        v.findViewById(R.id.btnSubmit).setOnClickListener(vv -> submit());

        // The three requests are independent and their replies may arrive in any order. Each reply
        // only fills its own list.
        loadProjects();
        loadTemps();
        loadWorkers();
    }

    private void loadWorkers() {
        try {
            JSONObject body = new JSONObject();
            // Sent with an empty body. Errors are ignored, so on failure the list keeps its
            // previous contents, and pickWorker retries the load when the list is empty.
            ApiClient.post("sl.projects.pick_users", body, new ApiClient.Listener() {
                @Override public void onOk(JSONObject response) {
                    MAIN.post(() -> {
                        // Clearing before adding makes a repeated load replace the list instead of
                        // appending duplicates.
                        workers.clear();
                        JSONArray arr = response.optJSONArray("items");
                        // Entries in items that are not JSON objects are skipped.
                        if (arr != null) for (int i = 0; i < arr.length(); i++) {
                            JSONObject o = arr.optJSONObject(i);
                            if (o != null) workers.add(o);
                        }
                    });
                }
                @Override public void onErr(String message, int code) { }
            });
        } catch (Exception ignored) {}
    }

    private void loadTemps() {
        try {
            JSONObject body = new JSONObject();
            // Asks for active entries only, matching pickTemp's message about enabled temporary
            // workers.
            body.put("active_only", 1);
            body.put("status", "active");
            ApiClient.post("sl.temps.list", body, new ApiClient.Listener() {
                @Override public void onOk(JSONObject response) {
                    MAIN.post(() -> {
                        temps.clear();
                        JSONArray arr = response.optJSONArray("items");
                        if (arr != null) for (int i = 0; i < arr.length(); i++) {
                            JSONObject o = arr.optJSONObject(i);
                            if (o != null) temps.add(o);
                        }
                    });
                }
                @Override public void onErr(String message, int code) { }
            });
        } catch (Exception ignored) {}
    }

    private void pickWorkerMode() {
        new AlertDialog.Builder(requireContext())
                .setTitle("费用记到谁")
                .setItems(new String[]{"正式工", "临时工"}, (d, w) -> {
                    // Item 0 is the regular-worker list and item 1 is the temporary-worker list.
                    if (w == 0) pickWorker();
                    else pickTemp();
                })
                .show();
    }

    private void pickWorker() {
        // An empty list starts a reload instead of showing a dialog, so the user has to tap again
        // once the reply has filled the list.
        if (workers.isEmpty()) {
            Toast.makeText(requireContext(), "暂无可选用工人", Toast.LENGTH_SHORT).show();
            loadWorkers();
            return;
        }
        String[] names = new String[workers.size()];
        for (int i = 0; i < workers.size(); i++) {
            names[i] = workers.get(i).optString("title", "用户");
        }
        new AlertDialog.Builder(requireContext())
                .setTitle("选择正式工")
                .setItems(names, (d, w) -> {
                    ownerMode = "worker";
                    tempWorkerId = 0;
                    // A missing id gives 0, which submit later rejects as "no worker chosen".
                    workerId = workers.get(w).optInt("id", 0);
                    workerPick.setText("正式工 · " + names[w]);
                })
                .show();
    }

    private void pickTemp() {
        if (temps.isEmpty()) {
            Toast.makeText(requireContext(), "暂无启用中的临时工", Toast.LENGTH_SHORT).show();
            loadTemps();
            return;
        }
        String[] names = new String[temps.size()];
        for (int i = 0; i < temps.size(); i++) {
            JSONObject t = temps.get(i);
            // The label prefers title, then name, and always appends " · " plus job_type, so an
            // entry with no job_type ends with a bare separator.
            names[i] = t.optString("title", t.optString("name", "临时工")) + " · " + t.optString("job_type", "");
        }
        new AlertDialog.Builder(requireContext())
                .setTitle("选择临时工")
                .setItems(names, (d, w) -> {
                    ownerMode = "temp";
                    workerId = 0;
                    tempWorkerId = temps.get(w).optInt("id", 0);
                    // The label shown after a pick prefers name over title, the reverse of the
                    // order used for the list items above.
                    workerPick.setText("临时工 · " + temps.get(w).optString("name", temps.get(w).optString("title", "")));
                })
                .show();
    }

    @Nullable
    private String queryDisplayName(Uri uri) {
        // try-with-resources closes the cursor. A failed query or a missing DISPLAY_NAME column
        // returns null, and the caller then falls back to "voucher.jpg".
        try (Cursor cursor = requireContext().getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) return cursor.getString(idx);
            }
        } catch (Exception ignored) {}
        return null;
    }

    private void loadProjects() {
        tip.setText("加载项目…");
        try {
            ApiClient.post("sl.projects.list", new JSONObject(), new ApiClient.Listener() {
                @Override public void onOk(JSONObject response) {
                    MAIN.post(() -> {
                        tip.setText("");
                        projects.clear();
                        JSONArray arr = response.optJSONArray("items");
                        if (arr != null) for (int i = 0; i < arr.length(); i++) {
                            JSONObject o = arr.optJSONObject(i);
                            if (o != null) projects.add(o);
                        }
                        // The first project is preselected only when none is chosen yet, so a
                        // later reload never overrides the user's pick.
                        if (projects.isEmpty()) tip.setText("暂无可申报项目");
                        else if (projectId <= 0) {
                            JSONObject f = projects.get(0);
                            projectId = f.optInt("id", 0);
                            projectPick.setText(f.optString("name", f.optString("title", "项目")));
                        }
                    });
                }
                @Override public void onErr(String message, int code) {
                    // The server's message replaces the loading text. The project list stays as it
                    // was.
                    MAIN.post(() -> tip.setText(message));
                }
            });
        } catch (Exception e) { tip.setText("加载失败"); }
    }

    private void pickProject() {
        if (projects.isEmpty()) { Toast.makeText(requireContext(), "暂无项目", Toast.LENGTH_SHORT).show(); return; }
        String[] names = new String[projects.size()];
        for (int i = 0; i < projects.size(); i++) {
            JSONObject o = projects.get(i);
            names[i] = o.optString("name", o.optString("title", "项目"));
        }
        new AlertDialog.Builder(requireContext())
                .setTitle("选择项目")
                .setItems(names, (d, w) -> {
                    projectId = projects.get(w).optInt("id", 0);
                    projectPick.setText(names[w]);
                })
                .show();
    }

    private void pickDate() {
        Calendar c = Calendar.getInstance();
        try {
            // Seeds the dialog from the current date text. If parsing fails, the calendar stays at
            // today.
            String[] parts = expenseDate.split("-");
            c.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        } catch (Exception ignored) {}
        new DatePickerDialog(requireContext(), (dp, y, m, d) -> {
            // DatePickerDialog also reports zero-based months, so month 0 is stored as "01".
            expenseDate = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d);
            datePick.setText(expenseDate);
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void submit() {
        // Ignores taps while a request is still in flight.
        if (busy) return;
        if (projectId <= 0) { tip.setText("请选择项目"); return; }
        String title = text(inputTitle);
        String amt = text(inputAmount);
        if (title.isEmpty()) { tip.setText("请填写费用内容"); return; }
        if (amt.isEmpty()) { tip.setText("请填写金额"); return; }
        // busy is set before the body is built, so every early return below must clear it again,
        // or the button would stay dead.
        busy = true;
        tip.setText("提交中…");
        try {
            JSONObject body = new JSONObject();
            body.put("project_id", projectId);
            body.put("expense_date", expenseDate);
            body.put("record_date", expenseDate);
            body.put("title", title);
            // Non-numeric input such as "12,5" makes parseDouble throw. The catch at the bottom
            // then clears busy and shows a generic failure message.
            body.put("amount", Double.parseDouble(amt));
            body.put("remark", text(inputRemark));
            // The owner check comes after the body is built. An empty mode means no person has
            // been chosen yet.
            if ("self".equals(ownerMode) || ownerMode == null || ownerMode.isEmpty()) {
                busy = false; tip.setText("请选择人员"); return;
            }
            if ("temp".equals(ownerMode)) {
                if (tempWorkerId <= 0) { busy = false; tip.setText("请选择临时工"); return; }
                body.put("for_temp", 1);
                body.put("temp_worker_id", tempWorkerId);
            } else if ("worker".equals(ownerMode)) {
                if (workerId <= 0) { busy = false; tip.setText("请选择正式工"); return; }
                body.put("worker_id", workerId);
                // A regular worker's id is sent under both worker_id and user_id.
                body.put("user_id", workerId);
            }
            // The attachment is optional, and the file fields are added only after a file has been
            // read successfully.
            if (fileBase64 != null && !fileBase64.isEmpty()) {
                body.put("file_base64", fileBase64);
                body.put("filename", fileName);
            }
            ApiClient.post("sl.expenses.save", body, new ApiClient.Listener() {
                @Override public void onOk(JSONObject response) {
                    MAIN.post(() -> {
                        // The reply can arrive after the fragment has been detached. Returning
                        // early avoids requireContext throwing.
                        if (!isAdded()) return;
                        busy = false;
                        Toast.makeText(requireContext(), "已提交", Toast.LENGTH_SHORT).show();
                        // On success the host activity is closed, so busy is not needed again
                        // after that.
                        if (getActivity() != null) getActivity().finish();
                    });
                }
                @Override public void onErr(String message, int code) {
                    MAIN.post(() -> {
                        busy = false;
                        tip.setText(message);
                    });
                }
            });
        } catch (Exception e) {
            busy = false;
            tip.setText("提交失败");
        }
    }

    /**
     * Trims the text, so whitespace-only input counts as empty for the required-field checks. A
     * null Editable is also read as empty.
     */
    private static String text(EditText et) {
        return et.getText() == null ? "" : et.getText().toString().trim();
    }
}
