package mobi.minoto.shinkenjuku.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import mobi.minoto.shinkenjuku.MyApplication;
import mobi.minoto.shinkenjuku.R;
import mobi.minoto.shinkenjuku.utils.volley.DataCallback;
import mobi.minoto.shinkenjuku.utils.volley.SKFunctions;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Sends the typed email to the server's forgot-password call and shows its answer.
 */
public class ForgotPassword extends AppCompatActivity {
    EditText editTextEmail;
    TextView action_send;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);
        MyApplication.getInstance().trackScreenView("Forgot Password");
        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        action_send = (TextView) findViewById(R.id.action_send);
        action_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = editTextEmail.getText().toString().trim();
                if (email.equalsIgnoreCase("")) {
                    showMessage(getString(R.string.forgot_password_empty));
                } else {
                    send(email);
                }
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    void send(String email) {
        new SKFunctions(ForgotPassword.this).postForgotPassword(email, true, new DataCallback() {
            @Override
            public JSONObject onSuccess(JSONObject result) throws JSONException {
                showMessage(result.optString("message", "Terjadi kesalahan"));
                return result;
            }
        });
    }

    void showMessage(String message) {
        new AlertDialog.Builder(ForgotPassword.this)
                .setTitle(R.string.forgot_password)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }
}
