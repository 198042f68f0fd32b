/*
 * Stores the device serial, a Bluetooth address and an integer user id in one private
 * SharedPreferences file, and each setter commits at once. The pref field is static, so every new
 * Session reassigns the single instance that all Sessions read from. Getters return "" for unset
 * strings and -1 for an unset user id.
 */
package it.bravovik.go_e_onboard_computer.funzioniglobali;

import android.content.Context;
import android.content.SharedPreferences;

public class Session {

    public static final String KEY_BT_ADDRESS = "bt_address";
    public static final String KEY_ID = "id";
    public static final String KEY_USER = "user";
    private static final String PREF_NAME = "go-e_motors";
    static SharedPreferences pref;
    SharedPreferences.Editor editor;
    Context _context;

    int PRIVATE_MODE = Context.MODE_PRIVATE;
    public Session(Context context){
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }
    /**
     * Clears every key, after which all getters return their defaults.
     */
    public void distruggo() {
        editor.clear().commit();
    }
    public String getId() {
        return pref.getString(KEY_ID, "");
    }

    public void setId(String id) {
        editor.putString(KEY_ID, id);
        editor.commit();
    }
    public String getBtAddress() {
        return pref.getString(KEY_BT_ADDRESS, "");
    }

    public void setBtAddress(String address) {
        editor.putString(KEY_BT_ADDRESS, address);
        editor.commit();
    }
    public int getUserId() {
        return pref.getInt(KEY_USER, -1);
    }
    public void setUserId(int user_id) {
        editor.putInt(KEY_USER, user_id);
        editor.commit();
    }
}
