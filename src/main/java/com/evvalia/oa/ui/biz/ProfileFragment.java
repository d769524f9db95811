/*
 * Shows the signed-in user's profile: it loads it through ApiClient, lets the user edit and save
 * the nickname, phone and store name, and lets the user change the password. Each request posts
 * its listener results to the main thread before touching views. The shared tip label shows a
 * progress text, is cleared on success, or shows the server message on error. A successful save
 * also updates PreviewState with the returned user and reloads the form.
 */
package com.evvalia.oa.ui.biz;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evvalia.oa.PreviewState;
import com.evvalia.oa.R;
import com.evvalia.oa.net.ApiClient;

import org.json.JSONObject;

/** 我的信息 */
public class ProfileFragment extends Fragment {
    /**
     * Listener results are posted through this main-looper handler, so view updates run on the UI
     * thread whatever thread ApiClient reports on.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * These fields are bound in onViewCreated, and every handler reads them, so no request may
     * start before the view exists.
     */
    private EditText inputNick, inputPhone, inputStore, inputOld, inputNew, inputNew2;
    private TextView tip, meta;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        inputNick = view.findViewById(R.id.inputNickname);
        inputPhone = view.findViewById(R.id.inputPhone);
        inputStore = view.findViewById(R.id.inputStore);
        inputOld = view.findViewById(R.id.inputOldPass);
        inputNew = view.findViewById(R.id.inputNewPass);
        inputNew2 = view.findViewById(R.id.inputNewPass2);
        tip = view.findViewById(R.id.profileTip);
        meta = view.findViewById(R.id.profileMeta);

        view.findViewById(R.id.btnSaveProfile).setOnClickListener(v -> saveProfile());
        view.findViewById(R.id.btnChangePass).setOnClickListener(v -> changePass());
        // The first fetch starts only after all fields and buttons are bound, because its result
        // writes into them.
        load();
    }

    /**
     * Keys missing from "profile" become empty strings. If "profile" itself is absent, the tip is
     * cleared and the fields keep their current text. The catch covers only exceptions thrown
     * while starting the request, not failures reported through onErr.
     */
    private void load() {
        tip.setText("加载中…");
        try {
            ApiClient.post("auth.profile.get", new JSONObject(), new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject data) {
                    MAIN.post(() -> {
                        tip.setText("");
                        org.json.JSONObject p = data.optJSONObject("profile");
                        if (p == null) return;
                        inputNick.setText(p.optString("nickname", ""));
                        inputPhone.setText(p.optString("phone", ""));
                        inputStore.setText(p.optString("store_name", ""));
                        // Example: username "alice" with role_label "Admin" gives "alice · Admin",
                        // and a missing role gives "alice · ".
                        meta.setText(p.optString("username", "") + " · " + p.optString("role_label", ""));
                    });
                }
                @Override
                public void onErr(String message, int code) { MAIN.post(() -> tip.setText(message)); }
            });
        } catch (Exception e) { tip.setText("加载失败"); }
    }

    /**
     * The trimmed values are sent without validation, so blank inputs go out as empty strings. On
     * success the form is reloaded so it shows what the server stored.
     */
    private void saveProfile() {
        tip.setText("保存中…");
        try {
            JSONObject body = new JSONObject();
            body.put("nickname", text(inputNick));
            body.put("phone", text(inputPhone));
            body.put("store_name", text(inputStore));
            ApiClient.post("auth.profile.save", body, new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject data) {
                    MAIN.post(() -> {
                        tip.setText("");
                        PreviewState.applyUser(data.optJSONObject("user"));
                        // The saved user is kept even when the page was left before the reply.
                        if (!isAdded()) return;
                        Toast.makeText(requireContext(), "资料已保存", Toast.LENGTH_SHORT).show();
                        load();
                    });
                }
                @Override
                public void onErr(String message, int code) { MAIN.post(() -> tip.setText(message)); }
            });
        } catch (Exception e) { tip.setText("保存失败"); }
    }

    /**
     * Only the old and new passwords are checked for being empty. The confirmation is not compared
     * here and is sent as password_confirm.
     */
    private void changePass() {
        String oldP = text(inputOld), newP = text(inputNew), newP2 = text(inputNew2);
        if (oldP.isEmpty() || newP.isEmpty()) { tip.setText("请填写原密码和新密码"); return; }
        tip.setText("提交中…");
        try {
            JSONObject body = new JSONObject();
            body.put("old_password", oldP);
            body.put("password", newP);
            body.put("password_confirm", newP2);
            ApiClient.post("auth.password.change", body, new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject data) {
                    MAIN.post(() -> {
                        tip.setText("");
                        // The password inputs are wiped before the isAdded check, so they are
                        // cleared even if the fragment has been detached.
                        inputOld.setText(""); inputNew.setText(""); inputNew2.setText("");
                        if (!isAdded()) return;
                        Toast.makeText(requireContext(), "密码已修改", Toast.LENGTH_SHORT).show();
                    });
                }
                @Override
                public void onErr(String message, int code) { MAIN.post(() -> tip.setText(message)); }
            });
        } catch (Exception e) { tip.setText("修改失败"); }
    }

    /**
     * Text is trimmed, so an input holding only spaces counts as empty in the changePass check,
     * and a null Editable yields "".
     */
    private static String text(EditText e) { return e.getText() == null ? "" : e.getText().toString().trim(); }
}
