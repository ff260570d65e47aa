package net.bralenex.namaeLabor;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/** Tests that run against the server stand-in, a new one each test. */
abstract class WithServer {

    StubServer server;
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        TestSupport.newProcess();
        server = new StubServer().start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs the step while the server is down. */
    void offline(Step step) throws Exception {
        server.stop();
        try {
            step.run();
        } finally {
            server = new StubServer().start();
        }
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.prefs_name), Context.MODE_PRIVATE);
    }
}
