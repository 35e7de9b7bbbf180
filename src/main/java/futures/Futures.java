/*
 * Hands out a new, uncompleted, raw-typed CompletableFuture for callers to complete.
 */
package futures;

import java.util.concurrent.CompletableFuture;

public abstract class Futures {
    public static CompletableFuture create() {
        return new CompletableFuture();
    }
}
