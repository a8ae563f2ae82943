/*
 * Signs a user in against a remote service, then copies the server's question bank into a local
 * SQLite table before opening the home screen. A login click runs login(), whose success callback
 * puts session fields into a SharedPreferences editor and passes it to getMasterData.
 * getMasterData opens the database, replaces the soal rows from the response, and hands over to
 * prepareDownload and downloadImage. Those read the rows back as ModelSoal objects, collect image
 * file names not yet on storage, and commit the editor and navigate either at once or when
 * DownloadFile reports back. The editor is committed only on paths that reach HomePageActivity, so
 * a failed master-data fetch leaves the staged session values unsaved.
 */
package mobi.minoto.shinkenjuku.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import mobi.minoto.shinkenjuku.MyApplication;
import mobi.minoto.shinkenjuku.R;
import mobi.minoto.shinkenjuku.model.ModelSoal;
import mobi.minoto.shinkenjuku.utils.LocaleHelper;
import mobi.minoto.shinkenjuku.utils.MyDatabase;
import mobi.minoto.shinkenjuku.utils.MyLogShow;
import mobi.minoto.shinkenjuku.utils.StringUtil;
import mobi.minoto.shinkenjuku.utils.imagedownloaders.DownloadFile;
import mobi.minoto.shinkenjuku.utils.imagedownloaders.ImageStorage;
import mobi.minoto.shinkenjuku.utils.volley.CONSTANT;
import mobi.minoto.shinkenjuku.utils.volley.DataCallback;
import mobi.minoto.shinkenjuku.utils.volley.SKFunctions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LoginActivity extends AppCompatActivity {
    EditText editTextEmail,editTextPassword;
    TextView action_login, action_register, forgot_pwd;
    ProgressDialog pDialog;
    /**
     * Private preferences file named by CONSTANT.USER_CREDIT; the locale is read from its "bahasa"
     * key, and the login callbacks write the session fields into it.
     */
    SharedPreferences sharedPreference;
    /**
     * Opened by startSql at the start of getMasterData and closed by closeSql only on the paths
     * that go on to HomePageActivity.
     */
    SQLiteDatabase db;
    MyDatabase databaseHelper;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity_page);
        MyApplication.getInstance().trackScreenView("Login");
        // Not cancelable, and in this class it is touched again only in the download callback,
        // which dismisses it if it is showing.
        pDialog = new ProgressDialog(LoginActivity.this, R.style.DialogTheme);
        pDialog.setMessage("Loading..");
        pDialog.setCancelable(false);
        sharedPreference = getSharedPreferences(CONSTANT.USER_CREDIT, Context.MODE_PRIVATE);

        // Falls back to "en" when no language has been stored yet.
        LocaleHelper.setLocale(LoginActivity.this, sharedPreference.getString("bahasa", "en"));
        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        action_login = (TextView) findViewById(R.id.action_login);
        action_register = (TextView) findViewById(R.id.action_register);
        forgot_pwd = (TextView) findViewById(R.id.forget_pwd);
        action_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields must be non-empty here, but only the email is trimmed later in
                // login(), so an email of only spaces passes this check and is sent as an empty
                // string.
                if (!editTextEmail.getText().toString().equalsIgnoreCase("") &&
                        !editTextPassword.getText().toString().equalsIgnoreCase("")) {
                    login();
                } else {
                    new AlertDialog.Builder(LoginActivity.this)
                            .setMessage("Mohon masukkan email dan password")
                            .setTitle("Login")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        });
        action_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(i);
            }
        });
        forgot_pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LoginActivity.this, ForgotPassword.class);
                startActivity(i);
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    void login() {
        // The email is trimmed and the password is sent exactly as typed; everything after a reply
        // runs inside onSuccess.
        new SKFunctions(LoginActivity.this).postLogin(editTextEmail.getText().toString().trim(),
                editTextPassword.getText().toString(), true, new DataCallback() {
                    @Override
                    public JSONObject onSuccess(JSONObject result) throws JSONException {
                        MyLogShow.e("Response : ", result.toString());
                        // Three outcomes: result "OK" stores session data and fetches master data,
                        // any other result shows the server message in a dialog, and a reply with
                        // no result shows its message or a generic toast.
                        if (result.has("result")) {
                            if (result.getString("result").equalsIgnoreCase("OK")) {
                                MyApplication.getInstance().trackEvent("Login", "Login ", "Login");
                                SharedPreferences.Editor editor = sharedPreference.edit();
                                // kid_class falls back to "1" when absent, but the next four keys
                                // are read with getString, which throws JSONException if one is
                                // missing, so getMasterData is never reached and nothing is
                                // committed.
                                if (result.has("kid_class")) {
                                    editor.putString("kid_class", result.getString("kid_class"));
                                } else {
                                    editor.putString("kid_class", "1");
                                }
                                editor.putString("sessionid", result.getString("session"));
                                editor.putString("last_test_id", result.getString("last_test_id"));
                                editor.putString("pass", result.getString("pass"));
                                editor.putString("dont_pass", result.getString("dont_pass"));
                                // The editor is still uncommitted here; it is carried through the
                                // download steps and committed just before navigation.
                                getMasterData(editor);
                            } else {
                                new AlertDialog.Builder(LoginActivity.this)
                                        .setMessage(result.getString("message"))
                                        .setTitle("Login")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                            }
                        } else {
                            // When a message is present, it is shown both in a dialog and as a
                            // toast.
                            if (result.has("message")) {
                                new AlertDialog.Builder(LoginActivity.this)
                                        .setMessage(result.getString("message"))
                                        .setTitle("Login")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                                Toast.makeText(LoginActivity.this, result.getString("message"), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(LoginActivity.this, "Terjadi kesalahan", Toast.LENGTH_SHORT).show();
                            }
                        }
                        return result;
                    }
                });
    }

    void getMasterData(final SharedPreferences.Editor editor) {
        MyLogShow.e("Log", "Master Data");
        // Opens the database first because the callback below writes to db, and a previous
        // closeSql may have closed it.
        startSql();

        new SKFunctions(LoginActivity.this).getMasterData("Mengambil Master Data..", true, new DataCallback() {
            @Override
            public JSONObject onSuccess(JSONObject result) throws JSONException {
                MyLogShow.e("Response : ", result.toString());
                // Unlike login(), this reads "result" without a has() check, so a reply without it
                // throws and no toast is shown.
                if (result.getString("result").equalsIgnoreCase("OK")) {
                    JSONArray arrayResult = result.getJSONObject("data").getJSONArray("question");
                    // With an empty question array, the old rows are kept, nothing is downloaded,
                    // and the user goes straight to the home screen after the commit.
                    if (arrayResult.length() > 0) {
                        // Every row is deleted before the loop. After that, soalIfExists finds a
                        // row only when an id repeats within this same response, and the later
                        // entry overwrites the earlier one.
                        clearDataTableSoal();
                        for (int i = 0; i < arrayResult.length(); i++) {
                            JSONObject res = arrayResult.getJSONObject(i);
                            // The update branch writes the same columns as the insert branch
                            // except id, which the WHERE clause already pins.
                            if (soalIfExists(res.getString("id"))) {
                                ContentValues newValues = new ContentValues();
                                newValues.put("question_type", res.getString("question_type"));
                                newValues.put("option_type", res.getString("option_type"));
                                // A question_type of "1" stores the question base64-encoded;
                                // downloadImage later decodes this same column to get an image
                                // file name.
                                if (res.getString("question_type").equalsIgnoreCase("1")) {
                                    newValues.put("soal", StringUtil.encodeBase64(res.getString("question")));
                                } else {
                                    newValues.put("soal", res.getString("question"));
                                }
                                JSONArray array = res.getJSONArray("option");
                                // Options go into jawaban_1, jawaban_2 and so on, by position; for
                                // example, four options fill jawaban_1 to jawaban_4, which are the
                                // only columns prepareDownload reads back.
                                for (int j = 0; j < array.length(); j++) {
                                    // option_type is checked per option but is the same for the
                                    // whole question, so either every option is encoded or none
                                    // is.
                                    if (res.getString("option_type").equalsIgnoreCase("1")) {
                                        newValues.put("jawaban_" + (j + 1), StringUtil.encodeBase64(array.getString(j)));
                                    } else {
                                        newValues.put("jawaban_" + (j + 1), array.getString(j));
                                    }
                                }
                                newValues.put("jawaban_benar", res.getString("answer"));
                                newValues.put("kelas", res.getString("grade"));

                                db.update("soal", newValues, "id=?", new String[]{res.getString("id")});
                            } else {
                                ContentValues newValues = new ContentValues();
                                newValues.put("id", res.getString("id"));
                                newValues.put("question_type", res.getString("question_type"));
                                newValues.put("option_type", res.getString("option_type"));
                                if (res.getString("question_type").equalsIgnoreCase("1")) {
                                    newValues.put("soal", StringUtil.encodeBase64(res.getString("question")));
                                } else {
                                    newValues.put("soal", res.getString("question"));
                                }
                                JSONArray array = res.getJSONArray("option");
                                for (int j = 0; j < array.length(); j++) {
                                    if (res.getString("option_type").equalsIgnoreCase("1")) {
                                        newValues.put("jawaban_" + (j + 1), StringUtil.encodeBase64(array.getString(j)));
                                    } else {
                                        newValues.put("jawaban_" + (j + 1), array.getString(j));
                                    }
                                }
                                newValues.put("jawaban_benar", res.getString("answer"));
                                newValues.put("kelas", res.getString("grade"));
                                db.insert("soal", null, newValues);

                            }
                        }

                        // Runs only after every row has been written, because prepareDownload
                        // reads the data back from the table, not from the response.
                        prepareDownload(editor);
                    } else {
                        editor.commit();
                        Intent i = new Intent(LoginActivity.this, HomePageActivity.class);
                        startActivity(i);
                        finish();

                    }
                } else {
                    if (result.has("message")) {
                        Toast.makeText(LoginActivity.this, result.getString("message"), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(LoginActivity.this, "Terjadi kesalahan 1", Toast.LENGTH_SHORT).show();
                    }
                }
                return result;
            }
        });
    }

    /**
     * Turns every soal row into a ModelSoal and passes the whole list with the editor to
     * downloadImage.
     */
    void prepareDownload(SharedPreferences.Editor editor) {
        ArrayList<ModelSoal> data = new ArrayList<>();
        Cursor cursor = null;
        try {
            // All columns and no filter, the same as a plain select of the table, in whatever
            // order SQLite returns the rows.
            cursor = db.query(false, "soal", null, null, null, null, null, null, null);

            while (cursor.moveToNext()) {
                ModelSoal model = new ModelSoal();
                // Columns are read by index, so this mapping holds only while the table's column
                // order is id, soal, jawaban_1 to 4, jawaban_benar, kelas, question_type,
                // option_type.
                model.setId(cursor.getString(0));
                model.setSoal(cursor.getString(1));
                model.setJawaban_1(cursor.getString(2));
                model.setJawaban_2(cursor.getString(3));
                model.setJawaban_3(cursor.getString(4));
                model.setJawaban_4(cursor.getString(5));
                model.setJawaban_benar(cursor.getString(6));
                model.setKelas(cursor.getString(7));
                model.setTipeSoal(cursor.getString(8));
                model.setTipeOption(cursor.getString(9));
                data.add(model);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        downloadImage(data, editor);
    }

    /**
     * Collects decoded image names for questions whose question or option type is "1", then either
     * finishes the login or starts DownloadFile for them.
     */
    void downloadImage(ArrayList<ModelSoal> data, final SharedPreferences.Editor editor) {
        ArrayList<String> datas = new ArrayList<>();
        String[] img;
        for (int i = 0; i < data.size(); i++) {
            ModelSoal m = data.get(i);


            // Both types "1" queue the question and all four options; only question_type "1"
            // queues the question; only option_type "1" queues the four options; anything else
            // queues nothing.
            if (m.getTipeSoal().equalsIgnoreCase("1") && m.getTipeOption().equalsIgnoreCase("1")) {
                // The check uses the stored encoded value, while the decoded value is what gets
                // queued.
                if (!checkifImageExists(m.getSoal())) {
                    datas.add(StringUtil.decodeBase64(m.getSoal()));
                }
                if (!checkifImageExists(m.getJawaban_1())) {
                    datas.add(StringUtil.decodeBase64(m.getJawaban_1()));
                }
                if (!checkifImageExists(m.getJawaban_2())) {
                    datas.add(StringUtil.decodeBase64(m.getJawaban_2()));
                }
                if (!checkifImageExists(m.getJawaban_3())) {
                    datas.add(StringUtil.decodeBase64(m.getJawaban_3()));
                }

                if (!checkifImageExists(m.getJawaban_4())) {
                    datas.add(StringUtil.decodeBase64(m.getJawaban_4()));
                }

            } else if(m.getTipeSoal().equalsIgnoreCase("1")) {
                if (!checkifImageExists(m.getSoal())) {
                    datas.add(StringUtil.decodeBase64(m.getSoal()));
                }
            }else if(m.getTipeOption().equalsIgnoreCase("1")){
                if (!checkifImageExists(m.getJawaban_1())) {
                    datas.add(StringUtil.decodeBase64(m.getJawaban_1()));
                }
                if (!checkifImageExists(m.getJawaban_2())) {
                    datas.add(StringUtil.decodeBase64(m.getJawaban_2()));
                }
                if (!checkifImageExists(m.getJawaban_3())) {
                    datas.add(StringUtil.decodeBase64(m.getJawaban_3()));
                }

                if (!checkifImageExists(m.getJawaban_4())) {
                    datas.add(StringUtil.decodeBase64(m.getJawaban_4()));
                }
            }


        }

        // img has the same length as datas; entries whose re-encoded name is found on storage are
        // left null, so img.length is zero only when datas is empty.
        img = new String[datas.size()];
        for (int i = 0; i < datas.size(); i++) {
            if (!checkifImageExists(StringUtil.encodeBase64(datas.get(i)))) {
                img[i] = datas.get(i);
            }
        }
        // Nothing to download: close the database, save the session and go home right away.
        if (img.length == 0) {

            closeSql();
            editor.commit();
            Intent i = new Intent(LoginActivity.this, HomePageActivity.class);
            startActivity(i);
            finish();
        } else {
            // Commit, closing the database and navigation happen when DownloadFile calls
            // onProgressUpdate.
            new DownloadFile(LoginActivity.this, datas) {
                @Override
                protected void onProgressUpdate(boolean values) throws Exception {
                    editor.commit();
                    if(pDialog.isShowing()){
                        pDialog.dismiss();
                    }
                    // Closing after the commit means the next getMasterData must reopen the
                    // database through startSql.
                    closeSql();

                    Intent i = new Intent(LoginActivity.this, HomePageActivity.class);
                    startActivity(i);
                    finish();
                }
            }.execute(img);
        }
    }

    /**
     * Returns true if at least one soal row has this id; the id is bound as a query argument, not
     * concatenated into the SQL.
     */
    boolean soalIfExists(String id) {

        Cursor res = null;
        boolean isData = false;
        try {
            res = db.rawQuery("select * from soal where  id = ?", new String[]{id});
            if (res.getCount() > 0) {
                isData = true;
            }
        } finally {
            if (res != null) {
                res.close();
            }
        }

        return isData;
    }

    /**
     * Static so other classes can use it; any exception while resolving the file counts as not
     * found, and the caller then queues the image again.
     */
    public static boolean checkifImageExists(String imagename) {
        boolean b = false;
        try {

            // The name is prefixed with "/" before ImageStorage resolves it to a File.
            File file = ImageStorage.getImage("/" + imagename);
            if (file.exists()) {
                MyLogShow.e("data image", "true");
                b = true;
            } else {
                MyLogShow.e("data image", "false");
            }
        } catch (Exception e) {
            MyLogShow.e("error ", "false");
            b = false;
        }
        return b;
    }

    /**
     * Deletes all rows but keeps the table and its schema.
     */
    void clearDataTableSoal() {
        db.execSQL("delete from soal");
    }

    /**
     * Reuses an open handle; a new MyDatabase helper is created only when db is null or has been
     * closed.
     */
    void startSql() {
        if (db == null) {
            databaseHelper = new MyDatabase(LoginActivity.this);
            db = databaseHelper.getWritableDatabase();
        } else {
            if (!db.isOpen()) {
                databaseHelper = new MyDatabase(LoginActivity.this);
                db = databaseHelper.getWritableDatabase();
            }
        }
    }

    /**
     * Closes the shared handle; startSql must run again before the next query.
     */
    void closeSql() {
        db.close();
    }

}
