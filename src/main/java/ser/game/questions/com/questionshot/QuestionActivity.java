/*
 * Runs the question round. A master screen, opened with isMaster true and player and question JSON
 * strings, posts them to start the game; it then uses Next to pick a random player and question
 * number and post them. A non-master screen opens straight into a strobe for the given id_player
 * and number_question, and each later "start" push replays it. The strobe flashes random questions
 * from the local database on alternating black and white backgrounds, 100 ms apart, for about
 * three seconds. The device whose stored id equals the chosen player ends on the chosen question
 * with its buttons; the others end on a black screen. ids_array is read from the database once in
 * onCreate and sent with startGame and sendNext.
 */
package ser.game.questions.com.questionshot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import data.CustomRequest;
import data.SQLiteHandler;
import data.SerializePref;
import data.ServerUrls;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class QuestionActivity extends AppCompatActivity {

    //    PARAMS INITIAL GAME
    public Button btnChangeQuestion, btnNext, btnBackMain;
    public RelativeLayout container;
    public TextView txtQuestion;
    //    OTHERS
    public SQLiteHandler sqLiteHandler;
    /**
     * Created on the main thread in onCreate, so every runnable posted by startStrobe runs there
     * and may change views.
     */
    Handler handler;
    /**
     * Empty until onCreate loads it from the database; sent as is to the server.
     */
    public String ids_array = "";
    public SerializePref serializePref;
    //    RECEIVER
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private AdView mAdView;

    @Override
    //on create
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question);
//        INITS
        final Intent intent = getIntent();
        handler = new Handler();
        sqLiteHandler = new SQLiteHandler(getApplicationContext());
        serializePref = new SerializePref(getApplicationContext());
//        WIDGETS
        container = findViewById(R.id.containerQuestion);
        txtQuestion = findViewById(R.id.txtQuestion);
        btnChangeQuestion = findViewById(R.id.btnChangeQuestion);
        btnNext = findViewById(R.id.btnNext);
        btnBackMain = findViewById(R.id.btnBackMain);
//        RECEIVER
        startReceiver();
        // Loaded before startGame, which posts it in the master branch just below.
        ids_array = sqLiteHandler.getIdArray();

        if (intent.getBooleanExtra("isMaster", false)) {
            // The master starts the game on the server, then waits for the user to press Next.
            startGame(intent.getStringExtra("players"), intent.getStringExtra("questions"));
            txtQuestion.setText(getResources().getString(R.string.press_next));
            btnNext.setVisibility(View.VISIBLE);
            btnBackMain.setVisibility(View.VISIBLE);
        } else {
            btnNext.setVisibility(View.GONE);
            // A non-master starts the animation at once. Both extras default to 0, so a missing
            // id_player matches only a stored id of 0.
            startStrobe(intent.getIntExtra("id_player", 0), intent.getIntExtra("number_question", 0));
        }
//        EVENTS
//        CHANGE QUESTION
        btnChangeQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeQuestion();
            }
        });
//        NEXT
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
//        BACK MAIN
        btnBackMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (intent.getBooleanExtra("isMaster", false)) {
            btnNext.setVisibility(View.VISIBLE);
        }
