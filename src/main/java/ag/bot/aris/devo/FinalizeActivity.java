/*
 * Shows its layout, then at once reports RESULT_OK to the caller and finishes, so the user is
 * asked nothing.
 */
package ag.bot.aris.devo;

import ag.bot.aris.R;

import android.app.Activity;
import android.os.Bundle;

public class FinalizeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devo_finalize);

        doNavigateNext();

    }

    public void doNavigateNext() {
        setResult(RESULT_OK);
        finish();
    }


}
