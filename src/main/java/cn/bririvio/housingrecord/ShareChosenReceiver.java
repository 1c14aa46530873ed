/*
 * Records that a share went through once the system chooser reports the target the user picked. It
 * first looks for the chosen-component extra and, on API 35 and later, also accepts a
 * ChooserResult whose type is a selected component. A confirmed choice is stored through
 * RecordStore.markShared with the intent's recordId and mode extras, and a storage failure only
 * shows a toast.
 */
package cn.bririvio.housingrecord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.chooser.ChooserResult;
import android.widget.Toast;

public final class ShareChosenReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        boolean selected = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT) != null;
        // The ChooserResult extra and class exist only from API 35 on.
        if (!selected && Build.VERSION.SDK_INT >= 35) {
            ChooserResult result = intent.getParcelableExtra(
                    Intent.EXTRA_CHOOSER_RESULT, ChooserResult.class);
            selected = result != null && result.getType() == ChooserResult
                    .CHOOSER_RESULT_SELECTED_COMPONENT && result.getSelectedComponent() != null;
        }
        // When nothing was picked, for example a dismissed chooser, nothing is recorded.
        if (selected) try {
            new RecordStore(context).markShared(intent.getStringExtra("recordId"),
                    intent.getStringExtra("mode"));
        } catch (Exception e) {
            Toast.makeText(context, "未能保存分享记录", Toast.LENGTH_SHORT).show();
        }
    }
}
