/*
 * Only shows its provisioning-success layout; it sets no result and does not finish by itself.
 */
package ag.bot.aris.devo;

import ag.bot.aris.R;

import android.app.Activity;
import android.os.Bundle;

public class ProvisioningSuccessActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devo_provisioning_success);

    }

}
