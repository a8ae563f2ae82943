/*
 * Lets the user pick a child's school grade from six spinner entries and saves it both locally and
 * on the server. When the view is created, the spinner is filled and a profile request preselects
 * the grade the server holds. Tapping the choose view calls post, which checks the cached profile,
 * writes the grade to preferences, and sends it with getGrade. The answer then triggers getMyData
 * to refresh the cached profile and shows the server's message in a dialog. Every method reads
 * mPrefs, which onCreateView sets, so none of them may run before the view exists.
 */
package mobi.minoto.shinkenjuku.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import mobi.minoto.shinkenjuku.MyApplication;
import mobi.minoto.shinkenjuku.R;
import mobi.minoto.shinkenjuku.utils.MyLogShow;
import mobi.minoto.shinkenjuku.utils.volley.CONSTANT;
import mobi.minoto.shinkenjuku.utils.volley.DataCallback;
import mobi.minoto.shinkenjuku.utils.volley.SKFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseLevelFragment extends Fragment {
    SharedPreferences mPrefs;
    SharedPreferences.Editor editor;
    Spinner spinLevel;
    TextView svLevel;
    /**
     * Holds the grade as a 1-based number: spinner position 0 means grade 1.
     */
    int posSpin = 0;
    ArrayList<String> level;
    ArrayAdapter<String> adapters;

    /**
     * Creates the fragment with an empty argument bundle.
     */
    public static ChooseLevelFragment newInstance() {

        Bundle args = new Bundle();

        ChooseLevelFragment fragment = new ChooseLevelFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mPrefs must be set here because onViewCreated uses it next.
        mPrefs = getActivity().getSharedPreferences(CONSTANT.USER_CREDIT, Context.MODE_PRIVATE);
        return inflater.inflate(R.layout.fragment_choose_level, container, false);
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        MyApplication.getInstance().trackScreenView("Choose Kids Grade");

        // The editor is taken once here and reused by post, so post also depends on the view
        // having been created.
        editor = mPrefs.edit();

        spinLevel = (Spinner) v.findViewById(R.id.spinnerKidsLevel);
        svLevel = (TextView) v.findViewById(R.id.action_choose);

        getData();

        // The elementary string is a format pattern that takes the grade number. Entries are built
        // for grades 1 to 6 in order, so a list index is always the grade minus one.
        String string_dasar = getResources().getString(R.string.elementary);
        level = new ArrayList<String>();
        level.add(String.format(string_dasar, 1));
        level.add(String.format(string_dasar, 2));
        level.add(String.format(string_dasar, 3));
        level.add(String.format(string_dasar, 4));
        level.add(String.format(string_dasar, 5));
        level.add(String.format(string_dasar, 6));

        adapters = new ArrayAdapter<>(v.getContext(),
                android.R.layout.simple_spinner_item, level);

        adapters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinLevel.setAdapter(adapters);

        spinLevel.setPrompt(getResources().getString(R.string.choose_kids_education_grade));
        spinLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Converts the 0-based position to the grade, e.g. position 2 gives 3. post
                // recomputes this from the current selection anyway.
                posSpin = position + 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        svLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A JSONException from post, such as from an unreadable cached profile, is caught
                // here and reported with a short toast.
                try {
                    post();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Terjadi kesalahan", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    void getData() {
        try {
            new SKFunctions(getActivity()).getMe(true, new DataCallback() {
                @Override
                public JSONObject onSuccess(JSONObject result) throws JSONException {
                    // Only an exact, case-sensitive OK moves the selection, unlike the
                    // case-insensitive checks in post and getMyData. kid_class arrives as text and
                    // becomes an index, e.g. "4" gives 3, the fourth entry; Integer.parseInt
                    // throws NumberFormatException if the text is not a number.
                    if (result.getString("result").equals("OK")) {
                        int intLevel = Integer.parseInt(result.getJSONObject("data").getString("kid_class")) - 1;
                        spinLevel.setSelection(intLevel);
                    }
                    return result;
                }
            });
        } catch (NullPointerException e) {
            // Only a NullPointerException raised while starting the request lands here; it is
            // logged and no selection is made.
            e.printStackTrace();
        }
    }

    void post() throws JSONException {
        // Reads the grade from the current selection, e.g. position 5 gives 6, which is then sent
        // as the text "6".
        posSpin = spinLevel.getSelectedItemPosition() + 1;
        final String postLevel = posSpin + "";

        // Fails with JSONException when the stored profile is missing or malformed
        String stringJson = mPrefs.getString("jsonMe", "");
        new JSONObject(stringJson);

        // The grade is committed locally before the server answers, so it stays stored even if the
        // request fails or the fragment goes away.
        editor.putString("kid_class", postLevel);
        editor.commit();

        new SKFunctions(getActivity()).getGrade(postLevel, true, new DataCallback() {
            @Override
            public JSONObject onSuccess(JSONObject result) throws JSONException {
                // A rotation can detach this fragment before the answer; the grade is already
                // stored, and there is no activity to show the answer in.
                if (getActivity() == null) {
                    return result;
                }
                // Three cases follow. A result field means the server handled the request: the
                // profile is refreshed and a dialog appears only for OK. A bare message is shown
                // as is, and anything else gets the fixed error text.
                if (result.has("result")) {
                    // Runs for any result value, so even a non-OK answer re-reads the profile and
                    // may replace the kid_class just stored with the server's value.
                    getMyData();

                    if (result.getString("result").equalsIgnoreCase("OK")) {
                        MyApplication.getInstance().trackEvent("Choose Kids Grade", "Choose Kids Grade", "Choose Kids Grade");
                        AlertDialog.Builder alertData = new AlertDialog.Builder(getActivity())
                                .setTitle(getResources().getString(R.string.choose_kids_education_grade))
                                .setMessage(result.getString("message"))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertData.show();
                    }
                } else if (result.has("message")) {
                    AlertDialog.Builder alertData = new AlertDialog.Builder(getActivity())
                            .setTitle(getResources().getString(R.string.choose_kids_education_grade))
                            .setMessage(result.getString("message"))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                    alertData.show();
                } else {
                    AlertDialog.Builder alertData = new AlertDialog.Builder(getActivity())
                            .setTitle(getResources().getString(R.string.choose_kids_education_grade))
                            .setMessage("Terjadi kesalahan")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertData.show();
                }
                return result;
            }
        });
    }

    /**
     * Fetches the profile again and caches it as jsonMe, the string post parses, plus a few fields
     * under their own keys.
     */
    void getMyData() {
        new SKFunctions(getActivity()).getMe(true, new DataCallback() {
            @Override
            public JSONObject onSuccess(JSONObject result) throws JSONException {
                if (result.getString("result").equalsIgnoreCase("OK")) {
                    JSONObject jsonObject = result.getJSONObject("data");
                    MyLogShow.e("Log me data", jsonObject.toString());

                    // The whole profile is committed on its own first, so jsonMe is saved even if
                    // a later getString throws for a missing field.
                    mPrefs.edit().putString("jsonMe", jsonObject.toString()).commit();

                    SharedPreferences.Editor editor = mPrefs.edit();
                    MyLogShow.e("Datas ", "Kesini");
                    if (jsonObject.has("kid_class")) {
                        MyLogShow.e("Datas ", "ada : " + jsonObject.getString("kid_class"));
                        editor.putString("kid_class", jsonObject.getString("kid_class"));
                    } else {
                        // A profile without kid_class stores grade 1 as the default.
                        editor.putString("kid_class", "1");
                    }
                    // getString throws JSONException when any of these three fields is absent, and
                    // then this editor, including kid_class, is never committed.
                    editor.putString("last_test_id", jsonObject.getString("last_test_id"));
                    editor.putString("pass", jsonObject.getString("pass"));
                    editor.putString("dont_pass", jsonObject.getString("dont_pass"));
                    editor.commit();
                }
                return result;
            }
        });
    }


}
