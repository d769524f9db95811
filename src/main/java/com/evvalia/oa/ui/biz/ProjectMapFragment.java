/*
 * Shows one project's map: folders, markers and tracks from a bootstrap call, with folder
 * filtering, marker editing, photos, voice notes, drawn tracks, distance and area measuring,
 * base-map switching, customer and splitter overlays, file import and export, share links and
 * trash restore. Each server call goes through ApiClient.post with a JSON body, and its listener
 * posts results to the main-thread handler, where they are dropped if the fragment is no longer
 * added. Most successful writes call load(), which refetches everything and passes it to paint(),
 * where markers and tracks are cleared and redrawn. A folder filter change instead reruns paint()
 * on cached data through paintFromCache(). Measuring and track drawing take over map taps and the
 * location chip until they end, and the menus switch between them so they do not run together.
 */
package com.evvalia.oa.ui.biz;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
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
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;
import com.amap.api.maps.model.UrlTileProvider;
import com.evvalia.oa.ImageViewerActivity;
import com.evvalia.oa.R;
import com.evvalia.oa.net.ApiClient;
import com.evvalia.oa.util.MapFileIo;
import com.evvalia.oa.util.MapUi;
import com.evvalia.oa.util.MediaEncode;
import com.evvalia.oa.util.PhoneNav;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectMapFragment extends Fragment {

	/**
	 * Request code sent with the location permission request and matched in
	 * onRequestPermissionsResult; results carrying any other code are ignored there.
	 */
	private static final int REQ_LOC = 2201;
	/**
	 * Main-looper handler that the network listeners post their results to, so view and map
	 * updates run on the main thread.
	 */
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private int projectId;
	private TextView hint;
	private EditText folderChip;
	private TextView locChip;
	private MapView mapView;
	private AMap aMap;
	/**
	 * Bundle last written by onSaveInstanceState; when this same instance builds a new view, it is
	 * passed to MapView.onCreate in preference to the framework's saved state.
	 */
	private Bundle mapSavedState;
	/**
	 * Map markers currently drawn for the active folder filter; paint() removes them from the map
	 * and clears the list before drawing again.
	 */
	private final List<Marker> markers = new ArrayList<>();
	private final List<JSONObject> folders = new ArrayList<>();
	/**
	 * Every marker object from the last bootstrap, kept before folder filtering, so a filter
	 * change can be redrawn without a request.
	 */
	private final List<JSONObject> allMarkers = new ArrayList<>();
	/**
	 * Raw tracks array from the last bootstrap, passed on by paintFromCache; null when the
	 * response had no tracks key.
	 */
	private JSONArray allTracks;
	/**
	 * Folder that filters markers and tracks, where 0 or less means all folders; it also picks the
	 * import folder, the starting folder of new markers and the parent of new folders.
	 */
	private int filterFolderId;
	/**
	 * Project default folder from the bootstrap, used for imports and new markers when no filter
	 * is set; 0 means no folder_id is sent.
	 */
	private int defaultFolderId;
	/**
	 * Id of the marker whose action menu was opened last; photo and voice uploads attach to it,
	 * and the photo picker callback does nothing while it is 0.
	 */
	private int activeMarkerId;
	/**
	 * Edit permission from the bootstrap's can_edit, where a missing key counts as 1; it gates
	 * creating markers by long press.
	 */
	private boolean canEdit = true;
	private ActivityResultLauncher<String> photoPicker;
	private ActivityResultLauncher<String> audioPerm;
	private ActivityResultLauncher<String> importPicker;
	/**
	 * Recorder in use while a voice note is recorded, with its output file in the cache directory;
	 * cancelVoice resets both, stopVoiceAndUpload resets the recorder.
	 */
	private MediaRecorder recorder;
	private MediaPlayer player;
	private File voiceFile;
	private TextView measureDistChip;
	private TextView measureAreaChip;
	private int measureKind; // 0=off 1=distance 2=area
	/**
	 * Points tapped in the current measurement, in tap order; in area mode the polygon closes from
	 * the last point back to the first.
	 */
	private final List<LatLng> measurePoints = new ArrayList<>();
	private final List<Marker> measureMarkers = new ArrayList<>();
	private Polyline measureLine;
	private Polygon measurePolygon;
	/**
	 * Overlay flags, set on only after that overlay's data has loaded and read by paintOverlay to
	 * choose which arrays to draw.
	 */
	private boolean overlayCustomersOn;
	private boolean overlaySplittersOn;
	private final List<Marker> overlayMarkers = new ArrayList<>();
	/**
	 * Marker types cached by loadAndShowTypes or ensureMarkerTypes; while the list is empty,
	 * ensureMarkerTypes fetches it again.
	 */
	private final List<JSONObject> markerTypes = new ArrayList<>();
	/**
	 * Track drawing mode; the chips and the measure menu end it before a measurement starts, and
	 * end a measurement before it starts.
	 */
	private boolean drawTrackMode;
	private final List<LatLng> drawTrackPoints = new ArrayList<>();
	private final List<Marker> drawTrackMarkers = new ArrayList<>();
	private Polyline drawTrackLine;
	/**
	 * Folder the bootstrap names for new tracks; finishDrawTrack sends it only when it is
	 * positive.
	 */
	private int defaultTrackFolderId;
	/**
	 * Polylines drawn by paint() and the track objects they came from, stored at matching indexes
	 * so a tapped polyline can be traced back to its track id.
	 */
	private final List<Polyline> paintedTracks = new ArrayList<>();
	private final List<JSONObject> paintedTrackData = new ArrayList<>();

	/**
	 * Creates the fragment with the project id stored under the key id; onViewCreated reads it
	 * back and uses 0 if arguments are missing.
	 */
	public static ProjectMapFragment newInstance(int projectId) {
		ProjectMapFragment f = new ProjectMapFragment();
		Bundle b = new Bundle();
		b.putInt("id", projectId);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The three launchers are registered here, before the fragment starts, as the Activity
		// Result API requires. This one uploads a picked image only when a marker was selected
		// first; a cancelled picker gives a null uri.
		photoPicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
			if (uri != null && activeMarkerId > 0) {
				uploadPhoto(uri);
			}
		});
		// Called after beginVoice asks for the microphone; recording starts only once the
		// permission is granted, otherwise a toast explains why nothing happens.
		audioPerm = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
			if (!granted) {
				Toast.makeText(requireContext(), "需要麦克风权限", Toast.LENGTH_SHORT).show();
				return;
			}
			startRecordAndUpload();
		});
		// Import target folder: the filtered folder if one is set, else the project default, else
		// no folder_id at all. The file name comes from queryDisplayName, which has its own
		// fallback.
		importPicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
			if (uri == null) {
				return;
			}
			String name = queryDisplayName(uri);
			try {
				JSONObject in = new JSONObject();
				in.put("project_id", projectId);
				if (filterFolderId > 0) {
					in.put("folder_id", filterFolderId);
				} else if (defaultFolderId > 0) {
					in.put("folder_id", defaultFolderId);
				}
				hint.setText("导入中…");
				// The import result is posted to MAIN before views are touched; success reloads
				// the whole map so imported items appear, failure leaves the message in the hint.
				MapFileIo.importFile(requireContext(), "sl.map.import", in, uri, name, (ok, msg) ->
					MAIN.post(() -> {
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
				Toast.makeText(requireContext(), "导入失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_amap, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
		// Project id from arguments, or 0 when the fragment was created without them.
		projectId = getArguments() != null ? getArguments().getInt("id", 0) : 0;
		hint = v.findViewById(R.id.mapHint);
		// The layout's search field serves as a read-only folder chip: it is not focusable, so a
		// tap opens the folder menu instead of the keyboard.
		folderChip = v.findViewById(R.id.mapSearch);
		folderChip.setVisibility(View.VISIBLE);
		folderChip.setFocusable(false);
		folderChip.setClickable(true);
		folderChip.setHint("全部文件夹");
		folderChip.setText("");
		folderChip.setOnClickListener(x -> showFolderMenu());
		// Tapping the hint line opens the tools menu.
		hint.setOnClickListener(x -> showMoreMenu());
		locChip = v.findViewById(R.id.btnMyLoc);
		locChip.setOnClickListener(x -> {
			// While measuring or drawing a track, the location chip ends the measurement or finishes
			// the track instead of locating.
			if (measureKind != 0) {
				finishMeasure();
			} else if (drawTrackMode) {
				finishDrawTrack();
			} else {
				enableMyLocation(true);
			}
		});
		// The measure chips may be absent from the layout, so each is wired only when found.
		// Starting a measurement from a chip first discards any unsaved track drawing.
		measureDistChip = v.findViewById(R.id.btnMeasureDist);
		measureAreaChip = v.findViewById(R.id.btnMeasureArea);
		if (measureDistChip != null) {
			measureDistChip.setVisibility(View.VISIBLE);
			measureDistChip.setOnClickListener(x -> {
				if (drawTrackMode) {
					exitDrawTrack(false);
				}
				toggleMeasureMode(1);
			});
		}
		if (measureAreaChip != null) {
			measureAreaChip.setVisibility(View.VISIBLE);
			measureAreaChip.setOnClickListener(x -> {
				if (drawTrackMode) {
					exitDrawTrack(false);
				}
				toggleMeasureMode(2);
			});
		}
		// Sets the chip labels and colours from measureKind, which is 0 on a fresh instance.
		syncMeasureChips();
		// A view rebuilt on this same instance brings a new MapView; the one it replaces is destroyed.
		MapUi.destroyMap(mapView, false);
		mapView = v.findViewById(R.id.mapView);
		mapView.onCreate(mapSavedState != null ? mapSavedState : savedInstanceState);
		// getMap may return null; then no listeners or defaults are set, and the drawing methods
		// return early on the null aMap.
		aMap = mapView.getMap();
		if (aMap != null) {
			MapUi.applyDefault(aMap);
			MapUi.bindLayerToggle(v.findViewById(R.id.btnLayer), aMap);
			// Marker taps open the action menu only outside measure and draw modes, using the JSON
			// object paint() attached to the marker. Returning true consumes the tap in every
			// branch.
			aMap.setOnMarkerClickListener(m -> {
				if (measureKind != 0 || drawTrackMode) {
					return true;
				}
				Object o = m.getObject();
				if (o instanceof JSONObject) {
					showMarkerActions((JSONObject) o);
				}
				return true;
			});
			// A tapped polyline is matched by identity against the painted tracks and, if found,
			// offered for deletion; measure and draw lines match nothing.
			aMap.setOnPolylineClickListener(line -> {
				for (int pi = 0; pi < paintedTracks.size(); pi++) {
					if (paintedTracks.get(pi) == line) {
						confirmDeleteTrack(paintedTrackData.get(pi));
						return;
					}
				}
			});
			// Plain taps only add measure or track points; outside those modes they do nothing.
			aMap.setOnMapClickListener(latLng -> {
				if (measureKind != 0) {
					addMeasurePoint(latLng);
				} else if (drawTrackMode) {
					addDrawTrackPoint(latLng);
				}
			});
			// A long press also adds points in the two modes; otherwise it starts a new marker at
			// the pressed spot when editing is allowed.
			aMap.setOnMapLongClickListener(latLng -> {
				if (measureKind != 0) {
					addMeasurePoint(latLng);
				} else if (drawTrackMode) {
					addDrawTrackPoint(latLng);
				} else if (canEdit) {
					showCreateMarker(latLng.latitude, latLng.longitude);
				} else {
					Toast.makeText(requireContext(), "无编辑权限", Toast.LENGTH_SHORT).show();
				}
			});
		}
		// Asks for location permission, or turns on the location layer when already granted, then
		// fetches the map data.
		ensureLocationPerm();
		load();
	}

	/**
	 * Requests fine and coarse location when fine is missing, with the answer arriving in
	 * onRequestPermissionsResult; if fine is already granted, the location layer is enabled
	 * without a toast.
	 */
	private void ensureLocationPerm() {
		if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
			!= android.content.pm.PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION
			}, REQ_LOC);
		} else {
			enableMyLocation(false);
		}
	}

	/**
	 * Without permission this toasts and asks again instead of enabling, so the location chip also
	 * acts as a permission prompt. The toast flag is set only when the user asked to locate.
	 */
	private void enableMyLocation(boolean toast) {
		if (aMap == null || !isAdded()) {
			return;
		}
		if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
			!= android.content.pm.PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(requireContext(), "请先授予定位权限", Toast.LENGTH_SHORT).show();
			ensureLocationPerm();
			return;
		}
		try {
			// The accuracy circle gets translucent colours (alpha bytes 0x33 and 0x22); any SDK
			// exception here is caught and reported as location unavailable.
			MyLocationStyle style = new MyLocationStyle();
			style.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE);
			style.strokeColor(0x331677ff);
			style.radiusFillColor(0x221677ff);
			aMap.setMyLocationStyle(style);
			aMap.setMyLocationEnabled(true);
			if (toast) {
				Toast.makeText(requireContext(), "正在定位…", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(requireContext(), "定位不可用", Toast.LENGTH_SHORT).show();
		}
	}

	private void load() {
		// Fetches the whole project map (folders, markers, tracks, defaults, edit flag) and hands
		// it to paint(); the write actions elsewhere call this again to refresh, and results
		// arriving after detach are dropped.
		hint.setText("加载项目地图…");
		try {
			JSONObject in = new JSONObject();
			in.put("project_id", projectId);
			ApiClient.post("sl.map.bootstrap", in, new ApiClient.Listener() {
				@Override
				public void onOk(JSONObject data) {
					MAIN.post(() -> {
						if (!isAdded()) {
							return;
						}
						paint(data);
					});
				}

				@Override
				public void onErr(String msg, int code) {
					MAIN.post(() -> {
						if (!isAdded()) {
							return;
						}
						hint.setText(msg);
						Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
					});
				}
			});
		} catch (Exception e) {
			hint.setText("加载失败");
		}
	}

	private void paint(JSONObject data) {
		// Draws from a bootstrap-shaped object, either from the server or from paintFromCache. The
		// marker caches are reset first, so the object's lists replace everything held before.
		if (aMap == null || !isAdded()) {
			return;
		}
		// A missing can_edit counts as 1, so editing is allowed unless the data sends another
		// value.
		canEdit = data.optInt("can_edit", 1) == 1;
		for (Marker m : markers) {
			m.remove();
		}
		markers.clear();
		allMarkers.clear();
		folders.clear();
		// Defaults are re-read from each data object; a missing key resets them to 0.
		defaultFolderId = data.optInt("default_folder_id", 0);
		defaultTrackFolderId = data.optInt("default_track_folder_id", 0);
		allTracks = data.optJSONArray("tracks");
		JSONArray fd = data.optJSONArray("folders");
		if (fd != null) {
			for (int i = 0; i < fd.length(); i++) {
				JSONObject o = fd.optJSONObject(i);
				if (o != null) {
					folders.add(o);
				}
			}
		}
		refreshFolderChip();
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		int count = 0;
		JSONArray arr = data.optJSONArray("markers");
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject mk = arr.optJSONObject(i);
				if (mk == null) {
					continue;
				}
				allMarkers.add(mk);
				// Filtered-out markers are still added to allMarkers above, so switching back to
				// all folders can redraw them from cache.
				if (filterFolderId > 0 && mk.optInt("folder_id", 0) != filterFolderId) {
					continue;
				}
				double lat = mk.optDouble("lat", 0);
				double lng = mk.optDouble("lng", 0);
				// Markers within 1e-4 degrees of 0,0 on both axes, about 11 m of latitude, are
				// treated as unlocated and are not drawn.
				if (Math.abs(lat) < 1e-4 && Math.abs(lng) < 1e-4) {
					continue;
				}
				LatLng pos = new LatLng(lat, lng);
				Marker mark = aMap.addMarker(new MarkerOptions()
					.position(pos)
					.title(mk.optString("name", "标点"))
					.snippet(mk.optString("notes", ""))
					.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
				if (mark != null) {
					// The JSON is attached to the map marker so the click listener can open its
					// actions without a lookup.
					mark.setObject(mk);
					markers.add(mark);
					bounds.include(pos);
					count++;
				}
			}
		}
		// Old track polylines are removed before redrawing; each drawn line and its track object
		// are appended together to keep their indexes aligned.
		for (Polyline pl : paintedTracks) {
			pl.remove();
		}
		paintedTracks.clear();
		paintedTrackData.clear();
		int trackCount = 0;
		JSONArray trArr = data.optJSONArray("tracks");
		if (trArr != null) {
			for (int i = 0; i < trArr.length(); i++) {
				JSONObject tr = trArr.optJSONObject(i);
				if (tr == null) {
					continue;
				}
				if (filterFolderId > 0 && tr.optInt("folder_id", 0) != filterFolderId) {
					continue;
				}
				JSONArray pts = tr.optJSONArray("points");
				// Tracks with fewer than two entries are skipped; null point entries inside a kept
				// track are skipped as well.
				if (pts == null || pts.length() < 2) {
					continue;
				}
				PolylineOptions line = new PolylineOptions()
					.width(12f)
					.color(0xFF1677FF);
				for (int p = 0; p < pts.length(); p++) {
					JSONObject pt = pts.optJSONObject(p);
					if (pt == null) {
						continue;
					}
					LatLng v = new LatLng(pt.optDouble("lat"), pt.optDouble("lng"));
					line.add(v);
					bounds.include(v);
				}
				Polyline pl = aMap.addPolyline(line);
				if (pl != null) {
					paintedTracks.add(pl);
					paintedTrackData.add(tr);
					trackCount++;
				}
			}
		}
		// count now sums drawn markers and drawn tracks; it decides the empty hint text and the
		// camera move below.
		count += trackCount;
		hint.setText(count == 0 ? "暂无标点 · 点本行打开工具 · 长按新建"
			: "标点 " + markers.size() + " · 轨迹 " + trackCount + " · 点本行工具 · 点折线可删");
		// One drawn marker and no track: centre on it at zoom 15. More than one item: fit the
		// bounds of every drawn marker and track point with 80 px padding. A single track alone,
		// or nothing, leaves the camera where it was, and camera errors are swallowed.
		try {
			if (count == 1 && markers.size() == 1) {
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), 15));
			} else if (count > 1) {
				aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 80));
			}
		} catch (Exception ignored) {
		}
	}

	private void refreshFolderChip() {
		// Shows the folder label while filtering; otherwise the text is empty and the hint reads
		// as all folders.
		if (folderChip == null) {
			return;
		}
		if (filterFolderId <= 0) {
			folderChip.setText("");
			folderChip.setHint("全部文件夹");
		} else {
			folderChip.setText(folderLabel(filterFolderId));
			folderChip.setHint("当前文件夹");
		}
	}

	private String folderLabel(int folderId) {
		// Ids of 0 or less get the default-folder label. Known ids are indented with one dot per
		// depth level, so depth 2 and name A give ·· A; ids not in the list fall back to a label
		// with the number.
		if (folderId <= 0) {
			return "默认文件夹";
		}
		for (JSONObject f : folders) {
			if (f.optInt("id", 0) == folderId) {
				int depth = f.optInt("depth", 0);
				StringBuilder pad = new StringBuilder();
				for (int i = 0; i < depth; i++) {
					pad.append("·");
				}
				if (depth > 0) {
					pad.append(' ');
				}
				return pad.append(f.optString("name", "文件夹")).toString();
			}
		}
		return "文件夹#" + folderId;
	}

	private void showFolderMenu() {
		// labels and ids are built in step so a tapped row maps to its id: 0 is all folders, -1
		// creates a folder, -2 deletes the current one, and -2 is offered only while a folder is
		// filtered.
		List<String> labels = new ArrayList<>();
		List<Integer> ids = new ArrayList<>();
		labels.add("全部文件夹");
		ids.add(0);
		for (JSONObject f : folders) {
			labels.add(folderLabel(f.optInt("id", 0)));
			ids.add(f.optInt("id", 0));
		}
		labels.add("＋ 新建文件夹");
		ids.add(-1);
		if (filterFolderId > 0) {
			labels.add("删除当前文件夹");
			ids.add(-2);
		}
		new AlertDialog.Builder(requireContext())
			.setTitle("文件夹")
			.setItems(labels.toArray(new String[0]), (d, which) -> {
				int fid = ids.get(which);
				if (fid == -1) {
					promptNewFolder();
					return;
				}
				if (fid == -2) {
					confirmDeleteFolder(filterFolderId);
					return;
				}
				// Choosing a real folder changes only the filter and repaints from the cached
				// data, with no request.
				filterFolderId = fid;
				refreshFolderChip();
				paintFromCache();
			})
			.setNegativeButton("取消", null)
			.show();
	}

	private void confirmDeleteFolder(int folderId) {
		new AlertDialog.Builder(requireContext())
			.setTitle("删除文件夹")
			.setMessage("删除「" + folderLabel(folderId) + "」？非空文件夹可能无法删除。")
			.setPositiveButton("删除", (d, w) -> {
				try {
					JSONObject in = new JSONObject();
					in.put("project_id", projectId);
					in.put("id", folderId);
					ApiClient.post("sl.map.folder_delete", in, new ApiClient.Listener() {
						@Override
						public void onOk(JSONObject data) {
							MAIN.post(() -> {
								if (!isAdded()) {
									return;
								}
								Toast.makeText(requireContext(), "已删除", Toast.LENGTH_SHORT).show();
								// The filter is reset before reloading so paint() does not filter
								// by the folder that was just deleted.
								filterFolderId = 0;
								load();
							});
						}

						@Override
						public void onErr(String msg, int code) {
							MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
						}
					});
				} catch (Exception e) {
					Toast.makeText(requireContext(), "删除失败", Toast.LENGTH_SHORT).show();
				}
			})
			.setNegativeButton("取消", null)
			.show();
	}

	private void paintFromCache() {
		// Rebuilds a bootstrap-shaped object from the cached folders, markers, tracks and flags, so
		// paint() can reapply the folder filter locally.
		JSONObject fake = new JSONObject();
		try {
			fake.put("can_edit", canEdit ? 1 : 0);
			fake.put("default_folder_id", defaultFolderId);
			fake.put("default_track_folder_id", defaultTrackFolderId);
			fake.put("tracks", allTracks);
			JSONArray f = new JSONArray();
			for (JSONObject o : folders) {
				f.put(o);
			}
			fake.put("folders", f);
			JSONArray m = new JSONArray();
			for (JSONObject o : allMarkers) {
				m.put(o);
			}
			fake.put("markers", m);
		} catch (Exception ignored) {
		}
		// If a put fails, the missing keys fall back to the defaults paint() uses when reading
		// them.
		paint(fake);
	}

	private void promptNewFolder() {
		EditText in = new EditText(requireContext());
		in.setHint("文件夹名称");
		in.setPadding(dp(20), dp(12), dp(20), dp(12));
		new AlertDialog.Builder(requireContext())
			.setTitle("新建文件夹")
			.setView(in)
			.setPositiveButton("创建", (d, w) -> {
				// Blank names are refused before any request. A filtered folder becomes the
				// parent, so the new folder nests under the one being viewed.
				String name = in.getText() == null ? "" : in.getText().toString().trim();
				if (name.isEmpty()) {
					Toast.makeText(requireContext(), "请填写名称", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					JSONObject req = new JSONObject();
					req.put("project_id", projectId);
					req.put("name", name);
					if (filterFolderId > 0) {
						req.put("parent_id", filterFolderId);
					}
					ApiClient.post("sl.map.folder_save", req, new ApiClient.Listener() {
						@Override
						public void onOk(JSONObject data) {
							MAIN.post(() -> {
								if (!isAdded()) {
									return;
								}
								Toast.makeText(requireContext(), "已创建", Toast.LENGTH_SHORT).show();
								// When the reply carries the new id, the view switches to that
								// folder before the reload, so it opens on the new, empty folder.
								int nid = data.optInt("id", 0);
								if (nid > 0) {
									filterFolderId = nid;
								}
								load();
							});
						}

						@Override
						public void onErr(String msg, int code) {
							MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
						}
					});
				} catch (Exception e) {
					Toast.makeText(requireContext(), "创建失败", Toast.LENGTH_SHORT).show();
				}
			})
			.setNegativeButton("取消", null)
			.show();
	}

	/** 工具菜单：测量、图层、文件 */
	private void showMoreMenu() {
		new AlertDialog.Builder(requireContext())
			.setTitle("地图工具")
			.setItems(new String[]{"测量", "图层", "文件"}, (d, w) -> {
				if (w == 0) {
					showMeasureMenu();
				} else if (w == 1) {
					showLayersMenu();
				} else {
					showFileMenu();
				}
			})
			.setNegativeButton("关闭", null)
			.show();
	}

	/**
	 * Labels switch to their end form for whichever mode is running. Picking a measurement
	 * discards an unsaved track; picking track drawing ends a running measurement first, so the
	 * two modes do not overlap.
	 */
	private void showMeasureMenu() {
		String[] m = new String[]{
			measureKind == 1 ? "结束测距" : "测距（点地图加点）",
			measureKind == 2 ? "结束测面" : "测面（≥3 点）",
			drawTrackMode ? "完成画轨迹" : "画轨迹（点地图加点）"
		};
		new AlertDialog.Builder(requireContext())
			.setTitle("测量")
			.setItems(m, (d, w) -> {
				if (w == 0) {
					if (drawTrackMode) {
						exitDrawTrack(false);
					}
					toggleMeasureMode(1);
				} else if (w == 1) {
					if (drawTrackMode) {
						exitDrawTrack(false);
					}
					toggleMeasureMode(2);
				} else {
					if (measureKind != 0) {
						finishMeasure();
					}
					toggleDrawTrackMode();
				}
			})
			.setNegativeButton("返回", (d, w) -> showMoreMenu())
			.show();
	}

	/**
	 * Rows 0 and 1 export as KML or KMZ, row 2 opens the import picker for any MIME type, row 3
	 * opens sharing and the last row opens the trash.
	 */
	private void showFileMenu() {
		new AlertDialog.Builder(requireContext())
			.setTitle("文件")
			.setItems(new String[]{"导出 KML", "导出 KMZ", "导入文件（kml/gpx/csv）", "分享链接", "回收站"}, (d, w) -> {
				if (w == 0 || w == 1) {
					try {
						JSONObject in = new JSONObject();
						in.put("project_id", projectId);
						in.put("format", w == 1 ? "kmz" : "kml");
						hint.setText("导出中…");
						// Export success reloads the map; failure leaves the message in the hint.
						MapFileIo.exportAndShare(requireContext(), "sl.map.export", in, (ok, msg) ->
							MAIN.post(() -> {
								if (!isAdded()) {
									return;
								}
								Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
								if (!ok) {
									hint.setText(msg);
								} else {
									load();
								}
							}));
					} catch (Exception e) {
						Toast.makeText(requireContext(), "导出失败", Toast.LENGTH_SHORT).show();
					}
				} else if (w == 2) {
					importPicker.launch("*/*");
				} else if (w == 3) {
					showShareMenu();
				} else {
					showTrashMenu();
				}
			})
			.setNegativeButton("返回", (d, w) -> showMoreMenu())
			.show();
	}

	/**
	 * Overlay rows show their off label while that overlay is on; the last row clears both
	 * overlays and their flags.
	 */
	private void showLayersMenu() {
		String[] items = new String[]{
			"底图源列表",
			"标点类型库",
			overlayCustomersOn ? "关闭客户叠加" : "叠加客户位置",
			overlaySplittersOn ? "关闭分光箱叠加" : "叠加分光箱",
			"清除叠加图层"
		};
		new AlertDialog.Builder(requireContext())
			.setTitle("图层")
			.setItems(items, (d, w) -> {
				if (w == 0) {
					loadAndShowSources();
				} else if (w == 1) {
					loadAndShowTypes();
				} else if (w == 2) {
					toggleOverlay("customers");
				} else if (w == 3) {
					toggleOverlay("splitters");
				} else {
					clearOverlayMarkers();
				}
			})
			.setNegativeButton("返回", (d, w) -> showMoreMenu())
			.show();
	}

	private void loadAndShowSources() {
		hint.setText("加载底图源…");
		try {
			ApiClient.post("sl.map.sources", new JSONObject(), new ApiClient.Listener() {
				@Override
				public void onOk(JSONObject data) {
					MAIN.post(() -> {
						if (!isAdded()) {
							return;
						}
						JSONArray arr = data.optJSONArray("items");
						if (arr == null || arr.length() == 0) {
							Toast.makeText(requireContext(), "暂无底图源", Toast.LENGTH_SHORT).show();
							hint.setText("点上方选夹 · 点本行打开工具 · 长按新建标点");
							return;
						}
						// names and refs share indexes; a null entry is listed as a dash and
						// ignored when tapped. Each label is tagged as native when engine is
						// amap_native, custom otherwise, and as unavailable when available is
						// false.
						String[] names = new String[arr.length()];
						JSONObject[] refs = new JSONObject[arr.length()];
						for (int i = 0; i < arr.length(); i++) {
							JSONObject s = arr.optJSONObject(i);
							refs[i] = s;
							if (s == null) {
								names[i] = "—";
								continue;
							}
							String engine = s.optString("engine", "");
							String tag = "amap_native".equals(engine) ? " · 高德" : " · 自定义";
							if (!s.optBoolean("available", true)) {
								tag += " · 不可用";
							}
							names[i] = s.optString("name", "底图") + tag;
						}
						new AlertDialog.Builder(requireContext())
							.setTitle("底图源")
							.setItems(names, (dd, ww) -> {
								JSONObject s = refs[ww];
								if (s == null) {
									return;
								}
								applyMapSource(s);
							})
							.setNegativeButton("关闭", null)
							.show();
						// The hint is reset as soon as the list opens, without waiting for a
						// choice.
						hint.setText("点上方选夹 · 点本行打开工具 · 长按新建标点");
					});
				}

				@Override
				public void onErr(String msg, int code) {
					MAIN.post(() -> {
						if (!isAdded()) {
							return;
						}
						hint.setText(msg);
						Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
					});
				}
			});
		} catch (Exception e) {
			Toast.makeText(requireContext(), "加载失败", Toast.LENGTH_SHORT).show();
		}
	}

	/** 应用底图源：高德原生切换地图类型；自定义源叠加瓦片 */
	private void applyMapSource(@NonNull JSONObject s) {
		if (aMap == null) {
			return;
		}
		String engine = s.optString("engine", "");
		String builtin = s.optString("builtin_key", "").toLowerCase(Locale.ROOT);
		// 先清理旧的自定义瓦片
		clearCustomTiles();
		// The native engine or any builtin_key is handled by map type alone: keys containing sat,
		// aerial or the satellite word pick satellite, night keys pick night, anything else is
		// normal.
		if ("amap_native".equals(engine) || !builtin.isEmpty()) {
			if (builtin.contains("sat") || builtin.contains("卫星") || builtin.contains("aerial")) {
				aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
			} else if (builtin.contains("night") || builtin.contains("夜")) {
				aMap.setMapType(AMap.MAP_TYPE_NIGHT);
			} else {
				aMap.setMapType(AMap.MAP_TYPE_NORMAL);
			}
			Toast.makeText(requireContext(), "已切换：" + s.optString("name", "高德底图"), Toast.LENGTH_SHORT).show();
		} else {
			// 自定义 URL 模板 → UrlTileProvider 叠加
			applyCustomTileSource(s);
		}
		// 记住默认
		int id = s.optInt("id", 0);
		if (id > 0) {
			try {
				JSONObject req = new JSONObject();
				req.put("source_id", id);
				// The chosen source id is posted as the default with both outcomes ignored, so a
				// failure here does not undo the switch already made.
				ApiClient.post("sl.map.source_default", req, new ApiClient.Listener() {
					@Override public void onOk(JSONObject d) {}
					@Override public void onErr(String msg, int code) {}
				});
			} catch (Exception ignored) {}
		}
	}

	/**
	 * Custom tile layer currently on the map, or null; applyMapSource clears it before each
	 * switch, so at most one is present.
	 */
	private TileOverlay customTileOverlay;

	private void clearCustomTiles() {
		if (customTileOverlay != null) {
			customTileOverlay.remove();
			customTileOverlay = null;
		}
	}

	/**
	 * 自定义瓦片源：proxy_url 或 scheme://host/path_template；走 tile.php 时附加 access_token。
	 */
	private void applyCustomTileSource(@NonNull JSONObject s) {
		String proxyUrl = s.optString("proxy_url", "");
		String host = s.optString("host", "");
		String pathTpl = s.optString("path_template", "");
		String scheme = s.optString("scheme", "https");
		final String tmpl;
		if (!proxyUrl.isEmpty()) {
			String base = "https://oa.example/web";
			if (base.endsWith("/")) {
				base = base.substring(0, base.length() - 1);
			}
			if (proxyUrl.startsWith("http")) {
				tmpl = proxyUrl;
			} else {
				tmpl = base + "/" + (proxyUrl.startsWith("/") ? proxyUrl.substring(1) : proxyUrl);
			}
		} else if (!host.isEmpty() && !pathTpl.isEmpty()) {
			tmpl = scheme + "://" + host + (pathTpl.startsWith("/") ? pathTpl : "/" + pathTpl);
		} else {
			Toast.makeText(requireContext(), "该瓦片源缺少地址", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			TileOverlayOptions opt = new TileOverlayOptions()
				.tileProvider(new UrlTileProvider(256, 256) {
					@Override
					public URL getTileUrl(int x, int y, int zoom) {
						try {
							String u = tmpl.replace("{z}", String.valueOf(zoom))
								.replace("{x}", String.valueOf(x))
								.replace("{y}", String.valueOf(y));
							// 瓦片走 tile.php 时附加 access_token
							String tk = ApiClient.token();
							// The token is URL-encoded and joined with an ampersand when the URL
							// already has a query, else with a question mark; URLs already
							// carrying access_token are left alone.
							if (tk != null && !tk.isEmpty() && u.contains("tile.php")
								&& !u.contains("access_token=")) {
								u += (u.contains("?") ? "&" : "?") + "access_token="
									+ URLEncoder.encode(tk, "UTF-8");
							}
							return new URL(u);
						} catch (Exception e) {
							// A URL that cannot be built yields null for that tile rather than an
							// exception from the provider.
							return null;
						}
					}
				})
				.diskCacheEnabled(true)
				.memoryCacheEnabled(true);
			customTileOverlay = aMap.addTileOverlay(opt);
			// The base map is set to the normal type beneath the custom tiles.
			aMap.setMapType(AMap.MAP_TYPE_NORMAL);
			Toast.makeText(requireContext(), "已叠加自定义底图：" + s.optString("name", ""), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(requireContext(), "自定义底图加载失败", Toast.LENGTH_SHORT).show();
		}
	}

	private void showTrashMenu() {
		hint.setText("加载回收站…");
		try {
			JSONObject in = new JSONObject();
			in.put("project_id", projectId);
			ApiClient.post("sl.map.trash", in, new ApiClient.Listener() {
				@Override
				public void onOk(JSONObject data) {
					MAIN.post(() -> {
						if (!isAdded()) {
							return;
						}
						JSONArray arr = data.optJSONArray("items");
						if (arr == null || arr.length() == 0) {
							Toast.makeText(requireContext(), "回收站为空", Toast.LENGTH_SHORT).show();
							hint.setText("点上方选夹 · 点本行打开工具 · 长按新建标点");
							return;
						}
						// names and refs share indexes; null entries are listed as a dash and
						// ignored when tapped, and entries without a title get a generic one.
						String[] names = new String[arr.length()];
						JSONObject[] refs = new JSONObject[arr.length()];
						for (int i = 0; i < arr.length(); i++) {
							JSONObject t = arr.optJSONObject(i);
							refs[i] = t;
							names[i] = t == null ? "—" : t.optString("title", "项目");
						}
						new AlertDialog.Builder(requireContext())
							.setTitle("回收站 · 点选恢复")
							.setItems(names, (d, w) -> {
								JSONObject t = refs[w];
								if (t == null) {
									return;
								}
								restoreTrashItem(t);
							})
							.setNegativeButton("关闭", null)
							.show();
						hint.setText("点上方选夹 · 点本行打开工具 · 长按新建标点");
					});
				}

				@Override
				public void onErr(String msg, int code) {
					MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
				}
			});
		} catch (Exception e) {
			Toast.makeText(requireContext(), "加载失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends the entry's id and its item_type, which defaults to marker when missing; success
	 * reloads the map so the restored item reappears.
	 */
	private void restoreTrashItem(@NonNull JSONObject t) {
		try {
			JSONObject in = new JSONObject();
			in.put("project_id", projectId);
			in.put("id", t.optInt("id", 0));
			in.put("item_type", t.optString("item_type", "marker"));
			ApiClient.post("sl.map.restore", in, new ApiClient.Listener() {
				@Override
				public void onOk(JSONObject data) {
					MAIN.post(() -> {
						if (!isAdded()) {
							return;
						}
						Toast.makeText(requireContext(), "已恢复", Toast.LENGTH_SHORT).show();
						load();
					});
				}

				@Override
				public void onErr(String msg, int code) {
					MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
				}
			});
		} catch (Exception e) {
			Toast.makeText(requireContext(), "恢复失败", Toast.LENGTH_SHORT).show();
		}
	}

	// ---------- 自定义标点类型库 ----------

	private void loadAndShowTypes() {
		hint.setText("加载标点类型…");
		try {
			ApiClient.post("sl.map.types", new JSONObject(), new ApiClient.Listener() {
				@Override
				public void onOk(JSONObject data) {
					MAIN.post(() -> {
						if (!isAdded()) {
							return;
						}
						// The cache is replaced rather than merged, then the management menu opens
						// on the fresh list; saving or deleting a type comes back here to refresh
						// it.
						markerTypes.clear();
						JSONArray arr = data.optJSONArray("items");
						if (arr != null) {
							for (int i = 0; i < arr.length(); i++) {
								JSONObject o = arr.optJSONObject(i);
								if (o != null) {
									markerTypes.add(o);
								}
							}
						}
						hint.setText("点上方选夹 · 点本行打开工具 · 长按新建标点");
						showTypesManageMenu();
					});
				}

				@Override
				public void onErr(String msg, int code) {
					MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
				}
			});
		} catch (Exception e) {
			Toast.makeText(requireContext(), "加载失败", Toast.LENGTH_SHORT).show();
		}
	}

	private void showTypesManageMenu() {
		// Row 0 is the create entry, so row w maps to markerTypes.get(w - 1). With no types, a
		// message dialog with a create button is shown instead of a list holding only that entry.
		List<String> labels = new ArrayList<>();
		labels.add("＋ 新建类型");
		for (JSONObject t : markerTypes) {
			labels.add(t.optString("name", "类型") + "  " + t.optString("color", ""));
		}
		if (labels.size() == 1) {
			new AlertDialog.Builder(requireContext())
				.setTitle("标点类型库")
				.setMessage("暂无类型")
				.setPositiveButton("新建", (d, w) -> editMarkerType(null))
				.setNegativeButton("关闭", null)
				.show();
			return;
		}
		new AlertDialog.Builder(requireContext())
			.setTitle("标点类型库")
			.setItems(labels.toArray(new String[0]), (d, w) -> {
				if (w == 0) {
					editMarkerType(null);
				} else {
					showTypeItemMenu(markerTypes.get(w - 1));
				}
			})
			.setNegativeButton("关闭", null)
			.show();
	}

	/**
	 * Edit reopens the type form; delete sends only the type id and, on success, reloads the list
	 * and its menu.
	 */
	private void showTypeItemMenu(@NonNull JSONObject t) {
		new AlertDialog.Builder(requireContext())
			.setTitle(t.optString("name", "类型"))
			.setItems(new String[]{"编辑", "删除"}, (d, w) -> {
				if (w == 0) {
					editMarkerType(t);
				} else {
					try {
						JSONObject in = new JSONObject();
						in.put("id", t.optInt("id", 0));
						ApiClient.post("sl.map.type_delete", in, new ApiClient.Listener() {
							@Override
							public void onOk(JSONObject data) {
								MAIN.post(() -> {
									if (!isAdded()) {
										return;
									}
									Toast.makeText(requireContext(), "已删除", Toast.LENGTH_SHORT).show();
									loadAndShowTypes();
								});
							}

							@Override
							public void onErr(String msg, int code) {
								MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
							}
						});
					} catch (Exception e) {
						Toast.makeText(requireContext(), "删除失败", Toast.LENGTH_SHORT).show();
					}
				}
			})
			.setNegativeButton("取消", null)
			.show();
	}

	private void editMarkerType(@Nullable JSONObject existing) {
		// A null existing means create, so no id is sent. The colour field starts at #e74c3c or
		// the stored colour and is sent trimmed, without format checks.
		LinearLayout box = new LinearLayout(requireContext());
		box.setOrientation(LinearLayout.VERTICAL);
		box.setPadding(dp(20), dp(8), dp(20), dp(4));
		EditText name = new EditText(requireContext());
		name.setHint("类型名称");
		if (existing != null) {
			name.setText(existing.optString("name", ""));
		}
		box.addView(name);
		EditText color = new EditText(requireContext());
		color.setHint("颜色如 #e74c3c");
		color.setText(existing != null ? existing.optString("color", "#e74c3c") : "#e74c3c");
		box.addView(color);
		new AlertDialog.Builder(requireContext())
			.setTitle(existing == null ? "新建类型" : "编辑类型")
			.setView(box)
			.setPositiveButton("保存", (d, w) -> {
				String n = name.getText() == null ? "" : name.getText().toString().trim();
				if (n.isEmpty()) {
					Toast.makeText(requireContext(), "请填写名称", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					JSONObject in = new JSONObject();
					if (existing != null) {
						in.put("id", existing.optInt("id", 0));
					}
					in.put("name", n);
					in.put("color", color.getText() == null ? "#e74c3c" : color.getText().toString().trim());
					ApiClient.post("sl.map.type_save", in, new ApiClient.Listener() {
						@Override
						public void onOk(JSONObject data) {
							MAIN.post(() -> {
								if (!isAdded()) {
									return;
								}
								Toast.makeText(requireContext(), "已保存", Toast.LENGTH_SHORT).show();
								loadAndShowTypes();
							});
						}

						@Override
						public void onErr(String msg, int code) {
							MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
						}
					});
				} catch (Exception e) {
					Toast.makeText(requireContext(), "保存失败", Toast.LENGTH_SHORT).show();
				}
			})
			.setNegativeButton("取消", null)
			.show();
	}

	// ---------- 客户 / 分光箱图层叠加 ----------

	private void toggleOverlay(@NonNull String kind) {
		// on is the state the chosen overlay will have after this call. Turning on fetches data
		// and sets the flag only on success, so a failed load leaves it off; turning off clears
		// the flag and repaints whatever overlay is still on.
		boolean on = "customers".equals(kind) ? !overlayCustomersOn : !overlaySplittersOn;
		if (on) {
			hint.setText("加载叠加…");
			try {
				// One endpoint returns both customers and splitters; paintOverlay draws only the
				// arrays whose flags are set.
				ApiClient.post("sl.map.overlay", new JSONObject(), new ApiClient.Listener() {
					@Override
					public void onOk(JSONObject data) {
						MAIN.post(() -> {
							if (!isAdded()) {
								return;
							}
							if ("customers".equals(kind)) {
								overlayCustomersOn = true;
							} else {
								overlaySplittersOn = true;
							}
							paintOverlay(data);
							Toast.makeText(requireContext(),
								"customers".equals(kind) ? "已叠加客户" : "已叠加分光箱", Toast.LENGTH_SHORT).show();
							hint.setText("点上方选夹 · 点本行打开工具 · 长按新建标点");
						});
					}

					@Override
					public void onErr(String msg, int code) {
						MAIN.post(() -> {
							if (!isAdded()) {
								return;
							}
							hint.setText(msg);
							Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
						});
					}
				});
			} catch (Exception e) {
				Toast.makeText(requireContext(), "加载失败", Toast.LENGTH_SHORT).show();
			}
		} else {
			if ("customers".equals(kind)) {
				overlayCustomersOn = false;
			} else {
				overlaySplittersOn = false;
			}
			reloadOverlays();
			Toast.makeText(requireContext(), "已关闭叠加", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * With both flags off the overlay markers are simply removed; otherwise the data is fetched
	 * again and repainted, with errors ignored.
	 */
	private void reloadOverlays() {
		if (!overlayCustomersOn && !overlaySplittersOn) {
			clearOverlayMarkers();
			return;
		}
		try {
			ApiClient.post("sl.map.overlay", new JSONObject(), new ApiClient.Listener() {
				@Override
				public void onOk(JSONObject data) {
					MAIN.post(() -> paintOverlay(data));
				}

				@Override
				public void onErr(String msg, int code) {
				}
			});
		} catch (Exception ignored) {
		}
	}

	private void paintOverlay(@NonNull JSONObject data) {
		// Old overlay markers are removed before the aMap check, so they are cleared even when the
		// map is gone.
		for (Marker m : overlayMarkers) {
			m.remove();
		}
		overlayMarkers.clear();
		if (aMap == null) {
			return;
		}
		if (overlayCustomersOn) {
			addOverlayArray(data.optJSONArray("customers"), BitmapDescriptorFactory.HUE_AZURE, "客");
		}
		if (overlaySplittersOn) {
			addOverlayArray(data.optJSONArray("splitters"), BitmapDescriptorFactory.HUE_VIOLET, "箱");
		}
	}

	/**
	 * Points at exactly 0,0 are skipped as unlocated. Each title joins the one-character prefix
	 * with the name, and each kind gets its own hue.
	 */
	private void addOverlayArray(@Nullable JSONArray arr, float hue, @NonNull String prefix) {
		if (arr == null || aMap == null) {
			return;
		}
		for (int i = 0; i < arr.length(); i++) {
			JSONObject o = arr.optJSONObject(i);
			if (o == null) {
				continue;
			}
			double lat = o.optDouble("lat", 0);
			double lng = o.optDouble("lng", 0);
			if (lat == 0.0 && lng == 0.0) {
				continue;
			}
			Marker mk = aMap.addMarker(new MarkerOptions()
				.position(new LatLng(lat, lng))
				.title(prefix + " · " + o.optString("name", ""))
				.icon(BitmapDescriptorFactory.defaultMarker(hue)));
			if (mk != null) {
				overlayMarkers.add(mk);
			}
		}
	}

	/**
	 * Besides removing the markers, both flags are reset, so the layer menu offers to turn each
	 * overlay on again.
	 */
	private void clearOverlayMarkers() {
		for (Marker m : overlayMarkers) {
			m.remove();
		}
		overlayMarkers.clear();
		overlayCustomersOn = false;
		overlaySplittersOn = false;
	}

	// ---------- 画轨迹（多点连线 → track_save）----------

	private void toggleDrawTrackMode() {
		// A second toggle finishes the track. Starting clears earlier points and graphics and
		// turns the location chip into the finish button.
		if (drawTrackMode) {
			finishDrawTrack();
			return;
		}
		drawTrackMode = true;
		drawTrackPoints.clear();
		clearDrawTrackGraphics();
		if (locChip != null) {
			locChip.setText("完成轨迹");
		}
		hint.setText("画轨迹中：点地图加点，再点「完成轨迹」");
	}

	/**
	 * The point is stored even when aMap is null. Each point gets a numbered dot, and the line is
	 * removed and redrawn through all points once there are two or more.
	 */
	private void addDrawTrackPoint(@NonNull LatLng latLng) {
		drawTrackPoints.add(latLng);
		if (aMap == null) {
			return;
		}
		Marker dot = aMap.addMarker(new MarkerOptions()
			.position(latLng)
			.title("轨" + drawTrackPoints.size())
			.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
		if (dot != null) {
			drawTrackMarkers.add(dot);
		}
		if (drawTrackLine != null) {
			drawTrackLine.remove();
		}
		if (drawTrackPoints.size() >= 2) {
			drawTrackLine = aMap.addPolyline(new PolylineOptions()
				.width(10f)
				.color(0xFFFA8C16)
				.addAll(drawTrackPoints));
		}
		hint.setText("已选 " + drawTrackPoints.size() + " 点 · 点「完成轨迹」提交");
	}

	/**
	 * With fewer than two points the mode is dropped without saving. Otherwise a name dialog
	 * opens, and its cancel button discards the drawing.
	 */
	private void finishDrawTrack() {
		if (drawTrackPoints.size() < 2) {
			Toast.makeText(requireContext(), "至少 2 个点", Toast.LENGTH_SHORT).show();
			exitDrawTrack(false);
			return;
		}
		EditText in = new EditText(requireContext());
		in.setHint("轨迹名称");
		in.setText("轨迹");
		in.setPadding(dp(20), dp(12), dp(20), dp(12));
		new AlertDialog.Builder(requireContext())
			.setTitle("保存轨迹")
			.setView(in)
			.setPositiveButton("保存", (d, w) -> {
				try {
					JSONObject req = new JSONObject();
					req.put("project_id", projectId);
					req.put("name", in.getText() == null ? "轨迹" : in.getText().toString().trim());
					if (defaultTrackFolderId > 0) {
						req.put("folder_id", defaultTrackFolderId);
					}
					// Points are sent in tap order as lat and lng objects, the same shape paint()
					// reads from each track's points.
					JSONArray pts = new JSONArray();
					for (LatLng p : drawTrackPoints) {
						JSONObject pt = new JSONObject();
						pt.put("lat", p.latitude);
						pt.put("lng", p.longitude);
						pts.put(pt);
					}
					req.put("points", pts);
					ApiClient.post("sl.map.track_save", req, new ApiClient.Listener() {
						@Override
						public void onOk(JSONObject data) {
							MAIN.post(() -> {
								if (!isAdded()) {
									return;
								}
								Toast.makeText(requireContext(), "轨迹已保存", Toast.LENGTH_SHORT).show();
								// keepHint is true because the load() that follows rewrites the
								// hint anyway.
								exitDrawTrack(true);
								load();
							});
						}

						@Override
						public void onErr(String msg, int code) {
							MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
						}
					});
				} catch (Exception e) {
					Toast.makeText(requireContext(), "保存失败", Toast.LENGTH_SHORT).show();
				}
			})
			.setNegativeButton("取消", (d, w) -> exitDrawTrack(false))
			.show();
	}

	/**
	 * Ends track drawing: mode off, chip label restored, graphics removed, points cleared; with
	 * keepHint false the hint shows the idle text.
	 */
	private void exitDrawTrack(boolean keepHint) {
		drawTrackMode = false;
		if (locChip != null) {
			locChip.setText("我的位置");
		}
		clearDrawTrackGraphics();
		drawTrackPoints.clear();
		if (!keepHint) {
			hint.setText("点本行打开工具 · 长按新建标点");
		}
	}

	private void clearDrawTrackGraphics() {
		if (drawTrackLine != null) {
			drawTrackLine.remove();
			drawTrackLine = null;
		}
		for (Marker m : drawTrackMarkers) {
			m.remove();
		}
		drawTrackMarkers.clear();
	}

	/**
	 * Tracks without a positive id are ignored. The dialog names the track by title, then name,
	 * then a generic label.
	 */
	private void confirmDeleteTrack(@NonNull JSONObject tr) {
		int id = tr.optInt("id", 0);
		if (id <= 0) {
			return;
		}
		String title = tr.optString("title", tr.optString("name", "轨迹"));
		new AlertDialog.Builder(requireContext())
			.setTitle("删除轨迹")
			.setMessage("确认删除「" + title + "」？")
			.setPositiveButton("删除", (d, w) -> {
				try {
					JSONObject in = new JSONObject();
					in.put("project_id", projectId);
					in.put("id", id);
					ApiClient.post("sl.map.track_delete", in, new ApiClient.Listener() {
						@Override
						public void onOk(JSONObject data) {
							MAIN.post(() -> {
								if (!isAdded()) {
									return;
								}
								Toast.makeText(requireContext(), "已删除", Toast.LENGTH_SHORT).show();
								load();
							});
						}

						@Override
						public void onErr(String msg, int code) {
							MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
						}
					});
				} catch (Exception e) {
					Toast.makeText(requireContext(), "删除失败", Toast.LENGTH_SHORT).show();
				}
			})
			.setNegativeButton("取消", null)
			.show();
	}

	// ---------- 地图分享 ----------

	private void showShareMenu() {
		String[] items = new String[]{"新建分享链接", "查看已有分享"};
		new AlertDialog.Builder(requireContext())
			.setTitle("地图分享")
			.setItems(items, (d, w) -> {
				if (w == 0) {
					createShare();
				} else {
					listShares();
				}
			})
			.setNegativeButton("取消", null)
			.show();
	}

	private void createShare() {
		LinearLayout box = new LinearLayout(requireContext());
		box.setOrientation(LinearLayout.VERTICAL);
		box.setPadding(dp(20), dp(8), dp(20), dp(4));

		EditText title = new EditText(requireContext());
		title.setHint("分享标题");
		title.setText("项目地图分享");
		box.addView(title);

		EditText days = new EditText(requireContext());
		days.setHint("有效天数");
		days.setText("7");
		days.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
		box.addView(days);

		EditText password = new EditText(requireContext());
		password.setHint("访问密码（可空）");
		box.addView(password);

		new AlertDialog.Builder(requireContext())
			.setTitle("新建分享")
			.setView(box)
			.setPositiveButton("创建", (d, w) -> {
				try {
					JSONObject in = new JSONObject();
					in.put("project_id", projectId);
					in.put("title", title.getText() == null ? "分享" : title.getText().toString().trim());
					// Days falls back to 7 when the field is empty or not an integer. The password
					// is sent untrimmed and only when non-empty.
					int dayVal = 7;
					try {
						dayVal = Integer.parseInt(days.getText() == null ? "7" : days.getText().toString().trim());
					} catch (Exception ignored) {}
					in.put("days", dayVal);
					String pwd = password.getText() == null ? "" : password.getText().toString();
					if (!pwd.isEmpty()) {
						in.put("password", pwd);
					}
					ApiClient.post("sl.map.share_create", in, new ApiClient.Listener() {
						@Override
						public void onOk(JSONObject data) {
							MAIN.post(() -> {
								if (!isAdded()) {
									return;
								}
								// Without a url in the reply only a toast is shown. Otherwise the
								// url is copied to the clipboard and can also be sent through the
								// system share chooser.
								String url = data.optString("url", "");
								if (url.isEmpty()) {
									Toast.makeText(requireContext(), "已创建", Toast.LENGTH_SHORT).show();
									return;
								}
								ClipboardManager cm = (ClipboardManager) requireContext()
									.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
								if (cm != null) {
									cm.setPrimaryClip(ClipData.newPlainText("share", url));
								}
								new AlertDialog.Builder(requireContext())
									.setTitle("分享已创建")
									.setMessage(url + "\n\n链接已复制到剪贴板")
									.setPositiveButton("分享给他人", (dd, ww) -> {
										Intent i = new Intent(Intent.ACTION_SEND);
										i.setType("text/plain");
										i.putExtra(Intent.EXTRA_TEXT, url);
										startActivity(Intent.createChooser(i, "分享地图"));
									})
									.setNegativeButton("关闭", null)
									.show();
							});
						}

						@Override
						public void onErr(String msg, int code) {
							MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
						}
					});
				} catch (Exception e) {
					Toast.makeText(requireContext(), "创建失败", Toast.LENGTH_SHORT).show();
				}
			})
			.setNegativeButton("取消", null)
			.show();
	}

	private void listShares() {
		try {
			JSONObject in = new JSONObject();
			in.put("project_id", projectId);
			ApiClient.post("sl.map.share_list", in, new ApiClient.Listener() {
				@Override
				public void onOk(JSONObject data) {
					MAIN.post(() -> {
						if (!isAdded()) {
							return;
						}
						JSONArray arr = data.optJSONArray("items");
						if (arr == null || arr.length() == 0) {
							Toast.makeText(requireContext(), "暂无分享", Toast.LENGTH_SHORT).show();
							return;
						}
						// Revoked entries (revoked equal to 1) are left out; active and labels
						// share indexes, and an expiry is appended to the label when present.
						List<JSONObject> active = new ArrayList<>();
						List<String> labels = new ArrayList<>();
						for (int i = 0; i < arr.length(); i++) {
							JSONObject s = arr.optJSONObject(i);
							if (s == null) {
								continue;
							}
							if (s.optInt("revoked", 0) == 1) {
								continue;
							}
							active.add(s);
							labels.add(s.optString("title", "分享") + (s.optString("expires_at", "").isEmpty()
								? "" : " · 至 " + s.optString("expires_at")));
						}
						if (active.isEmpty()) {
							Toast.makeText(requireContext(), "暂无有效分享", Toast.LENGTH_SHORT).show();
							return;
						}
						new AlertDialog.Builder(requireContext())
							.setTitle("已有分享")
							.setItems(labels.toArray(new String[0]), (d, w) -> {
								// The detail dialog copies the url or revokes the share by id;
								// revoking does not refresh this list.
								JSONObject s = active.get(w);
								String url = s.optString("url", "");
								new AlertDialog.Builder(requireContext())
									.setTitle(s.optString("title", "分享"))
									.setMessage(url)
									.setPositiveButton("复制", (dd, ww) -> {
										ClipboardManager cm = (ClipboardManager) requireContext()
											.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
										if (cm != null) {
											cm.setPrimaryClip(ClipData.newPlainText("share", url));
										}
										Toast.makeText(requireContext(), "已复制", Toast.LENGTH_SHORT).show();
									})
									.setNeutralButton("作废", (dd, ww) -> revokeShare(s.optInt("id", 0)))
									.setNegativeButton("关闭", null)
									.show();
							})
							.setNegativeButton("关闭", null)
							.show();
					});
				}

				@Override
				public void onErr(String msg, int code) {
					MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
				}
			});
		} catch (Exception e) {
			Toast.makeText(requireContext(), "加载失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Ids of 0 or less are ignored; success and failure each end in a toast only.
	 */
	private void revokeShare(int id) {
		if (id <= 0) {
			return;
		}
		try {
			JSONObject in = new JSONObject();
			in.put("project_id", projectId);
			in.put("id", id);
			ApiClient.post("sl.map.share_revoke", in, new ApiClient.Listener() {
				@Override
				public void onOk(JSONObject data) {
					MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), "已作废", Toast.LENGTH_SHORT).show(); });
				}

				@Override
				public void onErr(String msg, int code) {
					MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
				}
			});
		} catch (Exception e) {
			Toast.makeText(requireContext(), "作废失败", Toast.LENGTH_SHORT).show();
		}
	}

	// ---------- 地图测量 ----------

	private void toggleMeasureMode(int kind) {
		// Choosing the running kind ends it. Choosing another kind ends the current one with its
		// result toast, then starts fresh with no points and turns the location chip into the end
		// button.
		if (measureKind == kind) {
			finishMeasure();
			return;
		}
		if (measureKind != 0) {
			finishMeasure();
		}
		measureKind = kind;
		measurePoints.clear();
		clearMeasureGraphics();
		if (locChip != null) {
			locChip.setText(kind == 2 ? "结束测面" : "结束测距");
			locChip.setBackgroundResource(R.drawable.bg_chip_on);
		}
		syncMeasureChips();
		hint.setText(kind == 2 ? "测面中：点地图加点（≥3），再点「结束测面」"
			: "测距中：点地图加点，再点「结束测距」");
	}

	private void syncMeasureChips() {
		styleMeasureChip(measureDistChip, measureKind == 1, "测距");
		styleMeasureChip(measureAreaChip, measureKind == 2, "测面");
	}

	/**
	 * An active chip shows the end form of its label on the on background with card-coloured text;
	 * an inactive one reverts to the plain label and colours. Missing chips are skipped.
	 */
	private void styleMeasureChip(@Nullable TextView chip, boolean active, @NonNull String label) {
		if (chip == null) {
			return;
		}
		chip.setText(active ? ("结束" + label) : label);
		chip.setBackgroundResource(active ? R.drawable.bg_chip_on : R.drawable.bg_chip);
		chip.setTextColor(ContextCompat.getColor(requireContext(),
			active ? R.color.oa_card : R.color.oa_text));
	}

	private void addMeasurePoint(@NonNull LatLng latLng) {
		// Points are stored even without a map. The previous line and polygon are removed and
		// redrawn from all points on every tap.
		measurePoints.add(latLng);
		if (aMap == null) {
			return;
		}
		Marker dot = aMap.addMarker(new MarkerOptions()
			.position(latLng)
			.title("测" + measurePoints.size())
			.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
		if (dot != null) {
			measureMarkers.add(dot);
		}
		if (measureLine != null) {
			measureLine.remove();
			measureLine = null;
		}
		if (measurePolygon != null) {
			measurePolygon.remove();
			measurePolygon = null;
		}
		// Area mode with three or more points draws a filled polygon plus an outline whose ring
		// repeats the first point to close it. Area mode with exactly two points falls to the else
		// branch and draws an open line, as distance mode does.
		if (measureKind == 2 && measurePoints.size() >= 3) {
			PolygonOptions poly = new PolygonOptions()
				.addAll(measurePoints)
				.strokeWidth(8f)
				.strokeColor(0xFFFA541C)
				.fillColor(0x33FA541C);
			measurePolygon = aMap.addPolygon(poly);
			// 边界线
			List<LatLng> ring = new ArrayList<>(measurePoints);
			ring.add(measurePoints.get(0));
			measureLine = aMap.addPolyline(new PolylineOptions().width(8f).color(0xFFFA541C).addAll(ring));
		} else if (measurePoints.size() >= 2) {
			measureLine = aMap.addPolyline(new PolylineOptions()
				.width(10f)
				.color(0xFFFA541C)
				.addAll(measurePoints));
		}
		hint.setText((measureKind == 2 ? "测面" : "测距") + " · " + measurePoints.size()
			+ " 点 · " + formatMeasure());
	}

	private String formatMeasure() {
		// Area needs at least 3 points. From 1,000,000 m² up it is shown in square kilometres with
		// 3 decimals, so 2,345,678 m² reads 2.346; below that it is whole square metres.
		if (measureKind == 2) {
			if (measurePoints.size() < 3) {
				return "继续加点（≥3）";
			}
			double m2 = polygonAreaSqMeters(measurePoints);
			if (m2 >= 1_000_000) {
				return String.format(Locale.CHINA, "约 %.3f 平方公里", m2 / 1_000_000d);
			}
			return String.format(Locale.CHINA, "约 %.0f 平方米", m2);
		}
		if (measurePoints.size() < 2) {
			return "继续加点";
		}
		// Distance sums AMapUtils segment lengths in metres as a float; segments of 800 and 440
		// give 1240, shown as 1.24 km, while a total of 850 stays as 850.0 m.
		float sum = 0f;
		for (int i = 1; i < measurePoints.size(); i++) {
			sum += AMapUtils.calculateLineDistance(measurePoints.get(i - 1), measurePoints.get(i));
		}
		if (sum >= 1000f) {
			return String.format(Locale.CHINA, "合计 %.2f 公里", sum / 1000f);
		}
		return String.format(Locale.CHINA, "合计 %.1f 米", sum);
	}

	/** 球面多边形近似面积（平方米）：经度差 × 纬度正弦和，再乘地球半径². */
	private static double polygonAreaSqMeters(@Nullable List<LatLng> pts) {
		if (pts == null || pts.size() < 3) {
			return 0;
		}
		// Mean earth radius in metres.
		final double R = 6371000d;
		double sum = 0;
		int n = pts.size();
		for (int i = 0; i < n; i++) {
			// j wraps to 0, closing the ring from the last point to the first, so the list holds
			// each vertex once without repeating the first.
			int j = (i + 1) % n;
			double lat1 = pts.get(i).latitude * Math.PI / 180;
			double lng1 = pts.get(i).longitude * Math.PI / 180;
			double lat2 = pts.get(j).latitude * Math.PI / 180;
			double lng2 = pts.get(j).longitude * Math.PI / 180;
			// Over a closed ring the longitude steps sum to zero, so the constant 2 terms cancel.
			// For a square spanning 0 to 0.001 degrees on both axes, only the two east–west edges
			// count: 2d − d(2 + 2d) with d ≈ 1.745e-5 rad, giving |−2d²·R²/2| ≈ 12,364 m², about
			// 111 m by 111 m.
			sum += (lng2 - lng1) * (2 + Math.sin(lat1) + Math.sin(lat2));
		}
		// The absolute value makes clockwise and counter-clockwise point orders give the same
		// positive area.
		return Math.abs(sum * R * R / 2d);
	}

	private void finishMeasure() {
		// The result text is built before measureKind is cleared, because formatMeasure reads it;
		// too few points reports cancellation instead of a result.
		String tip;
		if (measureKind == 2) {
			tip = measurePoints.size() < 3 ? "测面已取消" : ("测面结果：" + formatMeasure());
		} else if (measureKind == 1) {
			tip = measurePoints.size() < 2 ? "测距已取消" : ("测距结果：" + formatMeasure());
		} else {
			tip = "已结束";
		}
		measureKind = 0;
		if (locChip != null) {
			locChip.setText("我的位置");
			locChip.setBackgroundResource(R.drawable.bg_chip_on);
		}
		syncMeasureChips();
		Toast.makeText(requireContext(), tip, Toast.LENGTH_LONG).show();
		clearMeasureGraphics();
		measurePoints.clear();
		hint.setText("点上方选夹 · 点本行打开工具 · 长按新建标点");
	}

	/**
	 * Removes only the map objects; callers clear measurePoints themselves.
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
	 * Reads the display name through the content resolver and closes the cursor in finally; a
	 * failed query, an empty cursor or a missing column gives import.kml.
	 */
	private String queryDisplayName(@NonNull Uri uri) {
		try {
			Cursor c = requireContext().getContentResolver()
				.query(uri, null, null, null, null);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						int idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
						if (idx >= 0) {
							return c.getString(idx);
						}
					}
				} finally {
					c.close();
				}
			}
		} catch (Exception ignored) {
		}
		return "import.kml";
	}

	/** 确保已加载标点类型库后执行回调。 */
	private void ensureMarkerTypes(@NonNull Runnable then) {
		// A non-empty cache runs the callback at once. Otherwise types are fetched first; after a
		// server error or an exception the callback still runs, so the form opens with whatever
		// cache exists, possibly none.
		if (!markerTypes.isEmpty()) {
			then.run();
			return;
		}
		try {
			ApiClient.post("sl.map.types", new JSONObject(), new ApiClient.Listener() {
				@Override
				public void onOk(JSONObject data) {
					MAIN.post(() -> {
						if (!isAdded()) {
							return;
						}
						markerTypes.clear();
						JSONArray arr = data.optJSONArray("items");
						if (arr != null) {
							for (int i = 0; i < arr.length(); i++) {
								JSONObject o = arr.optJSONObject(i);
								if (o != null) {
									markerTypes.add(o);
								}
							}
						}
						then.run();
					});
				}

				@Override
				public void onErr(String msg, int code) {
					MAIN.post(() -> { if (isAdded()) then.run(); });
				}
			});
		} catch (Exception e) {
			then.run();
		}
	}

	private void showCreateMarker(double lat, double lng) {
		if (!canEdit) {
			Toast.makeText(requireContext(), "无编辑权限", Toast.LENGTH_SHORT).show();
			return;
		}
		ensureMarkerTypes(() -> showCreateMarkerForm(lat, lng));
	}

	private void showCreateMarkerForm(double lat, double lng) {
		LinearLayout box = new LinearLayout(requireContext());
		box.setOrientation(LinearLayout.VERTICAL);
		box.setPadding(dp(20), dp(8), dp(20), dp(4));

		EditText name = new EditText(requireContext());
		name.setHint("标点名称");
		name.setText("标点");
		box.addView(name);

		// 类型选择
		TextView typeChip = new TextView(requireContext());
		typeChip.setPadding(dp(8), dp(10), dp(8), dp(10));
		// Single-element arrays let the dialog lambdas change the chosen type and folder. The type
		// starts at the first cached type, or 0, in which case no type_id is sent.
		final int[] chosenType = {markerTypes.isEmpty() ? 0 : markerTypes.get(0).optInt("id", 0)};
		typeChip.setText(markerTypes.isEmpty() ? "类型：默认" : "类型：" + markerTypes.get(0).optString("name", "默认"));
		typeChip.setOnClickListener(x -> {
			if (markerTypes.isEmpty()) {
				Toast.makeText(requireContext(), "暂无类型，可在图层库新建", Toast.LENGTH_SHORT).show();
				return;
			}
			String[] labels = new String[markerTypes.size()];
			for (int i = 0; i < markerTypes.size(); i++) {
				labels[i] = markerTypes.get(i).optString("name", "类型");
			}
			new AlertDialog.Builder(requireContext())
				.setTitle("标点类型")
				.setItems(labels, (d, w) -> {
					chosenType[0] = markerTypes.get(w).optInt("id", 0);
					typeChip.setText("类型：" + labels[w]);
				})
				.show();
		});
		box.addView(typeChip);

		// This local chip shadows the fragment's folderChip field for the rest of the method.
		TextView folderChip = new TextView(requireContext());
		folderChip.setPadding(dp(8), dp(10), dp(8), dp(10));
		// The folder starts at the filtered folder, else the project default; 0 shows the
		// default-folder label and sends no folder_id.
		final int[] chosenFolder = new int[]{filterFolderId > 0 ? filterFolderId : defaultFolderId};
		folderChip.setText(folderLabel(chosenFolder[0]));
		folderChip.setOnClickListener(x -> {
			List<String> labels = new ArrayList<>();
			List<Integer> ids = new ArrayList<>();
			for (JSONObject f : folders) {
				labels.add(folderLabel(f.optInt("id", 0)));
				ids.add(f.optInt("id", 0));
			}
			if (labels.isEmpty()) {
				Toast.makeText(requireContext(), "暂无文件夹", Toast.LENGTH_SHORT).show();
				return;
			}
			new AlertDialog.Builder(requireContext())
				.setTitle("选择文件夹")
				.setItems(labels.toArray(new String[0]), (d, w) -> {
					chosenFolder[0] = ids.get(w);
					folderChip.setText(folderLabel(chosenFolder[0]));
				})
				.show();
		});
		box.addView(folderChip);

		new AlertDialog.Builder(requireContext())
			.setTitle("新建标点")
			.setView(box)
			.setPositiveButton("保存", (d, w) -> {
				String n = name.getText() == null ? "" : name.getText().toString().trim();
				if (n.isEmpty()) {
					Toast.makeText(requireContext(), "请填写名称", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					JSONObject in = new JSONObject();
					in.put("project_id", projectId);
					in.put("name", n);
					in.put("lat", lat);
					in.put("lng", lng);
					// The coordinates come straight from the long-pressed map point and are tagged
					// with crs gcj02.
					in.put("crs", "gcj02");
					if (chosenFolder[0] > 0) {
						in.put("folder_id", chosenFolder[0]);
					}
					if (chosenType[0] > 0) {
						in.put("type_id", chosenType[0]);
					}
					ApiClient.post("sl.map.marker_save", in, new ApiClient.Listener() {
						@Override
						public void onOk(JSONObject data) {
							MAIN.post(() -> {
								if (!isAdded()) {
									return;
								}
								Toast.makeText(requireContext(), "标点已保存", Toast.LENGTH_SHORT).show();
								load();
							});
						}

						@Override
						public void onErr(String msg, int code) {
							MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
						}
					});
				} catch (Exception e) {
					Toast.makeText(requireContext(), "保存失败", Toast.LENGTH_SHORT).show();
				}
			})
			.setNegativeButton("取消", null)
			.show();
	}

	private void showMarkerActions(@NonNull JSONObject mk) {
		// Records this marker as the target of later photo and voice uploads. The listen and view
		// rows appear only when the marker has a voice_url or photos.
		activeMarkerId = mk.optInt("id", 0);
		String title = mk.optString("name", "标点");
		final double targetLat = mk.optDouble("lat", 0);
		final double targetLng = mk.optDouble("lng", 0);
		String voiceUrl = mk.optString("voice_url", "");
		JSONArray photos = mk.optJSONArray("photos");
		List<String> items = new ArrayList<>();
		items.add("导航");
		items.add("编辑名称");
		items.add("移到文件夹");
		items.add("添加照片");
		items.add("录音");
		if (voiceUrl != null && !voiceUrl.isEmpty()) {
			items.add("听语音");
		}
		if (photos != null && photos.length() > 0) {
			items.add("看照片");
		}
		items.add("删除标点");
		final String[] actions = items.toArray(new String[0]);
		new AlertDialog.Builder(requireContext())
			.setTitle(title)
			.setItems(actions, (d, w) -> {
				// Dispatch compares labels rather than indexes because the optional rows shift
				// positions.
				String label = actions[w];
				if ("导航".equals(label)) {
					PhoneNav.navigate(requireContext(), targetLat, targetLng, title);
				} else if ("编辑名称".equals(label)) {
					showEditMarker(mk);
				} else if ("移到文件夹".equals(label)) {
					moveMarkerToFolder(mk);
				} else if ("添加照片".equals(label)) {
					photoPicker.launch("image/*");
				} else if ("录音".equals(label)) {
					beginVoice();
				} else if ("听语音".equals(label)) {
					playVoice(voiceUrl);
				} else if ("看照片".equals(label)) {
					showPhotos(photos);
				} else if ("删除标点".equals(label)) {
					confirmDeleteMarker(activeMarkerId, title);
				}
			})
			.setNegativeButton("关闭", null)
			.show();
	}

	/**
	 * Stops with a toast when the marker has no positive id or no folders are loaded; otherwise
	 * the single id goes in the marker_ids array of the batch move call.
	 */
	private void moveMarkerToFolder(@NonNull JSONObject mk) {
		int id = mk.optInt("id", 0);
		if (id <= 0 || folders.isEmpty()) {
			Toast.makeText(requireContext(), "暂无文件夹", Toast.LENGTH_SHORT).show();
			return;
		}
		List<String> labels = new ArrayList<>();
		List<Integer> ids = new ArrayList<>();
		for (JSONObject f : folders) {
			labels.add(folderLabel(f.optInt("id", 0)));
			ids.add(f.optInt("id", 0));
		}
		new AlertDialog.Builder(requireContext())
			.setTitle("移到文件夹")
			.setItems(labels.toArray(new String[0]), (d, w) -> {
				try {
					JSONObject in = new JSONObject();
					in.put("project_id", projectId);
					in.put("folder_id", ids.get(w));
					JSONArray mids = new JSONArray();
					mids.put(id);
					in.put("marker_ids", mids);
					ApiClient.post("sl.map.batch_move", in, new ApiClient.Listener() {
						@Override
						public void onOk(JSONObject data) {
							MAIN.post(() -> {
								if (!isAdded()) {
									return;
								}
								Toast.makeText(requireContext(), "已移动", Toast.LENGTH_SHORT).show();
								load();
							});
						}

						@Override
						public void onErr(String msg, int code) {
							MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
						}
					});
				} catch (Exception e) {
					Toast.makeText(requireContext(), "移动失败", Toast.LENGTH_SHORT).show();
				}
			})
			.setNegativeButton("取消", null)
			.show();
	}

	/**
	 * Only name and notes are editable; the stored lat and lng are resent unchanged with crs
	 * gcj02, and the id separates this call from the create call, which sends none.
	 */
	private void showEditMarker(@NonNull JSONObject mk) {
		int id = mk.optInt("id", 0);
		LinearLayout box = new LinearLayout(requireContext());
		box.setOrientation(LinearLayout.VERTICAL);
		box.setPadding(dp(20), dp(8), dp(20), dp(4));
		EditText name = new EditText(requireContext());
		name.setHint("名称");
		name.setText(mk.optString("name", ""));
		box.addView(name);
		EditText notes = new EditText(requireContext());
		notes.setHint("备注");
		notes.setText(mk.optString("notes", ""));
		box.addView(notes);
		new AlertDialog.Builder(requireContext())
			.setTitle("编辑标点")
			.setView(box)
			.setPositiveButton("保存", (d, w) -> {
				String n = name.getText() == null ? "" : name.getText().toString().trim();
				if (n.isEmpty()) {
					Toast.makeText(requireContext(), "请填写名称", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					JSONObject in = new JSONObject();
					in.put("project_id", projectId);
					in.put("id", id);
					in.put("name", n);
					in.put("notes", notes.getText() == null ? "" : notes.getText().toString().trim());
					in.put("lat", mk.optDouble("lat", 0));
					in.put("lng", mk.optDouble("lng", 0));
					in.put("crs", "gcj02");
					ApiClient.post("sl.map.marker_save", in, new ApiClient.Listener() {
						@Override
						public void onOk(JSONObject data) {
							MAIN.post(() -> {
								if (!isAdded()) {
									return;
								}
								Toast.makeText(requireContext(), "已更新", Toast.LENGTH_SHORT).show();
								load();
							});
						}

						@Override
						public void onErr(String msg, int code) {
							MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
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
	 * Ids of 0 or less are ignored, so markers without an id cannot be deleted.
	 */
	private void confirmDeleteMarker(int id, @NonNull String title) {
		if (id <= 0) {
			return;
		}
		new AlertDialog.Builder(requireContext())
			.setTitle("删除标点")
			.setMessage("确认删除「" + title + "」？")
			.setPositiveButton("删除", (d, w) -> {
				try {
					JSONObject in = new JSONObject();
					in.put("project_id", projectId);
					in.put("id", id);
					ApiClient.post("sl.map.marker_delete", in, new ApiClient.Listener() {
						@Override
						public void onOk(JSONObject data) {
							MAIN.post(() -> {
								if (!isAdded()) {
									return;
								}
								Toast.makeText(requireContext(), "已删除", Toast.LENGTH_SHORT).show();
								load();
							});
						}

						@Override
						public void onErr(String msg, int code) {
							MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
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
	 * Labels are numbered from 1 with an optional period label; urls share indexes, and an entry
	 * without a url opens nothing.
	 */
	private void showPhotos(@Nullable JSONArray photos) {
		if (photos == null || photos.length() == 0) {
			Toast.makeText(requireContext(), "暂无照片", Toast.LENGTH_SHORT).show();
			return;
		}
		String[] labels = new String[photos.length()];
		String[] urls = new String[photos.length()];
		for (int i = 0; i < photos.length(); i++) {
			JSONObject ph = photos.optJSONObject(i);
			urls[i] = ph == null ? "" : ph.optString("url", "");
			String period = ph == null ? "" : ph.optString("period_label", "");
			labels[i] = "照片 " + (i + 1) + (period.isEmpty() ? "" : " · " + period);
		}
		new AlertDialog.Builder(requireContext())
			.setTitle("看照片")
			.setItems(labels, (d, w) -> {
				String url = urls[w];
				if (url == null || url.isEmpty()) {
					Toast.makeText(requireContext(), "无图片地址", Toast.LENGTH_SHORT).show();
					return;
				}
				startActivity(ImageViewerActivity.intent(requireContext(), url));
			})
			.setNegativeButton("关闭", null)
			.show();
	}

	/**
	 * Encodes with MediaEncode.jpegBase64 first and falls back to fileBase64 when that returns
	 * null. activeMarkerId is the marker whose menu was opened before the picker.
	 */
	private void uploadPhoto(@NonNull Uri uri) {
		String b64 = MediaEncode.jpegBase64(requireContext(), uri, 1600, 82);
		if (b64 == null) {
			b64 = MediaEncode.fileBase64(requireContext(), uri);
		}
		if (b64 == null) {
			Toast.makeText(requireContext(), "照片读取失败", Toast.LENGTH_SHORT).show();
			return;
		}
		hint.setText("上传照片…");
		try {
			JSONObject in = new JSONObject();
			in.put("project_id", projectId);
			in.put("marker_id", activeMarkerId);
			in.put("image_base64", b64);
			in.put("filename", "photo.jpg");
			ApiClient.post("sl.map.photo_save", in, new ApiClient.Listener() {
				@Override
				public void onOk(JSONObject data) {
					MAIN.post(() -> {
						if (!isAdded()) {
							return;
						}
						Toast.makeText(requireContext(), "照片已上传", Toast.LENGTH_SHORT).show();
						load();
					});
				}

				@Override
				public void onErr(String msg, int code) {
					MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
				}
			});
		} catch (Exception e) {
			Toast.makeText(requireContext(), "上传失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Without microphone permission the request goes through audioPerm, whose callback starts
	 * recording once granted.
	 */
	private void beginVoice() {
		if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO)
			!= android.content.pm.PackageManager.PERMISSION_GRANTED) {
			audioPerm.launch(Manifest.permission.RECORD_AUDIO);
			return;
		}
		startRecordAndUpload();
	}

	/**
	 * Setters follow MediaRecorder's required order: source, output format, encoder settings,
	 * output file, then prepare and start. The file name includes the current time in
	 * milliseconds, so each attempt gets its own file.
	 */
	private void startRecordAndUpload() {
		try {
			voiceFile = new File(requireContext().getCacheDir(), "map_voice_" + System.currentTimeMillis() + ".m4a");
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setAudioEncodingBitRate(64000);
			recorder.setAudioSamplingRate(16000);
			recorder.setOutputFile(voiceFile.getAbsolutePath());
			recorder.prepare();
			recorder.start();
			// Start time for the length check in stopVoiceAndUpload. The dialog cannot be
			// dismissed by back or an outside tap, so one of its two buttons must end the
			// recording.
			final long t0 = SystemClock.elapsedRealtime();
			new AlertDialog.Builder(requireContext())
				.setTitle("录音中")
				.setMessage("点击「完成」结束并上传")
				.setCancelable(false)
				.setPositiveButton("完成", (d, w) -> stopVoiceAndUpload(t0))
				.setNegativeButton("取消", (d, w) -> cancelVoice())
				.show();
		} catch (Exception e) {
			cancelVoice();
			Toast.makeText(requireContext(), "无法录音", Toast.LENGTH_SHORT).show();
		}
	}

	private void stopVoiceAndUpload(long t0) {
		// Recording length runs from start to the tap on the finish button.
		long ms = SystemClock.elapsedRealtime() - t0;
		try {
			if (recorder != null) {
				// stop() can throw when almost nothing was recorded. The error is swallowed, the
				// recorder is still released, and the length check below decides.
				recorder.stop();
				recorder.release();
			}
		} catch (Exception ignored) {
			recorder.release();
		}
		recorder = null;
		// Under 600 ms, or with no file on disk, the recording is discarded as too short.
		if (voiceFile == null || !voiceFile.exists() || ms < 600) {
			cancelVoice();
			Toast.makeText(requireContext(), "录音太短", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			byte[] buf;
			try (FileInputStream in = new FileInputStream(voiceFile)) {
				// The whole file is read into one array sized by its length, then Base64-encoded
				// without line breaks.
				buf = new byte[(int) voiceFile.length()];
				if (in.read(buf) <= 0) {
					throw new Exception("empty");
				}
			}
			String b64 = Base64.encodeToString(buf, Base64.NO_WRAP);
			JSONObject in = new JSONObject();
			in.put("project_id", projectId);
			in.put("marker_id", activeMarkerId);
			in.put("file_base64", b64);
			in.put("filename", "voice.m4a");
			hint.setText("上传语音…");
			ApiClient.post("sl.map.voice_save", in, new ApiClient.Listener() {
				@Override
				public void onOk(JSONObject data) {
					MAIN.post(() -> {
						if (!isAdded()) {
							return;
						}
						// The local file is deleted only after a successful upload; on error it
						// stays in the cache directory.
						if (voiceFile != null) {
							voiceFile.delete();
						}
						Toast.makeText(requireContext(), "语音已保存", Toast.LENGTH_SHORT).show();
						load();
					});
				}

				@Override
				public void onErr(String msg, int code) {
					MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
				}
			});
		} catch (Exception e) {
			Toast.makeText(requireContext(), "语音读取失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Releases the recorder without stop(), deletes any partial file and clears both fields; with
	 * nothing recording it only clears the fields.
	 */
	private void cancelVoice() {
		try {
			if (recorder != null) {
				recorder.release();
			}
		} catch (Exception ignored) {
		}
		recorder = null;
		if (voiceFile != null && voiceFile.exists()) {
			voiceFile.delete();
		}
		voiceFile = null;
	}

	/**
	 * Any earlier player is released first, so one clip plays at a time. Preparation runs
	 * asynchronously and playback starts in the prepared listener; completion and errors release
	 * the player.
	 */
	private void playVoice(@NonNull String url) {
		stopPlayer();
		try {
			player = new MediaPlayer();
			player.setDataSource(url);
			player.setOnPreparedListener(MediaPlayer::start);
			player.setOnCompletionListener(mp -> stopPlayer());
			player.setOnErrorListener((mp, w, e) -> {
				Toast.makeText(requireContext(), "语音播放失败", Toast.LENGTH_SHORT).show();
				stopPlayer();
				return true;
			});
			player.prepareAsync();
			Toast.makeText(requireContext(), "播放中…", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(requireContext(), "语音播放失败", Toast.LENGTH_SHORT).show();
			stopPlayer();
		}
	}

	private void stopPlayer() {
		try {
			if (player != null) {
				player.release();
			}
		} catch (Exception ignored) {
		}
		player = null;
	}

	/**
	 * Converts dp to pixels with rounding; at density 2.75, dp(20) is 55.
	 */
	private int dp(int v) {
		return Math.round(v * getResources().getDisplayMetrics().density);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked, which is fine location since it is listed first in the
		// request.
		if (requestCode == REQ_LOC && grantResults.length > 0
			&& grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
			enableMyLocation(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}
	}

	@Override
	public void onPause() {
		// Leaving the screen stops playback, discards any recording in progress and turns off the
		// location layer before the MapView pauses.
		stopPlayer();
		cancelVoice();
		if (aMap != null) {
			try {
				aMap.setMyLocationEnabled(false);
			} catch (Throwable ignored) {
			}
		}
		if (mapView != null) {
			mapView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		stopPlayer();
		cancelVoice();
		// Media is released and the map detached here; markers only drops its references to the
		// map objects.
		MapUi.detachMap(mapView, aMap);
		markers.clear();
		// aMap is nulled so late callbacks that check it, such as paint(), do nothing once the
		// view is gone. The MapView itself is destroyed in onDestroy, or when a new view replaces it.
		aMap = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// finishing is true when there is no activity, the activity is finishing, or this fragment
		// is being removed, and it is passed to MapUi.destroyMap.
		boolean finishing = getActivity() == null || getActivity().isFinishing() || isRemoving();
		MapUi.destroyMap(mapView, finishing);
		mapView = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null) {
			try {
				mapView.onSaveInstanceState(outState);
				// The same bundle is kept so a view rebuilt on this instance restores the map from
				// it in onViewCreated.
				mapSavedState = outState;
			} catch (Throwable ignored) {
			}
		}
	}
}
