/*
 * Hosts the main screen: a top bar with the account subtitle and the two-system switch, a fragment
 * container, and five bottom tabs. Every tab goes through showTab, which recolours the tabs, sets
 * the title and replaces the container's fragment. The two middle tabs and the chat tab take their
 * screens from ModuleActivity.fragmentFor. onCreate initialises ApiClient and PreviewState, then
 * starts chat push and pool alerts. Once the account's role is known it asks for permissions and
 * starts track reporting.
 */
package com.evvalia.oa;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.evvalia.oa.net.ApiClient;
import com.evvalia.oa.ui.MeFragment;
import com.evvalia.oa.ui.WorkFragment;
import com.evvalia.oa.ui.biz.Labels;
import com.evvalia.oa.util.ChatPushHelper;
import com.evvalia.oa.util.PoolAlertHelper;
import com.evvalia.oa.util.TechTrackHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：顶部标题、账号副标题与工单/速联切换，底部 工作台 / 两个服务端配置的标签 / 消息 / 我的。
 */
public class MainActivity extends AppCompatActivity {

    private TextView topBar, topSubtitle, sysGongdan, sysEvvalia;
    private TextView navWork, navSlot1, navSlot2, navChat, navMe;
    /**
     * showTab gives the active colour to the entry equal to the tab passed and the inactive colour
     * to the rest.
     */
    private TextView[] tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must come first, since hasToken and system below read what it loads.
        ApiClient.init(this);
        // A fresh login saved only the system pref, and a restored process has lost the state,
        // so both are taken from the saved token and system here.
        if (ApiClient.hasToken()) {
            PreviewState.useApi = true;
            PreviewState.syncSystemFromApiPref(ApiClient.system());
        }

        topBar = findViewById(R.id.topBar);
        topSubtitle = findViewById(R.id.topSubtitle);
        sysGongdan = findViewById(R.id.sysGongdan);
        sysEvvalia = findViewById(R.id.sysEvvalia);
        navWork = findViewById(R.id.nav_work);
        navSlot1 = findViewById(R.id.nav_slot1);
        navSlot2 = findViewById(R.id.nav_slot2);
        navChat = findViewById(R.id.nav_chat);
        navMe = findViewById(R.id.nav_me);
        tabs = new TextView[]{navWork, navSlot1, navSlot2, navChat, navMe};

        sysGongdan.setOnClickListener(v -> switchSystem(PreviewState.System.GONGDAN));
        sysEvvalia.setOnClickListener(v -> switchSystem(PreviewState.System.EVVALIA));

        navWork.setOnClickListener(v -> showWork());
        navSlot1.setOnClickListener(v -> showSlot(navSlot1));
        navSlot2.setOnClickListener(v -> showSlot(navSlot2));
        // The chat tab takes the "chat" route of ModuleActivity.
        navChat.setOnClickListener(v -> showTab(navChat,
                ModuleActivity.fragmentFor("chat", getString(R.string.tab_chat), Bundle.EMPTY),
                getString(R.string.tab_chat)));
        navMe.setOnClickListener(v -> showTab(navMe, new MeFragment(), getString(R.string.tab_me)));

        // After a recreation the container's fragment comes back on its own, so only a first start
        // shows the workbench.
        if (savedInstanceState == null) showWork();
        refreshTopBar();

