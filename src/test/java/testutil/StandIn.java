/*
 * Runs each test against a StubServer and sets the app logged out before it. Used as both class
 * rule and rule, one object shares one server: the suite-level pass starts it, and each test's
 * pass then finds it set and owns nothing.
 */
package testutil;

import com.fc.seltetia.constants.AppConstants;
import com.fc.seltetia.state.AppState;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import stubserver.StubServer;

/**
 * The backend stand-in, and each test starts logged out. As a {@code @ClassRule @Rule} one server
 * for the class, named to the app by the {@code seltetia.apiBaseUrl} property; as a {@code @Rule}
 * alone a new server each test, set in {@link AppConstants#apiBaseUrl}.
 */
public final class StandIn implements TestRule {

    private StubServer server;

    public StubServer server() {
        return server;
    }

    @Override
    public Statement apply(Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // A test that runs inside the class rule's statement finds the server already set,
                // so it leaves the start and stop to the class level.
                boolean own = description.isSuite() || server == null;
                if (own) {
                    server = StubServer.start();
                    if (description.isSuite()) {
                        System.setProperty("seltetia.apiBaseUrl", server.apiUrl());
                    } else {
                        AppConstants.apiBaseUrl = server.apiUrl();
                    }
                }
                if (description.isTest()) {
                    AppState.isLoggedIn = false;
                    AppState.loginInfo = null;
                }
                try {
                    base.evaluate();
                } finally {
                    if (own) {
                        server.stop();
                        // Cleared so that, as a per-test rule, the next test starts its own server
                        // instead of using this stopped one.
                        server = null;
                    }
                }
            }
        };
    }
}
