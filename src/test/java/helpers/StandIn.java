/*
 * Test classes call start from @BeforeClass, then pass TOKEN and wrap futures in await.
 */
package helpers;

import apistub.SocialApiStub;

import identity.Token;

import java.util.concurrent.TimeUnit;

import scala.concurrent.Await;
import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

/**
 * Starts the networks' stand-in once for all tests, on a free port, and points the settings at it
 * before any provider reads them.
 */
public class StandIn {

    public static final Token TOKEN = new Token("account-42");

    private static SocialApiStub stub;

    /**
     * Synchronized so that concurrent starts still create one server; later calls reuse it but
     * always re-run SocialGrabber.initialize, undoing a null initialization another test may
     * leave.
     */
    public static synchronized SocialApiStub start() throws Exception {
        if (stub == null) {
            stub = new SocialApiStub(0, "stubs/social-api-data.json");
            String host = "127.0.0.1:" + stub.getPort();
            System.setProperty("facebook.scheme", "http");
            System.setProperty("facebook.host", host);
            System.setProperty("facebook.app.id", "stub-app-id");
            System.setProperty("facebook.app.secret", "stub-app-secret");
            System.setProperty("vk.scheme", "http");
            // VK requests land under /method/, where the server routes them to its VK handler.
            System.setProperty("vk.host", host + "/method");
        }
        SocialGrabber.initialize(ExecutionContext.global());
        return stub;
    }

    /**
     * Await.result rethrows a failed future's exception and throws TimeoutException after 15
     * seconds.
     */
    public static <T> T await(Future<T> future) throws Exception {
        return Await.result(future, Duration.create(15, TimeUnit.SECONDS));
    }
}
