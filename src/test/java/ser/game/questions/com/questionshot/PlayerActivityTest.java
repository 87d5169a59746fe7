/*
 * Drives the player's join screen under Robolectric against the local GameServer that GameTest
 * starts. A test opens PlayerActivity, fills its fields and clicks its buttons, then runs the main
 * looper until Volley's reply lands. It then checks the dialogs, the toasts, the stored
 * preferences and the params the server last received. Pushes are sent as broadcasts with text
 * extras, the way GCM delivers them, to check how the screen stores players and opens the question
 * screen.
 */
package ser.game.questions.com.questionshot;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import data.SQLiteHandler;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest extends GameTest {

    private PlayerActivity open() {
        return open(PlayerActivity.class, null);
    }

    /**
     * Only starts the send_code post; it does not wait for the reply.
     */
    private static void enterCode(PlayerActivity activity, String code) {
        activity.txtCode.setText(code);
        activity.btnOk.performClick();
    }

    private static void sendQuestion(PlayerActivity activity, String question) {
        activity.btnQuestion.performClick();
        activity.txtQuestion.setText(question);
        activity.btnSend.performClick();
    }

    @Test
    public void launcherOpensWithCodeDialog() {
        PlayerActivity activity = open();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertSame(activity.dialogCode, dialog);
        assertTrue(dialog.isShowing());
        // The code dialog can't be dismissed by touching outside it, so the player has to enter a
        // code.
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
    }

    @Test
    public void fourCharacterCodeJoinsTheGame() throws Exception {
        // The server's send_code rule needs a non-empty id, so one is stored in the preferences
        // along with the push token the screen sends.
        prefs().edit().putInt("id", 4).putString("gcm", "token").apply();
        PlayerActivity activity = open();
        enterCode(activity, "AB12");
        waitFor(() -> activity.txtConnect.getText().toString().equals(activity.getString(R.string.connected)));
        assertEquals("AB12", prefs().getString("code", null));
        assertFalse(activity.dialogWait.isShowing());
        assertFalse(activity.dialogCode.isShowing());
        // Form params reach the server as text, so the int id 4 is compared as "4".
        assertEquals("4", server.lastPosts.get("send_code").get("id"));
        assertEquals("token", server.lastPosts.get("send_code").get("gcm"));
    }

    @Test
    public void codeOfAnotherLengthIsNotSent() {
        PlayerActivity activity = open();
        // Three characters: the screen rejects the code before any request, so no wait dialog is
        // made and the server gets no post.
        enterCode(activity, "AB1");
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.dialogCode.isShowing());
        assertNull(activity.dialogWait);
        assertTrue(server.lastPosts.isEmpty());
    }

    @Test
    public void failedOrRefusedJoinShowsErrorAndAsksForTheCodeAgain() throws Exception {
        // With the server stopped the post fails on the network. That must lead to the same error
        // toast and new code dialog as a refusal does.
        server.stop();
        PlayerActivity activity = open();
        Dialog first = activity.dialogCode;
        enterCode(activity, "AB12");
        waitFor(() -> toastIs(R.string.error_operation));
        assertFalse(activity.dialogWait.isShowing());
        // A new dialog object is shown, not the first one reopened.
        assertTrue(activity.dialogCode != first && activity.dialogCode.isShowing());
        // A reply other than success 1, as for an unknown code, is handled the same way.
        ShadowToast.reset();
        Dialog second = activity.dialogCode;
        enterCode(activity, "AB12");
        // The reply is handed straight to parseJsonCode, as the stopped server can't send one.
        activity.parseJsonCode(new JSONObject("{\"success\":0}"));
        assertTrue(toastIs(R.string.error_operation));
        assertFalse(activity.dialogWait.isShowing());
        assertTrue(activity.dialogCode != second && activity.dialogCode.isShowing());
    }

    @Test
    public void questionsAreSentOnlyWhileJoined() throws Exception {
        PlayerActivity activity = open();
        enterCode(activity, "AB12");
        // Any connect text means the join reply has arrived, so the server now counts "AB12 id" as
        // joined.
        waitFor(() -> activity.txtConnect.getText().length() > 0);
        sendQuestion(activity, "Who sings best?");
        waitFor(() -> toastIs(R.string.question_sent));
        ShadowToast.reset();
        // An empty question is not posted; the dialog closes.
        sendQuestion(activity, "");
        assertFalse(activity.dialogQuestion.isShowing());
        activity.disconnect();
        // The empty question was never posted, as the send_question check below shows, so this
        // toast comes from the disconnect reply, which uses the same string.
        waitFor(() -> toastIs(R.string.question_sent));
        assertEquals("Who sings best?", server.lastPosts.get("send_question").get("question"));
        assertEquals("AB12", server.lastPosts.get("disconnect").get("code"));
        ShadowToast.reset();
        sendQuestion(activity, "Who dances best?");
        // After the disconnect the server no longer lists the player as joined, so this question
        // is refused.
        waitFor(() -> toastIs(R.string.error_operation));
    }

    @Test
    public void backMainClosesTheScreen() {
        PlayerActivity activity = open();
        activity.btnBackMain.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadPushStoresThePlayersAndClosesTheWaitDialog() throws Exception {
        // A server that takes the code but never answers, so only the push can close the wait dialog.
        try (ServerSocket silent = new ServerSocket(0)) {
            // A bound socket that never accepts or answers leaves send_code hanging, so only the
            // push can close the wait dialog.
            pointAt(silent.getLocalPort());
            PlayerActivity activity = open();
            // Before any code is sent, as to a player still joined from an earlier visit.
            push("flag", "load", "players", "[{\"id\":3}]", "questions", "[]");
            enterCode(activity, "AB12");
            assertTrue(activity.dialogWait.isShowing());
            push("flag", "load", "players", "[{\"id\":5},{\"id\":7}]", "questions", "[]");
            SQLiteHandler players = new SQLiteHandler(context());
            assertEquals("[5,7]", players.getIdArray());
            assertEquals(2, players.getTotalPlayers());
            // Position 2 is 7, the second player in the latest push.
            assertEquals(7, players.getIdPlayer(2));
            assertFalse(activity.dialogWait.isShowing());
        }
    }

    @Test
    public void startPushOpensTheQuestionScreen() {
        PlayerActivity activity = open();
        // Extras go in as text. PushReceiver turns id_player and number_question into ints, which
        // is what getIntExtra reads below.
        push("flag", "start", "id_player", "7", "number_question", "3");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuestionActivity.class.getName(), started.getComponent().getClassName());
        // The default here is true, so reading false shows the screen set isMaster itself.
        assertFalse(started.getBooleanExtra("isMaster", true));
        assertEquals(7, started.getIntExtra("id_player", 0));
        assertEquals(3, started.getIntExtra("number_question", 0));
    }
}
