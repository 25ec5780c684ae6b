/*
 * Supplies Java Sound with a fake mixer whose lines are dynamic-proxy clips. Opening a clip stores
 * the stream's frame length. Starting it adds that length to PLAYED and sends each listener a STOP
 * event straight away, so anything waiting for the clip to end is released at once. Every other
 * Mixer or Clip method returns a default picked by nothing from the method's return type. PLAYED
 * is synchronized because the test thread reads and clears it while clips are started from other
 * threads.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * The sound device of the tests' phone: Java Sound finds it through META-INF/services. Each clip
 * the phone starts is written down by its length in frames, and ends at once.
 */
public class RecordingMixer extends MixerProvider {

    static final List<Long> PLAYED = Collections.synchronizedList(new ArrayList<Long>());

    /**
     * Mixer.Info's constructor is protected, hence the empty anonymous subclass.
     */
    private static final Mixer.Info INFO = new Mixer.Info("tests", "tests", "records the sounds played", "1") { };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        // Each getLine call builds a new clip, so clips never share a frame length or listeners.
        return (Mixer) proxy(Mixer.class, (self, method, args) -> {
            switch (method.getName()) {
                case "getMixerInfo":
                    return INFO;
                case "isLineSupported":
                    // Only Clip lines are reported as supported, which matches the single line
                    // type offered.
                    return ((Line.Info) args[0]).getLineClass() == Clip.class;
                case "getSourceLineInfo":
                    return new Line.Info[] { new Line.Info(Clip.class) };
                case "getLine":
                    return clip();
                default:
                    return nothing(method);
            }
        });
    }

    private static Clip clip() {
        // A one-element array lets the handler lambda store the length that open reads.
        long[] frames = new long[1];
        List<LineListener> listeners = new ArrayList<LineListener>();
        return (Clip) proxy(Clip.class, (self, method, args) -> {
            switch (method.getName()) {
                case "open":
                    frames[0] = ((AudioInputStream) args[0]).getFrameLength();
                    return null;
                case "addLineListener":
                    listeners.add((LineListener) args[0]);
                    return null;
                case "start":
                    PLAYED.add(frames[0]);
                    // Iterating over a copy keeps the loop sound if a listener adds another
                    // listener during update.
                    for (LineListener listener : new ArrayList<LineListener>(listeners)) {
                        listener.update(new LineEvent((Line) self, LineEvent.Type.STOP, frames[0]));
                    }
                    return null;
                default:
                    return nothing(method);
            }
        });
    }

    private static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(RecordingMixer.class.getClassLoader(), new Class<?>[] { type }, handler);
    }

    /**
     * False, 0, 0L or 0f for those primitive types, an empty array for array types, and null for
     * anything else, including void.
     */
    private static Object nothing(Method method) {
        Class<?> type = method.getReturnType();
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0f;
        }
        return type.isArray() ? java.lang.reflect.Array.newInstance(type.getComponentType(), 0) : null;
    }
}
