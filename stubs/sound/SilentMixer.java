/*
 * Part of the stand-in sound device (see SilentMixerProvider): a mixer of PCM output lines, Clips
 * and SourceDataLines of any rate, size and channel count, as many as are asked for; each is a
 * SilentLine. It has no input lines and, as its lines, no controls (Silent).
 */
package sound;

import javax.sound.sampled.*;

final class SilentMixer extends Silent implements Mixer {
	private static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "stand-in", "plays into nothing at the data's speed", "1") {
	};
	private static final Line.Info[] LINES;
	static {
		AudioFormat.Encoding[] encodings = { AudioFormat.Encoding.PCM_SIGNED, AudioFormat.Encoding.PCM_UNSIGNED };
		AudioFormat[] formats = new AudioFormat[4];
		for (int i = 0; i < 4; i++) {
			int any = AudioSystem.NOT_SPECIFIED;
			formats[i] = new AudioFormat(encodings[i / 2], any, any, any, any, any, i % 2 == 1);
		}
		LINES = new Line.Info[] { new DataLine.Info(Clip.class, formats, 0, AudioSystem.NOT_SPECIFIED),
				new DataLine.Info(SourceDataLine.class, formats, 0, AudioSystem.NOT_SPECIFIED) };
	}

	public Mixer.Info getMixerInfo() {
		return INFO;
	}

	public Line.Info[] getSourceLineInfo() {
		return LINES.clone();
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
		for (Line.Info l : LINES) {
			if (info.matches(l)) {
				return true;
			}
		}
		return false;
	}

	// A Clip when one is asked for, else an output line; the asked format is the line's default.
	public Line getLine(Line.Info info) throws LineUnavailableException {
		if (!isLineSupported(info)) {
			throw new IllegalArgumentException("not supported: " + info);
		}
		AudioFormat[] f = info instanceof DataLine.Info ? ((DataLine.Info) info).getFormats() : new AudioFormat[0];
		AudioFormat format = f.length > 0 && f[0].getSampleRate() > 0 ? f[0] : new AudioFormat(44100, 16, 2, true, false);
		return Clip.class.isAssignableFrom(info.getLineClass()) ? new SilentLine.SilentClip(format) : new SilentLine.Output(format);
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
		throw new IllegalArgumentException("no synchronization");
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

	public boolean isOpen() {
		return true;
	}

	public void addLineListener(LineListener listener) {
	}

	public void removeLineListener(LineListener listener) {
	}
}
