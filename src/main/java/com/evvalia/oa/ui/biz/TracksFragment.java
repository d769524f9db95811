/*
 * Lists people whose tracks can be viewed, fetched from "tracks.users". Tapping a person records
 * their id and name and opens the in-app map through ModuleActivity.openTracksMap for the chosen
 * day. One RecyclerView adapter shows either that people list or a list of one day's points from
 * "tracks.day", chosen by the showingPoints flag that both getItemCount and onBindViewHolder read.
 * Tapping a point hands its coordinates to PhoneNav.navigate. The yyyy-MM-dd day string is shared
 * by the date picker, the day request and the map launch.
 */
package com.evvalia.oa.ui.biz;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.oa.ModuleActivity;
import com.evvalia.oa.R;
import com.evvalia.oa.net.ApiClient;
import com.evvalia.oa.util.PhoneNav;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** 轨迹：选员工与日期，打开应用内地图回放。 */
public class TracksFragment extends Fragment {
    /**
     * Replies are posted through the main looper so list and text updates happen on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Only one of users and points is displayed at a time; showingPoints picks which one the
     * adapter reads.
     */
    private final List<JSONObject> users = new ArrayList<>();
    private final List<JSONObject> points = new ArrayList<>();
    private Adapter adapter;
    private TextView listHint;
    private TextView dayPick;
    private TextView btnMap;
    /**
     * Always formatted as zero-padded yyyy-MM-dd; pickDay parses it back by splitting on "-".
     */
    private String day;
    private boolean showingPoints;
    /**
     * 0 means no person is selected; it is also what optInt yields for a row without an id, and
     * openMap then does nothing.
     */
    private int selectedUserId;
    private String selectedName = "";

