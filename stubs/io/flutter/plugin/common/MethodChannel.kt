// Stand-in for Flutter's method channel, which Maven Central does not serve: there is no Dart side,
// so each call is recorded in `invocations`, where a test or the start reads what reached Flutter.
package io.flutter.plugin.common

interface BinaryMessenger

class MethodChannel(val messenger: BinaryMessenger, val name: String) {
    val invocations = mutableListOf<Pair<String, Any?>>()

    fun invokeMethod(method: String, arguments: Any?, callback: Result?) {
        invocations.add(method to arguments)
    }

    /**
     * Has no methods, unlike Flutter's success, error, notImplemented.
     */
    interface Result
}
