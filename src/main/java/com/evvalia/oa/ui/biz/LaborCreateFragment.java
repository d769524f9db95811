/*
 * Builds a form that records either labor or an expense against a project, with an optional
 * attached file, and posts it to "sl.labor.save". With a positive "id" argument the form edits an
 * existing labor record instead: it loads the record through "sl.labor.get", fixes the kind to
 * labor and lets only one person be picked. State lives in fields such as projectId, declareKind,
 * workerMode and the selected id lists. The chip rows are redrawn from those fields by the
 * highlight and rebuild methods after every change. Projects, temps and workers load in parallel,
 * and each result handler redraws only its own part. The last project used is kept in shared
 * preferences and chosen in advance for new declarations.
 */
package com.evvalia.oa.ui.biz;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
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

/** 人工或费用申报；传入 id 时编辑已有人工单 */
public class LaborCreateFragment extends Fragment {
    /**
     * Every ApiClient callback re-posts its work here, so field and view changes happen on the
     * main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Preferences file and key holding the last project id. It is written when a project is picked
     * and after a successful save, and read by loadProjects to choose a project in advance.
     */
    private static final String PREF = "evvalia_oa_v2";
    private static final String KEY_LAST_PROJECT = "last_labor_project_id";

    /**
     * A laborId of 0 or less opens a blank new declaration. For example, newInstance(0) creates a
     * new record and newInstance(42) edits record 42.
     */
    public static LaborCreateFragment newInstance(int laborId) {
        LaborCreateFragment f = new LaborCreateFragment();
        Bundle b = new Bundle();
        b.putInt("id", laborId);
        f.setArguments(b);
        return f;
    }

    /**
     * Read from the arguments in onViewCreated. Any value above 0 switches every method to edit
     * mode.
     */
    private int editId;
    private TextView tip;
    private TextView projectPick;
    private TextView datePick;
    private TextView expenseDatePick;
    private TextView workerPick;
    private LinearLayout kindRow;
    private View kindBox;
    private View laborBox;
    private LinearLayout durationRow;
    private LinearLayout workerModeRow;
    private LinearLayout peopleRow;
    private HorizontalScrollView peopleScroll;
    private EditText inputContent;
    private View expenseBox;
    private EditText inputExpTitle;
    private EditText inputExpAmount;
    private EditText inputExpRemark;
    private TextView btnAddFile;
    private TextView fileTip;
    private TextView btnSubmit;

    /**
     * Raw server items for the project dialog and the people chips. They are cleared and refilled
     * by each load.
     */
    private final List<JSONObject> projects = new ArrayList<>();
    private final List<JSONObject> temps = new ArrayList<>();
    private final List<JSONObject> workers = new ArrayList<>();
    /**
     * The temp and worker selections are kept apart. Switching between the two modes keeps both
     * lists, only choosing "self" clears them, and submit sends only the list for the current
     * mode.
     */
    private final List<Integer> selectedTempIds = new ArrayList<>();
    private final List<Integer> selectedWorkerIds = new ArrayList<>();

    /**
     * 0 means no project is chosen yet. submit refuses to send in that case, and syncKindUi hides
     * the kind box and the submit button.
     */
    private int projectId;
    /**
     * A yyyy-MM-dd string shared by both date labels. It is sent as work_date, record_date and
     * expense_date.
     */
    private String workDate;
    /**
     * Tag of the selected duration chip: "full", "half" or "ot_half", or whatever value a loaded
     * record supplies.
     */
    private String duration = "full";
    /**
     * Empty until the user taps a kind chip, then "labor" or "expense". Edit mode sets it to
     * "labor".
     */
    private String declareKind = "";
    private String workerMode = "self";
    /**
     * Base64 content of the picked file, or null when none is picked. fileName is sent with it and
     * keeps its default until a file is picked.
     */
    private String fileBase64;
    private String fileName = "voucher.jpg";
    /**
     * Blocks a second submit while a save is in flight. It is cleared on either callback or on an
     * exception.
     */
    private boolean busy;

