/*
 * Shows one chat conversation and lets the user send text, images, video, press-and-hold voice
 * clips and map locations into it. Messages come from chat.messages into a list of JSON objects
 * that the inner adapter renders as bubbles. Media sends take two requests: chat.media_upload
 * returns a media_url and media_meta, which are then passed to chat.send, and the returned message
 * is appended or the list is reloaded. Network callbacks hand all UI work to a main-looper
 * Handler, and one sending flag blocks a new send until the previous one ends on any path. A
 * manage dialog, shown according to chat.members, lists, invites and removes members and renames a
 * group, and a long press on an own message revokes it.
 */
package com.evvalia.oa.ui.biz;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.oa.ImageViewerActivity;
import com.evvalia.oa.MapPickActivity;
import com.evvalia.oa.R;
import com.evvalia.oa.net.ApiClient;
import com.evvalia.oa.util.ChatPushHelper;
import com.evvalia.oa.util.MediaEncode;
import com.evvalia.oa.util.PhoneNav;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatRoomFragment extends Fragment {
  /**
   * Every ApiClient callback posts its UI work through this main-looper handler. Views, Toasts and
   * the items list are only touched from the main thread, whatever thread delivers the callback.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Recorder for the clip being captured. It is non-null only between a successful startVoice
     * and the next stopVoiceAndSend or cancelVoice, which release it and set it back to null.
     */
    private MediaRecorder recorder;
  private int conversationId;
  private EditText input;
  private RecyclerView recycler;
  private Adapter adapter;
  /**
   * Backing list for the adapter, in display order with the last entry being the newest bubble.
   * load replaces its contents and appendMessage adds to the end; both notify the adapter right
   * after the change.
   */
  private final List<JSONObject> items = new ArrayList<>();
  /**
   * Shared guard for every send kind (text, image, video, voice, location). It is set before the
   * first request and cleared on each success, error and exception path, so a tap during an upload
   * is silently ignored.
   */
  private boolean sending;
  private boolean canManage;
  private boolean recording;
  /**
   * Filled from the chat.members response. "group" unlocks the full set of actions in
   * openGroupManage; any other value, including the empty default before the response arrives,
   * offers only the member list.
   */
  private String conversationType = "";
  private File voiceFile;
  /**
   * SystemClock.elapsedRealtime() at recording start. The clip length is measured against this
   * clock because it does not jump when the wall clock is changed.
   */
  private long voiceStartAt;
  private ActivityResultLauncher<String> imagePicker;
  private MediaPlayer player;

  /**
   * The id travels in the fragment arguments, so it is still there when the system recreates the
   * fragment. onViewCreated reads it back and falls back to 0 when it is missing.
   */
  public static ChatRoomFragment newInstance(int id) {
    ChatRoomFragment f = new ChatRoomFragment();
    Bundle b = new Bundle();
    b.putInt("id", id);
    f.setArguments(b);
    return f;
  }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // All launchers are registered here because registerForActivityResult must run before the
    // fragment is created. Registering them later, for example in a click handler, throws.
    // GetContent delivers a null Uri when the user cancels, so those results are dropped.
    imagePicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
      if (uri == null) return;
      sendImage(uri);
    });
    videoPicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
      if (uri == null) return;
      sendVideo(uri);
    });
    // Only a denial gets feedback. A grant starts nothing by itself, so after granting the user
    // has to press the voice button again.
    audioPerm = registerForActivityResult(new ActivityResultContracts.RequestPermission(), ok -> {
      if (!ok) Toast.makeText(requireContext(), "需要麦克风权限才能发语音", Toast.LENGTH_SHORT).show();
    });
    // The picker returns coordinates as "lat" and "lng" extras. A missing extra reads as 0, which
    // sendLocation then rejects as the (0, 0) point.
    locPickLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), res -> {
      if (res.getResultCode() == android.app.Activity.RESULT_OK && res.getData() != null) {
        sendLocation(res.getData().getDoubleExtra("lat", 0), res.getData().getDoubleExtra("lng", 0));
      }
    });
  }

  @Nullable @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_chat_room, container, false);
  }

  @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    // The id is read here rather than in onCreate, and every request below uses it as
    // conversation_id.
    conversationId = getArguments() != null ? getArguments().getInt("id", 0) : 0;
    // The current conversation is registered with ChatPushHelper while this screen is shown.
    // onResume sets it again and onPause resets it to 0.
    ChatPushHelper.setActiveConversation(conversationId);
    input = view.findViewById(R.id.chatInput);
    manageChip = view.findViewById(R.id.chatManage);
    if (manageChip != null) manageChip.setOnClickListener(v -> openGroupManage());
    recycler = view.findViewById(R.id.chatRecycler);
    LinearLayoutManager lm = new LinearLayoutManager(requireContext());
    // stackFromEnd makes a short list sit at the bottom of the screen, next to the input, as chat
    // threads usually do.
    lm.setStackFromEnd(true);
    recycler.setLayoutManager(lm);
    adapter = new Adapter();
    recycler.setAdapter(adapter);

    view.findViewById(R.id.chatSend).setOnClickListener(v -> sendText());
    view.findViewById(R.id.chatImage).setOnClickListener(v -> imagePicker.launch("image/*"));
    view.findViewById(R.id.chatVideo).setOnClickListener(v -> videoPicker.launch("video/*"));
    View locBtn = view.findViewById(R.id.chatLoc);
    if (locBtn != null) locBtn.setOnClickListener(v -> pickAndSendLocation());
    TextView voice = view.findViewById(R.id.chatVoice);
    // Press-and-hold recording. Returning true for ACTION_DOWN keeps the following UP or CANCEL
    // events coming to this listener, and CANCEL (for example when a parent takes the gesture)
    // also ends and sends the clip. Move events fall through and are left unconsumed.
    voice.setOnTouchListener((v, ev) -> {
      switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN: startVoice(); return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL: stopVoiceAndSend(); return true;
        default: return false;
      }
    });
    // The two requests run in parallel and complete independently. The manage chip may appear
    // before or after the messages are shown.
    loadMembersMeta();
    load();
  }

  @Override public void onResume() {
    super.onResume();
    ChatPushHelper.setActiveConversation(conversationId);
  }

  @Override public void onPause() {
    // Leaving the screen stops playback and throws away any clip still being recorded, so a hold
    // that outlasts the screen sends nothing.
    ChatPushHelper.setActiveConversation(0);
    stopPlayer();
    cancelVoice();
    super.onPause();
  }

  @Override public void onDestroyView() {
    stopPlayer();
    cancelVoice();
    super.onDestroyView();
  }

  private void loadMembersMeta() {
    try {
      JSONObject p = new JSONObject();
      p.put("conversation_id", conversationId);
      // The same endpoint also backs listMembers and kickMember. Here only the conversation type
      // and the can_manage flag are read.
      ApiClient.post("chat.members", p, new ApiClient.Listener() {
        @Override public void onOk(JSONObject o) {
          MAIN.post(() -> {
            conversationType = o.optString("type", "");
            // Groups always show the chip. Other conversations show it only when the server
            // reports can_manage == 1.
            canManage = o.optInt("can_manage", 0) == 1 || "group".equals(conversationType);
            if (manageChip != null) manageChip.setVisibility(canManage ? View.VISIBLE : View.GONE);
          });
        }
        @Override public void onErr(String message, int httpCode) {}
      });
    } catch (Exception ignored) {}
  }

  private void load() {
    try {
      JSONObject p = new JSONObject();
      p.put("conversation_id", conversationId);
      // Only the latest 80 messages are requested. Earlier ones are never paged in by this screen.
      p.put("limit", 80);
      ApiClient.post("chat.messages", p, new ApiClient.Listener() {
        @Override public void onOk(JSONObject o) {
          MAIN.post(() -> {
            // The whole list is replaced rather than merged, so a reload after revoke or after a
            // send that returned no message shows the server's current state.
            items.clear();
            JSONArray arr = o.optJSONArray("items");
            if (arr != null) {
              for (int i = 0; i < arr.length(); i++) {
                JSONObject it = arr.optJSONObject(i);
                if (it != null) items.add(it);
              }
            }
            adapter.notifyDataSetChanged();
            // The list is scrolled to the newest message after every full reload. On an empty
            // result there is nothing to scroll.
            if (!items.isEmpty()) recycler.scrollToPosition(items.size() - 1);
          });
        }
        @Override public void onErr(String message, int httpCode) {
          MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show(); });
        }
      });
    } catch (Exception e) {
      Toast.makeText(requireContext(), "加载失败", Toast.LENGTH_SHORT).show();
    }
  }

  private void sendText() {
    if (sending) return;
    // The text is trimmed, so input made only of spaces or line breaks counts as empty and sends
    // nothing.
    String text = input.getText() == null ? "" : input.getText().toString().trim();
    if (text.isEmpty()) return;
    sending = true;
    try {
      JSONObject p = new JSONObject();
      p.put("conversation_id", conversationId);
      p.put("msg_type", "text");
      p.put("content", text);
      // A fresh random UUID goes with each chat.send request. Every send path in this class adds
      // one.
      p.put("client_msg_id", UUID.randomUUID().toString());
      ApiClient.post("chat.send", p, new ApiClient.Listener() {
        @Override public void onOk(JSONObject o) {
          MAIN.post(() -> {
            sending = false;
            // The input is cleared only after the server accepts the message. On failure the typed
            // text stays for a retry.
            input.setText("");
            appendMessage(o.optJSONObject("message"));
          });
        }
        @Override public void onErr(String message, int httpCode) {
          MAIN.post(() -> {
            sending = false;
            if (!isAdded()) return;
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
          });
        }
      });
    } catch (Exception e) {
      sending = false;
      Toast.makeText(requireContext(), "发送失败", Toast.LENGTH_SHORT).show();
    }
  }

  private void sendImage(Uri uri) {
    if (sending) return;
    // The image is encoded up front on the calling thread by MediaEncode.jpegBase64 with the
    // arguments 1600 and 82. A null result stops the send before the sending flag is set.
    String b64 = MediaEncode.jpegBase64(requireContext(), uri, 1600, 82);
    if (b64 == null) {
      Toast.makeText(requireContext(), "图片读取失败", Toast.LENGTH_SHORT).show();
      return;
    }
    sending = true;
    Toast.makeText(requireContext(), "上传图片…", Toast.LENGTH_SHORT).show();
    try {
      JSONObject upload = new JSONObject();
      upload.put("conversation_id", conversationId);
      upload.put("kind", "image");
      upload.put("image_base64", b64);
      ApiClient.post("chat.media_upload", upload, new ApiClient.Listener() {
        // This callback builds and posts the second request directly. Only the UI updates it
        // triggers go through MAIN.
        @Override public void onOk(JSONObject o) {
          try {
            JSONObject p = new JSONObject();
            p.put("conversation_id", conversationId);
            p.put("msg_type", "image");
            p.put("content", "[图片]");
            // The URL and metadata returned by the upload are copied unchanged into the message.
            // An upload response without media_url yields an empty string, which the adapter then
            // treats as a bubble that cannot be tapped.
            p.put("media_url", o.optString("media_url", ""));
            p.put("media_meta", o.optJSONObject("media_meta"));
            p.put("client_msg_id", UUID.randomUUID().toString());
            ApiClient.post("chat.send", p, new ApiClient.Listener() {
              @Override public void onOk(JSONObject m) {
                MAIN.post(() -> {
                  sending = false;
                  appendMessage(m.optJSONObject("message"));
                });
              }
              @Override public void onErr(String message, int httpCode) {
                MAIN.post(() -> {
                  sending = false;
                  if (!isAdded()) return;
                  Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                });
              }
            });
          } catch (Exception e) {
            MAIN.post(() -> {
              sending = false;
              if (!isAdded()) return;
              Toast.makeText(requireContext(), "发送失败", Toast.LENGTH_SHORT).show();
            });
          }
        }
        @Override public void onErr(String message, int httpCode) {
          MAIN.post(() -> {
            sending = false;
            if (!isAdded()) return;
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
          });
        }
      });
    } catch (Exception e) {
      sending = false;
      Toast.makeText(requireContext(), "上传失败", Toast.LENGTH_SHORT).show();
    }
  }

  private void sendVideo(Uri uri) {
    if (sending) return;
    // The limit is 40 * 1024 * 1024 = 41,943,040 bytes. A null result covers both a read failure
    // and a file over that size, which is why one message names both.
    String b64 = MediaEncode.fileBase64Limited(requireContext(), uri, 40 * 1024 * 1024);
    if (b64 == null) {
      Toast.makeText(requireContext(), "视频读取失败或过大", Toast.LENGTH_SHORT).show();
      return;
    }
    sending = true;
    Toast.makeText(requireContext(), "上传视频…", Toast.LENGTH_SHORT).show();
    try {
      JSONObject upload = new JSONObject();
      upload.put("conversation_id", conversationId);
      upload.put("kind", "video");
      upload.put("file_base64", b64);
      // The upload always declares video/mp4 and the mp4 extension, whatever container the picked
      // file actually uses.
      upload.put("mime", "video/mp4");
      upload.put("ext", "mp4");
      ApiClient.post("chat.media_upload", upload, new ApiClient.Listener() {
        @Override public void onOk(JSONObject o) {
          try {
            JSONObject p = new JSONObject();
            p.put("conversation_id", conversationId);
            p.put("msg_type", "video");
            p.put("content", "[视频]");
            p.put("media_url", o.optString("media_url", ""));
            p.put("media_meta", o.optJSONObject("media_meta"));
            p.put("client_msg_id", UUID.randomUUID().toString());
            ApiClient.post("chat.send", p, new ApiClient.Listener() {
              @Override public void onOk(JSONObject m) {
                MAIN.post(() -> {
                  sending = false;
                  appendMessage(m.optJSONObject("message"));
                });
              }
              @Override public void onErr(String message, int httpCode) {
                MAIN.post(() -> {
                  sending = false;
                  if (!isAdded()) return;
                  Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                });
              }
            });
          } catch (Exception e) {
            MAIN.post(() -> {
              sending = false;
              if (!isAdded()) return;
              Toast.makeText(requireContext(), "发送失败", Toast.LENGTH_SHORT).show();
            });
          }
        }
        @Override public void onErr(String message, int httpCode) {
          MAIN.post(() -> {
            sending = false;
            if (!isAdded()) return;
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
          });
        }
      });
    } catch (Exception e) {
      sending = false;
      Toast.makeText(requireContext(), "上传失败", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Without RECORD_AUDIO only the permission request is launched and nothing is recorded.
   * recording stays false, so the matching ACTION_UP makes stopVoiceAndSend return at once.
   */
  private void startVoice() {
    if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO)
        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
      audioPerm.launch(Manifest.permission.RECORD_AUDIO);
      return;
    }
    // A leftover recorder from an earlier press is released first, and the file recorded at that
    // point is deleted.
    cancelVoice();
    try {
      // The name is made unique by the millisecond timestamp, and the file lives in the cache
      // directory.
      voiceFile = new File(requireContext().getCacheDir(), "voice_" + System.currentTimeMillis() + ".m4a");
      recorder = new MediaRecorder();
      // MediaRecorder needs this order: audio source, then output format, then encoder and its
      // settings, then output file, prepare and start. Calling a setter out of that order throws,
      // and the catch below then drops the whole attempt.
      recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      // AAC at 64,000 bit/s with a 16,000 Hz sample rate, stored in an MPEG-4 container to match
      // the .m4a name and the audio/mp4 type used on upload.
      recorder.setAudioEncodingBitRate(64000);
      recorder.setAudioSamplingRate(16000);
      recorder.setOutputFile(voiceFile.getAbsolutePath());
      recorder.prepare();
      recorder.start();
      // The flag and start time are set only after start() succeeds, so a failed start never leads
      // to a send on release.
      recording = true;
      voiceStartAt = SystemClock.elapsedRealtime();
      Toast.makeText(requireContext(), "松开发送语音", Toast.LENGTH_SHORT).show();
    } catch (Exception e) {
      cancelVoice();
      Toast.makeText(requireContext(), "无法录音", Toast.LENGTH_SHORT).show();
    }
  }

  private void stopVoiceAndSend() {
    // The flag is cleared at once, so a second UP or CANCEL for the same press does nothing.
    if (!recording) return;
    recording = false;
    // The duration is taken before stop(), and stop() may take time. For example, a 2,350 ms hold
    // gives 2.35 seconds.
    long dur = SystemClock.elapsedRealtime() - voiceStartAt;
    try {
      if (recorder != null) {
        // MediaRecorder.stop() throws when almost nothing was captured. The recorder is still
        // released, and the length check below then rejects the clip.
        recorder.stop();
        recorder.release();
      }
    } catch (Exception e) {
      recorder.release();
    }
    recorder = null;
    // Holds shorter than 600 ms are discarded, and so are recordings whose file is missing.
    // cancelVoice deletes whatever file exists.
    if (voiceFile == null || !voiceFile.exists() || dur < 600) {
      cancelVoice();
      Toast.makeText(requireContext(), "录音太短", Toast.LENGTH_SHORT).show();
      return;
    }
    sendVoiceFile(voiceFile, dur / 1000.0f);
  }

  /**
   * Releases the recorder, deletes the recording file and clears the recording state without
   * sending. It is safe to call when nothing is recording, and it is used from lifecycle callbacks
   * and error paths.
   */
  private void cancelVoice() {
    // recording is cleared first, so a later ACTION_UP after a lifecycle cancel does not try to
    // stop a released recorder.
    recording = false;
    try {
      if (recorder != null) recorder.release();
    } catch (Exception ignored) {}
    recorder = null;
    if (voiceFile != null) {
      voiceFile.delete();
    }
  }

  /**
   * The whole file is read into memory and sent as Base64 in one request, together with the
   * duration in seconds. The file is deleted after chat.send succeeds. On any failure it stays in
   * the cache directory until the next press or until the screen pauses.
   */
  private void sendVoiceFile(File f, float seconds) {
    // When another send is still running, the clip is neither sent nor deleted here. It stays in
    // the cache until the next press or pause removes it through cancelVoice.
    if (sending) return;
    sending = true;
    try {
      byte[] data;
      try (FileInputStream fis = new FileInputStream(f)) {
        // The buffer is sized from the file length and filled by a single read call. A read that
        // returns no bytes throws "empty", which the outer catch reports as a read failure.
        data = new byte[(int) f.length()];
        int n = fis.read(data);
        if (n <= 0) throw new Exception("empty");
      }
      // NO_WRAP leaves out line breaks, so the JSON field holds one continuous Base64 string.
      String b64 = android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
      JSONObject upload = new JSONObject();
      upload.put("conversation_id", conversationId);
      upload.put("kind", "voice");
      upload.put("file_base64", b64);
      upload.put("mime", "audio/mp4");
      upload.put("ext", "m4a");
      // Seconds as a float, taken from the press duration rather than read from the file.
      upload.put("duration", seconds);
      ApiClient.post("chat.media_upload", upload, new ApiClient.Listener() {
        @Override public void onOk(JSONObject o) {
          try {
            JSONObject p = new JSONObject();
            p.put("conversation_id", conversationId);
            p.put("msg_type", "voice");
            p.put("content", "[语音]");
            p.put("media_url", o.optString("media_url", ""));
            p.put("media_meta", o.optJSONObject("media_meta"));
            p.put("client_msg_id", UUID.randomUUID().toString());
            ApiClient.post("chat.send", p, new ApiClient.Listener() {
              @Override public void onOk(JSONObject m) {
                MAIN.post(() -> {
                  sending = false;
                  // The cache file is deleted only once the message exists on the server. Failed
                  // attempts leave it in place, as the method comment notes.
                  f.delete();
                  appendMessage(m.optJSONObject("message"));
                });
              }
              @Override public void onErr(String message, int httpCode) {
                MAIN.post(() -> {
                  sending = false;
                  if (!isAdded()) return;
                  Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                });
              }
            });
          } catch (Exception e) {
            MAIN.post(() -> {
              sending = false;
              if (!isAdded()) return;
              Toast.makeText(requireContext(), "发送失败", Toast.LENGTH_SHORT).show();
            });
          }
        }
        @Override public void onErr(String message, int httpCode) {
          MAIN.post(() -> {
            sending = false;
            if (!isAdded()) return;
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
          });
        }
      });
    } catch (Exception e) {
      sending = false;
      Toast.makeText(requireContext(), "语音读取失败", Toast.LENGTH_SHORT).show();
    }
  }

  private void appendMessage(JSONObject m) {
    // A successful send without a message object in the reply falls back to a full reload, so the
    // new message still appears.
    if (m == null) {
      load();
      return;
    }
    items.add(m);
    // A single insert notification animates just the new bubble instead of rebinding the whole
    // list.
    adapter.notifyItemInserted(items.size() - 1);
    recycler.scrollToPosition(items.size() - 1);
  }

  private void pickAndSendLocation() {
    Toast.makeText(requireContext(), "请在地图上选点发送位置", Toast.LENGTH_SHORT).show();
    // MapPickActivity.intent gets null for both of its middle arguments and a title string. The
    // result comes back through locPickLauncher registered in onCreate.
    locPickLauncher.launch(MapPickActivity.intent(requireContext(), null, null, "发送位置"));
  }

  private void sendLocation(double lat, double lng) {
    // Any point within 0.0001 degrees of (0, 0) on both axes is rejected. This also catches the 0
    // default when the picker returns no extras. The check comes before the sending guard, so it
    // always shows its Toast.
    if (Math.abs(lat) < 0.0001 && Math.abs(lng) < 0.0001) {
      Toast.makeText(requireContext(), "坐标无效", Toast.LENGTH_SHORT).show();
      return;
    }
    if (sending) return;
    sending = true;
    try {
      JSONObject meta = new JSONObject();
      meta.put("lat", lat);
      meta.put("lng", lng);
      // The "address" is only the formatted coordinates. Locale.US forces a dot as the decimal
      // separator, so 31.2304, 121.4737 becomes "31.230400, 121.473700" on every device.
      meta.put("address", String.format(Locale.US, "%.6f, %.6f", lat, lng));
      JSONObject p = new JSONObject();
      p.put("conversation_id", conversationId);
      p.put("msg_type", "location");
      p.put("content", "[位置]");
      p.put("media_meta", meta);
      p.put("client_msg_id", UUID.randomUUID().toString());
      ApiClient.post("chat.send", p, new ApiClient.Listener() {
        @Override public void onOk(JSONObject o) {
          MAIN.post(() -> {
            sending = false;
            JSONObject m = o.optJSONObject("message");
            if (m != null) {
              try {
                // The locally built metadata is written into the returned message, so the new
                // bubble can open navigation to the picked point even if the reply carries other
                // or no media_meta.
                m.put("media_meta", meta);
              } catch (Exception ignored) {}
              appendMessage(m);
            } else {
              load();
            }
          });
        }
        @Override public void onErr(String message, int httpCode) {
          MAIN.post(() -> {
            sending = false;
            if (!isAdded()) return;
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
          });
        }
      });
    } catch (Exception e) {
      sending = false;
      Toast.makeText(requireContext(), "发送失败", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Location messages need coordinates, while the other media kinds need a media_url. Messages of
   * any other kind that have a URL fall through to a generic ACTION_VIEW intent.
   */
  private void openMedia(JSONObject item) {
    String type = item.optString("msg_type", "text");
    if ("location".equals(type)) {
      JSONObject meta = item.optJSONObject("media_meta");
      double lat = meta != null ? meta.optDouble("lat", 0) : 0;
      double lng = meta != null ? meta.optDouble("lng", 0) : 0;
      String title = meta != null ? meta.optString("address", "位置") : "位置";
      // The same (0, 0) rule as sendLocation applies to messages loaded from the server, so a
      // bubble with missing coordinates shows a Toast instead of opening navigation.
      if (Math.abs(lat) < 0.0001 && Math.abs(lng) < 0.0001) {
        Toast.makeText(requireContext(), "无有效坐标", Toast.LENGTH_SHORT).show();
        return;
      }
      PhoneNav.navigate(requireContext(), lat, lng, title);
      return;
    }
    String url = item.optString("media_url", "");
    if (url.isEmpty()) {
      Toast.makeText(requireContext(), "无媒体地址", Toast.LENGTH_SHORT).show();
      return;
    }
    if ("voice".equals(type)) {
      playVoice(url);
      return;
    }
    if ("image".equals(type)) {
      startActivity(ImageViewerActivity.intent(requireContext(), url));
      return;
    }
    try {
      Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      if ("video".equals(type)) it.setDataAndType(Uri.parse(url), "video/*");
      startActivity(it);
    } catch (Exception e) {
      Toast.makeText(requireContext(), "无法打开", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Only one clip plays at a time, because any earlier player is released first. Playback streams
   * straight from the URL and starts in the prepared callback once prepareAsync finishes.
   */
  private void playVoice(String url) {
    stopPlayer();
    try {
      player = new MediaPlayer();
      player.setDataSource(url);
      player.setOnPreparedListener(mp -> mp.start());
      player.setOnCompletionListener(mp -> stopPlayer());
      // Returning true marks the error as handled, so MediaPlayer does not also call the
      // completion listener. stopPlayer releases the player here instead.
      player.setOnErrorListener((mp, what, extra) -> {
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

  /**
   * Releasing in all states is allowed, and the reference is cleared so later calls and lifecycle
   * callbacks do nothing.
   */
  private void stopPlayer() {
    try {
      if (player != null) player.release();
    } catch (Exception ignored) {}
    player = null;
  }

  private void confirmRevoke(int messageId) {
    new AlertDialog.Builder(requireContext())
        .setTitle("撤回消息")
        .setMessage("确认撤回这条消息？")
        .setPositiveButton("撤回", (d, w) -> {
          try {
            JSONObject p = new JSONObject();
            p.put("conversation_id", conversationId);
            p.put("message_id", messageId);
            ApiClient.post("chat.revoke", p, new ApiClient.Listener() {
              @Override public void onOk(JSONObject o) {
                MAIN.post(() -> {
                  if (!isAdded()) return;
                  Toast.makeText(requireContext(), "已撤回", Toast.LENGTH_SHORT).show();
                  // After a revoke the list is reloaded instead of patched, so the bubble takes
                  // its revoked state and its actions from the server.
                  load();
                });
              }
              @Override public void onErr(String message, int httpCode) {
                MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show(); });
              }
            });
          } catch (Exception e) {
            Toast.makeText(requireContext(), "撤回失败", Toast.LENGTH_SHORT).show();
          }
        })
        .setNegativeButton("取消", null)
        .show();
  }

  private void openGroupManage() {
    String[] actions;
    // Actions are offered by conversation type only. canManage decides whether the chip is visible
    // but plays no part in this list.
    if ("group".equals(conversationType)) {
      actions = new String[]{"查看成员", "邀请成员", "移除成员", "修改群名"};
    } else {
      actions = new String[]{"查看成员"};
    }
    // The dialog callback looks up the tapped label in this copy and dispatches by comparing the
    // text. Renaming a label means updating both the array and the matching comparison below.
    String[] labels = actions;
    new AlertDialog.Builder(requireContext())
        .setTitle("会话管理")
        .setItems(actions, (d, which) -> {
          String a = labels[which];
          if ("查看成员".equals(a)) {
            listMembers();
          } else if ("邀请成员".equals(a)) {
            inviteMembers();
          } else if ("移除成员".equals(a)) {
            kickMember();
          } else if ("修改群名".equals(a)) {
            renameGroup();
          }
        })
        .setNegativeButton("关闭", null)
        .show();
  }

  private void listMembers() {
    try {
      JSONObject p = new JSONObject();
      p.put("conversation_id", conversationId);
      ApiClient.post("chat.members", p, new ApiClient.Listener() {
        @Override public void onOk(JSONObject o) {
          MAIN.post(() -> {
            if (!isAdded()) return;
            JSONArray arr = o.optJSONArray("items");
            if (arr == null || arr.length() == 0) {
              Toast.makeText(requireContext(), "暂无成员", Toast.LENGTH_SHORT).show();
              return;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.length(); i++) {
              JSONObject m = arr.optJSONObject(i);
              if (m == null) continue;
              if (sb.length() > 0) sb.append('\n');
              // Display name falls back from title to nickname to name, and finally to a generic
              // label when none is present.
              sb.append(m.optString("title", m.optString("nickname", m.optString("name", "成员"))));
              String role = m.optString("role_label", m.optString("role", ""));
              // The role is appended only when it is non-empty and Labels.isCode does not flag it,
              // so only readable role text is shown.
              if (!role.isEmpty() && !Labels.isCode(role)) sb.append(" · ").append(role);
            }
            new AlertDialog.Builder(requireContext())
                .setTitle("成员（" + arr.length() + "）")
                .setMessage(sb.toString())
                .setPositiveButton("关闭", null)
                .show();
          });
        }
        @Override public void onErr(String message, int httpCode) {
          MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show(); });
        }
      });
    } catch (Exception e) {
      Toast.makeText(requireContext(), "加载失败", Toast.LENGTH_SHORT).show();
    }
  }

  private void inviteMembers() {
    try {
      ApiClient.post("contacts.list", new JSONObject(), new ApiClient.Listener() {
        @Override public void onOk(JSONObject o) {
          MAIN.post(() -> {
            if (!isAdded()) return;
            JSONArray arr = o.optJSONArray("items");
            if (arr == null || arr.length() == 0) {
              Toast.makeText(requireContext(), "通讯录为空", Toast.LENGTH_SHORT).show();
              return;
            }
            List<JSONObject> users = new ArrayList<>();
            // names, checked and users share one index. A null contact is replaced with an empty
            // object instead of being skipped, which keeps the positions aligned, and its id then
            // reads as 0.
            String[] names = new String[arr.length()];
            boolean[] checked = new boolean[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
              JSONObject u = arr.optJSONObject(i);
              if (u == null) u = new JSONObject();
              users.add(u);
              names[i] = u.optString("title", u.optString("nickname", "联系人"));
            }
            new AlertDialog.Builder(requireContext())
                .setTitle("邀请成员")
                .setMultiChoiceItems(names, checked, (d, idx, isChecked) -> checked[idx] = isChecked)
                .setPositiveButton("邀请", (d, w) -> {
                  JSONArray ids = new JSONArray();
                  // User ids are gathered in list order. If no box is ticked, nothing is sent and
                  // the dialog still closes.
                  for (int i = 0; i < checked.length; i++) {
                    if (checked[i]) ids.put(users.get(i).optInt("id", 0));
                  }
                  if (ids.length() == 0) {
                    Toast.makeText(requireContext(), "请选择成员", Toast.LENGTH_SHORT).show();
                    return;
                  }
                  try {
                    JSONObject p = new JSONObject();
                    p.put("conversation_id", conversationId);
                    p.put("user_ids", ids);
                    ApiClient.post("chat.group_add", p, new ApiClient.Listener() {
                      @Override public void onOk(JSONObject body) {
                        MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), "已邀请", Toast.LENGTH_SHORT).show(); });
                      }
                      @Override public void onErr(String message, int httpCode) {
                        MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show(); });
                      }
                    });
                  } catch (Exception e) {
                    Toast.makeText(requireContext(), "邀请失败", Toast.LENGTH_SHORT).show();
                  }
                })
                .setNegativeButton("取消", null)
                .show();
          });
        }
        @Override public void onErr(String message, int httpCode) {
          MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show(); });
        }
      });
    } catch (Exception e) {
      Toast.makeText(requireContext(), "加载通讯录失败", Toast.LENGTH_SHORT).show();
    }
  }

  private void kickMember() {
    try {
      JSONObject p = new JSONObject();
      p.put("conversation_id", conversationId);
      ApiClient.post("chat.members", p, new ApiClient.Listener() {
        @Override public void onOk(JSONObject o) {
          MAIN.post(() -> {
            if (!isAdded()) return;
            JSONArray arr = o.optJSONArray("items");
            if (arr == null || arr.length() == 0) {
              Toast.makeText(requireContext(), "暂无成员", Toast.LENGTH_SHORT).show();
              return;
            }
            List<JSONObject> members = new ArrayList<>();
            String[] names = new String[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
              JSONObject m = arr.optJSONObject(i);
              if (m == null) m = new JSONObject();
              members.add(m);
              names[i] = m.optString("title", m.optString("nickname", m.optString("name", "成员")));
            }
            new AlertDialog.Builder(requireContext())
                .setTitle("移除成员")
                .setItems(names, (d, which) -> {
                  // The user id is read from "user_id", falling back to "id" and then to 0. The
                  // tap removes the member at once with no confirmation step, and the member list
                  // is not refreshed afterwards.
                  int uid = members.get(which).optInt("user_id", members.get(which).optInt("id", 0));
                  try {
                    JSONObject p2 = new JSONObject();
                    p2.put("conversation_id", conversationId);
                    p2.put("user_id", uid);
                    ApiClient.post("chat.group_kick", p2, new ApiClient.Listener() {
                      @Override public void onOk(JSONObject body) {
                        MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), "已移除", Toast.LENGTH_SHORT).show(); });
                      }
                      @Override public void onErr(String message, int httpCode) {
                        MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show(); });
                      }
                    });
                  } catch (Exception e) {
                    Toast.makeText(requireContext(), "移除失败", Toast.LENGTH_SHORT).show();
                  }
                })
                .setNegativeButton("取消", null)
                .show();
          });
        }
        @Override public void onErr(String message, int httpCode) {
          MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show(); });
        }
      });
    } catch (Exception e) {
      Toast.makeText(requireContext(), "加载失败", Toast.LENGTH_SHORT).show();
    }
  }

  private void renameGroup() {
    EditText et = new EditText(requireContext());
    et.setHint("群名称");
    et.setPadding(48, 24, 48, 24);
    new AlertDialog.Builder(requireContext())
        .setTitle("修改群名")
        .setView(et)
        .setPositiveButton("保存", (d, w) -> {
          // The name is trimmed. An empty name shows a Toast but the dialog still closes, since
          // AlertDialog buttons dismiss it.
          String t = et.getText() == null ? "" : et.getText().toString().trim();
          if (t.isEmpty()) {
            Toast.makeText(requireContext(), "请填写名称", Toast.LENGTH_SHORT).show();
            return;
          }
          try {
            JSONObject p = new JSONObject();
            p.put("conversation_id", conversationId);
            p.put("title", t);
            ApiClient.post("chat.group_rename", p, new ApiClient.Listener() {
              @Override public void onOk(JSONObject body) {
                MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), "已改名", Toast.LENGTH_SHORT).show(); });
              }
              @Override public void onErr(String message, int httpCode) {
                MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show(); });
              }
            });
          } catch (Exception e) {
            Toast.makeText(requireContext(), "改名失败", Toast.LENGTH_SHORT).show();
          }
        })
        .setNegativeButton("取消", null)
        .show();
  }

  /**
   * Holds the two text views of one bubble, found once when the holder is created, so binding does
   * not search the view tree again.
   */
  static class VH extends RecyclerView.ViewHolder {
    final TextView meta;
    final TextView text;
    VH(View v) {
      super(v);
      meta = v.findViewById(R.id.chatBubbleMeta);
      text = v.findViewById(R.id.chatBubbleText);
    }
  }

  private class Adapter extends RecyclerView.Adapter<VH> {
    @NonNull @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_bubble, parent, false);
      return new VH(v);
    }

    /**
     * Views are recycled, so each bind sets every visible property and both listeners again.
     * Skipping the null branches would leave a stale tap or long-press action from a previous
     * message.
     */
    @Override public void onBindViewHolder(@NonNull VH h, int pos) {
      JSONObject it = items.get(pos);
      boolean mine = it.optInt("mine", 0) == 1;
      // Own messages always show "我", whatever sender_name says. Others fall back to a generic
      // label when sender_name is missing.
      String fromName = it.optString("sender_name", mine ? "我" : "对方");
      String created = it.optString("created_at", "");
      h.meta.setText((mine ? "我" : fromName) + (created.isEmpty() ? "" : " · " + created));
      String type = it.optString("msg_type", "text");
      String content = it.optString("content", "");
      String mediaUrl = it.optString("media_url", "");
      boolean revoked = it.optInt("revoked", 0) == 1;
      if (revoked) {
        content = "已撤回";
      } else if (!"text".equals(type)) {
        // A placeholder body is replaced with the label from Labels.chatMsgType. A placeholder
        // here means empty text, text flagged by Labels.isCode, or the literal "[type]". For
        // example, a voice message whose content is "[voice]" gets the label.
        if (content.isEmpty() || Labels.isCode(content) || content.equals("[" + type + "]")) {
          content = Labels.chatMsgType(type);
        }
        // Media kinds that have a URL, and locations in all cases, then get a fixed label with a
        // tap hint, replacing the text above. Media without a URL keep their placeholder label and
        // cannot be tapped.
        if ("image".equals(type) && !mediaUrl.isEmpty()) {
          content = "[图片] · 点按查看";
        } else if ("voice".equals(type) && !mediaUrl.isEmpty()) {
          content = "[语音] · 点按播放";
        } else if ("video".equals(type) && !mediaUrl.isEmpty()) {
          content = "[视频] · 点按打开";
        } else if ("location".equals(type)) {
          content = "[位置] · 点按导航";
        }
      }
      if (content.isEmpty()) content = Labels.chatMsgType(type);
      if (mine && !revoked) {
        String read = readReceiptLabel(it);
        // The read-receipt line is added under the body only for own messages that are not
        // revoked, and only when readReceiptLabel returns text.
        if (!read.isEmpty()) content += "\n" + read;
      }
      h.text.setText(content);

      // The item layout's root must be a LinearLayout for this cast. Its gravity pushes own
      // bubbles to the right and others to the left.
      LinearLayout row = (LinearLayout) h.itemView;
      row.setGravity(mine ? Gravity.END : Gravity.START);
      h.meta.setGravity(mine ? Gravity.END : Gravity.START);

      // Tapping is enabled under the same conditions openMedia accepts, so a tappable bubble never
      // hits the missing-URL branch there.
      boolean tappable = !revoked && (("location".equals(type))
          || (!mediaUrl.isEmpty() && ("image".equals(type) || "voice".equals(type) || "video".equals(type))));
      h.text.setOnClickListener(tappable ? v -> openMedia(it) : null);
      int msgId = it.optInt("id", 0);
      // A missing can_revoke counts as allowed. A long press works only on own, unrevoked messages
      // with a positive id.
      boolean canRevoke = it.optInt("can_revoke", 1) == 1;
      h.text.setOnLongClickListener(mine && msgId > 0 && !revoked && canRevoke
          ? v -> {
              confirmRevoke(msgId);
              return true;
            }
          : null);
    }

    @Override public int getItemCount() {
      return items.size();
    }
  }

  /**
   * Turns the read fields into a short label. For example, "read" with 3/5 shows "已读 5/5", because
   * max(read, total) makes a fully read message show its full count. "partial" with 2/5 shows
   * "部分已读 2/5", and a total of 0 with 2 reads shows 2/2. Unknown states give an empty string.
   */
  private String readReceiptLabel(JSONObject it) {
    String state = it.optString("read_state", "");
    int read = it.optInt("read_count", 0);
    int total = it.optInt("read_total", 0);
    if ("read".equals(state)) {
      if (total > 1) return "已读 " + Math.max(read, total) + "/" + total;
      return "已读";
    }
    if ("partial".equals(state)) return "部分已读 " + read + "/" + Math.max(total, read);
    if ("unread".equals(state)) return "未读";
    return "";
  }

  /**
   * The chip is optional in the layout. Every use checks it for null, and loadMembersMeta toggles
   * its visibility.
   */
  @Nullable private TextView manageChip;
  /**
   * These launchers are assigned in onCreate, so they exist before any view click can use them.
   */
  private ActivityResultLauncher<String> videoPicker;
  private ActivityResultLauncher<String> audioPerm;
  private ActivityResultLauncher<Intent> locPickLauncher;
}
