/*
 * Stand-in for Play 2.2's Scala WS client (play.api.libs.ws.Response): only the members this
 * library calls. It is not Play's code.
 */
package play.api.libs.ws;

import java.net.http.HttpResponse;

public class Response {

    private final HttpResponse<String> response;

    Response(HttpResponse<String> response) {
        this.response = response;
    }

    public int status() {
        return response.statusCode();
    }

    public String body() {
        return response.body();
    }
}
