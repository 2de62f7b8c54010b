import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

public class RankingTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    private static int freePort() throws Exception {
        // Port 0 makes the OS pick a free port, and closing the socket frees it so the child
        // server can bind it.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /**
     * Start menu, Score, Yes: the popup that follows the sending one.
     */
    private static PopupPanel send() throws Exception {
        Phone.startMenu();
        Phone.choose(2);
        Phone.choose(0);
        // the sending popup stays until the request thread shows the answer
        for (int i = 0; i < 200; i++) {
            MenuScreen scene = Phone.scene();
            if (scene instanceof PopupPanel && !((PopupPanel) scene).items[0].equals(Strings.strings[119])) {
                return (PopupPanel) scene;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no answer");
    }

    @Test
    public void rankFromTheStandInThenTheFailurePopup() throws Exception {
        int port = freePort();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Merging stderr into stdout makes the first line read be the server's startup banner, so
        // the read below also waits until the server is listening.
        Process server = new ProcessBuilder(java, "stubs/RankingServer.java", "" + port).redirectErrorStream(true).start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        ScoreStore store = ScoreStore.getInstance();
        try {
            assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().startsWith("ranking stand-in"));
            store.setTime(1, 350);
            // A fresh server ranks the first score 1 and issues user id 1, which the store keeps.
            assertEquals(LocaleLoader.stageText(1), send().items[2]);
            assertEquals(1, store.userId);
            // another run, with a lower total, ranks below it
            store.setUserId(0);
            store.setTime(1, 250);
            // With 350 already kept, 250 has one score above it, so its rank is 2, and the cleared
            // user id makes the server issue id 2.
            assertEquals(LocaleLoader.stageText(2), send().items[2]);
            assertEquals(2, store.userId);
        } finally {
            server.destroy();
            // Waiting for the process to exit makes the next request fail instead of reaching a
            // server that is shutting down.
            server.waitFor();
        }
        assertTrue(send().items[1].startsWith(Strings.strings[120]));
    }
}
