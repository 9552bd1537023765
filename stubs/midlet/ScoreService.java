import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Stand-in for the online score table's client library, which is outside code and not to be had
 * here. It is compiled into the MIDlet jar. upload posts the submitted score to the score server,
 * whose address is the system property score.server, by default http://localhost:8080/score on
 * this machine (stubs/server/ScoreServer.java answers there).
 */
public class ScoreService {

    private static int gameId;
    private static String playerId;
    private static int level;
    private static String name;
    private static int score;
    private static String extra;

    /**
     * Set once the exchange with the server is over, whether the server took the score or not.
     */
    public volatile boolean uploadDone = false;

    public static void setGameId(int id) {
        gameId = id;
    }

    public static void setPlayerId(String id) {
        playerId = id;
    }

    public static void setLevel(int l) {
        level = l;
    }

    public static void submitScore(String n, int s, String e) {
        name = n;
        score = s;
        extra = e;
    }

    /**
     * Sends the submitted score on a thread of its own, so the game loop keeps running meanwhile.
     */
    public void upload() {
        uploadDone = false;
        new Thread() {
            public void run() {
                send();
            }
        }.start();
    }

    private void send() {
        HttpConnection c = null;
        try {
            String url = System.getProperty("score.server");
            if (url == null) {
                url = "http://localhost:8080/score";
            }
            c = (HttpConnection) Connector.open(url);
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            OutputStream out = c.openOutputStream();
            out.write(("game=" + gameId + "\nplayer=" + playerId + "\nlevel=" + level + "\nname=" + name
                    + "\nscore=" + score + "\nextra=" + extra + "\n").getBytes("UTF-8"));
            out.close();
            System.out.println("Score upload: HTTP " + c.getResponseCode());
        } catch (Exception ex) {
            System.out.println("Score upload failed: " + ex.toString());
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception ex) {
            }
            uploadDone = true;
        }
    }
}
