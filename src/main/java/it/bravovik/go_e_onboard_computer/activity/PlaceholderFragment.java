/*
 * Shows live readings on one of two pages, chosen by the current_page argument. While resumed, it
 * listens for the activity's broadcasts and copies the extras that belong to its page into the
 * TextViews inflated for that page. Along the way it scales some numbers and turns status and
 * button flags into words.
 */
package it.bravovik.go_e_onboard_computer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.bravovik.go_e_onboard_computer.R;

/**
 * A placeholder fragment containing a simple view.
 */
public class PlaceholderFragment extends Fragment {

/**
 * Must equal the action ActivityMain sets on its broadcast intent, or no updates arrive.
 */
public static final String mBroadcastStringAction = "com.truiton.broadcast.string";
private static final String ARG_SECTION_NUMBER = "section_number";
/**
 * 0 or 1 selects both the layout and which extras are shown; it stays -1 when the argument bundle
 * exists without current_page.
 */
private int mCurrentPage;

private TextView current_time;
private TextView speed;
private TextView watt;
private TextView tmp;
private TextView rpm;
private TextView battery;
private TextView throttle;


private TextView seriale;
private TextView max_speed;
private TextView status;
private TextView b_plus;
private TextView b_minus;
private TextView lat;
private TextView lon;
private TextView alt;


/**
 * The sender reuses one intent, so each broadcast may repeat earlier extras and values are simply
 * set again. Only views of this page are touched, since the other page's fields stay null here.
 */
private BroadcastReceiver mReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (mCurrentPage == 0) {
                if (intent.getStringExtra("speed") != null) {
                    // Raw values are divided for display: speed and watt by 10, battery by 100.
                    // For example, speed 253 shows 25.3 and battery 4120 shows 41.2.
                    speed.setText("" + (Float.parseFloat(intent.getStringExtra("speed")) / 10));
                }
                if (intent.getStringExtra("watt") != null) {
                    watt.setText("" + Float.parseFloat(intent.getStringExtra("watt")) / 10);
                }
                if (intent.getStringExtra("tmp") != null) {
                    tmp.setText("" + intent.getStringExtra("tmp"));
                }
                if (intent.getStringExtra("rpm") != null) {
                    rpm.setText("" + intent.getStringExtra("rpm"));
                }
                if (intent.getStringExtra("battery") != null) {
                    battery.setText("" + Float.parseFloat(intent.getStringExtra("battery")) / 100);
                }
                if (intent.getStringExtra("throttle") != null) {
                    throttle.setText("" + intent.getStringExtra("throttle") + "%");
                }

                if (intent.getStringExtra("clock") != null) {
                    current_time.setText("" + intent.getStringExtra("clock"));
                }
            }
            if (mCurrentPage == 1) {

                if (intent.getStringExtra("alt") != null) {
                    alt.setText("" + intent.getStringExtra("alt"));
                }

                if (intent.getStringExtra("max_speed") != null) {
                    max_speed.setText("" + intent.getStringExtra("max_speed"));
                }

                if (intent.getStringExtra("seriale") != null) {
                    seriale.setText("" + intent.getStringExtra("seriale"));
                }

                if (intent.getStringExtra("status") != null) {
                    // Flag 1 shows active and any other integer shows standby; the two button
                    // flags below follow the same rule with pres. and not pres.
                    if (Integer.parseInt(intent.getStringExtra("status")) == 1) {
                        status.setText("active");
                    } else {
                        status.setText("standby");
                    }

                }

                if (intent.getStringExtra("b_plus") != null) {
                    if (Integer.parseInt(intent.getStringExtra("b_plus")) == 1) {
                        b_plus.setText("pres.");
                    } else {
                        b_plus.setText("not pres.");
                    }

                }

                if (intent.getStringExtra("b_minus") != null) {
                    if (Integer.parseInt(intent.getStringExtra("b_minus")) == 1) {
                        b_minus.setText("pres.");
                    } else {
                        b_minus.setText("not pres.");
                    }

                }

                if (intent.getStringExtra("lat") != null) {
                    lat.setText("" + intent.getStringExtra("lat"));
                }

                if (intent.getStringExtra("lon") != null) {
                    lon.setText("" + intent.getStringExtra("lon"));
                }

            }
        } catch (Exception ex) {
            // A bad number stops the rest of this update and is only logged.
            Log.i("fra", ex.getMessage());
        }
    }
};

private IntentFilter mIntentFilter;

/**
 * The filter is built once per instance and reused on every registration.
 */
public PlaceholderFragment() {
    mIntentFilter = new IntentFilter();
    mIntentFilter.addAction(mBroadcastStringAction);
}

@Override
public void onResume() {
    super.onResume();
    // Registered here and unregistered in onPause, so updates arrive only while the fragment is
    // resumed.
    getActivity().registerReceiver(mReceiver, mIntentFilter);
}

@Override
public void onPause() {
    getActivity().unregisterReceiver(mReceiver);
    super.onPause();
}


@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle data = getArguments();
    if (data != null) {
        mCurrentPage = data.getInt("current_page", -1);

    }
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = null;

    Log.i("frag", "" + mCurrentPage);
    // Pages other than 0 and 1 return null, leaving the fragment without a view.
    if (mCurrentPage == 0) {
        rootView = inflater.inflate(R.layout.content_activity_main, container, false);
        current_time = rootView.findViewById(R.id.current_time);
        speed = rootView.findViewById(R.id.speed);
        watt = rootView.findViewById(R.id.watt);
        tmp = rootView.findViewById(R.id.temp);
        rpm = rootView.findViewById(R.id.rpm);
        battery = rootView.findViewById(R.id.battery);
        throttle = rootView.findViewById(R.id.throttle);
    }

    if (mCurrentPage == 1) {
        rootView = inflater.inflate(R.layout.content_activity_main_2, container, false);
        seriale = rootView.findViewById(R.id.seriale);
        max_speed = rootView.findViewById(R.id.max_speed);
        status = rootView.findViewById(R.id.status);
        b_plus = rootView.findViewById(R.id.b_plus);
        b_minus = rootView.findViewById(R.id.b_minus);
        lat = rootView.findViewById(R.id.lat);
        lon = rootView.findViewById(R.id.lon);
        alt = rootView.findViewById(R.id.alt);
    }
    return rootView;
}



}
