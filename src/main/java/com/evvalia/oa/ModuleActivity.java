/*
 * Shows one screen chosen by a string key, under a title bar with a back button. The static open
 * helpers all build their intent through intent() and add the extras that the chosen screen reads.
 * onCreate passes every intent extra to fragmentFor, which maps the key to a fragment.
 * MainActivity calls fragmentFor directly with Bundle.EMPTY, so its tabs get default extras: id 0
 * and an empty status. The title shown comes from Labels.moduleTitle, given the key and the passed
 * title.
 */
package com.evvalia.oa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evvalia.oa.ui.PlaceholderFragment;
import com.evvalia.oa.ui.biz.AccountsFragment;
import com.evvalia.oa.ui.biz.ApiListFragment;
import com.evvalia.oa.ui.biz.ChatRoomFragment;
import com.evvalia.oa.ui.biz.CmsFragment;
import com.evvalia.oa.ui.biz.ContactsTreeFragment;
import com.evvalia.oa.ui.biz.CreateOrderFragment;
import com.evvalia.oa.ui.biz.CustomerDetailFragment;
import com.evvalia.oa.ui.biz.CustomerListFragment;
import com.evvalia.oa.ui.biz.CustomersMapFragment;
import com.evvalia.oa.ui.biz.DayTracksMapFragment;
import com.evvalia.oa.ui.biz.EmployeeDetailFragment;
import com.evvalia.oa.ui.biz.ExpenseCreateFragment;
import com.evvalia.oa.ui.biz.Labels;
import com.evvalia.oa.ui.biz.LaborCreateFragment;
import com.evvalia.oa.ui.biz.LaborListFragment;
import com.evvalia.oa.ui.biz.LinesMapFragment;
import com.evvalia.oa.ui.biz.ManageHubFragment;
import com.evvalia.oa.ui.biz.MapLibraryFragment;
import com.evvalia.oa.ui.biz.OrderDetailFragment;
import com.evvalia.oa.ui.biz.PortLinesMapFragment;
import com.evvalia.oa.ui.biz.ProfileFragment;
import com.evvalia.oa.ui.biz.ProjectMapFragment;
import com.evvalia.oa.ui.biz.SlCustomerDetailFragment;
import com.evvalia.oa.ui.biz.SplittersMapFragment;
import com.evvalia.oa.ui.biz.StatsFragment;
import com.evvalia.oa.ui.biz.TracksFragment;
import com.evvalia.oa.ui.biz.UserDetailFragment;

/**
 * 模块页：一个模块标识对应一个页面（fragmentFor），顶部标题加返回。
 * 主界面底部由服务端配置的标签页也走同一张表。
 */
public class ModuleActivity extends AppCompatActivity {

    /**
     * Puts only key and title, so screens that read an id get 0.
     */
    public static void open(Context context, String key, String title) {
        context.startActivity(intent(context, key, title));
    }

    public static void openDetail(Context context, String key, String title, int id) {
        context.startActivity(detailIntent(context, key, title, id));
    }

    /** The intent openDetail starts, for a PendingIntent (chat notifications). */
    public static Intent detailIntent(Context context, String key, String title, int id) {
        // The detail screens read "id" with getInt("id", 0); from a non-Activity context, intent()
        // adds NEW_TASK.
        Intent intent = intent(context, key, title);
        intent.putExtra("id", id);
        return intent;
    }

    /** The order list with that status chosen; "" means all orders. */
    public static void openOrders(Context context, String status) {
        // The empty title is handed to Labels.moduleTitle together with the key in onCreate.
        Intent intent = intent(context, "orders", "");
        // fragmentFor maps this through orderChip, so "assigned" reaches the list as "claimed".
        intent.putExtra("status", status);
        context.startActivity(intent);
    }

    /** The new-order form, filled from a customer. Coordinates are put only when both are known. */
    public static void openCreateOrder(Context context, String name, String phone, String address,
                                       String area, String account, Double lat, Double lng) {
        Intent intent = intent(context, "order_create", "");
        intent.putExtra("prefill_name", name);
        intent.putExtra("prefill_phone", phone);
        intent.putExtra("prefill_address", address);
        intent.putExtra("prefill_area", area);
        intent.putExtra("prefill_account", account);
        if (lat != null) intent.putExtra("prefill_lat", lat.doubleValue());
        if (lng != null) intent.putExtra("prefill_lng", lng.doubleValue());
        context.startActivity(intent);
    }

    public static void openTracksMap(Context context, int userId, String day, String name) {
        // The tracks_map case reads these three, with defaults 0, "" and "".
        Intent intent = intent(context, "tracks_map", "");
        intent.putExtra("user_id", userId);
        intent.putExtra("day", day);
        intent.putExtra("name", name);
        context.startActivity(intent);
    }

