/*
 * Part of the stand-in sound device (see SilentMixerProvider): its output lines. A line plays into
 * nothing: while it runs, its position moves on at the format's frame rate up to the end of the
 * data it has (a Clip's whole sound, or what was written to a SourceDataLine), where it waits;
 * stop keeps the position and start goes on from it. A Clip stops by itself at its end. Listeners
 * hear OPEN, START, STOP and CLOSE on a thread of their own, as from a sound card.
 */
package sound;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.*;

abstract class SilentLine extends Silent implements DataLine {
	private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "silent mixer events");
		t.setDaemon(true);
		return t;
	});
	final DataLine.Info info;
	AudioFormat format;
	int bufferSize;
	boolean open, running;
	// the position was base frames at mark (System.nanoTime); end: the frames there are to play, a
	// clip's whole sound or what was written to an output
	long base, mark, end;
	private final Vector<LineListener> listeners = new Vector<>();

	SilentLine(Class<?> type, AudioFormat format) {
		this.format = format;
		info = new DataLine.Info(type, format);
	}

	/** The position now: the clock's, up to the end of the data, where the clock waits. */
	synchronized long position() {
		if (running) {
			long now = System.nanoTime();
			long at = base + (long) ((now - mark) * (double) format.getFrameRate() / 1e9);
			if (at < end) {
				return at;
			}
			base = end;
			mark = now;
		}
		return base;
	}

	/** Milliseconds until the position reaches frame, at least 1. */
	long millisTo(long frame) {
		return Math.max(1, (long) ((frame - position()) * 1000 / format.getFrameRate()));
	}

	void opened(AudioFormat f, int size) {
		if (open) {
			throw new IllegalStateException("open already");
		}
		format = f;
		bufferSize = size;
		base = 0;
		open = true;
		fire(LineEvent.Type.OPEN);
	}

	void fire(LineEvent.Type type) {
		LineEvent e = new LineEvent(this, type, base);
		for (LineListener l : listeners.toArray(new LineListener[0])) {
			EVENTS.execute(() -> l.update(e));
		}
	}

	public synchronized void start() {
		if (open && !running) {
			mark = System.nanoTime();
			running = true;
			fire(LineEvent.Type.START);
			notifyAll();
		}
	}

	public synchronized void stop() {
		if (running) {
			base = position();
			running = false;
			fire(LineEvent.Type.STOP);
			notifyAll();
		}
	}

	public synchronized void close() {
		if (open) {
			stop();
			open = false;
			fire(LineEvent.Type.CLOSE);
			notifyAll();
		}
	}

	/** Waits while the line runs and has data left. */
	public synchronized void drain() {
		try {
			while (running && position() < end) {
				wait(millisTo(end));
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public synchronized boolean isOpen() {
		return open;
	}

	public boolean isRunning() {
		return isActive();
	}

	public synchronized boolean isActive() {
		return running && position() < end;
	}

	public AudioFormat getFormat() {
		return format;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public int getFramePosition() {
		return (int) position();
	}

	public long getLongFramePosition() {
		return position();
	}

	public long getMicrosecondPosition() {
		return (long) (position() * 1e6 / format.getFrameRate());
	}

	public float getLevel() {
		return AudioSystem.NOT_SPECIFIED;
	}

	public Line.Info getLineInfo() {
		return info;
	}

	public void addLineListener(LineListener listener) {
		listeners.add(listener);
	}

	public void removeLineListener(LineListener listener) {
		listeners.remove(listener);
	}

	/** A sound held whole (MicroEmulator's WAV player): only its length is kept. */
	static final class SilentClip extends SilentLine implements Clip {
		SilentClip(AudioFormat format) {
			super(Clip.class, format);
		}

		public synchronized void open(AudioInputStream stream) throws LineUnavailableException, IOException {
			byte[] data = stream.readAllBytes();
			opened(stream.getFormat(), data.length);
			end = data.length / format.getFrameSize();
		}

		public synchronized void open(AudioFormat format, byte[] data, int offset, int bufferSize) {
			opened(format, bufferSize);
			end = bufferSize / format.getFrameSize();
		}

		public void open() {
			throw new IllegalArgumentException("a clip opens with its data");
		}

		/** Starts, and stops by itself at the end (a thread waits for it). */
		public synchronized void start() {
			boolean was = running;
			super.start();
			if (running && !was) {
				new Thread(() -> {
					synchronized (this) {
						try {
							while (running && position() < end) {
								wait(millisTo(end));
							}
						} catch (InterruptedException e) {
							return;
						}
						stop();
					}
				}, "silent clip").start();
			}
		}

		public void flush() {
		}

		public int available() {
			return 0;
		}

		public int getFrameLength() {
			return (int) end;
		}

		public long getMicrosecondLength() {
			return (long) (end * 1e6 / format.getFrameRate());
		}

		public synchronized void setFramePosition(int frame) {
			base = Math.max(0, Math.min(frame, end));
			mark = System.nanoTime();
			notifyAll();
		}

		public void setMicrosecondPosition(long microseconds) {
			setFramePosition((int) (microseconds * format.getFrameRate() / 1e6));
		}

		public void setLoopPoints(int from, int to) {
			throw new UnsupportedOperationException("no loops");
		}

		public void loop(int count) {
			throw new UnsupportedOperationException("no loops");
		}
	}

	/**
	 * A stream of sound (MicroEmulator's tones, the MIDI synthesizer): write waits while the buffer
	 * is full, and the buffer empties at the format's speed while the line runs.
	 */
	static final class Output extends SilentLine implements SourceDataLine {
		Output(AudioFormat format) {
			super(SourceDataLine.class, format);
		}

		public void open() {
			open(format);
		}

		public void open(AudioFormat format) {
			open(format, (int) format.getFrameRate() / 2 * format.getFrameSize());
		}

		public synchronized void open(AudioFormat format, int bufferSize) {
			opened(format, Math.max(bufferSize, format.getFrameSize()));
			end = 0;
		}

		public int write(byte[] b, int off, int len) {
			int size = format.getFrameSize();
			long todo = len / size, frames = bufferSize / size;
			synchronized (this) {
				try {
					while (todo > 0 && open) {
						long room = frames - (end - position());
						if (room > 0) {
							end += Math.min(room, todo);
							todo -= Math.min(room, todo);
						} else if (running) {
							// until there is room for the rest or a whole buffer
							wait(millisTo(end - frames + Math.min(todo, frames)));
						} else {
							wait();
						}
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			return len - (int) todo * size;
		}

		/** Drops what was written and not yet played. */
		public synchronized void flush() {
			end = position();
			notifyAll();
		}

		public synchronized int available() {
			return (int) (bufferSize - (end - position()) * format.getFrameSize());
		}
	}
}
