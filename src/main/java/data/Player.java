/*
 * Holds one row of the players table. SQLiteHandler.insertPlayer copies each of the five fields
 * into the column of the same name, and fields never set go in as 0 or null, as when the tests
 * store players with only an id.
 */
package data;

/**
 * A player of the game, as kept in the local players table.
 */
public class Player {

    private int id, readed;
    private String gcm, code, question;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getGcm() {
        return gcm;
    }

    public void setGcm(String gcm) {
        this.gcm = gcm;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public int getReaded() {
        return readed;
    }

    public void setReaded(int readed) {
        this.readed = readed;
    }
}