//        BANNER
        mAdView = findViewById(R.id.adViewQuestion);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad listener below only overrides callbacks with empty bodies.
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }
        });
    }

    /**
     * CHANGE QUESTION
     */
    public void changeQuestion() {
        // Picks a question number from 1 to the count. For example, with 20 questions, randInt(1,
        // 20) yields 1 to 20 inclusive.
        int total_questions = sqLiteHandler.getTotalQuestions();
        txtQuestion.setText(sqLiteHandler.getQuestion(randInt(1, total_questions)));
    }

    /**
     * RANDOM NUMBER
     */
    public int randInt(int min, int max) {
//        GENERATE RANDOM NUMBER
        Random rand = new Random();
        return rand.nextInt((max - min) + 1) + min;
    }

    //    NEXT QUESTION
    public void next() {
        // All buttons are hidden here and nothing in next shows them again; only the end frame of
        // startStrobe restores them.
        txtQuestion.setVisibility(View.VISIBLE);
        btnChangeQuestion.setVisibility(View.GONE);
        btnNext.setVisibility(View.GONE);
        btnBackMain.setVisibility(View.GONE);
//        GET RANDOM INFO
        int total_players = sqLiteHandler.getTotalPlayers();
        int total_questions = sqLiteHandler.getTotalQuestions();
        // This is a 1-based position in the player table. getIdPlayer turns it into the player's
        // id, which is what gets sent.
        int position_player = randInt(1, total_players);
        int number_question = randInt(1, total_questions);
        int id_player = sqLiteHandler.getIdPlayer(position_player);
        sendNext(id_player, number_question);
    }

    //    SEND NEXT
    public void sendNext(int id_player, int number_question) {
        // Posts the chosen id, question number and ids_array. A success reply is silent; a non-1
        // success or a network error shows the error toast.
        String URL = new ServerUrls().next();
        Map<String, String> params = new HashMap<>();
        params.put("id_player", String.valueOf(id_player));
        params.put("number_question", String.valueOf(number_question));
        params.put("ids_array", ids_array);
        CustomRequest mJsonObjectRequest = new CustomRequest(Request.Method.POST, URL, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                int success = response.getInt("success");
                                if (success != 1) {
                                    Toast.makeText(getApplicationContext(), R.string.error_operation, Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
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

    /**
     * RECEIVER
     */
    public void startReceiver() {
        // Only the "start" flag is acted on. Each push schedules a whole new strobe run.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("pushNotification")) {

//            when start the game
                    if (intent.getStringExtra("flag").equals("start")) {
                        int id_player = intent.getIntExtra("id_player", 0);
                        int number_question = intent.getIntExtra("number_question", 0);
                        startStrobe(id_player, number_question);
                    }
                }
            }
        };
    }

    /**
     * START STROBE
     */
    public void startStrobe(int id_player, final int number_question) {
        txtQuestion.setVisibility(View.VISIBLE);
        btnChangeQuestion.setVisibility(View.GONE);
        btnNext.setVisibility(View.GONE);
        btnBackMain.setVisibility(View.GONE);
        // state alternates between 0 and 1 on each pass and selects a black frame or a white
        // frame.
        int delay = 100, state = 0;
        final int total_questions = sqLiteHandler.getTotalQuestions();
        // Only the device whose stored id equals the chosen player sees the chosen question; all
        // others get the blank ending.
        if (id_player == serializePref.getId()) {
//            BLACK AND WHITE EFFECT, ENDS SHOWING THE CHOSEN QUESTION
            for (int i = 0; i < 30; i++) {
                if (state == 0) {
                    state = 1;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            txtQuestion.setText(sqLiteHandler.getQuestion(randInt(1, total_questions)));
                            container.setBackgroundColor(Color.BLACK);
                            txtQuestion.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                        }
                    }, delay);
                } else {
                    state = 0;
                    if (i == 29) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                container.setBackgroundColor(Color.WHITE);
                                txtQuestion.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
                                // The one frame that shows number_question; all earlier frames
                                // show random questions.
                                txtQuestion.setText(sqLiteHandler.getQuestion(number_question));
                                btnChangeQuestion.setVisibility(View.VISIBLE);
                                btnNext.setVisibility(View.VISIBLE);
                                // Restores Change, Next and Back for the chosen player, whether or
                                // not this screen is the master.
                                btnBackMain.setVisibility(View.VISIBLE);
                            }
                        }, delay);
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                txtQuestion.setText(sqLiteHandler.getQuestion(randInt(1, total_questions)));
                                txtQuestion.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
                                container.setBackgroundColor(Color.WHITE);
                            }
                        }, delay);
                    }
                }
                // Each frame is 100 ms later than the one before, so 30 frames end at 3000 ms.
                delay += 100;
            }
        } else {
//            BLACK AND WHITE EFFECT, ENDS ON A BLACK SCREEN
            for (int i = 0; i < 31; i++) {
                if (state == 0) {
                    state = 1;
                    if (i == 30) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                txtQuestion.setVisibility(View.GONE);
                                container.setBackgroundColor(Color.BLACK);
                                btnBackMain.setVisibility(View.VISIBLE);
                            }
                        }, delay);
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                txtQuestion.setText(sqLiteHandler.getQuestion(randInt(1, total_questions)));
                                container.setBackgroundColor(Color.BLACK);
                                txtQuestion.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                            }
                        }, delay);
                    }
                } else {
                    state = 0;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            txtQuestion.setText(sqLiteHandler.getQuestion(randInt(1, total_questions)));
                            txtQuestion.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
                            container.setBackgroundColor(Color.WHITE);
                        }
                    }, delay);
                }
                delay += 100;
            }
        }
    }

    /**
     * START NEW GAME
     */
    public void startGame(String players, String questions) {
        // Sends the player and question strings exactly as received in the intent, together with
        // ids_array and the fixed language value "ES".
        String URL = new ServerUrls().startGame();
        Map<String, String> params = new HashMap<>();
        params.put("ids_array", ids_array);
        params.put("players", players);
        params.put("questions", questions);
        params.put("language", "ES");
        CustomRequest mJsonObjectRequest = new CustomRequest(Request.Method.POST, URL, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            parseJsonStartGame(response);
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

    /**
     * A success of 1 is silent and any other value shows the error toast. A missing success key
     * only prints the stack trace.
     */
    public void parseJsonStartGame(JSONObject response) {
        try {
            if (response.getInt("success") != 1) {
                Toast.makeText(getApplicationContext(), R.string.error_operation, Toast.LENGTH_LONG).show();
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
        super.onResume();
        // Registered after super.onResume, so start pushes are handled only while this screen is
        // in the foreground.
        LocalBroadcastManager.getInstance(this).
                registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("pushNotification"));
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    protected void onPause() {
        // The receiver is removed and the ad is paused before super.onPause.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /**
     * destroy
     */
    @Override
    protected void onDestroy() {
        // The banner is destroyed here so it does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

}
