/*
 * Keeps the game's local state in one SQLite database. The players table is cleared and refilled
 * for each game and is read back in insertion order. The questions table is filled once from the
 * string array R.array.questions when the database is first created. Player positions and question
 * numbers are both 1-based. The readers return 0 or an empty string, rather than failing, when a
 * position or number has no row.
 */
package data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;

import ser.game.questions.com.questionshot.R;

/**
 * Local database: the players of the current game, in the order they were pushed, and the
 * questions of a round, filled from the resources when the database is created.
 */
public class SQLiteHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "questionshot.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Kept so that onCreate can read the question strings from the resources.
     */
    private final Context context;

    public SQLiteHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE players (id INTEGER, gcm TEXT, code TEXT, question TEXT, readed INTEGER)");
        db.execSQL("CREATE TABLE questions (number INTEGER PRIMARY KEY AUTOINCREMENT, question TEXT)");
        // AUTOINCREMENT numbers the questions 1, 2, 3 in array order, so getQuestion(3) returns
        // the array's third entry.
        for (String question : context.getResources().getStringArray(R.array.questions)) {
            ContentValues values = new ContentValues();
            values.put("question", question);
            db.insert("questions", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping both tables also loses the stored players, while onCreate rebuilds the
        // questions from the resources.
        db.execSQL("DROP TABLE IF EXISTS players");
        db.execSQL("DROP TABLE IF EXISTS questions");
        onCreate(db);
    }

    //    PLAYERS
    public void clearPlayer() {
        getWritableDatabase().delete("players", null, null);
    }

    public void insertPlayer(Player player) {
        ContentValues values = new ContentValues();
        values.put("id", player.getId());
        values.put("gcm", player.getGcm());
        values.put("code", player.getCode());
        values.put("question", player.getQuestion());
        values.put("readed", player.getReaded());
        getWritableDatabase().insert("players", null, values);
    }

    public int getTotalPlayers() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "players");
    }

    /**
     * Id of the player at this 1-based position, in insertion order; 0 when there is none.
     */
    public int getIdPlayer(int position) {
        // Position 2 becomes OFFSET 1, which is the second row in rowid order.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM players ORDER BY rowid LIMIT 1 OFFSET ?",
                new String[]{String.valueOf(position - 1)});
        try {
            // A position past the number of players finds no row and yields 0.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The players' ids in insertion order, as a JSON array.
     */
    public String getIdArray() {
        JSONArray ids = new JSONArray();
        // Ordering by rowid gives insertion order, so after clearPlayer and inserting 5 then 7 the
        // result is [5,7].
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM players ORDER BY rowid", null);
        try {
            while (cursor.moveToNext()) {
                ids.put(cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }
        return ids.toString();
    }

    //    QUESTIONS
    public int getTotalQuestions() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "questions");
    }

    /**
     * The question with this 1-based number; empty when there is none.
     */
    public String getQuestion(int number) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT question FROM questions WHERE number = ?",
                new String[]{String.valueOf(number)});
        try {
            // A number outside 1 to getTotalQuestions() finds no row and gives "".
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }
}
