/*
 * Builds the account page: a header filled from PreviewState, an account menu and an "other" menu
 * whose rows come from addMenu, with logout, feedback, update check and ringtone preview wired to
 * dialogs or ApiClient calls. The fingerprint row runs a chain: startEnableFingerprint checks
 * login, hardware and enrollment. promptEnableFingerprint then re-logs in through auth.login, and
 * confirmBiometricAndSave stores the credentials once a biometric check passes. The enabling flag
 * is shared across that chain so only one attempt runs at a time. Replies and delayed steps go
 * through the MAIN handler, and each checks isAdded or alive before touching views.
 */
package com.evvalia.oa.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evvalia.oa.AppUpdater;
import com.evvalia.oa.BiometricHelper;
import com.evvalia.oa.CredentialStore;
import com.evvalia.oa.LoginActivity;
import com.evvalia.oa.ModuleActivity;
import com.evvalia.oa.PoolAlertSound;
import com.evvalia.oa.PreviewState;
import com.evvalia.oa.R;
import com.evvalia.oa.net.ApiClient;
import com.evvalia.oa.util.ChatPushHelper;
import com.evvalia.oa.util.PoolAlertHelper;
import com.evvalia.oa.util.TechTrackHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeFragment extends Fragment {
    /**
     * Static handler on the main looper, so posted tasks can run after this fragment is detached;
     * that is why every posted body checks isAdded or alive first.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private SwitchCompat fingerprintSwitch;
    private TextView fingerprintSub;
    /**
     * Set to true only while the code itself changes the switch's checked state, and cleared right
     * after.
     */
    private boolean switchGuard;
    /**
     * True from the moment the auth.login request is sent until a biometric callback, a login
     * error or a failed send resets it; startEnableFingerprint returns at once while it is set.
     */
    private boolean enabling;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_me, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // ApiClient must be initialised before token() is read; any non-empty stored token puts
        // PreviewState into API mode, which isLoggedIn also requires.
        ApiClient.init(requireContext());
        if (!ApiClient.token().isEmpty()) PreviewState.useApi = true;

        TextView avatar = view.findViewById(R.id.avatar);
        TextView name = view.findViewById(R.id.meName);
        TextView role = view.findViewById(R.id.meRole);
        TextView meta = view.findViewById(R.id.meMeta);
        LinearLayout accountMenu = view.findViewById(R.id.meAccountMenu);
        LinearLayout otherMenu = view.findViewById(R.id.meOtherMenu);

        String nm = PreviewState.displayName();
        // Falls back to a one-character name so substring(0, 1) cannot fail on an empty string;
        // the avatar shows the first UTF-16 char of the name.
        if (nm == null || nm.isEmpty()) nm = "速";
        avatar.setText(nm.substring(0, 1));
        name.setText(nm);
        role.setText(PreviewState.roleLabel());
        // The version here is a literal and must be kept in step with the app_version sent with
        // feedback.
        meta.setText(PreviewState.username() + " · v0.5.24");

        // addMenu installs a placeholder toast listener; setting a listener here replaces it.
        addMenu(accountMenu, "个人资料 / 改密码", true).setOnClickListener(v ->
                ModuleActivity.open(requireContext(), "profile", "个人资料"));
        // The fingerprint row is added before the extra menus, and bindMeExtraMenus removes only
        // rows it tagged, so the profile and fingerprint rows survive its rebuilds.
        bindFingerprintRow(accountMenu);
        bindMeExtraMenus(accountMenu);

        addMenu(otherMenu, "检查更新", true).setOnClickListener(v -> {
            if (getActivity() instanceof AppCompatActivity) {
                AppUpdater.check((AppCompatActivity) getActivity(), true);
            }
        });
        addMenu(otherMenu, "试听新单提醒", true).setOnClickListener(v -> showPoolRingtoneDialog());
        addMenu(otherMenu, "意见反馈", true).setOnClickListener(v -> showFeedbackDialog());
        // Logout is the last row, so it is added without a divider.
        View logoutRow = addMenu(otherMenu, "退出登录", false);
        TextView lt = logoutRow.findViewById(R.id.menuTitle);
        lt.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_danger));
        logoutRow.setOnClickListener(v -> doLogout());
    }

    private void showPoolRingtoneDialog() {
        new AlertDialog.Builder(requireContext())
                .setTitle("试听新单提醒")
                .setItems(new CharSequence[]{"装机订单", "维修单", "干线维修单", "通用待领单"}, (d, which) -> {
                    // Item indexes map to ring types 0→install, 1→fault, 2→trunk; the fourth item
                    // leaves type empty and that empty string is passed to playPreview as is.
                    String type = "";
                    if (which == 0) type = "install";
                    else if (which == 1) type = "fault";
                    else if (which == 2) type = "trunk";
                    final String ringType = type;
                    // Playback starts 250 ms after the list dialog closes on the tap; the fragment
                    // may have gone by then, hence the isAdded check.
                    MAIN.postDelayed(() -> {
                        if (!isAdded()) return;
                        PoolAlertSound.playPreview(requireContext(), ringType);
                    }, 250);
                })
                .show();
    }

    private void showFeedbackDialog() {
        EditText et = new EditText(requireContext());
        et.setHint("请描述问题或建议（必填）");
        et.setMinLines(4);
        et.setInputType(
                android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Converts 20 dp to pixels, e.g. at density 2.0 pad is 40 px, with half of that (20 px) as
        // top padding.
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(requireContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(et);

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle("意见反馈")
                .setView(box)
                .setPositiveButton("提交", null)
                .setNegativeButton("取消", null)
                .create();
        // The Submit listener is attached after show() instead of through the builder, because
        // builder listeners always dismiss the dialog; this way an empty or failed submit keeps
        // the text for editing.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    // Trimmed, so whitespace-only input counts as empty.
                    String content = et.getText() == null ? "" : et.getText().toString().trim();
                    if (content.isEmpty()) {
                        Toast.makeText(requireContext(), "请填写反馈内容", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!isLoggedIn()) {
                        Toast.makeText(requireContext(), "请先登录", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        JSONObject body = new JSONObject();
                        body.put("content", content);
                        body.put("app_version", "0.5.24");
                        body.put("version_code", 68);
                        // The dialog is dismissed only in onOk; on onErr the server message is
                        // toasted and the dialog stays open for another try.
                        ApiClient.post("auth.feedback", body, new ApiClient.Listener() {
                            @Override public void onOk(JSONObject data) {
                                MAIN.post(() -> {
                                    if (!isAdded()) return;
                                    dialog.dismiss();
                                    Toast.makeText(requireContext(), "感谢反馈，我们已收到", Toast.LENGTH_SHORT).show();
                                });
                            }
                            @Override public void onErr(String msg, int code) {
                                MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
                            }
                        });
                    } catch (Exception e) {
                        // Reached when building the JSON body or sending the request throws before
                        // any callback.
                        Toast.makeText(requireContext(), "提交失败", Toast.LENGTH_SHORT).show();
                    }
                }));
        dialog.show();
    }

    /**
     * Background helpers are stopped before the request, and leaveToLogin stops them again; both
     * callbacks and a thrown send end in leaveToLogin, so the local logout happens even when the
     * server call fails.
     */
    private void doLogout() {
        ApiClient.init(requireContext());
        // The login screen is started from the application context, which stays usable when the
        // reply finds this fragment detached.
        Context app = requireContext().getApplicationContext();
        TechTrackHelper.stop();
        ChatPushHelper.stop();
        PoolAlertHelper.stop();
        try {
            ApiClient.post("auth.logout", new JSONObject(), new ApiClient.Listener() {
                @Override public void onOk(JSONObject d) {
                    MAIN.post(() -> leaveToLogin(app));
                }
                @Override public void onErr(String m, int c) {
                    MAIN.post(() -> leaveToLogin(app));
                }
            });
        } catch (Exception e) {
            leaveToLogin(app);
        }
    }
    /**
     * Clears the token and API mode before launching login. NEW_TASK is required to start an
     * activity from an application context, and CLEAR_TASK drops the current task so Back cannot
     * return to the signed-in screens.
     */
    private void leaveToLogin(Context app) {
        TechTrackHelper.stop();
        ChatPushHelper.stop();
        PoolAlertHelper.stop();
        ApiClient.clear();
        PreviewState.useApi = false;
        Intent i = new Intent(app, LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        app.startActivity(i);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Re-reads fingerprint state, e.g. after the user returns from the enrollment settings
        // opened by startEnableFingerprint.
        if (fingerprintSwitch != null) refreshFingerprintUi();
        View v = getView();
        if (v != null) {
            LinearLayout accountMenu = v.findViewById(R.id.meAccountMenu);
            // Rebuilds the server-driven rows each resume, since PreviewState.meMenus can change,
            // for instance after the auth.login done while enabling fingerprint.
            if (accountMenu != null) bindMeExtraMenus(accountMenu);
        }
    }

    private void bindFingerprintRow(@NonNull LinearLayout menu) {
        LayoutInflater inf = LayoutInflater.from(requireContext());
        View row = inf.inflate(R.layout.item_me_switch, menu, false);
        TextView title = row.findViewById(R.id.menuTitle);
        fingerprintSub = row.findViewById(R.id.menuSub);
        fingerprintSwitch = row.findViewById(R.id.menuSwitch);
        title.setText("指纹登录");
        menu.addView(row);

        refreshFingerprintUi();

        row.setOnClickListener(v -> onFingerprintRowClick());

        // By the time onClick runs the switch has already toggled, so the wanted state is read
        // first, then the switch is put back to the stored state; it only moves again through
        // refreshFingerprintUi after CredentialStore changes. Trace: stored off, user taps →
        // wantOn true → enable flow; stored on, user taps → wantOn false → disable at once.
        fingerprintSwitch.setOnClickListener(v -> {
            boolean wantOn = fingerprintSwitch.isChecked();
            switchGuard = true;
            fingerprintSwitch.setChecked(CredentialStore.isEnabled(requireContext()));
            switchGuard = false;
            if (wantOn) {
                startEnableFingerprint();
            } else if (CredentialStore.isEnabled(requireContext())) {
                CredentialStore.disable(requireContext());
                refreshFingerprintUi();
                Toast.makeText(requireContext(), "已关闭指纹登录", Toast.LENGTH_SHORT).show();
            } else {
                // Switch read unchecked while nothing is stored, so the tap is treated as a
                // request to enable.
                startEnableFingerprint();
            }
        });
    }

    /**
     * Unlike the switch, tapping the row asks for confirmation before disabling.
     */
    private void onFingerprintRowClick() {
        if (CredentialStore.isEnabled(requireContext())) {
            new AlertDialog.Builder(requireContext())
                    .setTitle("指纹登录")
                    .setMessage("当前已开启。是否关闭？")
                    .setPositiveButton("关闭", (d, w) -> {
                        CredentialStore.disable(requireContext());
                        refreshFingerprintUi();
                        Toast.makeText(requireContext(), "已关闭指纹登录", Toast.LENGTH_SHORT).show();
                    })
                    .setNegativeButton("取消", null)
                    .show();
        } else {
            startEnableFingerprint();
        }
    }

    private void refreshFingerprintUi() {
        // Returns if the row is not built or the fragment is detached, since requireContext would
        // throw.
        if (fingerprintSwitch == null || fingerprintSub == null || !isAdded()) return;
        boolean on = CredentialStore.isEnabled(requireContext());
        switchGuard = true;
        fingerprintSwitch.setChecked(on);
        switchGuard = false;

        // Checks run in order: no hardware disables the switch; logged out keeps it enabled with a
        // hint; otherwise the subtitle follows the stored state and then the biometric status
        // code.
        if (!BiometricHelper.hasHardware(requireContext())) {
            fingerprintSwitch.setEnabled(false);
            fingerprintSub.setText("本机不支持指纹");
            return;
        }
        if (!isLoggedIn()) {
            fingerprintSwitch.setEnabled(true);
            fingerprintSub.setText(on ? "已开启（请重新登录后使用）" : "请先登录账号后再开启");
            return;
        }
        int code = BiometricHelper.statusCode(requireContext());
        fingerprintSwitch.setEnabled(true);
        if (on) {
            fingerprintSub.setText("已开启 · 重新登录可用指纹");
        } else if (code == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
            fingerprintSub.setText("点此去系统设置录入指纹后开启");
        } else if (code != BiometricManager.BIOMETRIC_SUCCESS) {
            fingerprintSub.setText(BiometricHelper.unavailableReason(requireContext()));
        } else {
            fingerprintSub.setText("开启后重新登录可用指纹");
        }
    }

    /**
     * Both API mode and a non-empty token are needed; a token alone does not count.
     */
    private boolean isLoggedIn() {
        return PreviewState.useApi && !ApiClient.token().isEmpty();
    }

    private void startEnableFingerprint() {
        // Gates run in order: an attempt in progress, login, hardware, enrollment, then any other
        // reason canAuthenticate gives; only when all pass is the password dialog shown.
        if (enabling) return;
        if (!isLoggedIn()) {
            Toast.makeText(requireContext(), "请先登录后再开启指纹", Toast.LENGTH_SHORT).show();
            refreshFingerprintUi();
            return;
        }
        if (!BiometricHelper.hasHardware(requireContext())) {
            Toast.makeText(requireContext(), "本机不支持指纹", Toast.LENGTH_SHORT).show();
            return;
        }
        int code = BiometricHelper.statusCode(requireContext());
        // Missing enrollment gets a dialog with a shortcut to system settings instead of a toast;
        // onResume refreshes the row on return.
        if (code == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
            new AlertDialog.Builder(requireContext())
                    .setTitle("尚未录入指纹")
                    .setMessage("请先在系统设置中添加指纹，返回 App 后再开启。")
                    .setPositiveButton("去设置", (d, w) -> {
                        FragmentActivity act = getActivity();
                        if (act != null) BiometricHelper.openEnrollSettings(act);
                    })
                    .setNegativeButton("取消", null)
                    .show();
            return;
        }
        if (!BiometricHelper.canAuthenticate(requireContext())) {
            Toast.makeText(requireContext(), BiometricHelper.unavailableReason(requireContext()),
                    Toast.LENGTH_LONG).show();
            return;
        }
        promptEnableFingerprint();
    }

    /** 先输入并校验账号密码，再验证指纹绑定 */
    private void promptEnableFingerprint() {
        FragmentActivity act = getActivity();
        if (act == null) return;
        View form = LayoutInflater.from(act).inflate(R.layout.dialog_enable_fingerprint, null, false);
        EditText inputUser = form.findViewById(R.id.inputUsername);
        EditText inputPass = form.findViewById(R.id.inputPassword);
        String currentUser = PreviewState.username();
        // A null, empty or literal "user" name from PreviewState is replaced by the last username
        // CredentialStore holds.
        if (currentUser == null || currentUser.isEmpty() || "user".equals(currentUser)) {
            currentUser = CredentialStore.lastUsername(act);
        }
        inputUser.setText(currentUser);
        inputPass.requestFocus();

        AlertDialog dialog = new AlertDialog.Builder(act)
                .setTitle("开启指纹登录")
                .setView(form)
                .setNegativeButton("取消", null)
                .setPositiveButton("下一步", null)
                .create();

        dialog.setOnShowListener(d -> {
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setOnClickListener(v -> {
                // The username is trimmed but the password is kept exactly as typed.
                String username = inputUser.getText() == null ? "" : inputUser.getText().toString().trim();
                String password = inputPass.getText() == null ? "" : inputPass.getText().toString();
                if (username.isEmpty() || password.isEmpty()) {
                    Toast.makeText(act, "请填写账号和密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The button is disabled and enabling set before the request so repeat taps cannot
                // send a second login.
                positive.setEnabled(false);
                positive.setText("验证中…");
                enabling = true;
                try {
                    JSONObject body = new JSONObject();
                    body.put("username", username);
                    body.put("password", password);
                    ApiClient.post("auth.login", body, new ApiClient.Listener() {
                        @Override public void onOk(JSONObject data) {
                            MAIN.post(() -> {
                                // A successful check is a full login: it replaces the saved token,
                                // the user and the extra menu list in PreviewState.
                                ApiClient.saveToken(data.optString("token", ""));
                                PreviewState.useApi = true;
                                PreviewState.applyUser(data.optJSONObject("user"));
                                PreviewState.applyMeMenus(data.optJSONArray("me_menus"));
                                // The activity may already be finishing when the reply arrives, so
                                // a failing dismiss is ignored.
                                try {
                                    dialog.dismiss();
                                } catch (Throwable ignored) { }
                                // The biometric prompt is opened 280 ms after the password dialog
                                // is dismissed, not straight from the reply.
                                MAIN.postDelayed(() ->
                                        confirmBiometricAndSave(act, username, password), 280);
                            });
                        }
                        @Override public void onErr(String msg, int code) {
                            MAIN.post(() -> {
                                // Clears the flag and restores the button so the user can correct
                                // the password and retry.
                                enabling = false;
                                try {
                                    positive.setEnabled(true);
                                    positive.setText("下一步");
                                } catch (Throwable ignored) { }
                                Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
                                refreshFingerprintUi();
                            });
                        }
                    });
                } catch (Exception e) {
                    enabling = false;
                    positive.setEnabled(true);
                    positive.setText("下一步");
                    Toast.makeText(act, "验证失败", Toast.LENGTH_SHORT).show();
                }
            });
        });

        dialog.setOnDismissListener(d -> CredentialStore.isEnabled(requireContextSafe()));
        dialog.show();
    }

    /** 指纹二次确认并写入绑定 */
    private void confirmBiometricAndSave(FragmentActivity act, String username, String password) {
        // If the activity is gone the attempt ends here; the token from the login step remains
        // saved.
        if (!alive(act)) {
            enabling = false;
            return;
        }
        BiometricHelper.authenticate(act, "确认指纹",
                "验证指纹以开启本机登录", new BiometricHelper.Callback() {
            @Override public void onSuccess() {
                enabling = false;
                // Credentials are written through the application context, so they are saved even
                // if the fragment has been detached; only the UI refresh and toast depend on
                // isAdded.
                CredentialStore.enable(act.getApplicationContext(), username, password);
                if (isAdded()) {
                    refreshFingerprintUi();
                    Toast.makeText(act, "指纹登录已开启", Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onError(@NonNull String msg) {
                enabling = false;
                if (alive(act)) {
                    Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
                    refreshFingerprintUi();
                }
            }
            @Override public void onCancel() {
                enabling = false;
                if (alive(act)) {
                    Toast.makeText(act, "已取消，未开启指纹登录", Toast.LENGTH_SHORT).show();
                    refreshFingerprintUi();
                }
            }
        });
    }

    @Nullable
    private Context requireContextSafe() {
        return isAdded() ? requireContext() : null;
    }

    /**
     * An activity that is finishing or destroyed must not show toasts or dialogs.
     */
    private static boolean alive(@Nullable FragmentActivity act) {
        return act != null && !act.isFinishing() && !act.isDestroyed();
    }

    private void bindMeExtraMenus(@NonNull LinearLayout menu) {
        // Removes rows from the previous run, walking backwards so removing a child does not shift
        // indexes still to be visited.
        for (int i = menu.getChildCount() - 1; i >= 0; i--) {
            View child = menu.getChildAt(i);
            if ("me_extra".equals(child.getTag())) menu.removeViewAt(i);
        }
        JSONArray arr = PreviewState.meMenus;
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject m = arr.optJSONObject(i);
            if (m == null) continue;
            String key = m.optString("key", "");
            String title = m.optString("title", "");
            // Entries without a key are skipped; an empty title is still shown.
            if (key.isEmpty()) continue;
            View row = addMenu(menu, title, true);
            row.setTag("me_extra");
            // addMenu with a divider appends a line right after the row; tagging that line as well
            // lets the next rebuild remove it too. Two valid entries therefore add four tagged
            // views.
            int idx = menu.indexOfChild(row);
            if (idx >= 0 && idx + 1 < menu.getChildCount()) {
                menu.getChildAt(idx + 1).setTag("me_extra");
            }
            row.setOnClickListener(v ->
                    Nav.openMenu(requireContext(), key, title));
        }
    }

    /**
     * Adds the row, plus a 1 px full-width border-coloured line when divider is true, and returns
     * the row, never the line.
     */
    private View addMenu(LinearLayout menu, String title, boolean divider) {
        LayoutInflater inf = LayoutInflater.from(requireContext());
        View row = inf.inflate(R.layout.item_me_menu, menu, false);
        ((TextView) row.findViewById(R.id.menuTitle)).setText(title);
        row.setOnClickListener(v -> Toast.makeText(requireContext(), title + "（预览）", Toast.LENGTH_SHORT).show());
        menu.addView(row);
        if (divider) {
            View line = new View(requireContext());
            line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
            line.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.oa_border));
            menu.addView(line);
        }
        return row;
    }
}