    /**
     * The screen of a module key. extras holds what the open methods put (id, status, user_id,
     * day, name, prefill_*). Keys whose screen is not built yet show a placeholder.
     */
    public static Fragment fragmentFor(String key, String title, @NonNull Bundle extras) {
        // A null key would throw here; onCreate turns a missing key into "", which falls to the
        // placeholder.
        switch (key) {
            case "orders": {
                ApiListFragment list = ApiListFragment.orders();
                // The status goes into the bundle the factory created, and requireArguments throws
                // if there is none; "working" becomes "processing", and a missing status stays "",
                // meaning all.
                list.requireArguments().putString("status", orderChip(extras.getString("status", "")));
                return list;
            }
            case "pool":
                return ApiListFragment.pool();
            case "order_create":
                return new CreateOrderFragment();
            case "order_detail":
                // The id is 0 when the caller put none, as with open() or the main tabs.
                return OrderDetailFragment.newInstance(extras.getInt("id", 0));
            case "resources":
                return ApiListFragment.resources();
            case "logs":
            // Two keys share one screen here, as they do for the project, labor/expense and manage
            // keys below.
            case "manage_logs":
                return ApiListFragment.logs();
            case "contacts":
                return ContactsTreeFragment.contacts();
            case "users":
                return ContactsTreeFragment.usersManage();
            case "users_pending":
                return ApiListFragment.usersPending();
            case "users_disabled":
                return ApiListFragment.usersDisabled();
            case "user_detail":
                return UserDetailFragment.newInstance(extras.getInt("id", 0));
            case "customers":
                return CustomerListFragment.create();
            case "customer_detail":
                return CustomerDetailFragment.newInstance(extras.getInt("id", 0));
            case "sl_customers":
                return ApiListFragment.slCustomers();
            case "sl_customer_detail":
                return SlCustomerDetailFragment.newInstance(extras.getInt("id", 0));
            case "sl_projects":
                return ApiListFragment.slProjects();
            case "project_detail":
            case "project_map": {
                int id = extras.getInt("id", 0);
                // No project form exists: "新建项目" (id 0) gets the placeholder.
                if (id > 0) return ProjectMapFragment.newInstance(id);
                return PlaceholderFragment.newInstance(title, "该模块即将上线");
            }
            case "sl_hr":
                return ApiListFragment.slHr();
            case "employee_detail":
                return EmployeeDetailFragment.newInstance(extras.getInt("id", 0));
            case "sl_payslips":
                return ApiListFragment.slPayslips();
            case "sl_accounts":
                return AccountsFragment.create();
            case "sl_cms":
                return CmsFragment.create();
            case "chat":
                return ApiListFragment.chat();
            case "chat_room":
                return ChatRoomFragment.newInstance(extras.getInt("id", 0));
            case "sl_labor":
            case "sl_expenses":
                return LaborListFragment.create();
            case "sl_labor_create":
                return LaborCreateFragment.newInstance(extras.getInt("id", 0));
            case "sl_expense_create":
                return new ExpenseCreateFragment();
            case "stats":
                return new StatsFragment();
            case "tracks":
                return TracksFragment.create();
            case "tracks_map":
                // The three values come from openTracksMap's extras.
                return DayTracksMapFragment.newInstance(extras.getInt("user_id", 0), extras.getString("day", ""),
                        extras.getString("name", ""));
            case "profile":
                return new ProfileFragment();
            case "lines_map":
                return LinesMapFragment.create();
            case "port_lines_map":
                return PortLinesMapFragment.create();
            case "splitters_map":
                return SplittersMapFragment.create();
            case "customers_map":
                return CustomersMapFragment.create();
            case "map_library":
                return MapLibraryFragment.create();
            case "manage":
            case "sl_manage":
                return ManageHubFragment.create();
            default:
                // Any unknown key, "" included, shows the placeholder with the given title.
                return PlaceholderFragment.newInstance(title, "该模块即将上线");
        }
    }

    /** The order list's chips say claimed/processing where WorkFragment says assigned/working. */
    private static String orderChip(String status) {
        // Only these two values are renamed; any other status, "" included, passes through
        // unchanged.
        if ("assigned".equals(status)) return "claimed";
        if ("working".equals(status)) return "processing";
        return status;
    }

    private static Intent intent(Context context, String key, String title) {
        Intent intent = new Intent(context, ModuleActivity.class);
        intent.putExtra("key", key);
        intent.putExtra("title", title);
        // startActivity from an Application or Service context throws without NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_module);
        String key = getIntent().getStringExtra("key");
        if (key == null) key = "";
        // The same resolved title is shown in the bar and handed to fragmentFor for placeholders.
        String title = Labels.moduleTitle(key, getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.topBar)).setText(title);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // After a recreation the fragment manager restores the screen itself.
        if (savedInstanceState == null) {
            // getExtras can return null, so Bundle.EMPTY stands in and each screen falls back to
            // its defaults.
            Bundle extras = getIntent().getExtras();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.moduleContainer,
                            fragmentFor(key, title, extras != null ? extras : Bundle.EMPTY))
                    .commit();
        }
    }
}
