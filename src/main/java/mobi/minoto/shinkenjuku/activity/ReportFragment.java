/*
 * A home tab that shows the child's name, avatar, pass and not-pass scores, and an ad image that
 * opens its link when tapped. Three server requests each fill their own views from their
 * callbacks. They are sent when the view is created and again in every onResume, so on first
 * display each one goes out twice. getMyData caches the profile JSON under "jsonMe" in shared
 * preferences. The lock button's password dialog reads the email from that cache to log in. On
 * success it saves the session fields and asks the host HomePageActivity to open its main
 * fragment.
 */
package mobi.minoto.shinkenjuku.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import mobi.minoto.shinkenjuku.MyApplication;
import mobi.minoto.shinkenjuku.R;
import mobi.minoto.shinkenjuku.utils.MyLogShow;
import mobi.minoto.shinkenjuku.utils.volley.CONSTANT;
import mobi.minoto.shinkenjuku.utils.volley.DataCallback;
import mobi.minoto.shinkenjuku.utils.volley.SKFunctions;
import mobi.minoto.shinkenjuku.utils.volley.URLApiGG;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportFragment extends Fragment {
    TextView txtName, txtScorePass, txtScoreDontPass, actionLockApps, version;
    ImageView ads;
    SharedPreferences mPrefs;
    CircleImageView fotoPpReport;
    /**
     * The inflated root, kept from onCreateView.
     */
    View view;

    public static ReportFragment newInstance() {
        // The arguments bundle is empty, so the fragment takes no parameters.
        Bundle args = new Bundle();
        ReportFragment fragment = new ReportFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // mPrefs is set here, before onViewCreated, and every callback and login() use it
        // afterwards.
        mPrefs = getActivity().getSharedPreferences(CONSTANT.USER_CREDIT, Context.MODE_PRIVATE);
        view = inflater.inflate(R.layout.activity_report, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // This screen is tracked under the name "Home".
        MyApplication.getInstance().trackScreenView("Home");
        super.onViewCreated(view, savedInstanceState);
        txtName = (TextView) view.findViewById(R.id.txtName);
        txtScorePass = (TextView) view.findViewById(R.id.scorePassed);
        txtScoreDontPass = (TextView) view.findViewById(R.id.scoreNotPassed);
        ads = (ImageView) view.findViewById(R.id.imagepromosi);
        fotoPpReport = (CircleImageView) view.findViewById(R.id.fotoPpreport);
        actionLockApps = (TextView) view.findViewById(R.id.action_lock_apps);
        version = (TextView) view.findViewById(R.id.version);

        // the version label is only shown against the development server
        if ("http://api.dev01.example/api/".equalsIgnoreCase(URLApiGG.BaseUrl)) {
            version.setText("1.1.0");
        } else {
            version.setVisibility(View.GONE);
        }

        actionLockApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogPassword();
            }
        });

        // These three calls run again from onResume, which follows right after this on first
        // display.
        getMyData();
        getReport();
        getAds();
    }

    void getReport() {
        SKFunctions func = new SKFunctions(getActivity());
        func.getResult(true, new DataCallback() {
            @Override
            public JSONObject onSuccess(JSONObject result) throws JSONException {
                // Only result OK updates the scores; any other answer leaves the previous text in
                // place.
                if (result.getString("result").equalsIgnoreCase("OK")) {
                    txtScorePass.setText(result.getString("pass"));
                    txtScoreDontPass.setText(result.getString("dont_pass"));
                } else if (result.has("message")) {
                }
                return result;
            }
        });
    }

    void getMyData() {
        SKFunctions func = new SKFunctions(getActivity());
        func.getMe(true, new DataCallback() {
            @Override
            public JSONObject onSuccess(JSONObject result) throws JSONException {
                if (result.getString("result").equalsIgnoreCase("OK")) {
                    JSONObject jsonObject = result.getJSONObject("data");
                    MyLogShow.e("Log me data", jsonObject.toString());
                    // The profile is cached before any view is touched. login() parses this value,
                    // so until one getMe call succeeds, parsing fails and login only prints the
                    // exception.
                    mPrefs.edit().putString("jsonMe", jsonObject.toString()).commit();
                    txtName.setText(jsonObject.getString("kid_name"));
                    RequestOptions opts = new RequestOptions();
                    opts.centerCrop();
                    // If the fragment is detached, or the avatar string is empty, the bundled
                    // placeholder is shown instead of a Glide load.
                    if (getActivity() == null) {
                        fotoPpReport.setImageResource(R.mipmap.avatar);
                    } else {
                        if (jsonObject.getString("avatar").equalsIgnoreCase("")) {
                            fotoPpReport.setImageResource(R.mipmap.avatar);
                        } else {
                            Glide.with(getActivity())
                                    .load(jsonObject.getString("avatar"))
                                    .apply(opts)
                                    .into(fotoPpReport);
                        }
                    }
                }
                return result;
            }
        });
    }

    void getAds() {
        SKFunctions func = new SKFunctions(getActivity());
        func.getAds(true, new DataCallback() {
            @Override
            public JSONObject onSuccess(JSONObject result) throws JSONException {
                // Glide needs a live activity, and a detached fragment has none: the ad is skipped.
                if (result.getString("result").equalsIgnoreCase("OK") && getActivity() != null) {
                    // Declared final so the click listener below can read "url" from it when the
                    // ad is tapped.
                    final JSONObject jsonObject = result.getJSONObject("data");
                    Glide.with(getActivity())
                            .load(jsonObject.getString("image"))
                            .into(ads);
                    // The white background applies once an ad has arrived, whether or not the
                    // image has loaded yet.
                    ads.setBackgroundColor(Color.WHITE);
                    ads.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(jsonObject.getString("url")));
                                startActivity(browserIntent);
                            } catch (JSONException e) {
                                // A missing "url" only prints the stack trace, and no browser
                                // opens.
                                e.printStackTrace();
                            }
                        }
                    });
                }
                return result;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the profile, scores and ad each time the fragment resumes, for example after
        // returning from the ad's link.
        getMyData();
        getReport();
        getAds();
    }

    /**
     * Shows a password prompt on a custom layout with its own Cancel and Enter buttons. It is not
     * cancelable, so only Cancel or a successful login closes it.
     */
    void showDialogPassword() {
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.input_password_dialog, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                getActivity());

        alertDialogBuilder.setView(promptsView);

        final EditText userInput = (EditText) promptsView
                .findViewById(R.id.editTextDialogUserInput);
        final TextView btnCancel = (TextView) promptsView.findViewById(R.id.action_btn_cancel);
        final TextView btnEnter = (TextView) promptsView.findViewById(R.id.action_btn_enter);

        alertDialogBuilder.setCancelable(false);

        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is passed along so login can dismiss it on success; a failed attempt
                // leaves it open for another try.
                login(userInput.getText().toString(), alertDialog);
            }
        });
    }

    /**
     * Logs in again with the email from the cached "jsonMe" profile and the typed password. On OK,
     * it stores the session fields, closes the dialog and switches the host to its main fragment.
     */
    void login(String password, final AlertDialog alertDialog) {
        try {
            JSONObject jsonObject = new JSONObject(mPrefs.getString("jsonMe", ""));
            SKFunctions func = new SKFunctions(getActivity());
            // The last argument is the same true flag passed by every request in these files.
            func.postLoginNotSession(jsonObject.getString("email"), password, true,
                    new DataCallback() {
                        @Override
                        public JSONObject onSuccess(JSONObject result) throws JSONException {
                            // the response carries the session id, so only its status is logged
                            MyLogShow.e("Response : ", result.optString("result"));
                            // A rotation can detach this fragment before the answer comes.
                            if (getActivity() == null) {
                                return result;
                            }
                            if (result.has("result")) {
                                if (result.getString("result").equalsIgnoreCase("OK")) {
                                    SharedPreferences.Editor editor = mPrefs.edit();
                                    // kid_class falls back to "1" when absent. The other four keys
                                    // are read with getString, so a missing one throws before
                                    // commit and nothing is saved.
                                    if (result.has("kid_class")) {
                                        editor.putString("kid_class", result.getString("kid_class"));
                                    } else {
                                        editor.putString("kid_class", "1");
                                    }
                                    editor.putString("sessionid", result.getString("session"));
                                    editor.putString("last_test_id", result.getString("last_test_id"));
                                    editor.putString("pass", result.getString("pass"));
                                    editor.putString("dont_pass", result.getString("dont_pass"));
                                    // commit writes synchronously, so the session values are
                                    // stored before openMainFragment runs.
                                    editor.commit();
                                    alertDialog.dismiss();
                                    ((HomePageActivity) getActivity()).openMainFragment();
                                } else {
                                    Toast.makeText(getActivity(), result.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } else if (result.has("message")) {
                                // Without "result", the message appears both in a dialog and as a
                                // toast, and the password dialog stays open.
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(result.getString("message"))
                                        .setTitle("Login")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                                Toast.makeText(getActivity(), result.getString("message"), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), "Terjadi kesalahan", Toast.LENGTH_SHORT).show();

                            }
                            return result;
                        }
                    });
        } catch (JSONException e) {
            // Reached when "jsonMe" is absent or is not valid JSON, or when it has no "email". No
            // request is sent then.
            e.printStackTrace();
        }
    }
}
