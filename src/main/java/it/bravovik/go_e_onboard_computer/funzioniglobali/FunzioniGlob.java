/*
 * Wraps one Activity for the app's shared chores: isOnline asks ConnectivityManager for the active
 * network and can raise alertError's one-button dialog, which may also finish the activity;
 * baseUrlJson reads the upload address from resources; startDialog and quitDialog show and dismiss
 * a spinner and must be called in that order.
 */
package it.bravovik.go_e_onboard_computer.funzioniglobali;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import it.bravovik.go_e_onboard_computer.R;

public class FunzioniGlob {

    private Activity activity;
    /**
     * Set only by startDialog; quitDialog dismisses whatever was stored last, so it needs a
     * startDialog first.
     */
    private ProgressDialog progressDialog;

    public FunzioniGlob(Activity activity) {
        this.activity = activity;
    }

    /**
     * Whether a network is connected; when not and alert is true, the no_connection alert shows.
     */
    public boolean isOnline(boolean alert) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        boolean online = info != null && info.isConnected();
        if (!online && alert) {
            alertError(activity.getString(R.string.no_connection), "Allert", false);
        }
        return online;
    }

    /**
     * An alert with one button, which also closes the activity when close is true.
     */
    public void alertError(String message, String title, final boolean close) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // close is captured when the dialog is built, so whether OK also finishes
                        // the activity is fixed per dialog.
                        if (close) activity.finish();
                    }
                })
                .show();
    }

    public String baseUrlJson() {
        return activity.getString(R.string.base_url_json);
    }

    public void startDialog() {
        progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.menu_device_sync), true);
    }

    public void quitDialog() {
        progressDialog.dismiss();
    }
}
