/*
 * Stand-in for Play 2.2's Scala WS client (play.api.libs.ws.WS): only the members this library
 * calls. It is not Play's code; it sends its requests through the play.libs.WS stand-in.
 */
package play.api.libs.ws;

import scala.concurrent.Future;
import scala.jdk.javaapi.FutureConverters;

public class WS {

    public static WSRequestHolder url(String url) {
        return new WSRequestHolder(url);
    }

    public static class WSRequestHolder {

        private final String url;

        private WSRequestHolder(String url) {
            this.url = url;
        }

        public Future<Response> get() {
            return FutureConverters.asScala(play.libs.WS.url(url).send("GET", null).thenApply(Response::new));
        }
    }
}
