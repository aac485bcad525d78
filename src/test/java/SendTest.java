/*
 * Sends results from the in-game menu to three kinds of port, with the JAD's Upload-URL rewritten
 * to point at this machine. Each test checks the popup message shown once the transition ends, and
 * the countdown held in Uploader.progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * Sending results from the in-game menu, to the stand-in server and to a port where none listens.
 */
public class SendTest {

  /** A free port on this machine. */
  private static int freePort() throws IOException {
    // The socket is closed on return, so nothing listens on the port unless something else takes
    // it.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** Starts the game with the shipped JAD's Upload-URL pointed at the port, then sends from play. */
  private static Game sendTo(int port) throws IOException {
    Phone.start(Phone.jad(line -> line.startsWith("Upload-URL") ? "Upload-URL: http://127.0.0.1:" + port + "/upload" : line),
        "memory");
    Phone.openMenu();
    Game game = Phone.newGame();
    // The fourth in-game menu entry sends the results.
    Phone.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
    return game;
  }

  @Test
  public void resultsReachTheServer() throws Exception {
    int port = freePort();
    // The java launcher runs the upload server from its source file; its first output line shows
    // it listens, and the next one reports the request.
    Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UploadServer.java",
        String.valueOf(port)).redirectErrorStream(true).start();
    try {
      BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
      assertTrue(output.readLine().startsWith("listening"));
      Game game = sendTo(port);
      Phone.waitUntil(() -> MonkeyKingCanvas.transitionState == -1);
      assertEquals("Отправлено", game.popup.message);
      String upload = output.readLine();
      // The server prints the query's fields; a new game sends level 1 and location 0.
      assertTrue(upload, upload.matches("upload: game=MonkeyKing version=1 level=1 time=\\d+ location=0"));
    } finally {
      server.destroy();
    }
  }

  @Test
  public void withNoServerNotSentAndPlayGoesOn() throws Exception {
    Game game = sendTo(freePort());
    Phone.waitUntil(() -> MonkeyKingCanvas.transitionState == -1);
    assertEquals("Не отправлено", game.popup.message);
    assertEquals(0, Uploader.progress);
    Phone.keys(Phone.SELECT, Phone.RIGHT_SOFT);
    assertEquals(41, game.mode);
  }

  @Test
  public void silentServerTimesOutAndKeysWaitForTheCountdown() throws Exception {
    // The socket takes connections into its backlog but never reads or answers, so the request
    // waits and the countdown runs; a SELECT pressed then must not dismiss the popup.
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      Game game = sendTo(silent.getLocalPort());
      assertTrue(Uploader.progress > 0);
      Phone.press(Phone.SELECT);
      Phone.waitUntil(() -> MonkeyKingCanvas.transitionState == -1);
      Phone.frames(2);
      assertEquals("the press during the countdown is not acted on", "Не отправлено", game.popup.message);
    }
  }
}