    private ActivityResultLauncher<String> filePicker;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate because registerForActivityResult must be called before the
        // fragment is started. The click handler set up in onViewCreated relies on it.
        filePicker = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> {
                // The picker returns null when the user cancels, so the previous attachment stays.
                if (uri == null) return;
                String name = queryDisplayName(uri);
                // Falls back to a fixed name when the provider gives no display name.
                if (name == null || name.isEmpty()) name = "voucher.jpg";
                // Used only for extension checks. Locale.US keeps the case folding the same on
                // every device locale.
                String lower = name.toLowerCase(Locale.US);
                String b64;
                // A PDF is sent as its raw bytes. Anything else is first tried as an image
                // re-encoded to JPEG with 1600 and 82 passed to MediaEncode, then as raw bytes
                // under their own name if that returns null.
                if (lower.endsWith(".pdf")) {
                    b64 = MediaEncode.fileBase64(requireContext(), uri);
                } else {
                    b64 = MediaEncode.jpegBase64(requireContext(), uri, 1600, 82);
                    if (b64 == null) b64 = MediaEncode.fileBase64(requireContext(), uri);
                    // A re-encoded name without a JPEG extension gets ".jpg" appended, e.g.
                    // "scan.heic" becomes "scan.heic.jpg".
                    else if (!lower.endsWith(".jpg") && !lower.endsWith(".jpeg")) {
                        name = name + ".jpg";
                    }
                }
                // If both encodings fail, the earlier attachment is kept and a toast is shown.
                if (b64 == null) {
                    Toast.makeText(requireContext(), "无法读取文件", Toast.LENGTH_SHORT).show();
                    return;
                }
                fileBase64 = b64;
                fileName = name;
                // fileTip may be absent if the callback fires with no view in place, so it is
                // null-checked.
                if (fileTip != null) {
                    fileTip.setVisibility(View.VISIBLE);
                    fileTip.setText(name);
                }
            }
        );
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_labor_create, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // A missing argument bundle is treated as a new declaration.
        editId = getArguments() != null ? getArguments().getInt("id", 0) : 0;
        projectPick = view.findViewById(R.id.projectPick);
        datePick = view.findViewById(R.id.datePick);
        expenseDatePick = view.findViewById(R.id.expenseDatePick);
        workerPick = view.findViewById(R.id.workerPick);
        kindBox = view.findViewById(R.id.kindBox);
        kindRow = view.findViewById(R.id.kindRow);
        laborBox = view.findViewById(R.id.laborBox);
        durationRow = view.findViewById(R.id.durationRow);
        workerModeRow = view.findViewById(R.id.workerModeRow);
        peopleRow = view.findViewById(R.id.peopleRow);
        peopleScroll = view.findViewById(R.id.peopleScroll);
        inputContent = view.findViewById(R.id.inputContent);
        expenseBox = view.findViewById(R.id.expenseBox);
        inputExpTitle = view.findViewById(R.id.inputExpTitle);
        inputExpAmount = view.findViewById(R.id.inputExpAmount);
        inputExpRemark = view.findViewById(R.id.inputExpRemark);
        btnAddFile = view.findViewById(R.id.btnAddFile);
        fileTip = view.findViewById(R.id.fileTip);
        tip = view.findViewById(R.id.createTip);
        btnSubmit = view.findViewById(R.id.btnSubmit);

        Calendar cal = Calendar.getInstance();
        // Sets today as the default. Calendar.MONTH is zero-based, so month index 0 is written as
        // "01".
        workDate = String.format(Locale.US, "%04d-%02d-%02d",
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
        // Both date labels open the same dialog and share workDate, so picking on either one
        // updates both.
        if (datePick != null) {
            datePick.setText(workDate);
            datePick.setOnClickListener(v -> pickDate());
        }
        if (expenseDatePick != null) {
            expenseDatePick.setText(workDate);
            expenseDatePick.setOnClickListener(v -> pickDate());
        }
        // projectPick, workerModeRow, durationRow and the other views used without checks must
        // exist in the layout.
        projectPick.setOnClickListener(v -> pickProject());
        setupKindChips();
        setupWorkerModeChips();
        refreshWorkerLabel();
        // Chips are added in display order. highlightDuration then marks the default "full".
        addDuration("全天", "full");
        addDuration("半天", "half");
        addDuration("加班半天", "ot_half");
        highlightDuration();

        // Edit mode fixes the kind to labor. syncKindUi then hides the kind box and always shows
        // the labor box.
        if (editId > 0) {
            declareKind = "labor";
            btnSubmit.setText("保存修改");
        }
        if (btnAddFile != null) {
            btnAddFile.setOnClickListener(v -> filePicker.launch("*/*"));
        }
        btnSubmit.setOnClickListener(v -> submit());

        // Runs before any project is known, so for a new form the kind box and the submit button
        // start hidden.
        syncKindUi();
        // These requests are independent and may finish in any order. loadEdit can set workerMode
        // before the people lists arrive, and loadTemps or loadWorkers then redraw the chips when
        // their mode matches.
        loadProjects();
        loadTemps();
        loadWorkers();
        if (editId > 0) loadEdit();
    }

    private void setupKindChips() {
        // The row is cleared first so repeated calls do not add duplicate chips.
        if (kindRow == null) return;
        kindRow.removeAllViews();
        addKindChip("人工", "labor");
        addKindChip("费用", "expense");
        highlightKind();
    }

    private void addKindChip(String text, String value) {
        TextView chip = new TextView(requireContext());
        // Width 0 with weight 1 splits the row evenly among the chips. The tag stores the value
        // that highlightKind compares against.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(0, 0, dp(6), 0);
        chip.setLayoutParams(lp);
        chip.setGravity(Gravity.CENTER);
        chip.setText(text);
        chip.setTag(value);
        chip.setPadding(0, dp(10), 0, dp(10));
        chip.setTextSize(14);
        chip.setOnClickListener(v -> {
            // Re-renders straight away so the matching box and the submit button appear with the
            // chosen kind.
            declareKind = value;
            highlightKind();
            syncKindUi();
        });
        kindRow.addView(chip);
    }

    private void highlightKind() {
        if (kindRow == null) return;
        for (int i = 0; i < kindRow.getChildCount(); i++) {
            TextView t = (TextView) kindRow.getChildAt(i);
            // While declareKind is empty, no kind chip matches, so none is highlighted.
            boolean on = declareKind.equals(String.valueOf(t.getTag()));
            t.setBackgroundResource(on ? R.drawable.bg_chip_on : R.drawable.bg_chip);
            t.setTextColor(ContextCompat.getColor(requireContext(), on ? R.color.oa_card : R.color.oa_text));
        }
    }

    /**
     * Maps state to visibility. For a new form with a project chosen and no kind yet, the kind box
     * shows and the labor box, expense box, file button and submit all stay hidden. Choosing
     * "expense" shows the expense box, the file button and submit. In edit mode the kind box is
     * hidden and the labor box and submit always show.
     */
    private void syncKindUi() {
        boolean hasProject = projectId > 0 || editId > 0;
        if (kindBox != null) kindBox.setVisibility(editId <= 0 && hasProject ? View.VISIBLE : View.GONE);
        boolean showLabor = "labor".equals(declareKind) || editId > 0;
        boolean showExpense = "expense".equals(declareKind) && editId <= 0;
        if (laborBox != null) laborBox.setVisibility(showLabor ? View.VISIBLE : View.GONE);
        if (expenseBox != null) expenseBox.setVisibility(showExpense ? View.VISIBLE : View.GONE);
        if (btnAddFile != null) btnAddFile.setVisibility((showLabor || showExpense) ? View.VISIBLE : View.GONE);
        // Submit needs either edit mode, or both a project and a chosen kind.
        if (btnSubmit != null) btnSubmit.setVisibility(editId > 0 || (hasProject && !declareKind.isEmpty())
            ? View.VISIBLE : View.GONE);
        highlightKind();
    }

    private SharedPreferences prefs() {
        return requireContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private void setupWorkerModeChips() {
        // Cleared before adding, like the kind row, so calling it again does not duplicate the
        // chips.
        workerModeRow.removeAllViews();
        addModeChip("本人", "self");
        addModeChip("正式工", "workers");
        addModeChip("临时工", "temps");
        highlightWorkerMode();
    }

    private void addModeChip(String text, String value) {
        TextView chip = new TextView(requireContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(0, 0, dp(6), 0);
        chip.setLayoutParams(lp);
        chip.setGravity(Gravity.CENTER);
        chip.setText(text);
        chip.setTag(value);
        chip.setPadding(0, dp(10), 0, dp(10));
        chip.setTextSize(13);
        chip.setOnClickListener(v -> {
            workerMode = value;
            // Choosing self drops both selections so no stale ids are sent. Moving between workers
            // and temps keeps each selection.
            if ("self".equals(value)) {
                selectedWorkerIds.clear();
                selectedTempIds.clear();
            }
            highlightWorkerMode();
            rebuildPeopleChips();
            refreshWorkerLabel();
        });
        workerModeRow.addView(chip);
    }

    private void highlightWorkerMode() {
        for (int i = 0; i < workerModeRow.getChildCount(); i++) {
            TextView t = (TextView) workerModeRow.getChildAt(i);
            boolean on = workerMode.equals(String.valueOf(t.getTag()));
            t.setBackgroundResource(on ? R.drawable.bg_chip_on : R.drawable.bg_chip);
            t.setTextColor(ContextCompat.getColor(requireContext(), on ? R.color.oa_card : R.color.oa_text));
        }
        // The people row is shown only for the two modes that need picked people.
        boolean showPeople = ("workers".equals(workerMode) || "temps".equals(workerMode));
        peopleScroll.setVisibility(showPeople ? View.VISIBLE : View.GONE);
    }

    private void rebuildPeopleChips() {
        peopleRow.removeAllViews();
        if ("self".equals(workerMode)) return;
        // selected refers to the field list itself, so chip clicks change selectedTempIds or
        // selectedWorkerIds directly.
        List<JSONObject> list = "temps".equals(workerMode) ? temps : workers;
        List<Integer> selected = "temps".equals(workerMode) ? selectedTempIds : selectedWorkerIds;
        // The placeholder also shows while the list has not loaded yet. The matching loader calls
        // this method again once items arrive.
        if (list.isEmpty()) {
            TextView empty = new TextView(requireContext());
            empty.setText("temps".equals(workerMode) ? "暂无临时工" : "暂无可选用工人");
            empty.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_muted));
            empty.setTextSize(12);
            peopleRow.addView(empty);
            return;
        }
        for (JSONObject u : list) {
            // An item without an id gets 0, and chips with id 0 are matched by that value.
            int id = u.optInt("id", 0);
            // Names fall back in order: for temps name, then title, then a fixed text; for workers
            // title, then nickname, then a fixed text.
            String name = "temps".equals(workerMode)
                ? u.optString("name", u.optString("title", "临时工"))
                : u.optString("title", u.optString("nickname", "用户"));
            TextView chip = new TextView(requireContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, dp(8), 0);
            chip.setLayoutParams(lp);
            chip.setText(name);
            chip.setTag(id);
            chip.setPadding(dp(12), dp(8), dp(12), dp(8));
            chip.setTextSize(13);
            boolean on = selected.contains(id);
            chip.setBackgroundResource(on ? R.drawable.bg_chip_on : R.drawable.bg_chip);
            chip.setTextColor(ContextCompat.getColor(requireContext(), on ? R.color.oa_card : R.color.oa_text));
            chip.setOnClickListener(v -> {
                // The tag holds a boxed Integer, and the cast unboxes it.
                int uid = (int) v.getTag();
                // 编辑时只能选一人，新建时可多选
                if (editId > 0) {
                    // Edit mode replaces the selection, so the list always holds at most one id,
                    // which submit sends as the singular id.
                    selected.clear();
                    selected.add(uid);
                } else if (selected.contains(uid)) {
                    // Integer.valueOf is required: remove(int) would remove by position, so a uid
                    // of 3 would drop the fourth entry instead.
                    selected.remove(Integer.valueOf(uid));
                } else {
                    selected.add(uid);
                }
                // Redraws the whole row so every chip's highlight matches the selection.
                rebuildPeopleChips();
                refreshWorkerLabel();
            });
            peopleRow.addView(chip);
        }
    }

    /**
     * Adds without clearing. onViewCreated calls it on a freshly inflated row each time.
     */
    private void addDuration(String text, String value) {
        TextView chip = new TextView(requireContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(0, 0, dp(6), 0);
        chip.setLayoutParams(lp);
        chip.setGravity(Gravity.CENTER);
        chip.setText(text);
        chip.setTag(value);
        chip.setPadding(0, dp(10), 0, dp(10));
        chip.setTextSize(13);
        chip.setOnClickListener(v -> {
            duration = String.valueOf(v.getTag());
            highlightDuration();
        });
        durationRow.addView(chip);
    }

    /**
     * If a loaded record's duration matches no tag, no chip is highlighted, but that value is
     * still sent on save.
     */
    private void highlightDuration() {
        for (int i = 0; i < durationRow.getChildCount(); i++) {
            TextView t = (TextView) durationRow.getChildAt(i);
            boolean on = duration.equals(String.valueOf(t.getTag()));
            t.setBackgroundResource(on ? R.drawable.bg_chip_on : R.drawable.bg_chip);
            t.setTextColor(on
                ? ContextCompat.getColor(requireContext(), R.color.oa_card)
                : ContextCompat.getColor(requireContext(), R.color.oa_text));
        }
    }

    /**
     * Stops with a message if the item is missing or can_edit is not 1. The form then keeps its
     * defaults; when can_edit is not 1, submit is also disabled.
     */
    private void loadEdit() {
        tip.setText("加载单据…");
        try {
            JSONObject params = new JSONObject();
            params.put("id", editId);
            ApiClient.post("sl.labor.get", params, new ApiClient.Listener() {
                @Override public void onOk(JSONObject o) {
                    // Posted to the main looper. isAdded stops the update once the fragment has
                    // been detached, before requireContext could throw.
                    MAIN.post(() -> {
                        if (!isAdded()) return;
                        tip.setText("");
                        JSONObject item = o.optJSONObject("item");
                        if (item == null) {
                            tip.setText("单据不存在");
                            return;
                        }
                        if (item.optInt("can_edit", 0) != 1) {
                            btnSubmit.setEnabled(false);
                            tip.setText("当前不可编辑");
                            return;
                        }
                        // The project label falls back to a label built from the id when the
                        // record has no project_name.
                        projectId = item.optInt("project_id", 0);
                        projectPick.setText(item.optString("project_name", "项目#" + projectId));
                        // Keeps today's date when the record has no work_date.
                        workDate = item.optString("work_date", workDate);
                        datePick.setText(workDate);
                        duration = item.optString("duration", "full");
                        highlightDuration();
                        inputContent.setText(item.optString("content", ""));
                        int tempId = item.optInt("temp_worker_id", 0);
                        int userId = item.optInt("user_id", 0);
                        selectedTempIds.clear();
                        selectedWorkerIds.clear();
                        // A temp id wins over a user id. For example, temp_worker_id 7 with
                        // user_id 3 gives temps mode with 7 selected, and no ids at all gives self
                        // mode.
                        if (tempId > 0) {
                            workerMode = "temps";
                            selectedTempIds.add(tempId);
                        } else if (userId > 0) {
                            workerMode = "workers";
                            selectedWorkerIds.add(userId);
                        } else {
                            workerMode = "self";
                        }
                        highlightWorkerMode();
                        rebuildPeopleChips();
                        refreshWorkerLabel();
                        // Runs last so the submit button and boxes reflect the loaded projectId.
                        syncKindUi();
                    });
                }
                @Override public void onErr(String msg, int c) {
                    // Shows the server message in the tip line. The form keeps its defaults.
                    MAIN.post(() -> tip.setText(msg));
                }
            });
        } catch (Exception ignore) {
            tip.setText("加载失败");
        }
    }

    private void loadProjects() {
        try {
            ApiClient.post("sl.projects.list", new JSONObject(), new ApiClient.Listener() {
                @Override public void onOk(JSONObject o) {
                    MAIN.post(() -> {
                        if (!isAdded()) return;
                        projects.clear();
                        JSONArray items = o.optJSONArray("items");
                        if (items != null) {
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject p = items.optJSONObject(i);
                                if (p != null) projects.add(p);
                            }
                        }
                        // A project is chosen in advance only for a new form that has none yet, so
                        // a user's pick or a loaded record is never overwritten.
                        if (editId <= 0 && projectId <= 0 && !projects.isEmpty()) {
                            int lastId = prefs().getInt(KEY_LAST_PROJECT, 0);
                            JSONObject pick = null;
                            // Prefers the stored last project if it is still listed. For example,
                            // a stored id 12 that is no longer in the list falls back to the first
                            // item.
                            if (lastId > 0) {
                                for (JSONObject p : projects) {
                                    if (p.optInt("id", 0) == lastId) {
                                        pick = p;
                                        break;
                                    }
                                }
                            }
                            if (pick == null) pick = projects.get(0);
                            projectId = pick.optInt("id", 0);
                            projectPick.setText(pick.optString("name", pick.optString("title", "项目")));
                            syncKindUi();
                        }
                    });
                }
                @Override public void onErr(String msg, int c) {
                    MAIN.post(() -> tip.setText(msg));
                }
            });
        } catch (Exception ignore) {
            tip.setText("加载失败");
        }
    }

    private void loadTemps() {
        try {
            JSONObject params = new JSONObject();
            // Asks only for active temps. Errors are ignored, so the list stays empty and the
            // chips show the placeholder.
            params.put("active_only", 1);
            ApiClient.post("sl.temps.list", params, new ApiClient.Listener() {
                @Override public void onOk(JSONObject o) {
                    MAIN.post(() -> {
                        if (!isAdded()) return;
                        temps.clear();
                        JSONArray items = o.optJSONArray("items");
                        if (items != null) {
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject u = items.optJSONObject(i);
                                if (u != null) temps.add(u);
                            }
                        }
                        // Chips are rebuilt only when temps are on screen. The label is always
                        // refreshed because it reads names from this list.
                        if ("temps".equals(workerMode)) rebuildPeopleChips();
                        refreshWorkerLabel();
                    });
                }
                @Override public void onErr(String msg, int c) {}
            });
        } catch (Exception ignore) {}
    }

    private void loadWorkers() {
        try {
            ApiClient.post("sl.projects.pick_users", new JSONObject(), new ApiClient.Listener() {
                @Override public void onOk(JSONObject o) {
                    MAIN.post(() -> {
                        if (!isAdded()) return;
                        workers.clear();
                        JSONArray items = o.optJSONArray("items");
                        if (items != null) {
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject u = items.optJSONObject(i);
                                if (u != null) workers.add(u);
                            }
                        }
                        // Same rule as loadTemps, but for the workers mode.
                        if ("workers".equals(workerMode)) rebuildPeopleChips();
                        refreshWorkerLabel();
                    });
                }
                @Override public void onErr(String msg, int c) {}
            });
        } catch (Exception ignore) {}
    }

    /**
     * Names are looked up in the loaded lists, in list order, not in the order they were selected.
     * A selected id not yet loaded is left out. For example, in edit mode the label shows only its
     * prefix until loadTemps refreshes it.
     */
    private void refreshWorkerLabel() {
        if ("temps".equals(workerMode)) {
            if (selectedTempIds.isEmpty()) {
                // The prompt wording depends on mode: edit mode asks for exactly one person, a new
                // form allows several.
                workerPick.setText(editId > 0 ? "请点选一名临时工" : "请点选临时工（可多选）");
            } else {
                List<String> names = new ArrayList<>();
                for (JSONObject t : temps) {
                    if (selectedTempIds.contains(t.optInt("id", 0))) {
                        names.add(t.optString("name", t.optString("title", "")));
                    }
                }
                workerPick.setText("已选临时工：" + String.join("、", names));
            }
        } else if ("workers".equals(workerMode)) {
            if (selectedWorkerIds.isEmpty()) {
                workerPick.setText(editId > 0 ? "请点选一名正式工" : "请点选正式工（可多选）");
            } else {
                List<String> names = new ArrayList<>();
                for (JSONObject u : workers) {
                    if (selectedWorkerIds.contains(u.optInt("id", 0))) {
                        names.add(u.optString("title", u.optString("nickname", "")));
                    }
                }
                workerPick.setText("已选正式工：" + String.join("、", names));
            }
        } else {
            workerPick.setText("当前：本人");
        }
    }

    private void pickProject() {
        if (projects.isEmpty()) {
            Toast.makeText(requireContext(), "暂无项目", Toast.LENGTH_SHORT).show();
            return;
        }
        // names runs parallel to projects, so the dialog index "which" picks the matching item.
        String[] names = new String[projects.size()];
        for (int i = 0; i < projects.size(); i++) {
            JSONObject p = projects.get(i);
            names[i] = p.optString("name", p.optString("title", "项目"));
        }
        new AlertDialog.Builder(requireContext())
            .setTitle("选择项目")
            .setItems(names, (d, which) -> {
                projectId = projects.get(which).optInt("id", 0);
                projectPick.setText(names[which]);
                // The choice is stored at once, so it is remembered even if the form is never
                // submitted.
                prefs().edit().putInt(KEY_LAST_PROJECT, projectId).apply();
                if (editId <= 0 && declareKind.isEmpty()) {
                    // 选中项目后由用户再选人工/费用
                }
                syncKindUi();
            })
            .show();
    }

    private void pickDate() {
        Calendar c = Calendar.getInstance();
        try {
            // Seeds the dialog from workDate. If parsing fails, it opens on today. The month is
            // lowered by one for the zero-based picker, so "03" becomes index 2.
            String[] sp = workDate.split("-");
            c.set(Integer.parseInt(sp[0]), Integer.parseInt(sp[1]) - 1, Integer.parseInt(sp[2]));
        } catch (Exception ignore) {}
        new DatePickerDialog(requireContext(), (dp, y, m, day) -> {
            // The picker's zero-based month is raised by one, so index 2 is written as "03".
            workDate = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, day);
            if (datePick != null) datePick.setText(workDate);
            if (expenseDatePick != null) expenseDatePick.setText(workDate);
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Checks run in order: busy, project, kind for new forms, then the fields for that kind. The
     * first failure shows a message and sends nothing.
     */
    private void submit() {
        if (busy) return;
        if (projectId <= 0) {
            tip.setText("请选择项目");
            return;
        }
        if (editId <= 0 && declareKind.isEmpty()) {
            tip.setText("请选择人工或费用");
            return;
        }
        // Only a new expense skips labor. In edit mode declareKind is "labor", so this is always
        // false there.
        boolean skipLabor = "expense".equals(declareKind) && editId <= 0;
        if (!skipLabor) {
            // Self mode needs no selection.
            if ("temps".equals(workerMode) && selectedTempIds.isEmpty()) {
                tip.setText("请选择临时工");
                return;
            }
            if ("workers".equals(workerMode) && selectedWorkerIds.isEmpty()) {
                tip.setText("请选择正式工");
                return;
            }
        } else {
            // The amount is sent as the trimmed text without parsing, so it only has to be
            // non-empty here.
            if (textOf(inputExpTitle).isEmpty() || textOf(inputExpAmount).isEmpty()) {
                tip.setText("请填写费用内容和金额");
                return;
            }
        }

        String content = inputContent != null && inputContent.getText() != null
            ? inputContent.getText().toString().trim() : "";
        // Set before the request so taps made while it is in flight are ignored.
        busy = true;
        tip.setText("提交中…");
        try {
            JSONObject params = new JSONObject();
            if (editId > 0) params.put("id", editId);
            params.put("project_id", projectId);
            params.put("work_date", workDate);
            params.put("record_date", workDate);
            params.put("expense_date", workDate);
            // An expense sends duration "none" along with its title, amount and remark. content
            // and worker ids are not sent.
            if (skipLabor) {
                params.put("skip_labor", 1);
                params.put("duration", "none");
                params.put("title", textOf(inputExpTitle));
                params.put("amount", textOf(inputExpAmount));
                params.put("remark", textOf(inputExpRemark));
            } else {
                params.put("duration", duration);
                params.put("content", content);
                // Temps send for_temp and every selected id. In edit mode the single selected id
                // is also sent on its own. Self mode sends neither id list.
                if ("temps".equals(workerMode)) {
                    params.put("for_temp", 1);
                    JSONArray ids = new JSONArray();
                    for (Integer id : selectedTempIds) ids.put(id);
                    params.put("temp_worker_ids", ids);
                    if (editId > 0) params.put("temp_worker_id", selectedTempIds.get(0));
                } else if ("workers".equals(workerMode)) {
                    JSONArray ids = new JSONArray();
                    for (Integer id : selectedWorkerIds) ids.put(id);
                    params.put("worker_ids", ids);
                    if (editId > 0) params.put("worker_id", selectedWorkerIds.get(0));
                }
            }
            // The file fields are added only after a file has been picked and encoded.
            if (fileBase64 != null && !fileBase64.isEmpty()) {
                params.put("file_base64", fileBase64);
                params.put("filename", fileName);
            }
            ApiClient.post("sl.labor.save", params, new ApiClient.Listener() {
                @Override public void onOk(JSONObject o) {
                    MAIN.post(() -> {
                        if (!isAdded()) return;
                        busy = false;
                        // After a successful save the project is stored again and the host
                        // activity closes.
                        if (projectId > 0) {
                            prefs().edit().putInt(KEY_LAST_PROJECT, projectId).apply();
                        }
                        Toast.makeText(requireContext(), editId > 0 ? "已保存" : "已提交", Toast.LENGTH_SHORT).show();
                        if (getActivity() != null) getActivity().finish();
                    });
                }
                @Override public void onErr(String msg, int c) {
                    MAIN.post(() -> {
                        // Clearing busy lets the user fix the problem and submit again.
                        busy = false;
                        tip.setText(msg);
                    });
                }
            });
        } catch (Exception ignore) {
            busy = false;
            tip.setText("提交失败");
        }
    }

    /**
     * Returns the trimmed text, or "" when the field or its text is null.
     */
    private String textOf(EditText e) {
        return e != null && e.getText() != null ? e.getText().toString().trim() : "";
    }

    @Nullable
    private String queryDisplayName(Uri uri) {
        // Reads DISPLAY_NAME from the first row. It returns null when there is no cursor, the
        // column is missing or there are no rows, and the finally block always closes the cursor.
        Cursor cursor = requireContext().getContentResolver()
            .query(uri, null, null, null, null);
        if (cursor == null) return null;
        try {
            int idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
            if (idx >= 0 && cursor.moveToFirst()) return cursor.getString(idx);
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Converts dp to pixels and rounds. For example, at density 2.75, dp(6) is 16.5, which rounds
     * to 17.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
