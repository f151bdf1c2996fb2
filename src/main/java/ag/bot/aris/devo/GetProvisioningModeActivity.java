/*
 * Answers its caller straight from onCreate with a result intent whose provisioning-mode extra
 * requests a fully managed device, then finishes. No choice is offered, so every launch returns
 * that same mode with RESULT_OK.
 */
package ag.bot.aris.devo;

import ag.bot.aris.R;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;

public class GetProvisioningModeActivity extends Activity {

    private static final String TAG = "GetProvisioningModeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devo_get_provisioning_mode);
        doProvisioningMode();

    }

    private void doProvisioningMode() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

}
