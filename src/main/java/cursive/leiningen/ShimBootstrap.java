/*
 * Loads Clojure namespaces into an isolated runtime and returns a callable wrapper for it. The
 * bootstrap reads classpath URLs, namespaces and a version string from a map payload, requires
 * each namespace in a new child loader, then returns a Shim that calls named vars.
 */
package cursive.leiningen;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Map;

import javax.xml.ws.Provider;

import org.projectodd.shimdandy.ClojureRuntimeShim;

public class ShimBootstrap implements Provider<Object> {
    @Override
    public Object invoke(Object payload) {
        Map state = (Map) payload;

        URL[] urls = (URL[])state.get("urls");
        List<String> namespaces = (List<String>)state.get("namespaces");
        String leinVersion = (String)state.get("lein-version");
        // Parent is this class's own loader, so classes it can see are shared with the runtime.
        URLClassLoader loader = new URLClassLoader(urls, ShimBootstrap.class.getClassLoader());
        ClojureRuntimeShim runtime = ClojureRuntimeShim.newRuntime(loader, "leiningen-external");

        try {
            for(String namespace : namespaces) {
                runtime.require(namespace);
            }
        } catch(Throwable e) {
            // On any require failure, runtime and loader are both closed before rethrowing; a
            // loader close error is dropped so the original error propagates.
            runtime.close();
            try {
                loader.close();
            } catch(IOException ignored) {
            }
            throw e;
        }

        return new Shim(runtime, leinVersion);
    }

    private static class Shim implements Provider<Object>, Closeable {

        private final ClojureRuntimeShim runtime;
        private final String leinVersion;

        public Shim(ClojureRuntimeShim runtime, String leinVersion) {
            this.runtime = runtime;
            this.leinVersion = leinVersion;
        }

        @Override
        public Object invoke(Object payload) {
            Map state = (Map) payload;

            String namespace = (String)state.get("namespace");
            String varName = (String)state.get("var-name");
            Object arg = state.get("arg");

            // Required on every call, so namespaces outside the bootstrap list also work.
            runtime.require(namespace);
            // For namespace "a.b" and var "run", this calls a.b/run with the arg and the stored
            // version.
            return runtime.invoke(namespace + "/" + varName, arg, leinVersion);
        }

        @Override
        public void close() throws IOException {
            runtime.close();
        }
    }
}
