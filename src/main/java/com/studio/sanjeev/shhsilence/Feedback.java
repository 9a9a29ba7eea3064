/*
 * Lets the user mail feedback: send takes the typed message and hands it to whatever mail app
 * handles a mailto send intent, with a subject built from the app name.
 */
package com.studio.sanjeev.shhsilence;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class Feedback extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
    }

    /**
     * Called when the send button is clicked; it reads the box at that moment, so an empty box
     * sends an empty body.
     */
    public void send(View view) {
        EditText message = findViewById(R.id.feedback_message);
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@app-studio.example"));
        email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " feedback");
        email.putExtra(Intent.EXTRA_TEXT, message.getText().toString());
        startActivity(email);
    }
}
