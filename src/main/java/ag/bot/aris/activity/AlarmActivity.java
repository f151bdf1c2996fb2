package ag.bot.aris.activity;

import ag.bot.aris.R;
import ag.bot.aris.kiosk.KioskActivity;

import android.os.Bundle;
import android.widget.TextView;

/**
 * The alarm screen MyAlarm opens with extra "zone" (1 or 2) while the siren plays; zone 0 brings
 * MainActivity back, which clears this screen from its task.
 */
public class AlarmActivity extends KioskActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        String zone = getIntent().getStringExtra("zone");
        w("zone: " + zone);
        ((TextView) findViewById(R.id.t_alarm_zone)).setText("ALARM " + zone);
    }
}
