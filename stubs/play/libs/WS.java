/*
 * Stand-in for Play 2.2's WS client (play.libs.WS): only the members this library calls. It is not
 * Play's code; it makes real asynchronous HTTP requests with the JDK's java.net.http.HttpClient.
 */
package play.libs;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import scala.jdk.javaapi.FutureConverters;

public class WS {

    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    public static WSRequestHolder url(String url) {
        return new WSRequestHolder(url);
    }

    public static class WSRequestHolder {

        private final String url;

        private final Map<String, String> queryParameters = new LinkedHashMap<String, String>();

        private String contentType;

        private WSRequestHolder(String url) {
            this.url = url;
        }

        /**
         * The value is URL-encoded as UTF-8 when the request is sent.
         */
        public WSRequestHolder setQueryParameter(String name, String value) {
            // Setting a name that is already present replaces its earlier value in this stub, so
            // only the last value is sent, unlike Play's holder, which keeps every value given for
            // a name.
            queryParameters.put(name, value);
            return this;
        }

        public WSRequestHolder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public F.Promise<Response> get() {
            return new F.Promise<Response>(FutureConverters.asScala(send("GET", null).thenApply(Response::new)));
        }

        public F.Promise<Response> post(String body) {
            return new F.Promise<Response>(FutureConverters.asScala(send("POST", body).thenApply(Response::new)));
        }

        /**
         * Sends the request; the future fails when no reply comes, and holds any reply whatever its
         * status.
         */
        public CompletableFuture<HttpResponse<String>> send(String method, String body) {
            StringBuilder target = new StringBuilder(url);
            for (Map.Entry<String, String> parameter : queryParameters.entrySet()) {
                target.append(target.indexOf("?") < 0 ? '?' : '&')
                        .append(URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
            }
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(target.toString()));
            if (contentType != null) {
                request.header("Content-Type", contentType);
            }
            request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
            return CLIENT.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString());
        }
    }

    public static class Response {

        private final HttpResponse<String> response;

        Response(HttpResponse<String> response) {
            this.response = response;
        }

        public int getStatus() {
            return response.statusCode();
        }

        public String getBody() {
            return response.body();
        }
    }
}
