/*
 * A registration screen: it loads the city list from master data into the city field's suggestions
 * and offers six grade choices for the child. The register button runs a chain of checks, then
 * posts the form. The chosen city is tracked in selected_id, which is written when a suggestion is
 * clicked or selected and written again by searchKota when register() matches the typed name. The
 * post sends that id, not the name. Until getKota's callback has filled the city lists, no city
 * can match, so every attempt stops at the city-not-found dialog. A server answer with result OK
 * closes the screen.
 */
package mobi.minoto.shinkenjuku.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import mobi.minoto.shinkenjuku.MyApplication;
import mobi.minoto.shinkenjuku.R;
import mobi.minoto.shinkenjuku.adapter.MasterDataAdapter;
import mobi.minoto.shinkenjuku.model.ModelKota;
import mobi.minoto.shinkenjuku.utils.LocaleHelper;
import mobi.minoto.shinkenjuku.utils.MyLogShow;
import mobi.minoto.shinkenjuku.utils.volley.CONSTANT;
import mobi.minoto.shinkenjuku.utils.volley.DataCallback;
import mobi.minoto.shinkenjuku.utils.volley.SKFunctions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Serves as its own listener for the city field's item clicks and selections and for the back
 * button; the register button has a separate anonymous listener.
 */
public class RegisterActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, View.OnClickListener {

