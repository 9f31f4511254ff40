(ns sample.core)

(def calls (atom 0))

(defn describe [arg lein-version]
  (str arg " on " lein-version " call " (swap! calls inc)))

(defn later [arg lein-version]
  @(future (describe arg lein-version)))
