/*
 * Provides a sound device for tests on machines without one. Its single mixer hands out proxy
 * lines that play nothing. The lines record each start, stop and loop call in a shared list, which
 * tests clear and then compare.
 */
package unnamed;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound device for the tests, since the machine has none: its lines play nothing and only
 * keep the calls that start, loop or stop them.
 */
public final class TestAudio extends MixerProvider {
    /**
     * Vector locks each add, so calls made from any thread are kept.
     */
    static final List<String> calls = new Vector<>();
    /**
     * An anonymous subclass, since the Mixer.Info constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("test", "tests", "a silent device", "1") {
    };
    private static final Mixer MIXER = (Mixer) line(Mixer.class);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(final Mixer.Info info) {
        return MIXER;
    }

    private static Object line(final Class<?>... types) {
        return Proxy.newProxyInstance(TestAudio.class.getClassLoader(), types, (self, method, args) -> {
            switch (method.getName()) {
                case "getMixerInfo":
                    return INFO;
                case "isLineSupported":
                    return true;
                case "getLine":
                    // Every line is both a Clip and a SourceDataLine, so a cast to either works.
                    return line(Clip.class, SourceDataLine.class);
                case "getSourceLineInfo":
                    return new Line.Info[] { new Line.Info(Clip.class) };
                case "getTargetLineInfo":
                    return new Line.Info[0];
                case "start":
                case "stop":
                case "loop":
                    // loop records its count, for example loop -1. start and stop take no
                    // arguments and record just their name.
                    calls.add(method.getName() + (args == null ? "" : " " + args[0]));
                    return null;
                case "equals":
                    // Identity equality, so collections can tell lines apart.
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return "test line";
                default:
                    // the type's zero: false, 0 or null
                    return method.getReturnType() == void.class ? null : Array.get(Array.newInstance(method.getReturnType(), 1), 0);
            }
        });
    }
}
