/*
 * Persists a list of app package names as a Gson JSON array under LOCKED_APP, plus a password
 * string, both in the private preferences file mobi.minoto.shinkenjuku.MyPreferences. Every list
 * change follows the same cycle: getLocked decodes a fresh mutable copy, the method edits it, and
 * saveLocked rewrites the whole array with a synchronous commit. checkLockedItem matches names
 * exactly, while removeLocked ignores case.
 */
package mobi.minoto.shinkenjuku.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharedPreference {
    public static final String LOCKED_APP = "shinkenjuku_app";


    /**
     * Replaces any earlier value; an empty list is stored as an empty JSON array rather than
     * removing the key.
     */
    public void saveLocked(Context context, List<String> lockedApp) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences("mobi.minoto.shinkenjuku.MyPreferences",
                Context.MODE_PRIVATE);
        editor = settings.edit();
        Gson gson = new Gson();

        String jsonLockedApp = gson.toJson(lockedApp);
        MyLogShow.e("gson ", jsonLockedApp);
        editor.putString(LOCKED_APP, jsonLockedApp);
        editor.commit();
    }

    /**
     * Appends without checking for duplicates, so adding the same name twice stores it twice.
     */
    public void addLocked(Context context, String app) {
        List<String> lockedApp = getLocked(context);
        if (lockedApp == null)
            lockedApp = new ArrayList<>();
        lockedApp.add(app);
        saveLocked(context, lockedApp);
    }

    /**
     * Drops every case-insensitive match, duplicates included: stored [a.b, A.B, c] with app a.b
     * saves [c]. When cek is null, nothing is written.
     */
    public void removeLocked(Context context, String app) {
        List<String> locked;
        // Entries of the stored list not matching app, compared case-insensitively, are kept in
        // locked, which is then saved.
        ArrayList<String> cek = getLocked(context);
        locked = new ArrayList<>();
        MyLogShow.e("Remove app", app);
        if (cek != null) {
            for (int i = 0; i < cek.size(); i++) {
                if (!cek.get(i).equalsIgnoreCase(app)) {
                    locked.add(cek.get(i));
                }
            }

            for (int z = 0; z < locked.size(); z++) {
                MyLogShow.e("list", locked.get(z));
            }
            saveLocked(context, locked);
        }
    }

    /**
     * Syncs the stored list with the checkbox state in data. A checked item is appended if
     * checkLockedItem finds no exact match in the saved list, and an unchecked one loses its first
     * exact occurrence through ArrayList.remove(Object). For example, stored [x] with data [y
     * checked, x unchecked] saves [y].
     */
    public void removeAdapterLock(Context context, List<AppInfo> data) {
        int i;
        ArrayList<String> cek = getLocked(context);
        for (i = 0; i < data.size(); i++) {
            if (data.get(i).isChecked()) {
                if (!checkLockedItem(context, data.get(i).getPackageName())) {
                    cek.add(data.get(i).getPackageName());
                }
            } else {
                if (cek.size() > 0) {
                    cek.remove(data.get(i).getPackageName());
                }
            }
        }
        for (i = 0; i < cek.size(); i++) {
            MyLogShow.e("list", cek.get(i));
        }
        saveLocked(context, cek);
    }

    /**
     * Exact, case-sensitive comparison against a fresh read of the saved list; returns false when
     * nothing is stored.
     */
    public boolean checkLockedItem(Context context, String checkApp) {
        boolean check = false;
        List<String> locked = getLocked(context);
        if (locked != null) {
            for (String lock : locked) {
                if (lock.equals(checkApp)) {
                    check = true;
                    break;
                }
            }
        }
        return check;
    }

    /**
     * Returns an empty list when the key is absent. Arrays.asList gives a fixed-size view, so it
     * is copied into a new ArrayList that callers can add to and remove from.
     */
    public ArrayList<String> getLocked(Context context) {
        List<String> locked = new ArrayList<String>();
        SharedPreferences settings;
        settings = context.getSharedPreferences("mobi.minoto.shinkenjuku.MyPreferences",
                Context.MODE_PRIVATE);

        if (settings.contains(LOCKED_APP)) {
            String jsonLocked = settings.getString(LOCKED_APP, null);
            Gson gson = new Gson();
            String[] lockedItems = gson.fromJson(jsonLocked,
                    String[].class);

            locked = Arrays.asList(lockedItems);
            locked = new ArrayList<String>(locked);
        }

        // Both branches leave an ArrayList in locked, so this cast succeeds.
        return (ArrayList<String>) locked;
    }

    /**
     * Returns the stored string unchanged, or an empty string when the key has never been written.
     */
    public String getPassword(Context context) {
        SharedPreferences passwordPref = context.getSharedPreferences("mobi.minoto.shinkenjuku.MyPreferences",
                Context.MODE_PRIVATE);

        String password = "";

        if (passwordPref.contains("mobi.minoto.shinkenjuku.password")) {
            password = passwordPref.getString("mobi.minoto.shinkenjuku.password", "");
        }
        return password;

    }

    /**
     * Overwrites any previous value and commits synchronously.
     */
    public void savePassword(Context context, String password) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        settings = context.getSharedPreferences("mobi.minoto.shinkenjuku.MyPreferences",
                Context.MODE_PRIVATE);
        editor = settings.edit();

        editor.putString("mobi.minoto.shinkenjuku.password", password);

        editor.commit();
    }



}
