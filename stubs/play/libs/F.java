/*
 * Stand-in for Play 2.2's WS client (play.libs.F): only the members this library calls. It is not
 * Play's code; a Promise here just wraps a Scala future.
 */
package play.libs;

import scala.concurrent.Future;

public class F {

    public static class Promise<A> {

        private final Future<A> wrapped;

        Promise(Future<A> wrapped) {
            this.wrapped = wrapped;
        }

        public Future<A> getWrappedPromise() {
            return wrapped;
        }
    }
}
