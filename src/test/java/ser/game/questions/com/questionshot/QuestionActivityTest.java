/*
 * Drives the question screen under Robolectric in its two roles. Opened with isMaster true, it
 * posts start_game with the stored player ids and waits for Next. Opened for a chosen player, it
 * runs a timed effect and then shows either the question or a black screen. Players are written
 * straight into the local table before the screen opens, since the screen reads their ids from
 * there. endStrobe moves the main looper's clock past the effect.
 */
package ser.game.questions.com.questionshot;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import data.Player;
import data.SQLiteHandler;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuestionActivityTest extends GameTest {

    private static void storePlayers(int... ids) {
        SQLiteHandler sqLiteHandler = new SQLiteHandler(context());
        // Clearing first keeps ids from an earlier call out of the table; each player gets only an
        // id, and the other columns stay 0 or null.
        sqLiteHandler.clearPlayer();
        for (int id : ids) {
            Player player = new Player();
            player.setId(id);
            sqLiteHandler.insertPlayer(player);
        }
        sqLiteHandler.close();
    }

    private QuestionActivity openAsMaster() {
        return open(QuestionActivity.class, new Intent(context(), QuestionActivity.class).putExtra("isMaster", true)
                .putExtra("players", "[{\"id\":5},{\"id\":7}]").putExtra("questions", "[]"));
    }

    private static void endStrobe() {
        // Moving the looper clock on by 4 seconds runs each posted step of the effect that falls
        // due by then.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    private static int background(QuestionActivity activity) {
        // The container's background is set as a plain color, so its drawable reads as a
        // ColorDrawable.
        return ((ColorDrawable) activity.container.getBackground()).getColor();
    }

    @Test
    public void masterStartsTheGame() throws Exception {
        storePlayers(5, 7);
        QuestionActivity activity = openAsMaster();
        waitFor(() -> server.lastPosts.containsKey("start_game"));
        Map<String, String> posted = server.lastPosts.get("start_game");
        // ids_array comes from the local table, while players is the intent's JSON passed on
        // unchanged.
        assertEquals("[5,7]", posted.get("ids_array"));
        assertEquals("[{\"id\":5},{\"id\":7}]", posted.get("players"));
        assertEquals("ES", posted.get("language"));
        assertEquals(activity.getString(R.string.press_next), activity.txtQuestion.getText().toString());
        assertEquals(View.VISIBLE, activity.btnNext.getVisibility());
        assertEquals(View.VISIBLE, activity.btnBackMain.getVisibility());
    }

    @Test
    public void nextPostsAPlayerOfTheTableAndShowsARefusal() throws Exception {
        storePlayers(5);
        QuestionActivity activity = openAsMaster();
        waitFor(() -> server.lastPosts.containsKey("start_game"));
        // The table changes after the screen read its ids, so the server refuses the round.
        storePlayers(7);
        activity.btnNext.performClick();
        waitFor(() -> toastIs(R.string.error_operation));
        Map<String, String> posted = server.lastPosts.get("next");
        assertEquals("7", posted.get("id_player"));
        assertEquals("[5]", posted.get("ids_array"));
        int number = Integer.parseInt(posted.get("number_question"));
        // The posted question number falls between 1 and 12.
        assertTrue(number >= 1 && number <= 12);
    }

    @Test
    public void chosenPlayerEndsOnTheQuestionAndCanChangeIt() {
        // The stored id 7 matches the chosen id_player, so this device is the chosen player.
        prefs().edit().putInt("id", 7).apply();
        QuestionActivity activity = open(QuestionActivity.class, new Intent(context(), QuestionActivity.class)
                .putExtra("isMaster", false).putExtra("id_player", 7).putExtra("number_question", 3));
        assertEquals(View.GONE, activity.btnNext.getVisibility());
        endStrobe();
        String[] questions = activity.getResources().getStringArray(R.array.questions);
        // number_question 3 is the array's third entry, at index 2.
        assertEquals(questions[2], activity.txtQuestion.getText().toString());
        assertEquals(Color.WHITE, background(activity));
        assertEquals(View.VISIBLE, activity.btnChangeQuestion.getVisibility());
        assertEquals(View.VISIBLE, activity.btnNext.getVisibility());
        assertEquals(View.VISIBLE, activity.btnBackMain.getVisibility());
        activity.btnChangeQuestion.performClick();
        // Changing the question picks another entry from the same array.
        assertTrue(Arrays.asList(questions).contains(activity.txtQuestion.getText().toString()));
    }

    @Test
    public void startPushForAnotherPlayerEndsOnBlack() {
        prefs().edit().putInt("id", 7).apply();
        QuestionActivity activity = openAsMaster();
        // The push names player 5 while this device is 7, so the screen ends on black with only
        // Back left.
        push("flag", "start", "id_player", "5", "number_question", "3");
        endStrobe();
        assertEquals(Color.BLACK, background(activity));
        assertEquals(View.GONE, activity.txtQuestion.getVisibility());
        assertEquals(View.GONE, activity.btnChangeQuestion.getVisibility());
        assertEquals(View.GONE, activity.btnNext.getVisibility());
        assertEquals(View.VISIBLE, activity.btnBackMain.getVisibility());
        activity.btnBackMain.performClick();
        assertTrue(activity.isFinishing());
    }
}
