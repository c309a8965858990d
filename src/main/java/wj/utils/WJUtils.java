/*
 * A static relay from Java to the native side through one replaceable receiver.
 */
package wj.utils;

/**
 * Sends messages from Java to the game's native side, through the receiver that the native side
 * hands in. While none is handed in, messages are dropped.
 */
public class WJUtils {

    public interface CppMessageReceiver {
        void onCppMessage(int what, int param, String text);
    }

    private static CppMessageReceiver sReceiver;

    public static void setCppMessageReceiver(CppMessageReceiver receiver) {
        sReceiver = receiver;
    }

    public static void sendMessageToCpp(int what, int param, String text) {
        // Read once into a local, so a receiver cleared by another thread between the check and
        // the call can't cause a NullPointerException.
        CppMessageReceiver receiver = sReceiver;
        if (receiver != null) {
            receiver.onCppMessage(what, param, text);
        }
    }
}
