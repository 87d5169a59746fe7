/*
 * Joins a game as a player and waits for the host's pushes. On launch it asks for a four-character
 * code and posts it with the stored player id and GCM token. A success reply marks the screen
 * connected and saves the code. After that, the player can post questions tied to that code. A
 * local "pushNotification" broadcast with flag "load" rebuilds the local player table. Flag
 * "start" opens QuestionActivity as a non-master for the chosen player and question number. The
 * field code holds the last value given to sendCode, and sendQuestion and disconnect send it as it
 * is.
 */
package ser.game.questions.com.questionshot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import data.CustomRequest;
import data.Player;
import data.SQLiteHandler;
import data.SerializePref;
import data.ServerUrls;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class PlayerActivity extends AppCompatActivity {

//    PARAMS TO CREATE QUESTIONS
    public Button btnOk, btnSend;
    public EditText txtCode, txtQuestion;
    /**
     * Set by sendCode before its request goes out; written to preferences only after a success
     * reply.
     */
    public String code;
    /**
     * dialogWait stays null until the first sendCode call, which is why parseData checks it before
     * dismissing.
     */
    public Dialog dialogCode, dialogQuestion, dialogWait;
//    OTHERS
    public SQLiteHandler sqLiteHandler;
    public SerializePref serializePref;
    public Button btnQuestion, btnBackMain;
    public TextView txtConnect;
    /**
     * Built in startReceiver during onCreate, then registered in onResume and unregistered in
     * onPause and onDestroy.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    @Override
    //on create
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
//        WIDGETS
        txtConnect = findViewById(R.id.txtConnected);
        btnQuestion = findViewById(R.id.btnNewQuestion);
        btnBackMain = findViewById(R.id.btnBackMain);
//        OTHERS
        serializePref = new SerializePref(getApplicationContext());
        sqLiteHandler = new SQLiteHandler(getApplicationContext());
//        EVENTS
//        NEW QUESTION
        btnQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // custom dialog
                View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_new_question, null);
                btnSend = dialoglayout.findViewById(R.id.btnSend);
                txtQuestion = dialoglayout.findViewById(R.id.input_question);
                btnSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Empty text sends nothing, but the dialog still closes below.
                        if (txtQuestion.getText().length() > 0) {
                            sendQuestion(txtQuestion.getText().toString());
                        }
                        dialogQuestion.dismiss();
                    }
                });
                AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this);
                builder.setView(dialoglayout);
                dialogQuestion = builder.create();
                // Tapping outside closes the dialog without sending anything.
                dialogQuestion.setCanceledOnTouchOutside(true);
                dialogQuestion.show();
            }
        });
//        BACK MAIN
        btnBackMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The receiver object must exist before onResume registers it; onCreate always runs first,
        // so it does.
        startReceiver();
        showDialogCode();
    }

    //    DIALOG CODE
    public void showDialogCode() {
        // custom dialog
        View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_code, null);
        btnOk = dialoglayout.findViewById(R.id.btnOk);
        txtCode = dialoglayout.findViewById(R.id.input_code);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only exactly four characters are accepted. Any other length leaves the dialog
                // open with no message.
                if (txtCode.getText().length() == 4) {
                    sendCode(txtCode.getText().toString());
                    dialogCode.dismiss();
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialoglayout);
        dialogCode = builder.create();
        // The player cannot skip the code dialog by tapping outside it.
        dialogCode.setCanceledOnTouchOutside(false);
        dialogCode.show();
    }

    //    SEND CODE
    public void sendCode(String code) {
        dialogCode.dismiss();
        // The wait dialog stays up until the server answers or the request fails. A refusal or a
        // failure closes it and reopens the code dialog so the player can retry.
        dialogWait = ProgressDialog.show(this, "", getResources().getString(R.string.wait), true);
        // Stored first so parseJsonCode can save it on success, and so later question and
        // disconnect requests reuse it.
        this.code = code;
        String URL = new ServerUrls().sendCode();
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(serializePref.getId()));
        params.put("code", code);
        // The GCM token is sent along with the code, so the server receives this device's token.
        params.put("gcm", serializePref.getGCM());
        CustomRequest mJsonObjectRequest = new CustomRequest(Request.Method.POST, URL, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            parseJsonCode(response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), R.string.error_operation, Toast.LENGTH_LONG).show();
                dialogWait.dismiss();
                showDialogCode();
            }
        });
        // Goes on the shared application queue; Volley delivers the listener callbacks on the main
        // thread, so they can touch views and dialogs.
        ApplicationLoader.getInstance().addToRequestQueue(mJsonObjectRequest);
    }

    //    SEND QUESTION
    public void sendQuestion(String question) {
        // Unlike sendCode, no wait dialog is shown; the player learns the result only from the
        // toast chosen in parseJsonQuestion.
        String URL = new ServerUrls().sendQuestion();
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(serializePref.getId()));
        params.put("code", code);
        params.put("question", question);
        CustomRequest mJsonObjectRequest = new CustomRequest(Request.Method.POST, URL, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            parseJsonQuestion(response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), R.string.error_operation, Toast.LENGTH_LONG).show();
            }
        });
        ApplicationLoader.getInstance().addToRequestQueue(mJsonObjectRequest);
    }

    //    DISCONNECT
    public void disconnect() {
        // Posts the player id and the remembered code; the reply is handled by parseJsonQuestion.
        String URL = new ServerUrls().disconnect();
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(serializePref.getId()));
        params.put("code", code);
        CustomRequest mJsonObjectRequest = new CustomRequest(Request.Method.POST, URL, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            parseJsonQuestion(response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), R.string.error_operation, Toast.LENGTH_LONG).show();
            }
        });
        ApplicationLoader.getInstance().addToRequestQueue(mJsonObjectRequest);
    }

    //    PARSE
    public void parseJsonQuestion(JSONObject response) {
        try {
            int success = response.getInt("success");
            if (success == 1) {
                Toast.makeText(getApplicationContext(), R.string.question_sent, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.error_operation, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * If the success key is missing, the stack trace is printed and neither dialog changes, so the
     * wait dialog stays up.
     */
    public void parseJsonCode(JSONObject response) {
        try {
            // Only a success value of 1 marks the player connected, saves the code and closes the
            // wait dialog. Any other value is shown as an error and the code dialog opens again.
            int success = response.getInt("success");
            if (success == 1) {
                txtConnect.setText(getResources().getString(R.string.connected));
                serializePref.setCode(this.code);
                dialogWait.dismiss();
            } else {
                Toast.makeText(getApplicationContext(), R.string.error_operation, Toast.LENGTH_LONG).show();
                dialogWait.dismiss();
                showDialogCode();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // RECEIVER
    public void startReceiver() {
        // Both flags are tested separately on each broadcast; only the "pushNotification" action
        // is handled.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("pushNotification")) {

//            when data load
                    if (intent.getStringExtra("flag").equals("load")) {
                        // Only the players string is read by parseData; it replaces the local
                        // player table.
                        parseData(intent.getStringExtra("players"), intent.getStringExtra("questions"));
                    }

//            when start the game
                    if (intent.getStringExtra("flag").equals("start")) {
                        // Opens the round screen as a non-master. Missing id_player or
                        // number_question extras arrive as 0.
                        Intent gameInt = new Intent(PlayerActivity.this, QuestionActivity.class);
                        gameInt.putExtra("start", true);
                        gameInt.putExtra("isMaster", false);
                        gameInt.putExtra("id_player", intent.getIntExtra("id_player", 0));
                        gameInt.putExtra("number_question", intent.getIntExtra("number_question", 0));
                        startActivity(gameInt);
                    }
                }
            }
        };
    }

    //    JSON PLAYERS
    public void parseData(String players, String questions) {
        try {
//            get player's array
            JSONArray feedArray = new JSONArray(players);
//            clear table players
            sqLiteHandler.clearPlayer();
//            reconfigure players
            for (int i = 0; i < feedArray.length(); i++) {
                JSONObject feedObj = (JSONObject) feedArray.get(i);
                Player player = new Player();
                player.setId(feedObj.getInt("id"));
                // Only the id comes from the push; the other fields are reset to empty values and
                // readed is set to 0.
                player.setGcm("");
                player.setCode("");
                player.setQuestion("");
                player.setReaded(0);
                sqLiteHandler.insertPlayer(player);
            }
            // Reached only when every player has been inserted. No wait dialog exists yet when the
            // push comes before a code was sent on this screen.
            if (dialogWait != null) {
                dialogWait.dismiss();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * on resume
     */
    @Override
    protected void onResume() {
        // Registered only while the screen is in the foreground, so pushes that arrive while it is
        // paused are not seen here.
        LocalBroadcastManager.getInstance(this).
                registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("pushNotification"));
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    /**
     * destroy
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onDestroy();
    }

}
