/*
 * Stand-in for a sound card, not part of the game. A Java Sound mixer provider whose one
 * mixer offers a SourceDataLine that takes 16-bit signed PCM and throws it away at the
 * format's pace, so that MicroEmulator's MIDI player (Java Sound's sequencer and Gervill
 * synthesizer) can open and play on a machine with no audio device.
 * It goes on the emulator's classpath only, never into ryl.jar.
 */
package stubs;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class NullMixerProvider extends MixerProvider {

    static final Mixer.Info MIXER_INFO = new Mixer.Info("Null mixer", "stubs",
            "discards PCM at the format's pace", "1.0") {
    };

    static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class,
            new AudioFormat[] {pcm(false), pcm(true)}, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    private static final Mixer MIXER = new NullMixer();

    private static AudioFormat pcm(boolean bigEndian) {
        int any = AudioSystem.NOT_SPECIFIED;
        return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, any, 16, any, any, any, bigEndian);
    }

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {MIXER_INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info == null || MIXER_INFO.equals(info)) {
            return MIXER;
        }
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }

    // Controls and listeners: the stand-in has none.
    abstract static class QuietLine implements Line {

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type type) {
            return false;
        }

        public Control getControl(Control.Type type) {
            throw new IllegalArgumentException("no controls: " + type);
        }

        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    static final class NullMixer extends QuietLine implements Mixer {

        public Mixer.Info getMixerInfo() {
            return MIXER_INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {LINE_INFO};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.matches(LINE_INFO);
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("not supported: " + info);
            }
            return new NullLine();
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public void open() {
        }

        public void close() {
        }

        /**
         * Always reports open, even before open or after close, unlike a Java Sound mixer, which
         * stays closed until opened.
         */
        public boolean isOpen() {
            return true;
        }
    }

    // Takes PCM and discards it, sleeping as long as the bytes would take to play.
    static final class NullLine extends QuietLine implements SourceDataLine {

        private AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
        private int bufferSize;
        private boolean open, running;
        private long frames;

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            int second = (int) format.getFrameRate() * format.getFrameSize();
            this.bufferSize = bufferSize > 0 ? bufferSize : second / 2;
            open = true;
        }

        public void open(AudioFormat format) {
            open(format, AudioSystem.NOT_SPECIFIED);
        }

        public void open() {
            open(format);
        }

        /**
         * Unlike Java Sound, which throws IllegalArgumentException when length is not a whole
         * number of frames, this stub drops the remainder. For example, 10 bytes of 16-bit stereo
         * (4-byte frames) count as 2 frames, and the call returns 8.
         */
        public int write(byte[] bytes, int offset, int length) {
            int count = length / format.getFrameSize();
            frames += count;
            try {
                Thread.sleep((long) (count * 1000L / format.getFrameRate()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return count * format.getFrameSize();
        }

        /**
         * Returns at once, whereas a Java Sound drain blocks until the queued data has played;
         * nothing is ever queued here because write has already waited.
         */
        public void drain() {
        }

        public void flush() {
        }

        public void start() {
            running = true;
        }

        public void stop() {
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        /**
         * Always gives the full buffer size, where Java Sound gives the free space left in the
         * buffer.
         */
        public int available() {
            return bufferSize;
        }

        public int getFramePosition() {
            return (int) frames;
        }

        public long getLongFramePosition() {
            return frames;
        }

        public long getMicrosecondPosition() {
            return (long) (frames * 1000000L / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line.Info getLineInfo() {
            return LINE_INFO;
        }

        public void close() {
            open = false;
            running = false;
        }

        public boolean isOpen() {
            return open;
        }
    }
}
