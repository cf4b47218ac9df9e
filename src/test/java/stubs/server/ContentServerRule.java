package stubs.server;

import org.junit.rules.ExternalResource;

/** Runs the replacement server on the port the app's server_host setting names, around each test. */
public class ContentServerRule extends ExternalResource {

    private final ContentServer server = new ContentServer();

    @Override
    protected void before() throws Throwable {
        // another suite on this machine may hold the port for a while
        for (int attempt = 0; ; attempt++) {
            try {
                server.start(ContentServer.DEFAULT_PORT);
                return;
            } catch (java.net.BindException busy) {
                if (attempt == 600) {
                    throw busy;
                }
                Thread.sleep(500);
            }
        }
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** The server goes down in the middle of a test. */
    public void stop() {
        server.stop();
    }
}
