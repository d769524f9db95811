package com.evvalia.oa.ui.biz;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evvalia.oa.ModuleActivity;
import com.evvalia.oa.PreviewState;
import com.evvalia.oa.R;
import com.evvalia.oa.net.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

/** 管理入口：gongdan 本地维护入口；速联走 sl.manage.hub。 */
public class ManageHubFragment extends Fragment {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private LinearLayout modules;

    public static ManageHubFragment create() {
        return new ManageHubFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_work, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.roleSwitcher).setVisibility(View.GONE);
        view.findViewById(R.id.metricsRow).setVisibility(View.GONE);
        View todosTitle = view.findViewById(R.id.todosTitle);
        if (todosTitle != null) {
            todosTitle.setVisibility(View.GONE);
        }
        View todosCol = view.findViewById(R.id.todosCol);
        if (todosCol != null) {
            todosCol.setVisibility(View.GONE);
        }
        modules = view.findViewById(R.id.modulesCol);
        // Clears anything the layout holds so only cards added here appear.
        modules.removeAllViews();

        if (PreviewState.system == PreviewState.System.EVVALIA) {
            loadEvvaliaHub();
        } else {
            bindGongdanHub();
        }
    }

    private void bindGongdanHub() {
        addCard("行程轨迹", "", v -> ModuleActivity.open(requireContext(), "tracks", "行程轨迹"));
        addCard("工单权限", "", v -> ModuleActivity.open(requireContext(), "manage_permissions", "工单权限"));
        addCard("系统日志", "", v -> ModuleActivity.open(requireContext(), "manage_logs", "系统日志"));
    }

    private void loadEvvaliaHub() {
        TextView hint = new TextView(requireContext());
        hint.setText("加载管理入口…");
        hint.setTextColor(0xFF999999);
        hint.setPadding(0, 0, 0, dp(8));
        // The hint stays in the column until the reply clears it. On an empty or failed reply, the
        // same view is added back with new text.
        modules.addView(hint);
        try {
            ApiClient.post("sl.manage.hub", new JSONObject(), new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject result) {
                    MAIN.post(() -> {
                        // The reply can arrive after the fragment is detached, when
                        // requireContext() in the card clicks and the toast would throw.
                        if (!isAdded()) {
                            return;
                        }
                        modules.removeAllViews();
                        JSONArray entries = result.optJSONArray("entries");
                        // A missing or empty entries array shows the empty message instead of
                        // cards.
                        if (entries == null || entries.length() == 0) {
                            hint.setText("暂无可用管理入口");
                            modules.addView(hint);
                            return;
                        }
                        for (int i = 0; i < entries.length(); i++) {
                            JSONObject e = entries.optJSONObject(i);
                            if (e == null) {
                                continue;
                            }
                            // An entry without a title uses its key as the title, and the key is
                            // the module to open. For example, key tracks with no title opens
                            // tracks titled tracks.
                            String key = e.optString("key", "");
                            String title = e.optString("title", key);
                            String sub = e.optString("sub", "");
                            // key and title are fresh locals in each pass, so each card opens its
                            // own entry.
                            addCard(title, sub, v -> ModuleActivity.open(requireContext(), key, title));
                        }
                    });
                }

                @Override
                public void onErr(String msg, int code) {
                    MAIN.post(() -> {
                        if (!isAdded()) {
                            return;
                        }
                        modules.removeAllViews();
                        hint.setText(msg);
                        modules.addView(hint);
                        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
                    });
                }
            });
        } catch (Exception e) {
            hint.setText("加载失败");
        }
    }

    /**
     * Inflates a menu card without attaching it, gives it full width and an 8dp bottom gap, and
     * hides the subtitle when it is null or empty.
     */
    private void addCard(String title, String sub, View.OnClickListener click) {
        View card = LayoutInflater.from(requireContext()).inflate(R.layout.item_menu_card, modules, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(8));
        card.setLayoutParams(lp);
        ((TextView) card.findViewById(R.id.moduleTitle)).setText(title);
        TextView subTv = card.findViewById(R.id.moduleSub);
        if (sub == null || sub.isEmpty()) {
            subTv.setVisibility(View.GONE);
        } else {
            subTv.setVisibility(View.VISIBLE);
            subTv.setText(sub);
        }
        card.setOnClickListener(click);
        modules.addView(card);
    }

    /**
     * Converts dp to pixels, rounding. For example, 8 at density 1.5 gives 12.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
