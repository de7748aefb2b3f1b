/*
 * A process-wide, nullable slot for the current Flutter engine.
 */
package it.galvivio.app

import io.flutter.embedding.engine.FlutterEngine

/** The running Flutter engine, set by MainActivity.configureFlutterEngine. */
object EngineHolder {
    var engine: FlutterEngine? = null
}
