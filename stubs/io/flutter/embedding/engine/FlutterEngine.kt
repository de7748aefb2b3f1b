// Stand-in for Flutter's engine, which Maven Central does not serve: it only offers the binary
// messenger that method channels are built on.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Takes no Context, unlike Flutter's constructors.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor : BinaryMessenger {
        val binaryMessenger: BinaryMessenger get() = this
    }
}