    public static TracksFragment create() {
        return new TracksFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tracks, container, false);
    }

    @Override
    public void onViewCreated(@NonNull android.view.View v, @Nullable Bundle savedInstanceState) {
        listHint = v.findViewById(R.id.listHint);
        dayPick = v.findViewById(R.id.dayPick);
        btnMap = v.findViewById(R.id.btnMap);
        Calendar c = Calendar.getInstance();
        // Locale.US keeps the digits ASCII. Calendar.MONTH is zero-based, so month index 2 is
        // written as "03".
        day = String.format(Locale.US, "%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH));
        dayPick.setText("日期 " + day);
        dayPick.setOnClickListener(x -> pickDay());

        RecyclerView rv = v.findViewById(R.id.recycler);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new Adapter();
        rv.setAdapter(adapter);
        // btnMap is null-checked everywhere it is used, so the layout may leave it out.
        if (btnMap != null) {
            btnMap.setOnClickListener(x -> openMap());
        }

        // Clears the selection and the points mode, then fetches the people list again.
        v.findViewById(R.id.btnBackUsers).setOnClickListener(x -> {
            showingPoints = false;
            selectedUserId = 0;
            loadUsers();
        });

        loadUsers();
    }

    private void pickDay() {
        Calendar initial = Calendar.getInstance();
        try {
            String[] parts = day.split("-");
            // On a malformed day string the exception is swallowed and the dialog opens on today's
            // date. The month is converted back to zero-based.
            initial.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        } catch (Exception ignored) {
        }
        DatePickerDialog dlg = new DatePickerDialog(requireContext(), (view, year, m, d) -> {
            day = String.format(Locale.US, "%04d-%02d-%02d", year, m + 1, d);
            dayPick.setText("日期 " + day);
            // A new day reloads points only while a point list for a selected person is on screen;
            // otherwise only the label changes.
            if (showingPoints && selectedUserId > 0) {
                loadDay();
            }
        }, initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH));
        dlg.show();
    }

    private void openMap() {
        // isAdded is checked because requireContext would throw after the fragment is detached.
        if (selectedUserId <= 0 || !isAdded()) {
            return;
        }
        ModuleActivity.openTracksMap(requireContext(), selectedUserId, day, selectedName);
    }

    private void loadUsers() {
        // The map button is hidden because no person's points are being shown.
        showingPoints = false;
        if (btnMap != null) {
            btnMap.setVisibility(View.GONE);
        }
        listHint.setText("加载可查人员…");
        try {
            JSONObject body = new JSONObject();
            ApiClient.post("tracks.users", body, new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject r) {
                    MAIN.post(() -> {
                        // Both lists are cleared, so a reply replaces any earlier data. Array
                        // entries that are not JSON objects are skipped.
                        users.clear();
                        points.clear();
                        JSONArray items = r.optJSONArray("items");
                        if (items != null) {
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject it = items.optJSONObject(i);
                                if (it != null) {
                                    users.add(it);
                                }
                            }
                        }
                        // Shows either an empty message or the count, for example "共 3 人…" for
                        // three people.
                        listHint.setText(users.isEmpty() ? "暂无可查人员" : ("共 " + users.size() + " 人，点选查看当日轨迹"));
                        adapter.notifyDataSetChanged();
                    });
                }

                @Override
                public void onErr(String msg, int code) {
                    MAIN.post(() -> {
                        if (!isAdded()) {
                            return;
                        }
                        listHint.setText(msg);
                        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
                    });
                }
            });
        } catch (Exception e) {
            listHint.setText("加载失败");
        }
    }

    private void loadDay() {
        // Switched to points mode before the request goes out; the adapter is refreshed only when
        // the reply arrives.
        showingPoints = true;
        listHint.setText("加载轨迹…");
        try {
            JSONObject body = new JSONObject();
            body.put("user_id", selectedUserId);
            body.put("day", day);
            ApiClient.post("tracks.day", body, new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject r) {
                    MAIN.post(() -> {
                        points.clear();
                        JSONArray items = r.optJSONArray("items");
                        if (items != null) {
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject it = items.optJSONObject(i);
                                if (it != null) {
                                    points.add(it);
                                }
                            }
                        }
                        // Combines the selected name, the day and the point count, or "无轨迹点" when
                        // the day has no points.
                        listHint.setText(selectedName + " · " + day + " · "
                                + (points.isEmpty() ? "无轨迹点" : (points.size() + " 个点 · 可开地图")));
                        if (btnMap != null) {
                            // The map button is shown only when at least one point came back.
                            btnMap.setVisibility(points.isEmpty() ? View.GONE : View.VISIBLE);
                        }
                        adapter.notifyDataSetChanged();
                    });
                }

                @Override
                public void onErr(String msg, int code) {
                    MAIN.post(() -> {
                        if (!isAdded()) {
                            return;
                        }
                        listHint.setText(msg);
                        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
                    });
                }
            });
        } catch (Exception e) {
            listHint.setText("加载失败");
        }
    }

    /**
     * Binds either a person row or a point row, depending on showingPoints at bind time.
     */
    private class Adapter extends RecyclerView.Adapter<VH> {
        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_row, parent, false);
            return new VH(row);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            if (!showingPoints) {
                JSONObject it = users.get(position);
                h.title.setText(it.optString("title", "人员"));
                h.sub.setText(it.optString("sub", ""));
                h.tag.setVisibility(View.VISIBLE);
                h.tag.setText(it.optString("status_label", "轨迹"));
                // The id and name are captured as finals at bind time, so a click uses this row's
                // values even after the lists change.
                final int uid = it.optInt("id", 0);
                final String nm = it.optString("title", "");
                h.itemView.setOnClickListener(v -> {
                    selectedUserId = uid;
                    selectedName = nm;
                    openMap();
                });
            } else {
                JSONObject it = points.get(position);
                h.title.setText(it.optString("title", "轨迹点"));
                h.sub.setText(it.optString("sub", ""));
                h.tag.setVisibility(View.VISIBLE);
                h.tag.setText("导航");
                // optDouble without a default gives NaN for a missing coordinate, and that value
                // is passed on to PhoneNav unchanged.
                final double lat = it.optDouble("lat");
                final double lng = it.optDouble("lng");
                h.itemView.setOnClickListener(v -> PhoneNav.navigate(requireContext(), lat, lng, selectedName));
            }
        }

        @Override
        public int getItemCount() {
            // Must agree with the list that onBindViewHolder indexes, or positions would run past
            // the end of the shorter list.
            return showingPoints ? points.size() : users.size();
        }
    }

    /**
     * Looks up the three row views once per inflated row so binding does not repeat findViewById.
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
