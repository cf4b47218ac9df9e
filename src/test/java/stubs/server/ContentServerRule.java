package stubs.server;

import org.junit.rules.ExternalResource;

/** Runs the replacement server on the port the app's server_host setting names, around each test. */
public class ContentServerRule extends ExternalResource {

    private final ContentServer server = new ContentServer();

    @Override
    protected void before() throws Throwable {
        server.start(ContentServer.DEFAULT_PORT);
    }

    @Override
    protected void after() {
        server.stop();
    }
}