    EditText editTextParentName, editTextEmail, editTextPassword, editTextConfirmPassword, editTextKidsName;
    AutoCompleteTextView autoTextKota;
    Spinner spinnerKidsClassLevel;
    /**
     * Six labels from one format pattern, so spinner position p stands for grade p + 1.
     */
    ArrayList<String> level;
    TextView action_register;
    SharedPreferences mPrefs;
    /**
     * Recomputed at the start of each register() call as the selected position plus one.
     */
    int posSpin = 0;
    ImageView backButton;
    /**
     * dataKota, buffer and dataKotaSpinner are filled in the same loop, so index i names the same
     * city in all three. buffer.indexOf maps a shown name back to its ModelKota.
     */
    ArrayList<ModelKota> dataKota = new ArrayList<>();
    ArrayList<String> dataKotaSpinner = new ArrayList<>();
    ArrayList<String> buffer = new ArrayList<>();
    /**
     * Id of the city last picked from the suggestions or, once register() checks the typed name,
     * of the city with that name. It is empty until then, and onNothingSelected resets it.
     */
    String selected_id = "";
    /**
     * Suggestion adapter over dataKotaSpinner; it stays null until getKota receives a non-empty
     * city array with result OK, and the item listeners read names from it.
     */
    MasterDataAdapter adapter;
    ArrayAdapter<String> adapters;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().trackScreenView("Register");
        setContentView(R.layout.register_activity_page);
        mPrefs = getSharedPreferences(CONSTANT.USER_CREDIT, Context.MODE_PRIVATE);
        // The stored "bahasa" code is handed to LocaleHelper, or "id" when none has been stored.
        LocaleHelper.setLocale(this, mPrefs.getString("bahasa", "id"));
        editTextParentName = (EditText) findViewById(R.id.editTextParentName);
        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        editTextConfirmPassword = (EditText) findViewById(R.id.editTextConfirmPassword);
        editTextKidsName = (EditText) findViewById(R.id.editTextKidsName);
        spinnerKidsClassLevel = (Spinner) findViewById(R.id.spinnerKidsClassLevel);
        action_register = (TextView) findViewById(R.id.action_register);
        action_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });
        autoTextKota = (AutoCompleteTextView) findViewById(R.id.AutoTextKota);
        backButton = (ImageView) findViewById(R.id.back);

        // The elementary string is used as a format pattern with one integer argument, so the
        // entries are that pattern filled with 1, 2, 3, 4, 5 and 6 in turn.
        String string_dasar = getResources().getString(R.string.elementary);
        level = new ArrayList<>();
        level.add(String.format(string_dasar, 1));
        level.add(String.format(string_dasar, 2));
        level.add(String.format(string_dasar, 3));
        level.add(String.format(string_dasar, 4));
        level.add(String.format(string_dasar, 5));
        level.add(String.format(string_dasar, 6));

        adapters = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, level);

        // Drop down layout style - list view with radio button
        adapters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerKidsClassLevel.setPrompt(getResources().getString(R.string.choose_kids_education_grade));

        // attaching data adapter to spinner
        spinnerKidsClassLevel.setAdapter(adapters);
        // The three city lists stay empty until this request's callback fills them.
        getKota();
        autoTextKota.setOnItemClickListener(this);
        autoTextKota.setOnItemSelectedListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }

    void register() {
        // Positions 0..5 become grades 1..6. With no selection, getSelectedItemPosition returns
        // -1, so posSpin becomes 0 and the grade check below fails.
        posSpin = spinnerKidsClassLevel.getSelectedItemPosition() + 1;
        // The checks run in order: all five fields are non-empty, both passwords are 8 to 16
        // characters long, they are equal, the city is found, and a grade is chosen. The first
        // check that fails shows its own message, and nothing is posted. The text is not trimmed
        // here, so a field holding only spaces counts as filled.
        if (!editTextParentName.getText().toString().equalsIgnoreCase("") &&
                !editTextEmail.getText().toString().equalsIgnoreCase("") &&
                !editTextPassword.getText().toString().equalsIgnoreCase("") &&
                !editTextConfirmPassword.getText().toString().equalsIgnoreCase("") &&
                !editTextKidsName.getText().toString().equalsIgnoreCase("")) {
            // Lengths are counted on the raw text. For example, a 7-character password fails here
            // even when the confirmation matches it, and a 17-character one fails too.
            if (editTextPassword.getText().length() >= 8 && editTextConfirmPassword.getText().length() >= 8 &&
                    editTextPassword.getText().length() <= 16 && editTextConfirmPassword.getText().length() <= 16) {
                if (editTextPassword.getText().toString().equals(editTextConfirmPassword.getText().toString())) {
                    // The city is matched by name, ignoring case, after trimming. The id sent is
                    // selected_id, which searchKota sets to that city's id.
                    if (searchKota(autoTextKota.getText().toString().trim())) {
                        // With six spinner entries, this is false only when nothing is selected
                        // (posSpin 0).
                        if (posSpin == 1 || posSpin == 2 || posSpin == 3 || posSpin == 4 || posSpin == 5 || posSpin == 6) {
                            SKFunctions func = new SKFunctions(RegisterActivity.this);
                            // Of the text fields, only the email is trimmed. The grade goes out as
                            // text, so spinner position 2 is sent as "3".
                            func.postRegister(editTextParentName.getText().toString(), editTextEmail.getText().toString().trim(), selected_id, editTextPassword.getText().toString(),
                                    editTextConfirmPassword.getText().toString(), editTextKidsName.getText().toString(), "" + posSpin, true, new DataCallback() {
                                        @Override
                                        public JSONObject onSuccess(JSONObject result) throws JSONException {
                                            // With "result", its message is toasted either way, and
                                            // only OK closes the screen.
                                            if (result.has("result")) {
                                                Toast.makeText(RegisterActivity.this, result.getString("message"), Toast.LENGTH_SHORT).show();
                                                if (result.getString("result").equalsIgnoreCase("OK")) {
                                                    finish();
                                                }
                                            } else if (result.has("message")) {
                                                Toast.makeText(RegisterActivity.this, result.getString("message"), Toast.LENGTH_SHORT).show();
                                                // Without "result", the message appears twice, as a
                                                // toast and in a dialog, and the screen stays open
                                                // so the user can retry.
                                                new AlertDialog.Builder(RegisterActivity.this)
                                                        .setTitle("Register")
                                                        .setMessage(result.getString("message"))

                                                        // Specifying a listener allows you to take an action before dismissing the dialog.
                                                        // The dialog is automatically dismissed when a dialog button is clicked.
                                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        })
                                                        .show();
                                            } else {
                                                // Neither "result" nor "message" is present, so a
                                                // fixed text is toasted.
                                                Toast.makeText(RegisterActivity.this, "Terjadi kesalahan", Toast.LENGTH_SHORT).show();
                                            }
                                            return result;
                                        }
                                    });
                        } else {
                            // Reached only when the spinner has no selection.
                            Toast.makeText(this, "Kelas anak 1 s/d 6", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // searchKota found no loaded city with this name; this also happens while
                        // the city lists are still empty.
                        new AlertDialog.Builder(this)
                                .setMessage(getString(R.string.register_citynotfoundpopup))
                                .setTitle(R.string.register_popup_title)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }

                } else {
                    // Both passwords are in range but differ.
                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.register_passconfdiffpopup))
                            .setTitle(R.string.register_popup_title)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            } else {
                // One or both passwords are shorter than 8 or longer than 16 characters.
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.register_pwdformat_message))
                        .setTitle(R.string.register_popup_title)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        } else {
            // At least one of the five text fields is empty.
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.register_emptypopup_message))
                    .setTitle(R.string.register_popup_title)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * On result OK, it appends each city's id and name to dataKota, buffer and dataKotaSpinner at
     * the same index, then wires the suggestion adapter. It is called once, from onCreate, and the
     * lists are only appended to, never cleared.
     */
    void getKota() {
        SKFunctions func = new SKFunctions(RegisterActivity.this);
        func.getMasterData("Loading..", true, new DataCallback() {
            @Override
            public JSONObject onSuccess(JSONObject result) throws JSONException {
                MyLogShow.e("response", result.toString());
                if (result.getString("result").equalsIgnoreCase("OK")) {
                    JSONArray jsonArray = result.getJSONObject("data").getJSONArray("city");
                    // An empty city array leaves adapter null and the field without suggestions.
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            ModelKota model = new ModelKota();
                            model.setId(jsonObject.getString("id"));
                            model.setKota(jsonObject.getString("name"));
                            dataKota.add(model);
                            buffer.add(jsonObject.getString("name"));
                            dataKotaSpinner.add(jsonObject.getString("name"));
                        }
                        adapter = new MasterDataAdapter(RegisterActivity.this, R.layout.register_activity_page, R.id.lbl_name, dataKotaSpinner);
                        // Suggestions start showing after one typed character.
                        autoTextKota.setThreshold(1);
                        adapter.setDropDownViewResource(R.layout.item_data_suggest);
                        autoTextKota.setAdapter(adapter);

                    }
                } else {
                    // On a failed result, the server message is toasted if there is one, otherwise
                    // a fixed text.
                    if (result.has("message")) {
                        Toast.makeText(RegisterActivity.this, result.getString("message"), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(RegisterActivity.this, "Terjadi kesalahan", Toast.LENGTH_SHORT).show();
                    }
                }
                return result;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position counts within the adapter's current list, so the name is looked up in
        // buffer to reach its dataKota index. When two cities share a name, indexOf finds the
        // first one, the same city searchKota would pick.
        String kotaName = adapter.getItem(position);
        int realPos = buffer.indexOf(kotaName);
        selected_id = dataKota.get(realPos).getId();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Same lookup as onItemClick, for a selection made without a click.
        String kotaName = adapter.getItem(position);
        int realPos = buffer.indexOf(kotaName);
        selected_id = dataKota.get(realPos).getId();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        selected_id = "";
    }

    /**
     * True when any loaded city name equals the input, ignoring case. The first such city's id
     * becomes selected_id, as a picked suggestion's would. The number of matches is only compared
     * with zero.
     */
    boolean searchKota(String kota) {
        int count = 0;
        for (int i = 0; i < dataKotaSpinner.size(); i++) {
            if (dataKotaSpinner.get(i).equalsIgnoreCase(kota)) {
                if (count == 0) {
                    // The lists are parallel, so index i in dataKotaSpinner is the same city in
                    // dataKota.
                    selected_id = dataKota.get(i).getId();
                }
                count++;
            }
        }
        return count > 0;
    }

}
