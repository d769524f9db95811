/*
 * Shows a folder-filtered map of server-stored point markers and polylines. The user can create,
 * edit, delete, favourite and attach files to them, measure distances and areas, and import or
 * export map files. Every server change goes through ApiClient or MapFileIo and is answered by
 * load(), which fetches lines.map_data and hands it to paint(); paint() redraws everything and
 * refreshes the folder list and the permission flags. Draw mode and the two measure modes reroute
 * map taps, and the draw chip ends whichever is active or else starts drawing. Server callbacks
 * are reposted to the main thread and ignored once the fragment is detached, while favourites live
 * only in local SharedPreferences.
 */
package com.evvalia.oa.ui.biz;

import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.evvalia.oa.R;
import com.evvalia.oa.net.ApiClient;
import com.evvalia.oa.util.MapFileIo;
import com.evvalia.oa.util.MapUi;
import com.evvalia.oa.util.MediaEncode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** 线路地图：标点 + 折线 + 文件夹 + 测量 + 导入导出 + 收藏 */
public class LinesMapFragment extends Fragment {
  /**
   * Callbacks from ApiClient and MapFileIo are posted through this main-looper handler before they
   * touch views or show toasts, whatever thread they arrive on.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  /**
   * Outlives a single view: onViewCreated destroys the previous instance before taking the new
   * one, and it is only nulled in onDestroy.
   */
  private MapView mapView;
  /**
   * Null before the view is created and again after onDestroyView; drawing methods and paint()
   * return early while it is null.
   */
  private AMap aMap;
  /**
   * Status line for progress, counts, errors and measure results; tapping it opens the tools menu.
   */
  private TextView hint;
  /**
   * Shared button: it starts or finishes polyline drawing, and while a measurement runs it is
   * relabelled and finishes the measurement instead.
   */
  private TextView drawChip;
  /**
   * Both measure chips stay null when the layout lacks them, and styleMeasureChip then skips them.
   */
  private TextView measureDistChip;
  private TextView measureAreaChip;
  /**
   * A non-focusable EditText used as a button: its text names the filtered folder and a tap opens
   * the folder menu.
   */
  private EditText folderChip;
  /**
   * Folder sent with lines.map_data and with exports; 0 means all folders.
   */
  private int filterFolderId;
  /**
   * Default folder for new markers and polylines, set together with the filter; 0 means the root,
   * so no folder_id is sent.
   */
  private int createFolderId;
  /**
   * Permission flags replaced by each painted map_data reply; everything is allowed until the
   * first reply arrives.
   */
  private boolean canEdit = true;
  private boolean canImport = true;
  private boolean canDelete = true;
  private boolean drawMode;
  /**
   * Points tapped while drawing, in tap order; the orange draft markers and draft line mirror them
   * and are removed by clearDraft.
   */
  private final List<LatLng> drawPoints = new ArrayList<>();
  private final List<Marker> draftMarkers = new ArrayList<>();
  /**
   * Parallel lists: entry i of paintedTracks is the polyline drawn for entry i of
   * paintedTrackData, which lets a tapped polyline be mapped back to its server record.
   */
  private final List<Polyline> paintedTracks = new ArrayList<>();
  private final List<JSONObject> paintedTrackData = new ArrayList<>();
  /**
   * Folder records from the last reply, each read for id, name and depth, used to build labels and
   * pickers.
   */
  private final List<JSONObject> folders = new ArrayList<>();

  /**
   * Both launchers are registered in onCreate, as the Activity Result API requires registration
   * before the fragment is started.
   */
  private ActivityResultLauncher<String> importPicker;
  private ActivityResultLauncher<String> attachPicker;
  private Bundle mapSavedState;
  /**
   * Target of the next attachment upload, set just before attachPicker launches; while the id is 0
   * or less, a picker result is ignored.
   */
  private int pendingAttachEntityId;
  private String pendingAttachEntityType = "marker";
  /**
   * Either append or replace, chosen in showImportModePicker before importPicker launches and sent
   * to the server as the import mode.
   */
  private String pendingImportMode = "append";

  /**
   * 0 when not measuring, 1 for distance, 2 for area.
   */
  private int measureKind;
  /** Counts load() calls; only the reply to the latest one is shown. */
  private int loadSeq;
  /**
   * Measurement taps and the graphics built from them; the line and polygon are rebuilt on each
   * new point and all are removed by clearMeasureGraphics.
   */
  private final List<LatLng> measurePoints = new ArrayList<>();
  private final List<Marker> measureMarkers = new ArrayList<>();
  private Polyline measureLine;
  private Polygon measurePolygon;

  /** draftLine kept from draw mode */
  private Polyline draftLine;

