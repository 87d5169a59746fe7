package data;

/**
 * Addresses of the game server's calls. The base address comes from the system property
 * "questionshot.server", so a run or a test can point the app at its own server.
 */
public class ServerUrls {

    public static final String SERVER_PROPERTY = "questionshot.server";

    private String base() {
        return System.getProperty(SERVER_PROPERTY, "http://localhost:8080/");
    }

    public String sendCode() {
        return base() + "send_code";
    }

    public String sendQuestion() {
        return base() + "send_question";
    }

    public String disconnect() {
        return base() + "disconnect";
    }

    public String next() {
        return base() + "next";
    }

    public String startGame() {
        return base() + "start_game";
    }
}
