/*
 * Lets a signed-in user edit their profile (parent name, email, city, child's name and grade,
 * optional new password and avatar) and send it as one multipart POST. When the view is created,
 * getData fills the fields from the cached "jsonMe" preference and then refreshes the grade and
 * avatar from the server, while getKota loads the city list into the auto-complete field. The city
 * id in selected_id is shared state: the city callbacks write it, searchKota rewrites it during
 * validasi, and submit sends it. Avatar bytes come from bitmapPP, which is set either by the
 * gallery-then-crop flow in onActivityResult or by the avatar download in getData. After a
 * successful save, getMyData rewrites the cached profile preferences.
 */
package mobi.minoto.shinkenjuku.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.soundcloud.android.crop.Crop;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mobi.minoto.shinkenjuku.MyApplication;
import mobi.minoto.shinkenjuku.R;
import mobi.minoto.shinkenjuku.adapter.MasterDataAdapter;
import mobi.minoto.shinkenjuku.model.ModelKota;
import mobi.minoto.shinkenjuku.utils.MyLogShow;
import mobi.minoto.shinkenjuku.utils.volley.AppHelper;
import mobi.minoto.shinkenjuku.utils.volley.CONSTANT;
import mobi.minoto.shinkenjuku.utils.volley.DataCallback;
import mobi.minoto.shinkenjuku.utils.volley.SKFunctions;
import mobi.minoto.shinkenjuku.utils.volley.URLApiGG;
import mobi.minoto.shinkenjuku.utils.volley.VolleymultipartrequestMF;

import net.alhazmy13.mediapicker.Image.ImagePicker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to the city field for both clicks and selections, so either way of choosing a suggestion
 * updates selected_id.
 */