  /**
   * Takes no arguments; all state is set up in the lifecycle methods.
   */
  public static LinesMapFragment create() {
    return new LinesMapFragment();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // On a picked file, the import is sent through MapFileIo under lines.import with a head
    // holding the mode; any pendingImportMode other than replace is sent as append. On success the
    // map reloads, otherwise the message stays in the hint.
    importPicker =
        registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> {
              // A null uri means the user left the picker without choosing a file.
              if (uri == null) {
                return;
              }
              String name = queryName(uri);
              hint.setText("replace".equals(pendingImportMode) ? "清空并导入中…" : "导入中…");
              try {
                JSONObject head = new JSONObject();
                head.put("mode", "replace".equals(pendingImportMode) ? "replace" : "append");
                MapFileIo.importFile(
                    requireContext(),
                    "lines.import",
                    head,
                    uri,
                    name,
                    (ok, msg) ->
                        MAIN.post(
                            () -> {
                              // The reply may arrive after the fragment is detached, when
                              // requireContext() would throw, so it is dropped.
                              if (!isAdded()) {
                                return;
                              }
                              Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
                              if (ok) {
                                load();
                              } else {
                                hint.setText(msg);
                              }
                            }));
              } catch (Exception e) {
                // Reached when building the head or starting the import throws.
                hint.setText("导入失败");
              }
            });
    attachPicker =
        registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> {
              // Only the upload entry in showAttachments sets a target id, so a pick with no
              // target is ignored.
              if (uri == null || pendingAttachEntityId <= 0) {
                return;
              }
              uploadAttachment(uri, queryName(uri));
            });
  }

  @Nullable
  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // Reuses the shared map layout; onViewCreated turns its search field and location button into
    // the folder chip and the draw chip.
    return inflater.inflate(R.layout.fragment_amap, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    hint = view.findViewById(R.id.mapHint);
    folderChip = view.findViewById(R.id.mapSearch);
    folderChip.setVisibility(View.VISIBLE);
    // Not focusable, so a tap fires the click listener to open the folder menu rather than raising
    // the keyboard.
    folderChip.setFocusable(false);
    folderChip.setClickable(true);
    folderChip.setHint("全部文件夹");
    folderChip.setText("");
    folderChip.setOnClickListener(v -> showFolderMenu());
    hint.setOnClickListener(v -> showMoreMenu());
    drawChip = view.findViewById(R.id.btnMyLoc);
    drawChip.setText("画折线");
    // While measureKind is non-zero this chip reads as the end action, so a tap ends the
    // measurement rather than toggling draw mode.
    drawChip.setOnClickListener(
        v -> {
          if (measureKind != 0) {
            finishMeasure();
          } else {
            toggleDrawMode();
          }
        });
    TextView distChip = view.findViewById(R.id.btnMeasureDist);
    TextView areaChip = view.findViewById(R.id.btnMeasureArea);
    // When these views are missing, the chip fields stay null and syncMeasureChips skips them.
    if (distChip != null) {
      distChip.setVisibility(View.VISIBLE);
      distChip.setOnClickListener(v -> toggleMeasureMode(1));
      measureDistChip = distChip;
    }
    if (areaChip != null) {
      areaChip.setVisibility(View.VISIBLE);
      areaChip.setOnClickListener(v -> toggleMeasureMode(2));
      measureAreaChip = areaChip;
    }

    // A view rebuilt on this same instance brings a new MapView; the one it replaces is destroyed.
    MapUi.destroyMap(mapView, false);
    mapView = view.findViewById(R.id.mapView);
    // mapSavedState, kept by onSaveInstanceState, is preferred so a view rebuilt on the same
    // instance can restore map state even when savedInstanceState is null.
    mapView.onCreate(mapSavedState != null ? mapSavedState : savedInstanceState);
    aMap = mapView.getMap();
    if (aMap != null) {
      MapUi.applyDefault(aMap);
      TextView layerChip = view.findViewById(R.id.btnLayer);
      MapUi.bindLayerToggle(layerChip, aMap);
      // Only markers painted from server data carry their JSONObject; draft and measure markers
      // have none, so returning false leaves their tap to the default behaviour.
      aMap.setOnMarkerClickListener(
          m -> {
            Object obj = m.getObject();
            if (obj instanceof JSONObject) {
              showMarkerEdit((JSONObject) obj);
              return true;
            }
            return false;
          });
      // Matches by identity against paintedTracks, and the same index in paintedTrackData gives
      // the record; draft and measure lines are not in the list, so tapping them does nothing.
      aMap.setOnPolylineClickListener(
          line -> {
            for (int i = 0; i < paintedTracks.size(); i++) {
              if (paintedTracks.get(i) == line) {
                confirmDeleteTrack(paintedTrackData.get(i));
                return;
              }
            }
          });
      // A short tap only adds points in a measure or draw mode, with measuring taking precedence;
      // outside those modes it does nothing.
      aMap.setOnMapClickListener(
          ll -> {
            if (measureKind != 0) {
              addMeasurePoint(ll);
            } else if (drawMode) {
              addDrawPoint(ll);
            }
          });
      // A long press also adds points in those modes; otherwise it is how a marker is created,
      // gated on canEdit.
      aMap.setOnMapLongClickListener(
          ll -> {
            if (measureKind != 0) {
              addMeasurePoint(ll);
            } else if (drawMode) {
              addDrawPoint(ll);
            } else {
              if (!canEdit) {
                Toast.makeText(requireContext(), "无编辑权限", Toast.LENGTH_SHORT).show();
                return;
              }
              showCreateMarker(ll.latitude, ll.longitude);
            }
          });
    }
    // First fetch; its reply sets the permission flags and the folder list that later dialogs rely
    // on.
    load();
  }

  /**
   * A call while drawing goes to finishDrawTrack instead of starting again. Starting clears any
   * leftover points and draft graphics first.
   */
  private void toggleDrawMode() {
    if (drawMode) {
      finishDrawTrack();
      return;
    }
    drawMode = true;
    drawPoints.clear();
    clearDraft();
    // The chip takes the highlighted style while drawing; exitDrawMode restores its label.
    drawChip.setText("完成折线");
    drawChip.setBackgroundResource(R.drawable.bg_chip_on);
    drawChip.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_card));
    hint.setText("画折线中：点地图加点，再点「完成折线」提交");
  }

  /**
   * The point is recorded even when the map is gone, so drawPoints stays the source for saving.
   * The draft line is removed and redrawn from all points each time, from two points on: the first
   * tap gives a marker titled 点1 and no line, and the second adds 点2 and a two-point line.
   */
  private void addDrawPoint(@NonNull LatLng p) {
    drawPoints.add(p);
    if (aMap == null) {
      return;
    }
    Marker m =
        aMap.addMarker(
            new MarkerOptions()
                .position(p)
                .title("点" + drawPoints.size())
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
    if (m != null) {
      draftMarkers.add(m);
    }
    if (draftLine != null) {
      draftLine.remove();
    }
    if (drawPoints.size() >= 2) {
      PolylineOptions opt =
          new PolylineOptions()
              .width(8f)
              .color(android.graphics.Color.parseColor("#FA8C16"))
              .addAll(drawPoints);
      draftLine = aMap.addPolyline(opt);
    }
    // Shows the running count, e.g. 3 after the third tap.
    hint.setText("已选 " + drawPoints.size() + " 点 · 点「完成折线」提交");
  }

  /**
   * Fewer than two points ends draw mode without saving. Otherwise a dialog asks for a name and
   * posts lines.track_create with the name, a folder_id when createFolderId is positive, and the
   * points as lat/lng objects in tap order.
   */
  private void finishDrawTrack() {
    if (drawPoints.size() < 2) {
      Toast.makeText(requireContext(), "至少需要 2 个点", Toast.LENGTH_SHORT).show();
      exitDrawMode(false);
      return;
    }
    LinearLayout col = new LinearLayout(requireContext());
    col.setOrientation(LinearLayout.VERTICAL);
    col.setPadding(dp(20), dp(8), dp(20), dp(4));
    EditText etName = new EditText(requireContext());
    etName.setHint("折线名称");
    etName.setText("折线");
    col.addView(etName);
    new AlertDialog.Builder(requireContext())
        .setTitle("保存折线")
        .setView(col)
        .setPositiveButton(
            "保存",
            (d, w) -> {
              try {
                JSONObject body = new JSONObject();
                body.put("name", etName.getText() == null ? "折线" : etName.getText().toString().trim());
                if (createFolderId > 0) {
                  body.put("folder_id", createFolderId);
                }
                JSONArray pts = new JSONArray();
                for (LatLng p : drawPoints) {
                  JSONObject one = new JSONObject();
                  one.put("lat", p.latitude);
                  one.put("lng", p.longitude);
                  pts.put(one);
                }
                body.put("points", pts);
                ApiClient.post(
                    "lines.track_create",
                    body,
                    new ApiClient.Listener() {
                      @Override
                      public void onOk(@NonNull JSONObject data) {
                        MAIN.post(
                            () -> {
                              if (!isAdded()) {
                                return;
                              }
                              Toast.makeText(requireContext(), "已创建折线", Toast.LENGTH_SHORT).show();
                              // Draw mode ends only on success; on an error the points and draft
                              // stay, so tapping the chip again reopens the save dialog.
                              exitDrawMode(true);
                              load();
                            });
                      }

                      @Override
                      public void onErr(@NonNull String message, int code) {
                        MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show(); });
                      }
                    });
              } catch (Exception e) {
                Toast.makeText(requireContext(), "保存失败", Toast.LENGTH_SHORT).show();
              }
            })
        .setNegativeButton("取消", (d, w) -> exitDrawMode(false))
        .show();
  }

  /**
   * Restores the chip label and drops all draft points and graphics, whether the polyline was
   * saved or not.
   */
  private void exitDrawMode(boolean saved) {
    drawMode = false;
    drawChip.setText("画折线");
    drawChip.setBackgroundResource(R.drawable.bg_chip_on);
    drawChip.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_card));
    drawPoints.clear();
    clearDraft();
  }

  /**
   * Removes draft graphics from the map and forgets them; drawPoints is left as it is, so callers
   * that leave draw mode clear it themselves.
   */
  private void clearDraft() {
    if (draftLine != null) {
      draftLine.remove();
      draftLine = null;
    }
    for (Marker m : draftMarkers) {
      m.remove();
    }
    draftMarkers.clear();
  }

  /**
   * Posts lines.marker_create with name, notes, the pressed coordinates and an optional folder,
   * then reloads. The folder starts at createFolderId, or at the filter folder when that is 0, and
   * can be changed through pickFolder.
   */
  private void showCreateMarker(double lat, double lng) {
    LinearLayout col = new LinearLayout(requireContext());
    col.setOrientation(LinearLayout.VERTICAL);
    col.setPadding(dp(20), dp(8), dp(20), dp(4));
    EditText etName = new EditText(requireContext());
    etName.setHint("名称");
    etName.setText("标点");
    col.addView(etName);
    EditText etNote = new EditText(requireContext());
    etNote.setHint("备注");
    col.addView(etNote);
    TextView folderPick = new TextView(requireContext());
    folderPick.setPadding(dp(8), dp(10), dp(8), dp(10));
    // A one-element array serves as a mutable holder, since the picker lambda can only capture
    // effectively final locals.
    final int[] pickFolderId = new int[] {createFolderId > 0 ? createFolderId : filterFolderId};
    folderPick.setText(folderLabel(pickFolderId[0]));
    folderPick.setOnClickListener(
        v ->
            pickFolder(
                fid -> {
                  pickFolderId[0] = fid;
                  folderPick.setText(folderLabel(fid));
                }));
    col.addView(folderPick);
    new AlertDialog.Builder(requireContext())
        .setTitle("新建标点")
        .setView(col)
        .setPositiveButton(
            "保存",
            (d, w) -> {
              try {
                JSONObject body = new JSONObject();
                body.put("name", text(etName));
                body.put("notes", text(etNote));
                body.put("lat", lat);
                body.put("lng", lng);
                // A folder of 0 means root, so folder_id is left out.
                if (pickFolderId[0] > 0) {
                  body.put("folder_id", pickFolderId[0]);
                }
                ApiClient.post(
                    "lines.marker_create",
                    body,
                    new ApiClient.Listener() {
                      @Override
                      public void onOk(@NonNull JSONObject data) {
                        // Success only reloads; the new marker appears when paint() redraws from
                        // the server reply.
                        MAIN.post(
                            () -> {
                              if (!isAdded()) {
                                return;
                              }
                              Toast.makeText(requireContext(), "已创建标点", Toast.LENGTH_SHORT).show();
                              load();
                            });
                      }

                      @Override
                      public void onErr(@NonNull String message, int code) {
                        MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show(); });
                      }
                    });
              } catch (Exception e) {
                Toast.makeText(requireContext(), "保存失败", Toast.LENGTH_SHORT).show();
              }
            })
        .setNegativeButton("取消", null)
        .show();
  }

  /**
   * Needs a positive id from the painted record. The index picks the action: 0 edit, 1
   * attachments, 2 favourite toggle, and anything else delete. The favourite label reflects the
   * stored state at the moment the menu opens.
   */
  private void showMarkerEdit(@NonNull JSONObject jo) {
    final int markerId = jo.optInt("id", 0);
    if (markerId <= 0) {
      return;
    }
    String[] items = {"编辑资料", "附件", isFavorite("marker", markerId) ? "取消收藏" : "加入收藏", "删除标点"};
    new AlertDialog.Builder(requireContext())
        .setTitle(jo.optString("title", jo.optString("name", "标点")))
        .setItems(
            items,
            (d, which) -> {
              if (which == 0) {
                editMarkerFields(jo);
              } else if (which == 1) {
                showAttachments("marker", markerId);
              } else if (which == 2) {
                // The record is passed as geo so the favourite keeps lat/lng for jumping to it
                // later.
                toggleFavorite("marker", markerId, jo.optString("title", jo.optString("name", "标点")), jo);
              } else {
                deleteMarker(markerId);
              }
            })
        .setNegativeButton("取消", null)
        .show();
  }

  /**
   * Prefills from the record's title, falling back to name, and posts only id, name and notes to
   * lines.marker_update, so position and folder stay as they are.
   */
  private void editMarkerFields(@NonNull JSONObject jo) {
    final int markerId = jo.optInt("id", 0);
    LinearLayout col = new LinearLayout(requireContext());
    col.setOrientation(LinearLayout.VERTICAL);
    col.setPadding(dp(20), dp(8), dp(20), dp(4));
    EditText etName = new EditText(requireContext());
    etName.setHint("名称");
    etName.setText(jo.optString("title", jo.optString("name", "")));
    col.addView(etName);
    EditText etNote = new EditText(requireContext());
    etNote.setHint("备注");
    etNote.setText(jo.optString("notes", ""));
    col.addView(etNote);
    new AlertDialog.Builder(requireContext())
        .setTitle("编辑标点")
        .setView(col)
        .setPositiveButton(
            "保存",
            (d, w) -> {
              try {
                JSONObject body = new JSONObject();
                body.put("id", markerId);
                body.put("name", text(etName));
                body.put("notes", text(etNote));
                ApiClient.post(
                    "lines.marker_update",
                    body,
                    new ApiClient.Listener() {
                      @Override
                      public void onOk(@NonNull JSONObject data) {
                        MAIN.post(
                            () -> {
                              if (!isAdded()) {
                                return;
                              }
                              Toast.makeText(requireContext(), "已更新", Toast.LENGTH_SHORT).show();
                              load();
                            });
                      }

                      @Override
                      public void onErr(@NonNull String message, int code) {
                        MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show(); });
                      }
                    });
              } catch (Exception e) {
                Toast.makeText(requireContext(), "保存失败", Toast.LENGTH_SHORT).show();
              }
            })
        .setNegativeButton("取消", null)
        .show();
  }

  /**
   * Fetches lines.attachment_list for the entity and lists each item's title, followed by an
   * upload entry. Entries that are not objects are skipped in both lists, so items and names stay
   * index-aligned.
   */
  private void showAttachments(@NonNull String entityType, int entityId) {
    try {
      JSONObject body = new JSONObject();
      body.put("entity_type", entityType);
      body.put("entity_id", entityId);
      ApiClient.post(
          "lines.attachment_list",
          body,
          new ApiClient.Listener() {
            @Override
            public void onOk(@NonNull JSONObject data) {
              MAIN.post(
                  () -> {
                    if (!isAdded()) {
                      return;
                    }
                    JSONArray arr = data.optJSONArray("items");
                    List<JSONObject> items = new ArrayList<>();
                    List<String> names = new ArrayList<>();
                    if (arr != null) {
                      for (int i = 0; i < arr.length(); i++) {
                        JSONObject one = arr.optJSONObject(i);
                        if (one != null) {
                          items.add(one);
                          names.add(one.optString("title", "附件"));
                        }
                      }
                    }
                    names.add("＋ 上传附件");
                    new AlertDialog.Builder(requireContext())
                        .setTitle("附件（" + items.size() + "）")
                        .setItems(
                            names.toArray(new String[0]),
                            (d, which) -> {
                              // The upload entry is always last, so any index at or past
                              // items.size() means upload; the target is stored for the picker
                              // callback to read.
                              if (which >= items.size()) {
                                pendingAttachEntityType = entityType;
                                pendingAttachEntityId = entityId;
                                attachPicker.launch("*/*");
                                return;
                              }
                              JSONObject item = items.get(which);
                              String url = item.optString("url", "");
                              // The detail dialog shows the url, opens it with ACTION_VIEW when
                              // one is present, and offers deletion through the neutral button.
                              new AlertDialog.Builder(requireContext())
                                  .setTitle(item.optString("title", "附件"))
                                  .setMessage(url.isEmpty() ? "无预览链接" : url)
                                  .setPositiveButton(
                                      url.isEmpty() ? "关闭" : "打开",
                                      (dialog, pick) -> {
                                        if (!url.isEmpty()) {
                                          try {
                                            startActivity(
                                                new Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse(url)));
                                          } catch (Exception e) {
                                            // startActivity throws when no app can handle the url;
                                            // that case is reported in a toast.
                                            Toast.makeText(requireContext(), "无法打开", Toast.LENGTH_SHORT)
                                                .show();
                                          }
                                        }
                                      })
                                  .setNeutralButton(
                                      "删除",
                                      (dialog, pick) ->
                                          deleteAttachment(
                                              item.optInt("id", 0), entityType, entityId))
                                  .setNegativeButton("关闭", null)
                                  .show();
                            })
                        .setNegativeButton("关闭", null)
                        .show();
                  });
            }

            @Override
            public void onErr(@NonNull String message, int code) {
              MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show(); });
            }
          });
    } catch (Exception e) {
      Toast.makeText(requireContext(), "加载附件失败", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Ignores ids of 0 or less, as from items that lack an id. After success the list for the same
   * entity is fetched and shown again.
   */
  private void deleteAttachment(int attachmentId, @NonNull String entityType, int entityId) {
    if (attachmentId <= 0) {
      return;
    }
    try {
      JSONObject body = new JSONObject();
      body.put("id", attachmentId);
      ApiClient.post(
          "lines.attachment_delete",
          body,
          new ApiClient.Listener() {
            @Override
            public void onOk(@NonNull JSONObject data) {
              MAIN.post(
                  () -> {
                    if (!isAdded()) {
                      return;
                    }
                    Toast.makeText(requireContext(), "已删除", Toast.LENGTH_SHORT).show();
                    showAttachments(entityType, entityId);
                  });
            }

            @Override
            public void onErr(@NonNull String message, int code) {
              MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show(); });
            }
          });
    } catch (Exception e) {
      Toast.makeText(requireContext(), "删除失败", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Reads the whole file as base64 with a cap of 20 × 1024 × 1024 = 20,971,520 bytes; a null
   * result is reported as too large or unreadable. The body carries the pending entity type and
   * id, the data and the file name, defaulting to file.bin.
   */
  private void uploadAttachment(@NonNull Uri uri, @Nullable String fileName) {
    String b64 = MediaEncode.fileBase64Limited(requireContext(), uri, 20 * 1024 * 1024);
    if (b64 == null) {
      Toast.makeText(requireContext(), "文件过大或读取失败", Toast.LENGTH_SHORT).show();
      return;
    }
    try {
      JSONObject body = new JSONObject();
      body.put("entity_type", pendingAttachEntityType);
      body.put("entity_id", pendingAttachEntityId);
      body.put("file_base64", b64);
      body.put("filename", fileName == null ? "file.bin" : fileName);
      hint.setText("上传附件…");
      ApiClient.post(
          "lines.attachment_upload",
          body,
          new ApiClient.Listener() {
            @Override
            public void onOk(@NonNull JSONObject data) {
              MAIN.post(
                  () -> {
                    if (!isAdded()) {
                      return;
                    }
                    Toast.makeText(requireContext(), "附件已上传", Toast.LENGTH_SHORT).show();
                    // A successful upload reopens the attachment list for the pending entity so
                    // the new item shows.
                    showAttachments(pendingAttachEntityType, pendingAttachEntityId);
                  });
            }

            @Override
            public void onErr(@NonNull String message, int code) {
              MAIN.post(
                  () -> {
                    if (!isAdded()) {
                      return;
                    }
                    hint.setText(message);
                    Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                  });
            }
          });
    } catch (Exception e) {
      Toast.makeText(requireContext(), "上传失败", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Asks for confirmation, then posts lines.marker_delete and reloads on success.
   */
  private void deleteMarker(int markerId) {
    new AlertDialog.Builder(requireContext())
        .setTitle("删除标点")
        .setMessage("确认删除该标点？")
        .setPositiveButton(
            "删除",
            (d, w) -> {
              try {
                JSONObject body = new JSONObject();
                body.put("id", markerId);
                ApiClient.post(
                    "lines.marker_delete",
                    body,
                    new ApiClient.Listener() {
                      @Override
                      public void onOk(@NonNull JSONObject data) {
                        MAIN.post(
                            () -> {
                              if (!isAdded()) {
                                return;
                              }
                              Toast.makeText(requireContext(), "已删除", Toast.LENGTH_SHORT).show();
                              load();
                            });
                      }

                      @Override
                      public void onErr(@NonNull String message, int code) {
                        MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show(); });
                      }
                    });
              } catch (Exception e) {
                Toast.makeText(requireContext(), "删除失败", Toast.LENGTH_SHORT).show();
              }
            })
        .setNegativeButton("取消", null)
        .show();
  }

  /**
   * Opened by tapping a painted polyline. Index 0 toggles the favourite; any other index opens a
   * second confirmation before lines.track_delete.
   */
  private void confirmDeleteTrack(@NonNull JSONObject jo) {
    final int id = jo.optInt("id", 0);
    if (id <= 0) {
      return;
    }
    String nm = jo.optString("title", jo.optString("name", "折线"));
    String[] opts = {isFavorite("track", id) ? "取消收藏" : "加入收藏", "删除折线"};
    new AlertDialog.Builder(requireContext())
        .setTitle(nm)
        .setItems(
            opts,
            (d, which) -> {
              if (which == 0) {
                // No geo is passed for tracks; showFavorites finds them among the currently
                // painted tracks instead.
                toggleFavorite("track", id, nm, null);
                return;
              }
              new AlertDialog.Builder(requireContext())
                  .setTitle("删除折线")
                  .setMessage("确认删除「" + nm + "」？")
                  .setPositiveButton(
                      "删除",
                      (dd, ww) -> {
                        try {
                          JSONObject body = new JSONObject();
                          body.put("id", id);
                          ApiClient.post(
                              "lines.track_delete",
                              body,
                              new ApiClient.Listener() {
                                @Override
                                public void onOk(@NonNull JSONObject data) {
                                  MAIN.post(
                                      () -> {
                                        if (!isAdded()) {
                                          return;
                                        }
                                        Toast.makeText(requireContext(), "折线已删", Toast.LENGTH_SHORT).show();
                                        load();
                                      });
                                }

                                @Override
                                public void onErr(@NonNull String message, int code) {
                                  MAIN.post(
                                      () -> {
                                        if (isAdded()) {
                                          Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT)
                                              .show();
                                        }
                                      });
                                }
                              });
                        } catch (Exception e) {
                          Toast.makeText(requireContext(), "删除失败", Toast.LENGTH_SHORT).show();
                        }
                      })
                  .setNegativeButton("取消", null)
                  .show();
            })
        .setNegativeButton("关闭", null)
        .show();
  }

  /**
   * Trimmed text of a field; a null text gives an empty string.
   */
  private static String text(@NonNull EditText et) {
    return et.getText() == null ? "" : et.getText().toString().trim();
  }

  /**
   * Converts density-independent pixels to pixels with rounding: at density 2.75, dp(8) =
   * round(22.0) = 22 and dp(20) = 55.
   */
  private int dp(int v) {
    return Math.round(v * getResources().getDisplayMetrics().density);
  }

  /**
   * Fetches lines.map_data, limited to filterFolderId when it is positive, and hands the reply to
   * paint(). With two quick calls numbered 1 and 2, the reply for 1 finds loadSeq at 2 and is
   * discarded.
   */
  private void load() {
    hint.setText("加载线路地图…");
    final int seq = ++loadSeq;
    try {
      JSONObject body = new JSONObject();
      if (filterFolderId > 0) {
        body.put("folder_id", filterFolderId);
      }
      ApiClient.post(
          "lines.map_data",
          body,
          new ApiClient.Listener() {
            @Override
            public void onOk(@NonNull JSONObject data) {
              MAIN.post(
                  () -> {
                    // The response can arrive after the fragment is detached, when
                    // requireContext() would throw, or after a later load; either way it is
                    // dropped.
                    if (!isAdded() || seq != loadSeq) {
                      return;
                    }
                    paint(data);
                  });
            }

            @Override
            public void onErr(@NonNull String message, int code) {
              MAIN.post(
                  () -> {
                    if (!isAdded() || seq != loadSeq) {
                      return;
                    }
                    // The error also stays in the hint line so it remains visible after the toast.
                    hint.setText(message);
                    Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                  });
            }
          });
    } catch (Exception e) {
      hint.setText("加载失败");
    }
  }

  /**
   * Rebuilds the whole map from the reply: permissions, folders, markers and tracks, then fits the
   * camera to everything drawn. canImport and canDelete default to canEdit when the reply omits
   * them, while canEdit itself defaults to allowed.
   */
  private void paint(@NonNull JSONObject data) {
    if (aMap == null || !isAdded()) {
      return;
    }
    canEdit = data.optInt("can_edit", 1) == 1;
    canImport = data.optInt("can_import", canEdit ? 1 : 0) == 1;
    canDelete = data.optInt("can_delete", canEdit ? 1 : 0) == 1;
    // Draft graphics are forgotten before aMap.clear() removes every overlay, so draftMarkers
    // holds no removed markers; drawPoints is left alone.
    clearDraft();
    aMap.clear();
    paintedTracks.clear();
    paintedTrackData.clear();
    // Folders are rebuilt from the reply so labels and menus follow the latest server list.
    folders.clear();
    JSONArray folderArr = data.optJSONArray("folders");
    if (folderArr != null) {
      for (int i = 0; i < folderArr.length(); i++) {
        JSONObject fo = folderArr.optJSONObject(i);
        if (fo != null) {
          folders.add(fo);
        }
      }
    }
    refreshFolderChip();
    LatLngBounds.Builder bounds = new LatLngBounds.Builder();
    int markerCount = 0;
    JSONArray markers = data.optJSONArray("markers");
    if (markers != null) {
      for (int i = 0; i < markers.length(); i++) {
        JSONObject m = markers.optJSONObject(i);
        if (m == null) {
          continue;
        }
        double mlat = m.optDouble("lat", 0);
        double mlng = m.optDouble("lng", 0);
        // A missing coordinate reads as 0, so a point within 1e-4 degrees of 0 on both axes is
        // treated as having no position and is skipped.
        if (Math.abs(mlat) < 1e-4 && Math.abs(mlng) < 1e-4) {
          continue;
        }
        LatLng ll = new LatLng(mlat, mlng);
        Marker mk =
            aMap.addMarker(
                new MarkerOptions()
                    .position(ll)
                    .title(m.optString("title", "标点"))
                    .snippet(m.optString("notes", ""))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
        if (mk != null) {
          // Attaching the record lets the marker click listener open the edit menu for it.
          mk.setObject(m);
        }
        bounds.include(ll);
        markerCount++;
      }
    }
    int trackCount = 0;
    JSONArray tracks = data.optJSONArray("tracks");
    if (tracks != null) {
      for (int i = 0; i < tracks.length(); i++) {
        JSONObject tr = tracks.optJSONObject(i);
        if (tr == null) {
          continue;
        }
        JSONArray pts = tr.optJSONArray("points");
        // Tracks with fewer than two points are skipped before any polyline is built.
        if (pts == null || pts.length() < 2) {
          continue;
        }
        PolylineOptions opt =
            new PolylineOptions()
                .width(12f)
                .color(android.graphics.Color.parseColor("#1677FF"));
        for (int j = 0; j < pts.length(); j++) {
          JSONObject pp = pts.optJSONObject(j);
          if (pp == null) {
            continue;
          }
          LatLng ll = new LatLng(pp.optDouble("lat"), pp.optDouble("lng"));
          opt.add(ll);
          bounds.include(ll);
        }
        Polyline poly = aMap.addPolyline(opt);
        // Polyline and record are added together, so the two parallel lists keep matching indices.
        if (poly != null) {
          paintedTracks.add(poly);
          paintedTrackData.add(tr);
        }
        trackCount++;
      }
    }
    // Shows the painted counts, e.g. 4 markers and 2 polylines.
    hint.setText(
        "标点 "
            + markerCount
            + " · 折线 "
            + trackCount
            + " · 点上方选夹 · 点本行导入/导出 · 长按新建");
    // With nothing drawn the bounds builder has no points, so the camera is left where it is.
    if (markerCount + trackCount > 0) {
      try {
        // 80 is the padding in pixels around the bounds; any exception from building the bounds or
        // moving the camera is swallowed and the camera stays put.
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 80));
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * With a filter set, the chip text is the folder label; otherwise the text is empty and the hint
   * shows the all-folders label.
   */
  private void refreshFolderChip() {
    if (folderChip == null) {
      return;
    }
    folderChip.setText(filterFolderId > 0 ? folderLabel(filterFolderId) : "");
    folderChip.setHint(filterFolderId > 0 ? "当前文件夹" : "全部文件夹");
  }

  /**
   * Indents by depth with one middle dot per level plus a space: a folder named A at depth 2 gives
   * "·· A", and at depth 0 just "A". An id not in folders gives 文件夹# followed by the id, and 0 or
   * less gives the root label.
   */
  private String folderLabel(int fid) {
    if (fid <= 0) {
      return "未选文件夹（根）";
    }
    for (JSONObject ff : folders) {
      if (ff.optInt("id", 0) == fid) {
        int depth = ff.optInt("depth", 0);
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < depth; i++) {
          prefix.append("·");
        }
        if (depth > 0) {
          prefix.append(' ');
        }
        return prefix + ff.optString("name", "文件夹");
      }
    }
    return "文件夹#" + fid;
  }

  /**
   * Offers root (id 0) followed by every known folder and passes the chosen id to the callback;
   * labels and ids are built side by side so indices match.
   */
  private void pickFolder(@NonNull FidPick pick) {
    List<String> labels = new ArrayList<>();
    List<Integer> ids = new ArrayList<>();
    labels.add("不选文件夹（根）");
    ids.add(0);
    for (JSONObject ff : folders) {
      labels.add(folderLabel(ff.optInt("id", 0)));
      ids.add(ff.optInt("id", 0));
    }
    new AlertDialog.Builder(requireContext())
        .setTitle("选择文件夹")
        .setItems(labels.toArray(new String[0]), (d, w) -> pick.onPick(ids.get(w)))
        .setNegativeButton("取消", null)
        .show();
  }

  /**
   * Ids run parallel to labels: 0 means all folders, positive ids pick a folder, -1 creates one,
   * and -2, offered only while filtering, deletes the current folder.
   */
  private void showFolderMenu() {
    List<String> labels = new ArrayList<>();
    List<Integer> ids = new ArrayList<>();
    labels.add("全部文件夹");
    ids.add(0);
    for (JSONObject ff : folders) {
      labels.add(folderLabel(ff.optInt("id", 0)));
      ids.add(ff.optInt("id", 0));
    }
    labels.add("＋ 新建文件夹");
    ids.add(-1);
    if (filterFolderId > 0) {
      labels.add("🗑 删除当前文件夹");
      ids.add(-2);
    }
    new AlertDialog.Builder(requireContext())
        .setTitle("文件夹")
        .setItems(
            labels.toArray(new String[0]),
            (d, w) -> {
              int id = ids.get(w);
              if (id == -1) {
                promptNewFolder();
                return;
              }
              if (id == -2) {
                confirmDeleteFolder(filterFolderId);
                return;
              }
              // Choosing a folder moves both the view filter and the default for new items, then
              // reloads.
              filterFolderId = id;
              createFolderId = id;
              refreshFolderChip();
              load();
            })
        .setNegativeButton("取消", null)
        .show();
  }

  /**
   * Needs a positive id and canDelete. After confirmation lines.folder_delete is posted; the
   * message warns that subfolders, markers and polylines go with the folder.
   */
  private void confirmDeleteFolder(int folderId) {
    if (folderId <= 0) {
      return;
    }
    if (!canDelete) {
      Toast.makeText(requireContext(), "无删除权限", Toast.LENGTH_SHORT).show();
      return;
    }
    new AlertDialog.Builder(requireContext())
        .setTitle("删除文件夹")
        .setMessage("将删除「" + folderLabel(folderId) + "」及其子文件夹、标点与折线，确认？")
        .setPositiveButton(
            "删除",
            (d, w) -> {
              try {
                JSONObject body = new JSONObject();
                body.put("id", folderId);
                ApiClient.post(
                    "lines.folder_delete",
                    body,
                    new ApiClient.Listener() {
                      @Override
                      public void onOk(@NonNull JSONObject data) {
                        MAIN.post(
                            () -> {
                              if (!isAdded()) {
                                return;
                              }
                              Toast.makeText(requireContext(), "已删除", Toast.LENGTH_SHORT).show();
                              // The deleted folder was the filter, so the view returns to all
                              // folders before reloading.
                              filterFolderId = 0;
                              createFolderId = 0;
                              load();
                            });
                      }

                      @Override
                      public void onErr(@NonNull String message, int code) {
                        MAIN.post(
                            () -> { if (isAdded()) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show(); });
                      }
                    });
              } catch (Exception e) {
                Toast.makeText(requireContext(), "删除失败", Toast.LENGTH_SHORT).show();
              }
            })
        .setNegativeButton("取消", null)
        .show();
  }

  /**
   * Rejects a blank name without a request. The folder is created under the filtered folder, or at
   * top level when none is set.
   */
  private void promptNewFolder() {
    EditText et = new EditText(requireContext());
    et.setHint("文件夹名称");
    et.setPadding(dp(20), dp(12), dp(20), dp(12));
    new AlertDialog.Builder(requireContext())
        .setTitle("新建文件夹")
        .setView(et)
        .setPositiveButton(
            "创建",
            (d, w) -> {
              String name = et.getText() == null ? "" : et.getText().toString().trim();
              if (name.isEmpty()) {
                Toast.makeText(requireContext(), "请填写名称", Toast.LENGTH_SHORT).show();
                return;
              }
              try {
                JSONObject body = new JSONObject();
                body.put("name", name);
                if (filterFolderId > 0) {
                  body.put("parent_id", filterFolderId);
                }
                ApiClient.post(
                    "lines.folder_save",
                    body,
                    new ApiClient.Listener() {
                      @Override
                      public void onOk(@NonNull JSONObject data) {
                        MAIN.post(
                            () -> {
                              if (!isAdded()) {
                                return;
                              }
                              Toast.makeText(requireContext(), "已创建", Toast.LENGTH_SHORT).show();
                              // When the reply gives a positive id, the new folder becomes both
                              // filter and create default; otherwise the current filter stays.
                              int fid = data.optInt("id", 0);
                              if (fid > 0) {
                                filterFolderId = fid;
                                createFolderId = fid;
                              }
                              load();
                            });
                      }

                      @Override
                      public void onErr(@NonNull String message, int code) {
                        MAIN.post(
                            () -> { if (isAdded()) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show(); });
                      }
                    });
              } catch (Exception e) {
                Toast.makeText(requireContext(), "创建失败", Toast.LENGTH_SHORT).show();
              }
            })
        .setNegativeButton("取消", null)
        .show();
  }

  /**
   * Index 0 opens measuring, 1 the file menu, and any other favourites.
   */
  private void showMoreMenu() {
    String[] items = {"测量", "文件", "收藏"};
    new AlertDialog.Builder(requireContext())
        .setTitle("地图工具")
        .setItems(
            items,
            (d, which) -> {
              if (which == 0) {
                showMeasureMenu();
              } else if (which == 1) {
                showFileMenu();
              } else {
                showFavorites();
              }
            })
        .setNegativeButton("关闭", null)
        .show();
  }

  /**
   * Each entry toggles its mode, so picking the running one ends it; the labels show which is
   * active.
   */
  private void showMeasureMenu() {
    String[] items = {
      measureKind == 1 ? "结束测距" : "测距（点地图加点）",
      measureKind == 2 ? "结束测面" : "测面（≥3 点）"
    };
    new AlertDialog.Builder(requireContext())
        .setTitle("测量")
        .setItems(items, (d, w) -> toggleMeasureMode(w == 0 ? 1 : 2))
        .setNegativeButton("返回", (d, w) -> showMoreMenu())
        .show();
  }

  /**
   * Indexes 0 and 1 export CSV or GPX through MapFileIo.exportAndShare; index 2 starts an import,
   * gated on canImport.
   */
  private void showFileMenu() {
    new AlertDialog.Builder(requireContext())
        .setTitle("文件")
        .setItems(
            new String[] {"导出 CSV", "导出 GPX", "导入文件（csv/kml/gpx/ovobj）"},
            (d, which) -> {
              if (which == 2) {
                if (!canImport) {
                  Toast.makeText(requireContext(), "无导入权限", Toast.LENGTH_SHORT).show();
                  return;
                }
                showImportModePicker();
                return;
              }
              try {
                JSONObject body = new JSONObject();
                // Index 1 selects GPX; index 0 falls through to CSV.
                body.put("format", which == 1 ? "gpx" : "csv");
                if (filterFolderId > 0) {
                  // A filtered view exports only that folder; otherwise everything is exported.
                  body.put("scope", "folders");
                  body.put("folder_id", filterFolderId);
                } else {
                  body.put("scope", "all");
                }
                hint.setText("导出中…");
                MapFileIo.exportAndShare(
                    requireContext(),
                    "lines.export",
                    body,
                    (ok, msg) ->
                        MAIN.post(
                            () -> {
                              if (!isAdded()) {
                                return;
                              }
                              Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
                              if (!ok) {
                                hint.setText(msg);
                              } else {
                                // A successful export also reloads the map.
                                load();
                              }
                            }));
              } catch (Exception e) {
                Toast.makeText(requireContext(), "导出失败", Toast.LENGTH_SHORT).show();
              }
            })
        .setNegativeButton("返回", (d, w) -> showMoreMenu())
        .show();
  }

  /**
   * Append launches the picker at once; replace first asks for confirmation, since its message
   * says all markers, lines and folders are deleted before the import. The mode is stored before
   * launch so the picker callback can read it.
   */
  private void showImportModePicker() {
    new AlertDialog.Builder(requireContext())
        .setTitle("导入方式")
        .setItems(
            new String[] {"追加到现有数据", "清空后导入"},
            (d, which) -> {
              if (which == 1) {
                new AlertDialog.Builder(requireContext())
                    .setTitle("清空后导入")
                    .setMessage(
                        "将删除线路地图全部标点、线路和文件夹，再导入所选文件。确定？")
                    .setPositiveButton(
                        "确定清空并选文件",
                        (d2, w2) -> {
                          pendingImportMode = "replace";
                          importPicker.launch("*/*");
                        })
                    .setNegativeButton("取消", null)
                    .show();
              } else {
                pendingImportMode = "append";
                importPicker.launch("*/*");
              }
            })
        .setNegativeButton("返回", (d, w) -> showFileMenu())
        .show();
  }

  /**
   * Favourites are kept on the device in a private preferences file, as a JSON array string under
   * the key items.
   */
  private SharedPreferences favPrefs() {
    return requireContext().getSharedPreferences("line_map_favorites", android.content.Context.MODE_PRIVATE);
  }

  /**
   * A missing, empty or unparsable value gives an empty array, so callers never see a parse error.
   */
  private JSONArray loadFavArray() {
    try {
      String raw = favPrefs().getString("items", "[]");
      return new JSONArray(raw == null || raw.isEmpty() ? "[]" : raw);
    } catch (Exception e) {
      return new JSONArray();
    }
  }

  private void saveFavArray(@NonNull JSONArray arr) {
    // apply() writes asynchronously; the in-memory preferences already hold the new value for the
    // next read.
    favPrefs().edit().putString("items", arr.toString()).apply();
  }

  /**
   * Matches on type and id together, so a marker and a track with the same id are separate
   * favourites.
   */
  private boolean isFavorite(@NonNull String type, int id) {
    JSONArray arr = loadFavArray();
    for (int i = 0; i < arr.length(); i++) {
      JSONObject one = arr.optJSONObject(i);
      if (one != null && type.equals(one.optString("type")) && one.optInt("id", 0) == id) {
        return true;
      }
    }
    return false;
  }

  /**
   * Rebuilds the array without every entry matching type and id, and entries that are not objects
   * are dropped along the way. When nothing matched, a new entry is appended with the name and,
   * when geo is given, its lat/lng, defaulting to 0. Example: with [marker 5, track 5] stored,
   * toggling marker 5 leaves [track 5].
   */
  private void toggleFavorite(
      @NonNull String type, int id, @Nullable String name, @Nullable JSONObject geo) {
    JSONArray arr = loadFavArray();
    JSONArray next = new JSONArray();
    boolean removed = false;
    for (int i = 0; i < arr.length(); i++) {
      JSONObject one = arr.optJSONObject(i);
      if (one == null) {
        continue;
      }
      if (type.equals(one.optString("type")) && one.optInt("id", 0) == id) {
        removed = true;
        continue;
      }
      next.put(one);
    }
    if (!removed) {
      try {
        JSONObject item = new JSONObject();
        item.put("type", type);
        item.put("id", id);
        item.put("name", name == null ? "" : name);
        if (geo != null) {
          item.put("lat", geo.optDouble("lat", 0));
          item.put("lng", geo.optDouble("lng", 0));
        }
        next.put(item);
      } catch (Exception ignored) {
      }
    }
    saveFavArray(next);
    Toast.makeText(requireContext(), removed ? "已取消收藏" : "已加入收藏", Toast.LENGTH_SHORT).show();
  }

  /**
   * Labels each entry by type and name; an empty list shows a toast instead of the dialog. Picking
   * an entry moves the camera but does not reload or filter.
   */
  private void showFavorites() {
    final JSONArray arr = loadFavArray();
    if (arr.length() == 0) {
      Toast.makeText(requireContext(), "暂无收藏", Toast.LENGTH_SHORT).show();
      return;
    }
    String[] labels = new String[arr.length()];
    for (int i = 0; i < arr.length(); i++) {
      JSONObject one = arr.optJSONObject(i);
      String type = one == null ? "" : one.optString("type");
      String nm = one == null ? "" : one.optString("name", "#" + (one == null ? 0 : one.optInt("id")));
      labels[i] = ("track".equals(type) ? "折线 · " : "标点 · ") + nm;
    }
    new AlertDialog.Builder(requireContext())
        .setTitle("我的收藏（" + arr.length() + "）")
        .setItems(
            labels,
            (d, w) -> {
              // Labels were built from the same captured array, so index w refers to the entry
              // that was shown.
              JSONObject item = arr.optJSONObject(w);
              if (item == null) {
                return;
              }
              String type = item.optString("type");
              int id = item.optInt("id", 0);
              if ("marker".equals(type)) {
                double la = item.optDouble("lat", 0);
                double ln = item.optDouble("lng", 0);
                // Only the latitude is checked against zero; a favourite stored without geo has
                // lat 0 and is reported as having no coordinates.
                if (Math.abs(la) > 1e-4 && aMap != null) {
                  aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(la, ln), 17f));
                  Toast.makeText(requireContext(), "已定位到收藏标点", Toast.LENGTH_SHORT).show();
                } else {
                  Toast.makeText(requireContext(), "无坐标，请在地图上查找", Toast.LENGTH_SHORT).show();
                }
              } else {
                // Tracks are looked up by id among the last painted records, so a track missing
                // from the last reply, e.g. under another folder filter, cannot be located.
                for (int i = 0; i < paintedTrackData.size(); i++) {
                  if (paintedTrackData.get(i).optInt("id", 0) == id) {
                    JSONArray pts = paintedTrackData.get(i).optJSONArray("points");
                    if (pts != null && pts.length() > 0 && aMap != null) {
                      JSONObject p = pts.optJSONObject(0);
                      if (p != null) {
                        aMap.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                new LatLng(p.optDouble("lat"), p.optDouble("lng")), 15f));
                      }
                    }
                    Toast.makeText(requireContext(), "已定位到收藏折线", Toast.LENGTH_SHORT).show();
                    return;
                  }
                }
                Toast.makeText(requireContext(), "当前未加载该折线", Toast.LENGTH_SHORT).show();
              }
            })
        .setNeutralButton(
            "清空收藏",
            (d, w) -> {
              // Clears every favourite by storing an empty array.
              saveFavArray(new JSONArray());
              Toast.makeText(requireContext(), "已清空", Toast.LENGTH_SHORT).show();
            })
        .setNegativeButton("关闭", null)
        .show();
  }

  /**
   * The same kind again ends the measurement. Otherwise draw mode is left without saving, a
   * running measurement of the other kind finishes with its result toast, and a fresh one starts.
   */
  private void toggleMeasureMode(int kind) {
    if (measureKind == kind) {
      finishMeasure();
      return;
    }
    if (drawMode) {
      exitDrawMode(false);
    }
    if (measureKind != 0) {
      finishMeasure();
    }
    measureKind = kind;
    measurePoints.clear();
    clearMeasureGraphics();
    if (drawChip != null) {
      // The draw chip is relabelled as the end action because its click handler finishes measuring
      // while measureKind is non-zero.
      drawChip.setText(kind == 2 ? "结束测面" : "结束测距");
    }
    syncMeasureChips();
    hint.setText(
        kind == 2
            ? "测面中：点地图加点（≥3），再点「结束测面」"
            : "测距中：点地图加点，再点「结束测距」");
  }

  private void syncMeasureChips() {
    styleMeasureChip(measureDistChip, measureKind == 1, "测距");
    styleMeasureChip(measureAreaChip, measureKind == 2, "测面");
  }

  /**
   * An active chip shows 结束 before its label on the highlighted background; an inactive one shows
   * the plain label.
   */
  private void styleMeasureChip(@Nullable TextView chip, boolean active, @NonNull String label) {
    if (chip == null) {
      return;
    }
    chip.setText(active ? "结束" + label : label);
    chip.setBackgroundResource(active ? R.drawable.bg_chip_on : R.drawable.bg_chip);
    chip.setTextColor(
        ContextCompat.getColor(requireContext(), active ? R.color.oa_card : R.color.oa_text));
  }

  /**
   * Records the point and adds an orange marker, then rebuilds the line or polygon from scratch.
   * An area measurement with three or more points draws a filled polygon plus an outline; from two
   * points on, any other case draws an open polyline, so an area measurement with two points shows
   * a plain line.
   */
  private void addMeasurePoint(@NonNull LatLng p) {
    measurePoints.add(p);
    if (aMap == null) {
      return;
    }
    Marker m =
        aMap.addMarker(
            new MarkerOptions()
                .position(p)
                .title("测" + measurePoints.size())
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
    if (m != null) {
      measureMarkers.add(m);
    }
    if (measureLine != null) {
      measureLine.remove();
      measureLine = null;
    }
    if (measurePolygon != null) {
      measurePolygon.remove();
      measurePolygon = null;
    }
    if (measureKind == 2 && measurePoints.size() >= 3) {
      // The outline polyline repeats the first point to close the ring; the polygon itself gets
      // the open list.
      List<LatLng> closed = new ArrayList<>(measurePoints);
      closed.add(measurePoints.get(0));
      PolygonOptions popt =
          new PolygonOptions()
              .addAll(measurePoints)
              .strokeWidth(8f)
              .strokeColor(android.graphics.Color.parseColor("#FA541C"))
              .fillColor(android.graphics.Color.parseColor("#33FA541C"));
      measurePolygon = aMap.addPolygon(popt);
      measureLine =
          aMap.addPolyline(
              new PolylineOptions()
                  .width(8f)
                  .color(android.graphics.Color.parseColor("#FA541C"))
                  .addAll(closed));
    } else if (measurePoints.size() >= 2) {
      PolylineOptions opt =
          new PolylineOptions()
              .width(10f)
              .color(android.graphics.Color.parseColor("#FA541C"))
              .addAll(measurePoints);
      measureLine = aMap.addPolyline(opt);
    }
    // Shows the mode, the point count and the running result from formatMeasure.
    hint.setText((measureKind == 2 ? "测面" : "测距") + " · " + measurePoints.size() + " 点 · " + formatMeasure());
  }

  @NonNull
  private String formatMeasure() {
    if (measureKind == 2) {
      if (measurePoints.size() < 3) {
        return "继续加点（≥3）";
      }
      double sqm = polygonAreaSqMeters(measurePoints);
      if (sqm >= 1e6) {
        return String.format(Locale.CHINA, "约 %.3f 平方公里", sqm / 1e6);
      }
      return String.format(Locale.CHINA, "约 %.0f 平方米", sqm);
    }
    if (measurePoints.size() < 2) {
      return "继续加点";
    }
    float meters = 0f;
    for (int i = 1; i < measurePoints.size(); i++) {
      meters += AMapUtils.calculateLineDistance(measurePoints.get(i - 1), measurePoints.get(i));
    }
    if (meters >= 1000f) {
      return String.format(Locale.CHINA, "合计 %.2f 公里", meters / 1000f);
    }
    return String.format(Locale.CHINA, "合计 %.1f 米", meters);
  }

  /** 球面多边形面积（平方米），经纬度算法（Shoelace 球面修正） */
  private static double polygonAreaSqMeters(@Nullable List<LatLng> pts) {
    if (pts == null || pts.size() < 3) {
      return 0d;
    }
    // Sums (λ2 − λ1)(2 + sin φ1 + sin φ2) over each edge, in radians, then scales by R²/2, where R
    // is the mean Earth radius in metres. Taking the absolute value makes the result the same for
    // clockwise and counter-clockwise taps.
    double R = 6371000d;
    double area = 0d;
    int n = pts.size();
    for (int i = 0; i < n; i++) {
      LatLng a = pts.get(i);
      // (i + 1) % n takes the last edge back to the first point, so callers pass the ring open.
      LatLng b = pts.get((i + 1) % n);
      double lam1 = a.longitude * Math.PI / 180d;
      double lam2 = b.longitude * Math.PI / 180d;
      double phi1 = a.latitude * Math.PI / 180d;
      double phi2 = b.latitude * Math.PI / 180d;
      area += (lam2 - lam1) * (2d + Math.sin(phi1) + Math.sin(phi2));
    }
    area = Math.abs(area * R * R / 2d);
    return area;
  }

  /**
   * The summary is built before measureKind is reset, because formatMeasure reads it; too few
   * points report a cancellation instead of a result. Called with measureKind 0, it only resets
   * the UI and shows a generic ended toast.
   */
  private void finishMeasure() {
    int kind = measureKind;
    String summary =
        kind == 2
            ? (measurePoints.size() < 3 ? "测面已取消" : "测面结果：" + formatMeasure())
            : kind == 1
                ? (measurePoints.size() < 2 ? "测距已取消" : "测距结果：" + formatMeasure())
                : "已结束";
    measureKind = 0;
    if (drawChip != null) {
      drawChip.setText("画折线");
    }
    syncMeasureChips();
    // A long toast, so the result stays readable after the graphics are cleared.
    Toast.makeText(requireContext(), summary, Toast.LENGTH_LONG).show();
    clearMeasureGraphics();
    measurePoints.clear();
    hint.setText("点上方选夹 · 点本行打开工具 · 长按新建");
  }

  /**
   * Removes the line, the polygon and the point markers and forgets them; measurePoints is cleared
   * separately by the callers.
   */
  private void clearMeasureGraphics() {
    if (measureLine != null) {
      measureLine.remove();
      measureLine = null;
    }
    if (measurePolygon != null) {
      measurePolygon.remove();
      measurePolygon = null;
    }
    for (Marker m : measureMarkers) {
      m.remove();
    }
    measureMarkers.clear();
  }

  /**
   * Reads the display name through the content resolver. With no row, no name column or any
   * exception it falls back to import.dat, which is also what an attachment upload is then named.
   */
  @Nullable
  private String queryName(@NonNull Uri uri) {
    try (Cursor cursor =
        requireContext().getContentResolver().query(uri, null, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (idx >= 0) {
          return cursor.getString(idx);
        }
      }
    } catch (Exception ignored) {
    }
    return "import.dat";
  }

  @Override
  public void onResume() {
    // The map view is driven by these forwarded lifecycle calls: resume is forwarded after super,
    // and pause before it.
    super.onResume();
    if (mapView != null) {
      mapView.onResume();
    }
  }

  @Override
  public void onPause() {
    if (mapView != null) {
      mapView.onPause();
    }
    super.onPause();
  }

  @Override
  public void onDestroyView() {
    // Painted and draft references are dropped with the view, and aMap is nulled so paint() sees
    // no map; mapView is kept until onDestroy or the next onViewCreated.
    paintedTracks.clear();
    paintedTrackData.clear();
    draftMarkers.clear();
    MapUi.detachMap(mapView, aMap);
    aMap = null;
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    // The current map view is destroyed here, with the fragment, not with the view.
    MapUi.destroyMap(mapView, true);
    // Nulling it keeps a later onSaveInstanceState from touching the destroyed view.
    mapView = null;
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    if (mapView != null) {
      try {
        mapView.onSaveInstanceState(outState);
        mapSavedState = outState;
      } catch (Throwable ignored) {
      }
    } else if (mapSavedState != null) {
      outState.putAll(mapSavedState);
    }
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    if (mapView != null) {
      try {
        mapView.onLowMemory();
      } catch (Throwable ignored) {
      }
    }
  }

  /**
   * Callback for pickFolder carrying the chosen id, where 0 means root.
   */
  private interface FidPick {
    void onPick(int folderId);
  }
}
