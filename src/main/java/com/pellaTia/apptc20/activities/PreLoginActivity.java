/*
 * Builds an email field and a sign-in button in code. A press with a non-blank, trimmed address
 * stores it under a key suffixed with the event id and makes that event the current one in shared
 * preferences. It then downloads the UTENTE file, and when that finishes the screen closes with
 * RESULT_OK.
 */
package com.pellaTia.apptc20.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.commons.R;

import java.io.File;

/**
 * Sign-in to the event of the "idEvento" extra: the email is saved for that event, which becomes
 * the current one, and the user's subscription file is fetched; then RESULT_OK.
 */
public class PreLoginActivity extends android.app.Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String idEvento = getIntent().getStringExtra("idEvento");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText email = new EditText(this);
        email.setHint(R.string.email);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(email);
        Button accedi = new Button(this);
        accedi.setText(R.string.accedi);
        accedi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String indirizzo = email.getText().toString().trim();
                // The check runs after trim, so input made only of spaces is refused with an error
                // on the field and nothing is saved.
                if ("".equals(indirizzo)) {
                    email.setError(getString(R.string.email_vuota));
                    return;
                }
                // Written with commit, so both keys are stored before the UTENTE download starts;
                // avviaTimer later reads the email back by the same event-suffixed key.
                getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).edit()
                        .putString("com.pellaTia.apptc20.ID_EVENTO", idEvento)
                        .putString("com.pellaTia.apptc20.EMAIL" + idEvento, indirizzo).commit();
                new OnlineFinder(PreLoginActivity.this) {
                    @Override
                    protected void onPostExecute(File file) {
                        // The screen closes only when the download ends, so the caller reacts
                        // after the UTENTE fetch has run.
                        setResult(RESULT_OK);
                        finish();
                    }
                }.execute("UTENTE");
            }
        });
        layout.addView(accedi);
        setContentView(layout);
    }
}
