/*
 * Opens the scan screen through the host's launcher and turns the intent it sends back into one
 * callback call, either a code or a failure text.
 */
package com.evvalia.oa.util;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import com.evvalia.oa.BarcodeScanActivity;

/** 扫码：打开扫码页，并把它的返回结果转成回调。 */
public final class BarcodeHelper {
    public interface Callback {
        void onCode(String code);

        void onFail(String message);
    }

    private BarcodeHelper() {
    }

    /** The launcher is the host's own, registered in its onCreate. */
    public static void scan(Fragment host, ActivityResultLauncher<Intent> launcher) {
        // requireContext throws when the fragment is not attached to a context.
        launcher.launch(new Intent(host.requireContext(), BarcodeScanActivity.class));
    }

    public static void handleResult(int resultCode, Intent data, Callback cb) {
        String code = data != null ? data.getStringExtra(BarcodeScanActivity.EXTRA_CODE) : null;
        String error = data != null ? data.getStringExtra(BarcodeScanActivity.EXTRA_ERROR) : null;
        // A non-empty code with RESULT_OK comes first, then the scan screen's own error text, then
        // a cancel. Anything else is a generic failure, so each result leads to one callback call.
        if (resultCode == Activity.RESULT_OK && code != null && !code.isEmpty()) {
            cb.onCode(code);
        } else if (error != null && !error.isEmpty()) {
            cb.onFail(error);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            cb.onFail("已取消扫码");
        } else {
            cb.onFail("扫码失败");
        }
    }
}
