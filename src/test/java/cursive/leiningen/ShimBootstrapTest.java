/*
 * Tests ShimBootstrap, which turns a map of jar URLs, namespaces and a lein-version value into a
 * Provider shim that calls vars named in a second map. The tests check that results carry the
 * argument, that version and a call count, and that shims are isolated.
 */
package cursive.leiningen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.Closeable;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.ws.Provider;

import org.junit.Test;

public class ShimBootstrapTest {
    private static Provider<Object> bootstrap(String... namespaces) throws Exception {
        Map<String, Object> state = new HashMap<>();
        state.put("urls", new URL[] {new URL("file:target/runtime/clojure-1.8.0.jar"),
                new URL("file:target/runtime/shimdandy-impl-1.2.1.jar")});
        state.put("namespaces", Arrays.asList(namespaces));
        state.put("lein-version", "2.9.1");
        return (Provider<Object>) new ShimBootstrap().invoke(state);
    }

    private static Object call(Provider<Object> shim, String varName, String arg) {
        Map<String, Object> state = new HashMap<>();
        state.put("namespace", "sample.core");
        state.put("var-name", varName);
        state.put("arg", arg);
        return shim.invoke(state);
    }

    @Test
    public void bootstrapCallsVarWithArgAndLeinVersion() throws Exception {
        Provider<Object> shim = bootstrap("sample.core");
        assertEquals("a on 2.9.1 call 1", call(shim, "describe", "a"));
        assertEquals("b on 2.9.1 call 2", call(shim, "describe", "b"));
    }

    @Test
    public void callRequiresNamespaceInRuntimeOfItsOwn() throws Exception {
        Provider<Object> first = bootstrap("sample.core");
        Provider<Object> second = bootstrap();
        call(first, "describe", "a");
        // The count restarts at 1, so the first shim's call is not shared, and sample.core still
        // resolves although this shim was bootstrapped without namespaces.
        assertEquals("b on 2.9.1 call 1", call(second, "describe", "b"));
    }

    @Test
    public void closeShutsDownOnlyItsRuntime() throws Exception {
        Provider<Object> open = bootstrap("sample.core");
        Provider<Object> closed = bootstrap("sample.core");
        ((Closeable) closed).close();
        // Once closed, a shim rejects further calls with RejectedExecutionException.
        assertThrows(RejectedExecutionException.class, () -> call(closed, "later", "b"));
        // Closing the other shim leaves this one working, with its own count starting at 1.
        assertEquals("a on 2.9.1 call 1", call(open, "later", "a"));
    }
}