        ChatPushHelper.start(this);
        PoolAlertHelper.start(this);
        startTrackingWhenUserKnown();
    }

    public void setPageTitle(String title) {
        topBar.setText(title);
    }

    /** Subtitle "name · role" and the selected system. */
    public void refreshTopBar() {
        String name = PreviewState.displayName();
        String role = PreviewState.roleLabel();
        // A null or empty name leaves the role alone; otherwise the subtitle reads "name · role".
        topSubtitle.setText(name == null || name.isEmpty() ? role : name + " · " + role);
        // Any system other than EVVALIA highlights the work-order segment.
        boolean evvalia = PreviewState.system == PreviewState.System.EVVALIA;
        markSegment(sysGongdan, !evvalia);
        markSegment(sysEvvalia, evvalia);
    }

    /**
     * The two middle tabs from the workbench's bottom_tabs [{key,title}]: a slot without an entry
     * is hidden.
     */
    public void applyBottomTabs(JSONArray bottomTabs) {
        TextView[] slots = {navSlot1, navSlot2};
        for (int i = 0; i < slots.length; i++) {
            // optJSONObject returns null past the end or for a non-object entry, so a one-entry
            // array shows slot 1 and hides slot 2; a null array hides both.
            JSONObject t = bottomTabs == null ? null : bottomTabs.optJSONObject(i);
            String key = t == null ? "" : t.optString("key", "");
            if (key.isEmpty()) {
                slots[i].setVisibility(View.GONE);
                // Clearing the tag makes showSlot ignore a hidden slot.
                slots[i].setTag(null);
                continue;
            }
            slots[i].setTag(key);
            // The label comes from Labels.moduleTitle, given the key and the server's title.
            slots[i].setText(Labels.moduleTitle(key, t.optString("title", "")));
            slots[i].setVisibility(View.VISIBLE);
        }
    }

    /** Preview mode: the role chips changed the role shown in the subtitle. */
    public void onRoleChanged() {
        refreshTopBar();
    }

    private void switchSystem(PreviewState.System system) {
        // The system is switched before the refresh so that the segments show the new choice; a
        // workbench already shown reloads in place, and any other tab is replaced by the
        // workbench.
        PreviewState.system = system;
        refreshTopBar();
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (current instanceof WorkFragment) {
            ((WorkFragment) current).reloadContent();
        } else {
            showWork();
        }
    }

    private void showWork() {
        showTab(navWork, new WorkFragment(), getString(R.string.tab_work));
    }

    private void showSlot(TextView slot) {
        // The tag set by applyBottomTabs; it is null for a hidden slot, so the click does nothing.
        String key = (String) slot.getTag();
        if (key == null) return;
        String title = slot.getText().toString();
        showTab(slot, ModuleActivity.fragmentFor(key, title, Bundle.EMPTY), title);
    }

    private void showTab(TextView tab, Fragment fragment, String title) {
        for (TextView t : tabs) {
            t.setTextColor(ContextCompat.getColor(this, t == tab ? R.color.oa_tab_active : R.color.oa_tab_inactive));
        }
        setPageTitle(title);
        // replace without a back stack, so Back leaves the activity instead of returning to the
        // previous tab.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit();
    }

    private void markSegment(TextView item, boolean on) {
        if (on) {
            item.setBackgroundResource(R.drawable.bg_segment_item);
        } else {
            item.setBackground(null);
        }
        // The selected segment gets the segment background and card-coloured text; the other one
        // gets no background and normal text.
        item.setTextColor(ContextCompat.getColor(this, on ? R.color.oa_card : R.color.oa_text));
    }

    /**
     * Track reporting needs the account's role. After a start from a saved token no account is
     * known yet, so the profile is loaded first; it also fills the subtitle and the Me header.
     */
    private void startTrackingWhenUserKnown() {
        // With a user already known, or without a saved token, tracking starts now; only a saved
        // token without a loaded user waits for the profile.
        if (PreviewState.user != null || !ApiClient.hasToken()) {
            startTracking();
            return;
        }
        ApiClient.post("auth.profile.get", new JSONObject(), new ApiClient.Listener() {
            @Override public void onOk(JSONObject data) {
                // The user is applied even if the activity is gone, so the shared state is still
                // filled; only the UI update and the tracking start are skipped then.
                PreviewState.applyUser(data.optJSONObject("profile"));
                if (isDestroyed()) return;
                refreshTopBar();
                startTracking();
            }
            // A failed profile load leaves tracking unstarted for this launch.
            @Override public void onErr(String msg, int code) {
            }
        });
    }

    /** Chat notifications need POST_NOTIFICATIONS from Android 13, a technician's track the location. */
    private void startTracking() {
        List<String> ask = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ask.add(Manifest.permission.POST_NOTIFICATIONS);
        // Location is asked only for role "technician"; other roles and a missing user ask for
        // notifications alone, and only on Android 13 and later.
        if (PreviewState.user != null && "technician".equals(PreviewState.user.optString("role", ""))) {
            ask.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // Permissions already granted are dropped, so the dialog lists only the missing ones, and
        // it is skipped when none are missing.
        ask.removeIf(p -> ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED);
        if (!ask.isEmpty()) ActivityCompat.requestPermissions(this, ask.toArray(new String[0]), 1);
        // Starts right away, whether or not the dialog has been answered or anything was granted.
        TechTrackHelper.start(this);
    }
}
