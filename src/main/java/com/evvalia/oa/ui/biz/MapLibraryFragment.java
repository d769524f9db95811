/*
 * Shows a map library screen by reusing the work layout: the status line above the list summarises
 * the tile cache, and the module column lists cards for pruning tiles, the base map sources and
 * the point types. load() requests "sl.map.library" and hands the reply to bind(), which rebuilds
 * every card from scratch. Pruning, saving and deleting each go through a confirm or edit dialog,
 * post their own request, and call load() on success so the list is redrawn from fresh server
 * data. All listener results are moved to the main thread and dropped once the fragment is
 * detached.
 */
package com.evvalia.oa.ui.biz;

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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.evvalia.oa.R;
import com.evvalia.oa.net.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

/** 地图库：瓦片缓存清理、底图列表与标点类型管理。 */
public class MapLibraryFragment extends Fragment {

    /**
     * ApiClient callbacks are re-posted through this main-looper handler before views or toasts
     * are touched, so UI work runs on the main thread whichever thread the callback arrives on.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private TextView tip;
    /**
     * Card container that bind() clears and addCard() fills; unlike tip, it is used without a null
     * check.
     */
    private LinearLayout modules;

    public static MapLibraryFragment create() { return new MapLibraryFragment(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_work, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The shared work layout is reused, so its role switcher and metrics row are hidden to
        // leave only the title, status line and card column.
        view.findViewById(R.id.roleSwitcher).setVisibility(View.GONE);
        view.findViewById(R.id.metricsRow).setVisibility(View.GONE);

        TextView tt = view.findViewById(R.id.todosTitle);
        if (tt != null) {
            tt.setVisibility(View.VISIBLE);
            tt.setText("地图库");
        }
        View todos = view.findViewById(R.id.todosCol);
        if (todos instanceof LinearLayout) {
            LinearLayout col = (LinearLayout) todos;
            // Any existing rows are removed so the column holds only the status line, which bind()
            // later overwrites with the cache summary.
            col.removeAllViews();
            tip = new TextView(requireContext());
            tip.setText("加载中…");
            tip.setTextColor(0xFF999999);
            tip.setPadding(0, 0, 0, dp(8));
            col.addView(tip);
        }
        modules = view.findViewById(R.id.modulesCol);
        modules.removeAllViews();
        load();
    }

    /**
     * Fetches the whole screen model with an empty request body; it is also the refresh path after
     * every successful prune, save or delete.
     */
    private void load() {
        try {
            ApiClient.post("sl.map.library", new JSONObject(), new ApiClient.Listener() {
                @Override public void onOk(JSONObject data) {
                    // isAdded() guards against replies that arrive after the fragment was removed,
                    // when requireContext() would throw.
                    MAIN.post(() -> { if (!isAdded()) return; bind(data); });
                }
                @Override public void onErr(String msg, int code) {
                    // Errors replace the loading text in the status line as well as showing a
                    // toast, so a failed load does not stay stuck on the loading message.
                    MAIN.post(() -> { if (!isAdded()) return; if (tip != null) tip.setText(msg);
                        Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show(); });
                }
            });
        } catch (Exception e) {
            // Catches exceptions thrown synchronously by post itself; asynchronous failures arrive
            // through onErr instead.
            Toast.makeText(requireContext(), "加载失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void bind(JSONObject data) {
        // Clearing first keeps repeated loads from stacking duplicate cards.
        modules.removeAllViews();
        JSONObject tile = data.optJSONObject("tile");
        // With files=120, bytes_human "3 MB" and max_mb=200, this yields a line showing 120 files,
        // 3 MB and a 200 MB quota; a missing or empty tile object gives the no-data text.
        String summary = (tile != null && tile.length() > 0)
                ? "瓦片约 " + tile.optInt("files", 0) + " 个 · " + tile.optString("bytes_human", "-")
                  + "（配额 " + tile.optInt("max_mb", 0) + " MB）"
                : "瓦片缓存：暂无数据";
        if (tip != null) tip.setText(summary);

        // The prune card is always added first, ahead of the sources and the types.
        addCard("清理瓦片缓存", "按配额 LRU 删除最旧瓦片", v -> confirmPrune());

        JSONArray sources = data.optJSONArray("sources");
        if (sources != null) {
            for (int i = 0; i < sources.length(); i++) {
                JSONObject s = sources.optJSONObject(i);
                if (s == null) continue;
                // Title falls back from title to name to a fixed label; tapping a source only
                // shows a toast.
                addCard(s.optString("title", s.optString("name", "底图")), s.optString("sub", "内置"),
                        v -> Toast.makeText(requireContext(), "内置底图", Toast.LENGTH_SHORT).show());
            }
        }

        // Passing id 0 makes promptType treat the dialog as a new type, with an empty name and the
        // default red.
        addCard("＋ 新建标点类型", "名称与颜色", v -> promptType(0, "", "#e74c3c"));
        JSONArray types = data.optJSONArray("types");
        if (types != null) {
            for (int i = 0; i < types.length(); i++) {
                JSONObject t = types.optJSONObject(i);
                if (t == null) continue;
                // A type with no id defaults to 0, so editing it follows the create path, because
                // promptType checks id > 0.
                final int id = t.optInt("id", 0);
                final String name = t.optString("name", "类型");
                final String color = t.optString("color", "#e74c3c");
                // Subtitle falls back to the color string when sub is absent.
                addCard(name, t.optString("sub", color) + " · 点按编辑/删除",
                        v -> showTypeActions(id, name, color));
            }
        }
    }

    private void confirmPrune() {
        new AlertDialog.Builder(requireContext()).setTitle("清理瓦片缓存")
                .setMessage("按配额清理最旧瓦片？")
                .setPositiveButton("清理", (d, w) -> {
                    try {
                        ApiClient.post("sl.map.prune_tiles", new JSONObject(), new ApiClient.Listener() {
                            @Override public void onOk(JSONObject r) {
                                // After a successful prune, load() runs again so the summary shows
                                // the new cache size.
                                MAIN.post(() -> { if (!isAdded()) return; Toast.makeText(requireContext(), "已清理", Toast.LENGTH_SHORT).show(); load(); });
                            }
                            @Override public void onErr(String m, int c) {
                                MAIN.post(() -> { if (!isAdded()) return; Toast.makeText(requireContext(), m, Toast.LENGTH_SHORT).show(); });
                            }
                        });
                    } catch (Exception e) { Toast.makeText(requireContext(), "清理失败", Toast.LENGTH_SHORT).show(); }
                }).setNegativeButton("取消", null).show();
    }

    private void showTypeActions(int id, String name, String color) {
        new AlertDialog.Builder(requireContext()).setTitle(name)
                .setItems(new String[]{"编辑", "删除"}, (d, w) -> {
                    // w is the index of the tapped item: 0 opens the editor and 1 asks to delete.
                    if (w == 0) promptType(id, name, color);
                    else confirmDeleteType(id, name);
                }).setNegativeButton("取消", null).show();
    }

    private void promptType(int id, String name, String color) {
        LinearLayout box = new LinearLayout(requireContext());
        box.setOrientation(LinearLayout.VERTICAL);
        int p = dp(16);
        box.setPadding(p, dp(8), p, 0);
        final EditText etName = new EditText(requireContext());
        etName.setHint("类型名称");
        etName.setText(name);
        box.addView(etName);
        final EditText etColor = new EditText(requireContext());
        etColor.setHint("颜色 #RRGGBB");
        etColor.setText(color);
        box.addView(etColor);

        // The dialog title and the presence of id in the request both depend on id > 0.
        new AlertDialog.Builder(requireContext())
                .setTitle(id > 0 ? "编辑类型" : "新建类型").setView(box)
                .setPositiveButton("保存", (d, w) -> {
                    // Both fields are trimmed, so input made only of spaces counts as empty.
                    String n = etName.getText() == null ? "" : etName.getText().toString().trim();
                    String c = etColor.getText() == null ? "" : etColor.getText().toString().trim();
                    // An empty name only shows a toast and sends no request.
                    if (n.isEmpty()) { Toast.makeText(requireContext(), "请填写名称", Toast.LENGTH_SHORT).show(); return; }
                    try {
                        JSONObject body = new JSONObject();
                        // For new types, id is left out of the body rather than sent as 0.
                        if (id > 0) body.put("id", id);
                        body.put("name", n);
                        // An empty color falls back to the same default red used for new types;
                        // any other text is sent without validation.
                        body.put("color", c.isEmpty() ? "#e74c3c" : c);
                        ApiClient.post("sl.map.type_save", body, new ApiClient.Listener() {
                            @Override public void onOk(JSONObject data) {
                                MAIN.post(() -> { if (!isAdded()) return; Toast.makeText(requireContext(), "已保存", Toast.LENGTH_SHORT).show(); load(); });
                            }
                            @Override public void onErr(String msg, int c2) {
                                MAIN.post(() -> { if (!isAdded()) return; Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
                            }
                        });
                    } catch (Exception e) { Toast.makeText(requireContext(), "保存失败", Toast.LENGTH_SHORT).show(); }
                }).setNegativeButton("取消", null).show();
    }

    private void confirmDeleteType(int id, String name) {
        new AlertDialog.Builder(requireContext()).setTitle("删除类型")
                .setMessage("确认删除「" + name + "」？")
                .setPositiveButton("删除", (d, w) -> {
                    try {
                        JSONObject body = new JSONObject();
                        body.put("id", id);
                        // Only the id is sent; name is used just in the confirmation message.
                        ApiClient.post("sl.map.type_delete", body, new ApiClient.Listener() {
                            @Override public void onOk(JSONObject data) {
                                MAIN.post(() -> { if (!isAdded()) return; Toast.makeText(requireContext(), "已删除", Toast.LENGTH_SHORT).show(); load(); });
                            }
                            @Override public void onErr(String msg, int c) {
                                MAIN.post(() -> { if (!isAdded()) return; Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
                            }
                        });
                    } catch (Exception e) { Toast.makeText(requireContext(), "删除失败", Toast.LENGTH_SHORT).show(); }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Inflates a menu card into modules with full width and an 8dp bottom gap, then attaches the
     * click handler.
     */
    private void addCard(String title, String sub, View.OnClickListener listener) {
        View card = LayoutInflater.from(requireContext()).inflate(R.layout.item_menu_card, modules, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(8));
        card.setLayoutParams(lp);
        ((TextView) card.findViewById(R.id.moduleTitle)).setText(title);
        ((TextView) card.findViewById(R.id.moduleSub)).setText(sub);
        card.setOnClickListener(listener);
        modules.addView(card);
    }

    /**
     * Converts dp to pixels with rounding, for example dp(8) at density 1.5 gives 12 and at
     * density 2.0 gives 16.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
