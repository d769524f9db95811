/*
 * Shows a server-backed list whose source is chosen by a row of chips, plus a keyword query mode
 * and a per-list upload form. The field `action` drives everything: chips and runCmsQuery set it,
 * highlight recolours chips from it, load requests it, the upload chip picks one of four forms
 * from it, and row clicks check it to offer deletion. Each upload form launches the shared
 * filePicker, whose callback stores the choice in pendingUri and pendingName; submitFile then
 * encodes that file as Base64, posts it with the form's fields and reloads the list. ApiClient
 * replies are handed to the main looper before they touch items, the hint text or the adapter, and
 * preloadPickers fills the customer and project lists the pick dialogs offer.
 */
package com.evvalia.oa.ui.biz;

import android.app.AlertDialog;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.oa.R;
import com.evvalia.oa.net.ApiClient;
import com.evvalia.oa.util.MediaEncode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CmsFragment extends Fragment {

    /**
     * Shared by every ApiClient callback in this class so that list, hint and adapter changes run
     * on the main looper; being static, one handler serves all instances.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Starts on the contracts list, which is therefore the chip highlighted and the list loaded
     * first in onViewCreated. It is read again at click time by row dialogs, so a delete button
     * depends on the list current when the row is tapped.
     */
    private String action = "sl.contracts.list";
    /**
     * Backing list the Adapter reads directly; load and runCmsQuery clear and refill it in place
     * rather than reassigning it, so the adapter always holds the same reference.
     */
    private final List<JSONObject> items = new ArrayList<>();
    private Adapter adapter;
    private LinearLayout filterRow;
    private TextView listHint;
    private ActivityResultLauncher<String> filePicker;
    /**
     * File chosen for the form currently open; showUploadDialog resets it when a form opens and
     * submitFile clears it once taken, so each submit needs its own pick.
     */
    private Uri pendingUri;
    /**
     * Display name of pendingUri, or the fallback name when the provider gives none.
     */
    private String pendingName;
    /**
     * Set by whichever form last launched the picker, and run after a non-null result to show the
     * chosen name in that form's file row; it is not cleared afterwards.
     */
    private Runnable pendingUpload;

    /**
     * Filled by preloadPickers; the contract form's customer dialog offers these entries.
     */
    private final List<JSONObject> customers = new ArrayList<>();
    /**
     * Filled by preloadPickers; the photo form's project dialog offers these entries.
     */
    private final List<JSONObject> projects = new ArrayList<>();
    /**
     * Type strings refreshed only when a contracts-list reply arrives, so the contract form offers
     * the types from the last such reply.
     */
    private final List<String> typeOptions = new ArrayList<>();

    public static CmsFragment create() {
        return new CmsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate because result launchers must be registered before the fragment
        // is started; every upload form shares this one launcher.
        filePicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            // A cancelled pick returns null and leaves any earlier choice and the label unchanged.
            if (uri == null) return;
            pendingUri = uri;
            pendingName = queryDisplayName(uri);
            // A missing or empty display name becomes a generic .bin name, so submitFile always
            // has a filename and treats the file as non-image.
            if (pendingName == null || pendingName.isEmpty()) pendingName = "file.bin";
            if (pendingUpload != null) pendingUpload.run();
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_api_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.searchInput).setVisibility(View.VISIBLE);
        EditText search = view.findViewById(R.id.searchInput);
        search.setHint("\u7efc\u5408\u67e5\u8be2\uff08\u9879\u76ee/\u5ba2\u6237/\u4f63\u91d1\u2026\uff09");
        // Returns true for every editor action, so the key is always consumed; a blank or
        // whitespace-only query sends nothing.
        search.setOnEditorActionListener((v, actionId, event) -> {
            String q = search.getText() == null ? "" : search.getText().toString().trim();
            if (!q.isEmpty()) runCmsQuery(q);
            return true;
        });

        view.findViewById(R.id.filterScroll).setVisibility(View.VISIBLE);
        filterRow = view.findViewById(R.id.filterRow);
        listHint = view.findViewById(R.id.listHint);
        RecyclerView rv = view.findViewById(R.id.recycler);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new Adapter();
        rv.setAdapter(adapter);

        // Each chip's tag holds the action code its click sets; the order here is the on-screen
        // order, with the upload chip added last.
        addChip("\u9879\u76ee\u8d44\u6599", "sl.contracts.list");
        addChip("\u9879\u76ee\u7167\u7247", "sl.photos.list");
        addChip("\u516c\u53f8\u6587\u4ef6", "sl.company_files.list");
        addChip("\u8054\u901a\u4f63\u91d1", "sl.unicom.list");
        addChip("\u67e5\u8be2", "sl.cms.query");
        addUploadChip();
        // Colours the chips from the initial action before the first load, so the starting list's
        // chip shows as selected.
        highlight();
        load();
        preloadPickers();
    }

    /**
     * Switches to query mode first, so the query chip lights up and the upload chip refuses to
     * open a form while results are shown.
     */
    private void runCmsQuery(String q) {
        action = "sl.cms.query";
        highlight();
        listHint.setText("\u67e5\u8be2\u4e2d\u2026");
        // JSONObject.put can throw the checked JSONException, hence the try; a failure before the
        // request is sent only sets the failure hint.
        try {
            JSONObject payload = new JSONObject();
            payload.put("q", q);
            ApiClient.post("sl.cms.query", payload, new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject data) {
                    MAIN.post(() -> {
                        items.clear();
                        // A reply without an items array, or entries that are not objects, leaves
                        // those rows out, so such a reply shows the empty-result hint.
                        JSONArray arr = data.optJSONArray("items");
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject o = arr.optJSONObject(i);
                                if (o != null) items.add(o);
                            }
                        }
                        // The hint picks the no-match text for zero rows, otherwise the count,
                        // e.g. 3 rows gives the found text with 3 in it.
                        listHint.setText(items.isEmpty() ? "\u65e0\u5339\u914d\u7ed3\u679c" : "\u627e\u5230 " + items.size() + " \u6761");
                        adapter.notifyDataSetChanged();
                    });
                }

                @Override
                public void onErr(String message, int code) {
                    MAIN.post(() -> {
                        if (!isAdded()) return;
                        listHint.setText(message);
                        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                    });
                }
            });
        } catch (Exception e) {
            listHint.setText("\u67e5\u8be2\u5931\u8d25");
        }
    }

    /**
     * Builds one selectable chip; clicking it reads the action code back from the tag, so the tag
     * must be the exact action string.
     */
    private void addChip(String label, String actionCode) {
        TextView tv = new TextView(requireContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 8, 0);
        tv.setLayoutParams(lp);
        tv.setText(label);
        tv.setTag(actionCode);
        tv.setPadding(dp(12), dp(6), dp(12), dp(6));
        tv.setTextSize(12f);
        tv.setOnClickListener(v -> {
            action = String.valueOf(v.getTag());
            highlight();
            // The query chip sends no request; it clears the rows and shows a prompt until a
            // keyword is submitted in the search box.
            if ("sl.cms.query".equals(action)) {
                listHint.setText("\u5728\u4e0a\u65b9\u8f93\u5165\u5173\u952e\u8bcd\u67e5\u8be2");
                items.clear();
                adapter.notifyDataSetChanged();
            } else {
                load();
            }
        });
        filterRow.addView(tv);
    }

    /**
     * Unlike addChip, this chip keeps the selected style permanently; its tag "upload" is what
     * highlight uses to skip it.
     */
    private void addUploadChip() {
        TextView tv = new TextView(requireContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 8, 0);
        tv.setLayoutParams(lp);
        tv.setText("\u4e0a\u4f20");
        tv.setTag("upload");
        tv.setPadding(dp(12), dp(6), dp(12), dp(6));
        tv.setTextSize(12f);
        tv.setBackgroundResource(R.drawable.bg_chip_on);
        tv.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_card));
        tv.setOnClickListener(v -> showUploadDialog());
        filterRow.addView(tv);
    }

    /**
     * Casts every child of filterRow to TextView, so only TextViews may be added to that row; each
     * chip is shown selected exactly when its tag equals action.
     */
    private void highlight() {
        for (int i = 0; i < filterRow.getChildCount(); i++) {
            TextView tv = (TextView) filterRow.getChildAt(i);
            if ("upload".equals(String.valueOf(tv.getTag()))) continue;
            boolean on = action.equals(String.valueOf(tv.getTag()));
            tv.setBackgroundResource(on ? R.drawable.bg_chip_on : R.drawable.bg_chip);
            tv.setTextColor(ContextCompat.getColor(requireContext(), on ? R.color.oa_card : R.color.oa_text));
        }
    }

    /**
     * Two independent requests; each success replaces its list wholesale on the main looper, and
     * errors are ignored so the lists keep their earlier contents. pickFromList calls this again
     * when a list is still empty.
     */
    private void preloadPickers() {
        try {
            ApiClient.post("sl.customers.list", new JSONObject(), new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject data) {
                    MAIN.post(() -> {
                        customers.clear();
                        JSONArray a = data.optJSONArray("items");
                        if (a != null) {
                            for (int i = 0; i < a.length(); i++) {
                                JSONObject o = a.optJSONObject(i);
                                if (o != null) customers.add(o);
                            }
                        }
                    });
                }

                @Override
                public void onErr(String message, int code) {
                }
            });
            ApiClient.post("sl.projects.list", new JSONObject(), new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject data) {
                    MAIN.post(() -> {
                        projects.clear();
                        JSONArray a = data.optJSONArray("items");
                        if (a != null) {
                            for (int i = 0; i < a.length(); i++) {
                                JSONObject o = a.optJSONObject(i);
                                if (o != null) projects.add(o);
                            }
                        }
                    });
                }

                @Override
                public void onErr(String message, int code) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Dispatches on the current list; the final else covers the company-files chip, the only chip
     * action left once query, contracts, photos and the commission list are handled.
     */
    private void showUploadDialog() {
        if ("sl.cms.query".equals(action)) {
            Toast.makeText(requireContext(), "\u8bf7\u5207\u6362\u5230\u9879\u76ee\u8d44\u6599/\u7167\u7247\u7b49\u518d\u4e0a\u4f20", Toast.LENGTH_SHORT).show();
            return;
        }
        // Each form starts with no file chosen; a file picked in a cancelled form is not sent.
        pendingUri = null;
        if ("sl.contracts.list".equals(action)) {
            showContractUpload();
        } else if ("sl.photos.list".equals(action)) {
            showPhotoUpload();
        } else if ("sl.unicom.list".equals(action)) {
            showUnicomUpload();
        } else {
            showCompanyFileUpload();
        }
    }

    /**
     * In all four forms the positive button's handler returns after a Toast on missing input, but
     * the dialog closes anyway, so the user reopens the form and fills it again.
     */
    private void showUnicomUpload() {
        LinearLayout box = formBox();
        EditText period = field(box, "\u6708\u4efd YYYY-MM");
        // Prefills the current month as a four-digit year, a dash and a two-digit month; only
        // emptiness is checked on submit, not the format.
        String cur = new SimpleDateFormat("yyyy-MM", Locale.CHINA).format(new Date());
        period.setText(cur);
        EditText remark = field(box, "\u5907\u6ce8\uff08\u9009\u586b\uff09");
        TextView pick = tipRow(box, "\u672a\u9009\u62e9\u6587\u4ef6");
        // Points pendingUpload at this form's file row before launching, so the picker result
        // updates the label of the form that asked for it.
        pick.setOnClickListener(v -> {
            pendingUpload = () -> pick.setText("\u5df2\u9009\uff1a" + pendingName);
            filePicker.launch("*/*");
        });
        new AlertDialog.Builder(requireContext())
                .setTitle("\u4e0a\u4f20\u8054\u901a\u4f63\u91d1\u660e\u7ec6")
                .setView(box)
                .setPositiveButton("\u63d0\u4ea4", (d, w) -> {
                    String pm = period.getText() == null ? "" : period.getText().toString().trim();
                    if (pm.isEmpty()) {
                        Toast.makeText(requireContext(), "\u8bf7\u586b\u5199\u6708\u4efd", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (pendingUri == null) {
                        Toast.makeText(requireContext(), "\u8bf7\u9009\u62e9\u6587\u4ef6", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String remarkVal = remark.getText() == null ? "" : remark.getText().toString().trim();
                    // The remark is always sent, empty when left blank; the form's fields and the
                    // file go together in one request.
                    submitFile("sl.unicom.save", body -> {
                        body.put("period", pm);
                        body.put("remark", remarkVal);
                    });
                })
                .setNegativeButton("\u53d6\u6d88", null)
                .show();
    }

    /**
     * A contract needs a type, a customer with a positive id and a file; the date is optional and
     * is sent only when something was typed.
     */
    private void showContractUpload() {
        LinearLayout box = formBox();
        EditText name = field(box, "\u7c7b\u578b");
        TextView typeSelect = pickRow(box, "\u9009\u62e9\u5df2\u6709\u7c7b\u578b");
        // The type can be typed freely or chosen from typeOptions; choosing just fills the text
        // field, so the typed value is what is sent.
        typeSelect.setOnClickListener(v -> {
            if (typeOptions.isEmpty()) {
                Toast.makeText(requireContext(), "\u6682\u65e0\u5df2\u4fdd\u5b58\u7c7b\u578b", Toast.LENGTH_SHORT).show();
                return;
            }
            String[] arr = typeOptions.toArray(new String[0]);
            new AlertDialog.Builder(requireContext())
                    .setTitle("\u9009\u62e9\u7c7b\u578b")
                    .setItems(arr, (d, i) -> name.setText(arr[i]))
                    .setNegativeButton("\u53d6\u6d88", null)
                    .show();
        });
        TextView who = pickRow(box, "\u9009\u62e9\u5ba2\u6237");
        EditText signDate = field(box, "\u65e5\u671f YYYY-MM-DD");
        TextView pick = tipRow(box, "\u672a\u9009\u62e9\u6587\u4ef6");
        // A one-element array lets the picker lambda record the chosen customer id; 0 means none
        // chosen, which the submit check rejects.
        int[] cid = {0};
        who.setOnClickListener(v -> pickFromList("\u9009\u62e9\u5ba2\u6237", customers, o -> {
            cid[0] = o.optInt("id", 0);
            // The row shows the entry's title, else its name, else a fixed default label.
            who.setText(o.optString("title", o.optString("name", "\u5ba2\u6237")));
        }));
        pick.setOnClickListener(v -> {
            pendingUpload = () -> pick.setText("\u5df2\u9009\uff1a" + pendingName);
            filePicker.launch("*/*");
        });
        new AlertDialog.Builder(requireContext())
                .setTitle("\u4e0a\u4f20\u9879\u76ee\u8d44\u6599")
                .setView(box)
                .setPositiveButton("\u63d0\u4ea4", (d, w) -> {
                    String n = name.getText() == null ? "" : name.getText().toString().trim();
                    if (n.isEmpty()) {
                        Toast.makeText(requireContext(), "\u8bf7\u586b\u5199\u7c7b\u578b", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (cid[0] <= 0) {
                        Toast.makeText(requireContext(), "\u8bf7\u9009\u62e9\u5ba2\u6237", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (pendingUri == null) {
                        Toast.makeText(requireContext(), "\u8bf7\u9009\u62e9\u6587\u4ef6", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String sd = signDate.getText() == null ? "" : signDate.getText().toString().trim();
                    submitFile("sl.contracts.save", body -> {
                        body.put("name", n);
                        body.put("customer_id", cid[0]);
                        if (!sd.isEmpty()) body.put("sign_date", sd);
                    });
                })
                .setNegativeButton("\u53d6\u6d88", null)
                .show();
    }

    /**
     * A photo needs a project with a positive id and a picked file; the remark may be empty.
     */
    private void showPhotoUpload() {
        LinearLayout box = formBox();
        TextView who = pickRow(box, "\u9009\u62e9\u9879\u76ee");
        EditText remark = field(box, "\u5907\u6ce8\uff08\u9009\u586b\uff09");
        TextView pick = tipRow(box, "\u672a\u9009\u62e9\u6587\u4ef6");
        int[] pid = {0};
        who.setOnClickListener(v -> pickFromList("\u9009\u62e9\u9879\u76ee", projects, o -> {
            pid[0] = o.optInt("id", 0);
            who.setText(o.optString("title", o.optString("name", "\u9879\u76ee")));
        }));
        pick.setOnClickListener(v -> {
            pendingUpload = () -> pick.setText("\u5df2\u9009\uff1a" + pendingName);
            // Restricts the picker to image types, whereas the other forms accept any type.
            filePicker.launch("image/*");
        });
        new AlertDialog.Builder(requireContext())
                .setTitle("\u4e0a\u4f20\u9879\u76ee\u7167\u7247")
                .setView(box)
                .setPositiveButton("\u63d0\u4ea4", (d, w) -> {
                    if (pid[0] <= 0) {
                        Toast.makeText(requireContext(), "\u8bf7\u9009\u62e9\u9879\u76ee", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (pendingUri == null) {
                        Toast.makeText(requireContext(), "\u8bf7\u9009\u62e9\u7167\u7247", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String r = remark.getText() == null ? "" : remark.getText().toString().trim();
                    submitFile("sl.photos.save", body -> {
                        body.put("project_id", pid[0]);
                        body.put("remark", r);
                    });
                })
                .setNegativeButton("\u53d6\u6d88", null)
                .show();
    }

    /**
     * The company-file form requires a name and a file; the remark is optional and sent even when
     * empty.
     */
    private void showCompanyFileUpload() {
        LinearLayout box = formBox();
        EditText name = field(box, "\u6587\u4ef6\u540d\u79f0");
        EditText remark = field(box, "\u5907\u6ce8\uff08\u9009\u586b\uff09");
        TextView pick = tipRow(box, "\u672a\u9009\u62e9\u6587\u4ef6");
        pick.setOnClickListener(v -> {
            pendingUpload = () -> pick.setText("\u5df2\u9009\uff1a" + pendingName);
            filePicker.launch("*/*");
        });
        new AlertDialog.Builder(requireContext())
                .setTitle("\u4e0a\u4f20\u516c\u53f8\u6587\u4ef6")
                .setView(box)
                .setPositiveButton("\u63d0\u4ea4", (d, w) -> {
                    String n = name.getText() == null ? "" : name.getText().toString().trim();
                    if (n.isEmpty()) {
                        Toast.makeText(requireContext(), "\u8bf7\u586b\u5199\u540d\u79f0", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (pendingUri == null) {
                        Toast.makeText(requireContext(), "\u8bf7\u9009\u62e9\u6587\u4ef6", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String r = remark.getText() == null ? "" : remark.getText().toString().trim();
                    submitFile("sl.company_files.save", body -> {
                        body.put("name", n);
                        body.put("remark", r);
                    });
                })
                .setNegativeButton("\u53d6\u6d88", null)
                .show();
    }

    /**
     * Takes the pending file and clears pendingUri at once, so even a read failure below means the
     * file must be picked again.
     */
    private void submitFile(String uploadAction, BodyFill fill) {
        Uri uploadUri = pendingUri;
        String uploadName = pendingName != null ? pendingName : "file.bin";
        pendingUri = null;
        // Lower-casing with Locale.US keeps the extension match independent of the device
        // language, so both .PNG and .png count as images.
        String lower = uploadName.toLowerCase(Locale.US);
        String b64;
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") || lower.endsWith(".webp") || lower.endsWith(".gif")) {
            // Image-named files are first re-encoded through MediaEncode.jpegBase64; when that
            // returns null, the raw file bytes are sent instead.
            String jpeg = MediaEncode.jpegBase64(requireContext(), uploadUri, 1600, 82);
            b64 = jpeg != null ? jpeg : MediaEncode.fileBase64(requireContext(), uploadUri);
            if (jpeg != null && !lower.endsWith(".jpg") && !lower.endsWith(".jpeg")) {
                // Only re-encoded bytes take the .jpg name; raw bytes keep their own. The last
                // extension alone is swapped, e.g. "scan.PNG" becomes "scan.jpg" and
                // "a.b.webp" becomes "a.b.jpg". Names already ending in .jpg or .jpeg keep their
                // original spelling.
                uploadName = uploadName.replaceAll("\\.[^.]+$", "") + ".jpg";
            }
        } else {
            b64 = MediaEncode.fileBase64(requireContext(), uploadUri);
        }
        // Covers both the image path and the plain path: no readable bytes means nothing is sent
        // and the form's inputs are discarded.
        if (b64 == null) {
            Toast.makeText(requireContext(), "\u6587\u4ef6\u8bfb\u53d6\u5931\u8d25", Toast.LENGTH_SHORT).show();
            return;
        }
        listHint.setText("\u4e0a\u4f20\u4e2d\u2026");
        try {
            // Common fields go in first, then the form's own fields; fill runs inside the try, so
            // an exception it throws lands in the catch below.
            JSONObject body = new JSONObject();
            body.put("file_base64", b64);
            body.put("filename", uploadName);
            fill.fill(body);
            ApiClient.post(uploadAction, body, new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject data) {
                    MAIN.post(() -> {
                        if (!isAdded()) return;
                        Toast.makeText(requireContext(), "\u4e0a\u4f20\u6210\u529f", Toast.LENGTH_SHORT).show();
                        // A successful upload reloads whatever list is current, which is the list
                        // the upload was made for unless the user has switched chips.
                        load();
                    });
                }

                @Override
                public void onErr(String message, int code) {
                    MAIN.post(() -> {
                        if (!isAdded()) return;
                        listHint.setText(message);
                        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                    });
                }
            });
        } catch (Exception e) {
            listHint.setText("\u4e0a\u4f20\u5931\u8d25");
        }
    }

    /**
     * An empty list shows a retry toast and triggers a refetch instead of opening an empty dialog.
     * Each label falls back from title to name to "#" plus the id, and the chosen index maps
     * straight back into the same list.
     */
    private void pickFromList(String title, List<JSONObject> list, PickCb cb) {
        if (list.isEmpty()) {
            Toast.makeText(requireContext(), "\u5217\u8868\u4e3a\u7a7a\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
            preloadPickers();
            return;
        }
        String[] names = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            JSONObject o = list.get(i);
            names[i] = o.optString("title", o.optString("name", "#" + o.optInt("id")));
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setItems(names, (d, i) -> cb.onPick(list.get(i)))
                .setNegativeButton("\u53d6\u6d88", null)
                .show();
    }

    /**
     * Vertical container for the upload forms; the field and row helpers below append to it in
     * call order.
     */
    private LinearLayout formBox() {
        LinearLayout box = new LinearLayout(requireContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(8), dp(20), dp(4));
        return box;
    }

    /**
     * Appends a text input with the given hint and returns it so the submit handler can read its
     * text.
     */
    private EditText field(LinearLayout box, String hint) {
        EditText e = new EditText(requireContext());
        e.setHint(hint);
        e.setTextSize(15f);
        e.setPadding(dp(8), dp(10), dp(8), dp(10));
        box.addView(e);
        return e;
    }

    /**
     * Appends a full-width, tappable row styled like an unselected chip; callers attach their own
     * click handlers.
     */
    private TextView pickRow(LinearLayout box, String label) {
        TextView t = new TextView(requireContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
        lp.topMargin = dp(6);
        t.setLayoutParams(lp);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setPadding(dp(12), 0, dp(12), 0);
        t.setText(label);
        t.setBackgroundResource(R.drawable.bg_chip);
        t.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_text));
        box.addView(t);
        return t;
    }

    /**
     * Same view as pickRow; the name only marks the rows that show the chosen file.
     */
    private TextView tipRow(LinearLayout box, String label) {
        return pickRow(box, label);
    }

    /**
     * Reads the provider's display-name column from the first cursor row; an empty cursor, a
     * missing column or any exception yields null, and try-with-resources closes the cursor.
     */
    private String queryDisplayName(Uri uri) {
        try {
            try (Cursor c = requireContext().getContentResolver().query(uri, null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    if (idx >= 0) return c.getString(idx);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Shared reload used by onViewCreated, chip clicks, successful uploads and deletions.
     */
    private void load() {
        listHint.setText("\u52a0\u8f7d\u4e2d\u2026");
        try {
            // The request is for whatever list chip is current. A response replaces items
            // wholesale, on the main looper, before notifyDataSetChanged, because the adapter
            // reads items directly; one for a list that is no longer current is dropped.
            String requested = action;
            ApiClient.post(action, new JSONObject(), new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject data) {
                    MAIN.post(() -> {
                        if (!requested.equals(action)) return;
                        items.clear();
                        JSONArray arr = data.optJSONArray("items");
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject o = arr.optJSONObject(i);
                                if (o != null) items.add(o);
                            }
                        }
                        // Only contracts replies carry the type list; blank or whitespace-only
                        // entries are dropped after trimming.
                        if ("sl.contracts.list".equals(action)) {
                            typeOptions.clear();
                            JSONArray ta = data.optJSONArray("type_options");
                            if (ta != null) {
                                for (int i = 0; i < ta.length(); i++) {
                                    String t = ta.optString(i, "").trim();
                                    if (!t.isEmpty()) typeOptions.add(t);
                                }
                            }
                        }
                        // Zero rows shows the no-content text, otherwise the total, e.g. 12 rows
                        // gives the total text with 12 in it.
                        listHint.setText(items.isEmpty() ? "\u6682\u65e0\u5185\u5bb9" : "\u5171 " + items.size() + " \u6761");
                        adapter.notifyDataSetChanged();
                    });
                }

                @Override
                public void onErr(String message, int code) {
                    MAIN.post(() -> {
                        if (!isAdded()) return;
                        listHint.setText(message);
                        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                    });
                }
            });
        } catch (Exception e) {
            // Reached only if building the request throws; the hint then shows the load-failure
            // text.
            listHint.setText("\u52a0\u8f7d\u5931\u8d25");
        }
    }

    /**
     * A second confirmation before deleting a commission record by id; success reloads the current
     * list, failure only shows the server message.
     */
    private void confirmDeleteUnicom(int id) {
        new AlertDialog.Builder(requireContext())
                .setTitle("\u5220\u9664\u4f63\u91d1\u660e\u7ec6")
                .setMessage("\u786e\u8ba4\u5220\u9664\u8be5\u6708\u4f63\u91d1\u8bb0\u5f55\uff1f")
                .setPositiveButton("\u5220\u9664", (d, w) -> {
                    try {
                        JSONObject body = new JSONObject();
                        body.put("id", id);
                        ApiClient.post("sl.unicom.delete", body, new ApiClient.Listener() {
                            @Override
                            public void onOk(JSONObject data) {
                                MAIN.post(() -> {
                                    if (!isAdded()) return;
                                    Toast.makeText(requireContext(), "\u5df2\u5220\u9664", Toast.LENGTH_SHORT).show();
                                    load();
                                });
                            }

                            @Override
                            public void onErr(String message, int code) {
                                MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show(); });
                            }
                        });
                    } catch (Exception e) {
                        Toast.makeText(requireContext(), "\u5220\u9664\u5931\u8d25", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("\u53d6\u6d88", null)
                .show();
    }

    /**
     * Converts density-independent pixels to pixels with rounding, e.g. density 2.75 turns dp(12)
     * into 33.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Lets each form add its own fields to the upload body; it may throw, so JSON puts need no
     * local try.
     */
    private interface BodyFill {
        void fill(JSONObject body) throws Exception;
    }

    /**
     * Receives the object chosen in pickFromList's dialog.
     */
    private interface PickCb {
        void onPick(JSONObject o);
    }

    /**
     * Binds rows straight from the fragment's items list, so every change to items must be
     * followed by a notify call on the main looper.
     */
    private class Adapter extends RecyclerView.Adapter<VH> {
        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_row, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            JSONObject o = items.get(position);
            // Missing keys fall back to a default title and an empty subtitle.
            h.title.setText(o.optString("title", "\u5185\u5bb9"));
            h.sub.setText(o.optString("sub", ""));
            String tag = Labels.genericTag(o);
            // An empty tag hides the tag view with GONE so it takes no space; recycled rows have
            // visibility set again on each bind.
            if (tag.isEmpty()) {
                h.tag.setVisibility(View.GONE);
            } else {
                h.tag.setVisibility(View.VISIBLE);
                h.tag.setText(tag);
            }
            h.itemView.setOnClickListener(v -> {
                // Without detail_text, the dialog shows the title and subtitle on two lines.
                String detail = o.optString("detail_text", "");
                if (detail.isEmpty()) {
                    detail = o.optString("title") + "\n" + o.optString("sub");
                }
                String url = o.optString("url", "");
                AlertDialog.Builder b = new AlertDialog.Builder(requireContext())
                        .setTitle(o.optString("title", "\u8be6\u60c5"))
                        .setMessage(detail)
                        .setPositiveButton("\u5173\u95ed", null);
                // optString returns the text "null" for a JSON null, so that value is treated like
                // a missing url.
                if (url != null && !url.isEmpty() && !"null".equals(url)) {
                    // Relative attachment paths are resolved against the server base address
                    String fileUrl = url.startsWith("http") ? url : "https://files.example/" + url.replaceFirst("^/", "");
                    b.setNeutralButton("\u6253\u5f00\u9644\u4ef6", (d, w) -> {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(fileUrl));
                            requireContext().startActivity(i);
                        } catch (Exception e) {
                            Toast.makeText(requireContext(), "\u65e0\u6cd5\u6253\u5f00\u9644\u4ef6", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // The delete button appears only while the commission list is current and the row
                // has a positive id; action is read at tap time, not when the row was bound.
                if ("sl.unicom.list".equals(action) && o.optInt("id", 0) > 0) {
                    int uid = o.optInt("id", 0);
                    b.setNegativeButton("\u5220\u9664", (d, w) -> confirmDeleteUnicom(uid));
                }
                b.show();
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Holds the three row views looked up once per inflated row, so binding needs no lookups.
     */
    static class VH extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView sub;
        final TextView tag;

        VH(@NonNull View v) {
            super(v);
            title = v.findViewById(R.id.rowTitle);
            sub = v.findViewById(R.id.rowSub);
            tag = v.findViewById(R.id.rowTag);
        }
    }
}