public class EditFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    EditText
            editTextParentName,
            editTextEmail,
            editTextPassword,
            editTextConfirmPassword,
            editTextKidsName;

    /**
     * Six grade labels, one per class 1 to 6; a label's spinner position is the class number minus
     * one.
     */
    ArrayList<String> level;
    Spinner spinKidsLevelEdit;
    TextView action_register;

    MasterDataAdapter adapter;
    /**
     * Cities in server order; the id at an index is the one for the name at the same index in
     * buffer and dataKotaSpinner.
     */
    ArrayList<ModelKota> dataKota = new ArrayList<>();
    ArrayList<String> buffer = new ArrayList<>();
    AutoCompleteTextView autoTextKota;
    ArrayList<String> dataKotaSpinner = new ArrayList<>();
    /**
     * Id of the city to send; empty until a city is chosen or read from the cached profile.
     */
    String selected_id = "";
    ArrayAdapter<String> adapters;

    //Image picker
    HashMap<String, String> mPaths;
    /**
     * Avatar sent by submit; it stays null until a crop finishes or the server avatar has
     * downloaded.
     */
    Bitmap bitmapPP;
    RelativeLayout editPp;
    CircleImageView fotoPp;

    SharedPreferences mPrefs;

    /**
     * The arguments bundle is empty; the fragment takes no parameters.
     */
    public static EditFragment newInstance() {

        Bundle args = new Bundle();

        EditFragment fragment = new EditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The preferences are opened here because getData reads "jsonMe" from them during
        // onViewCreated.
        mPrefs = getActivity().getSharedPreferences(CONSTANT.USER_CREDIT, Context.MODE_PRIVATE);
        // Inflated without a parent, so layout params from a container are not applied to the
        // root.
        return inflater.inflate(R.layout.edit_activity, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MyApplication.getInstance().trackScreenView("Edit Profile");
        editTextParentName = (EditText) view.findViewById(R.id.editTextParentName);
        editTextEmail = (EditText) view.findViewById(R.id.editTextEmail);
        editTextPassword = (EditText) view.findViewById(R.id.editTextPassword);
        editTextConfirmPassword = (EditText) view.findViewById(R.id.editTextConfirmPassword);
        editTextKidsName = (EditText) view.findViewById(R.id.editTextKidsName);
        spinKidsLevelEdit = (Spinner) view.findViewById(R.id.spinnerKidsLevelEdit);
        action_register = (TextView) view.findViewById(R.id.action_register);
        editPp = (RelativeLayout) view.findViewById(R.id.editPP);
        fotoPp = (CircleImageView) view.findViewById(R.id.fotoPp);
        action_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLogShow.e("Edit select id", "" + selected_id);
                validasi();
            }
        });

        editPp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getGambar();
            }
        });
        autoTextKota = (AutoCompleteTextView) view.findViewById(R.id.AutoTextKota);

        // getData runs before the grade adapter is set below; its setSelection call happens later,
        // from the server callback.
        getData();
        getKota();
        String string_dasar = getResources().getString(R.string.elementary);
        level = new ArrayList<>();
        // Each label is the elementary format string filled with a class number from 1 to 6, in
        // that order.
        level.add(String.format(string_dasar, 1));
        level.add(String.format(string_dasar, 2));
        level.add(String.format(string_dasar, 3));
        level.add(String.format(string_dasar, 4));
        level.add(String.format(string_dasar, 5));
        level.add(String.format(string_dasar, 6));
        adapters = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, level);

        // Specify the layout to use when the list of choices appears
        adapters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinKidsLevelEdit.setAdapter(adapters);
        spinKidsLevelEdit.setPrompt(getResources().getString(R.string.choose_kids_education_grade));

        autoTextKota.setOnItemClickListener(this);
        autoTextKota.setOnItemSelectedListener(this);
    }

    /**
     * Opens a single-image gallery picker for JPG files; the chosen path arrives in
     * onActivityResult under the picker's request code.
     */
    void getGambar() {

        new ImagePicker.Builder(getActivity())
                .mode(ImagePicker.Mode.GALLERY)
                .allowMultipleImages(false)
                .directory(ImagePicker.Directory.DEFAULT)
                .extension(ImagePicker.Extension.JPG)
                .enableDebuggingMode(true)
                .build();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks or crops end here and leave the current avatar and bitmapPP unchanged.
        if (resultCode == Activity.RESULT_OK) {
            // image picker result: crop the chosen picture to a square
            if (requestCode == ImagePicker.IMAGE_PICKER_REQUEST_CODE) {
                // Multiple selection is off, so only the first path is used.
                ArrayList<String> foto = (ArrayList<String>) data.getSerializableExtra(ImagePicker.EXTRA_IMAGE_PATH);
                File fotos = new File(foto.get(0));
                Uri uriphotofrom = Uri.fromFile(fotos);
                // The crop output always goes to one fixed file, so each new crop overwrites the
                // previous one.
                Uri uriphototo = Uri.fromFile(new File(getActivity().getCacheDir().getPath() + "_cropped.jpg"));
                // The crop result comes back to this fragment as Crop.REQUEST_CROP, handled by the
                // next branch.
                Crop.of(uriphotofrom, uriphototo).asSquare().start(getActivity(), this);
            } else if (requestCode == Crop.REQUEST_CROP) {
                Uri uri = Crop.getOutput(data);
                try {
                    // The cropped image is decoded into bitmapPP so submit can upload it; if
                    // decoding fails, the old bitmap stays.
                    bitmapPP = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                    fotoPp.setImageURI(uri);
                    // Uses the same padding as getData, so a picked avatar and a loaded one sit
                    // alike in the frame.
                    fotoPp.setPadding(17, 25, 17, 29);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    void getData(){
        try {
            // If "jsonMe" is not valid JSON, this throws before getMe is called, so neither the
            // server refresh nor any field is filled.
            JSONObject jsonObject = new JSONObject(mPrefs.getString("jsonMe", ""));
            new SKFunctions(getActivity()).getMe(true, new DataCallback() {
                @Override
                public JSONObject onSuccess(JSONObject result) throws JSONException {
                    // A rotation can detach this fragment before the answer; Glide needs its activity.
                    if (getActivity() == null) {
                        return result;
                    }
                    if (result.getString("result").equals("OK")){
                        JSONObject jsonObject = result.getJSONObject("data");
                        // The server class is 1-based and the spinner is 0-based: class "3" gives
                        // index 2, the third label.
                        int index = Integer.parseInt(jsonObject.getString("kid_class")) - 1;
                        spinKidsLevelEdit.setSelection(index);
                        fotoPp.setPadding(17, 25, 17, 29);
                        // The download only fills bitmapPP, so that a save without a new photo
                        // still uploads the current avatar; Glide below draws the image.
                        ImageLoader.getInstance().loadImage(jsonObject.getString("avatar"), new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                bitmapPP = loadedImage;
                            }
                        });
                        Glide.with(getActivity()).load(jsonObject.getString("avatar")).into(fotoPp);


                    }
                    return result;
                }
            });
            // These fields come from the cached profile, while the grade and avatar wait for the
            // server answer above.
            MyLogShow.e("Mydata", "" + jsonObject.toString());
            editTextParentName.setText(jsonObject.getString("parent_name"));
            editTextEmail.setText(jsonObject.getString("email"));
            autoTextKota.setText(jsonObject.getString("city"));
            // Seeds selected_id with the cached city, so a save without touching the city field
            // still has an id.
            selected_id = jsonObject.getString("city_id");
            editTextKidsName.setText(jsonObject.getString("kid_name"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the city master data; until it arrives, the city lists are empty and searchKota
     * matches nothing.
     */
    void getKota() {
        new SKFunctions(getActivity()).getMasterData("Loading..", true, new DataCallback() {
            @Override
            public JSONObject onSuccess(JSONObject result) throws JSONException {
                MyLogShow.e("response", result.toString());
                // The adapter needs the activity, which a detached fragment no longer has.
                if (getActivity() == null) {
                    return result;
                }
                if (result.getString("result").equalsIgnoreCase("OK")) {
                    JSONObject data = result.getJSONObject("data");
                    JSONArray city = data.getJSONArray("city");
                    // An empty city array leaves the auto-complete without an adapter, so no
                    // suggestions appear.
                    if (city.length() > 0) {
                        for (int i = 0; i < city.length(); i++) {
                            JSONObject object = city.getJSONObject(i);
                            ModelKota model = new ModelKota();
                            model.setId(object.getString("id"));
                            model.setKota(object.getString("name"));
                            dataKota.add(model);
                            // buffer and dataKotaSpinner receive the same names in the same order
                            // as dataKota. The name lookups in onItemClick and onItemSelected
                            // depend on this.
                            buffer.add(object.getString("name"));
                            dataKotaSpinner.add(object.getString("name"));
                        }
                        adapter = new MasterDataAdapter(
                                getActivity(),
                                R.layout.register_activity_page,
                                R.id.lbl_name,
                                dataKotaSpinner
                        );
                        // Suggestions start after one typed character.
                        autoTextKota.setThreshold(1);
                        adapter.setDropDownViewResource(R.layout.item_data_suggest);
                        autoTextKota.setAdapter(adapter);
                    }
                } else {
                    // Shows the server's message if there is one, otherwise a fixed error text.
                    if (result.has("message"))
                        Toast.makeText(getActivity(), result.getString("message"), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(getActivity(), "Terjadi kesalahan", Toast.LENGTH_SHORT).show();
                }
                return result;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Looks the city up by name rather than using the position directly, so the id stays right
        // even when the adapter's shown list differs from dataKota; with cities [A, B, C] and only
        // C shown at position 0, buffer gives index 2 and C's id.
        String kotaName = adapter.getItem(position);
        int realPos = buffer.indexOf(kotaName);
        selected_id = dataKota.get(realPos).getId();
        Log.e("Selected id kota = ", "" + selected_id);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Same name-to-id mapping as onItemClick, for selections made without a click.
        String kotaName = adapter.getItem(position);
        int realPos = buffer.indexOf(kotaName);
        selected_id = dataKota.get(realPos).getId();
        Log.e("Selected id kota = ", "" + selected_id);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Clearing the selection empties the id; validasi later sets it again through searchKota
        // if the typed text names a loaded city.
        selected_id = "";
        Log.e("Selected id kota = ", "" + selected_id);
    }

    /**
     * Spinner position read at validation time; only positions 0 to 5 pass.
     */
    int posSpin = 0;

    /**
     * Checks run in a fixed order and only the first failure is shown: empty required fields,
     * unknown city, grade, then password rules.
     */
    void validasi() {
        posSpin = spinKidsLevelEdit.getSelectedItemPosition();
        // Password fields are not required here; the name, email and child's name must each be
        // non-empty.
        if (!(editTextParentName.getText().toString().equalsIgnoreCase("")) &&
                !(editTextEmail.getText().toString().equalsIgnoreCase("")) &&
                !(editTextKidsName.getText().toString().equalsIgnoreCase(""))) {
            // The typed text is checked here, trimmed and compared without case, and the city_id
            // sent becomes that city's id. Until getKota has loaded, the list is empty and this
            // check always fails.
            if (searchKota(autoTextKota.getText().toString().trim())) {
                // The six positions match the six grade labels; a spinner with nothing selected
                // returns -1 and is rejected.
                if (posSpin == 0 || posSpin == 1 || posSpin == 2 || posSpin == 3 || posSpin == 4 || posSpin == 5) {
                    // An empty password skips the password checks below, so the profile is saved
                    // with empty password and confirmation values.
                    if (editTextPassword.getText().length() != 0) {
                        if (editTextPassword.getText().toString().equals(editTextConfirmPassword.getText().toString())) {
                            // Both entries must be 8 to 16 characters long: 7 is rejected and 8 or
                            // 16 pass. Since they are already equal, checking each bound on both
                            // is redundant but harmless.
                            if (editTextPassword.getText().length() >= 8 &&
                                    editTextConfirmPassword.getText().length() >= 8 &&
                                    editTextPassword.getText().length() <= 16 &&
                                    editTextConfirmPassword.getText().length() <= 16) {
                                submit();
                            } else {
                                Toast.makeText(getActivity(), "Password minimal 8 maksimal 16 karakter..", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), "Password dan Konfirmasi Password tidak sama..", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        submit();
                    }
                } else {
                    Toast.makeText(getActivity(), "Kelas anak 1 s/d 6", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "Kota Tidak Ditemukan..", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), "Mohon masukan seluruh data..", Toast.LENGTH_SHORT).show();
        }
    }

    void submit() {
        // Converts the 0-based spinner position back to the 1-based class: position 2 is sent as
        // "3".
        int pos = spinKidsLevelEdit.getSelectedItemPosition() + 1;
        // A local map that hides the mPaths field; only this one is given to the request.
        HashMap<String, String> mPaths = new HashMap<>();
        mPaths.put("parent_name", editTextParentName.getText().toString());
        mPaths.put("email", editTextEmail.getText().toString().trim());
        // Whatever searchKota set during validasi, i.e. the id of the first loaded city whose name
        // matched the typed text.
        mPaths.put("city_id", selected_id);
        mPaths.put("password", editTextPassword.getText().toString());
        mPaths.put("confirm_password", editTextConfirmPassword.getText().toString());
        mPaths.put("kid_name", editTextKidsName.getText().toString());
        mPaths.put("kid_class", "" + pos);

        VolleymultipartrequestMF multipartRequest = new VolleymultipartrequestMF(getActivity(), mPaths, true, Request.Method.POST,
                URLApiGG.BaseUrl + getResources().getString(R.string.api_edit_profile),
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        MyLogShow.e("UploadGambar", new String(response.data));
                        // A rotation can detach this fragment before the answer comes.
                        if (getActivity() == null) {
                            return;
                        }
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(new String(response.data));
                            if (jsonObject.getString("result").equalsIgnoreCase("OK")) {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.menu_edit_profile))
                                        .setMessage(jsonObject.getString("message"))
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                MyApplication.getInstance().trackEvent("Edit Profile", "Edit Profile", "Edit Profile");
                                                // Only a confirmed save refreshes the cached
                                                // profile, and only once the user dismisses the
                                                // dialog.
                                                getMyData();
                                                dialog.dismiss();
                                            }
                                        }).show();
                            } else {
                                // A non-OK result shows the server's message and keeps the form as
                                // it is, so the user can retry.
                                Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            MyLogShow.e("UploadGagal/ ", e.getMessage());
                            Toast.makeText(getActivity(), "Terjadi kesalahan", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The fragment may be detached by the time the error arrives, and the dialog needs
                // its activity.
                if (getActivity() == null) {
                    return;
                }
                new AlertDialog.Builder(getActivity())
                        .setTitle("Edit Profil")
                        .setMessage("Terjadi kesalahan")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }) {
            @Override
            protected Map<String, VolleymultipartrequestMF.DataPart> getByteData() throws AuthFailureError {
                Map<String, VolleymultipartrequestMF.DataPart> params = new HashMap<>();
                // Always sends an "avatar" part made from bitmapPP, under a time-stamped file name
                // so that each upload's name differs.
                params.put("avatar", new VolleymultipartrequestMF.DataPart("image" + System.currentTimeMillis() + ".jpg", AppHelper.getFileFromBitmap(EditFragment.this.getActivity(), bitmapPP)));
                return params;
            }
        };

        // Sending is asynchronous; the listeners above receive the result later.
        MyApplication.getInstance().addToRequestQueue(multipartRequest);
    }

    void getMyData() {
        new SKFunctions(getActivity()).getMe(true, new DataCallback() {
            @Override
            public JSONObject onSuccess(JSONObject result) throws JSONException {
                // A non-OK result leaves every cached preference untouched.
                if (result.getString("result").equalsIgnoreCase("OK")) {
                    JSONObject jsonObject = result.getJSONObject("data");
                    MyLogShow.e("Log me data", jsonObject.toString());
                    // The full profile is stored first, with its own commit, so getData reads the
                    // new values next time even if a later getString below throws.
                    mPrefs.edit().putString("jsonMe", jsonObject.toString()).commit();
                    SharedPreferences.Editor editor = mPrefs.edit();
                    MyLogShow.e("Datas ", "Kesini");
                    // A profile without kid_class is stored as class "1", so readers of the
                    // preference always find a value.
                    if (jsonObject.has("kid_class")) {
                        MyLogShow.e("Datas ", "ada : " + jsonObject.getString("kid_class"));
                        editor.putString("kid_class", jsonObject.getString("kid_class"));
                    } else {
                        editor.putString("kid_class", "1");
                    }
                    // Unlike kid_class, these three keys are required; a missing one makes
                    // getString throw out of onSuccess before the commit below.
                    editor.putString("last_test_id", jsonObject.getString("last_test_id"));
                    editor.putString("pass", jsonObject.getString("pass"));
                    editor.putString("dont_pass", jsonObject.getString("dont_pass"));
                    editor.commit();
                }
                return result;
            }
        });
    }

    /**
     * Returns true if at least one loaded city name equals the text, ignoring case. The first such
     * city's id becomes selected_id.
     */
    boolean searchKota(String kota) {
        // Counts every match but keeps the first one's id: with cities [Bandung (id 4), bandung
        // (id 9)] and the text "BANDUNG", the count is 2 and selected_id becomes "4".
        int search = 0;
        for (int i = 0; i < dataKotaSpinner.size(); i++) {
            // dataKotaSpinner and dataKota are filled in the same order, so index i gives the
            // matching city's id.
            if (dataKotaSpinner.get(i).equalsIgnoreCase(kota)) {
                if (search == 0) {
                    selected_id = dataKota.get(i).getId();
                }
                search++;
            }
        }
        return search > 0;
    }
}
