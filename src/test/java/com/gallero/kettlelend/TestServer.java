package com.gallero.kettlelend;

import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * Starts the server replacement (stubs/server, kettleserver.KettleServer) in its own JVM on
 * 127.0.0.1:443 for the tests, and seeds its storage. Only test code grants a subscription.
 */
final class TestServer {

    static final String DATA = new File(System.getProperty("kettle.data", "target/server-data")).getAbsolutePath();
    static final String URL = "jdbc:h2:" + DATA + "/kettle;AUTO_SERVER=TRUE";

    /**
     * Play services reads the app's meta-data once, on the first Google client's background thread,
     * and keeps a failed read. Read here, while a test runs, it can't fall between two tests, when
     * Robolectric resets the package manager.
     */
    static void readPlayServicesMetaData() {
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(RuntimeEnvironment.getApplication());
    }

    /** Once per JVM (Robolectric's sandboxes load this class more than once, so a system property guards it). */
    static void start() {
        readPlayServicesMetaData();
        synchronized (System.getProperties()) {
            if (System.getProperty("kettle.test.server") != null) return;
            try {
                if (!answers()) {
                    String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
                    new File(DATA).mkdirs();
                    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                            "-Dkettle.data=" + DATA, "-Dh2.bindAddress=127.0.0.1", "-Dkettle.parent=" + ProcessHandle.current().pid(), "-cp", cp, "kettleserver.KettleServer")
                            .redirectErrorStream(true).redirectOutput(new File(DATA, "server.log")).start();
                    Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
                    for (int i = 0; i < 200 && !answers(); i++) {
                        if (!p.isAlive()) throw new IllegalStateException("the server stopped; see " + DATA + "/server.log");
                        Thread.sleep(100);
                    }
                    if (!answers()) throw new IllegalStateException("the server did not answer on port 443 within 20 s");
                } else if (!new File(DATA, "kettle.lock.db").exists()) {
                    throw new IllegalStateException("127.0.0.1:443 is held by a server whose data is not in " + DATA);
                }
                System.setProperty("kettle.test.server", "up");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static boolean answers() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The server's database, for tests to check or seed what it holds. */
    static Connection db() throws SQLException {
        return DriverManager.getConnection(URL, "sa", "");
    }

    /** Gives the user a subscription that runs a year from now (UTC, as the server keeps it). */
    static void subscribe(String userid) throws SQLException {
        try (Connection c = db(); PreparedStatement st = c.prepareStatement("UPDATE users SET subscription_expiry=? WHERE userid=?")) {
            st.setObject(1, LocalDateTime.now(ZoneOffset.UTC).plusYears(1));
            st.setLong(2, Long.parseLong(userid));
            st.executeUpdate();
        }
    }
}
