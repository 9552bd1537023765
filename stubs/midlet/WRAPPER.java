import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the publisher's wrapper library, which is outside code and not to be had here. It
 * is compiled into the MIDlet jar. exit tells the host that the MIDlet is destroyed.
 */
public class WRAPPER {

    public static void exit(MIDlet midlet) {
        midlet.notifyDestroyed();
    }
}
