// Stand-in for Flutter's StandardMessageCodec (Flutter's Android embedding). Messages stay in process here, so
// nothing is encoded; the codec only names how a platform view's creation arguments would be.
package io.flutter.plugin.common;

public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
