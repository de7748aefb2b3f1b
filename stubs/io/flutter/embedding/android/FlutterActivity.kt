// Stand-in for Flutter's embedding (FlutterActivity), which Maven Central does not serve: an
// Activity that creates an engine in onCreate and hands it to configureFlutterEngine. No Dart runs.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    /**
     * Sets no content view, whereas Flutter's shows a FlutterView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureFlutterEngine(FlutterEngine())
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
