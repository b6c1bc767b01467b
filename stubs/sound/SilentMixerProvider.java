/*
 * Stand-in for a sound device, which these machines have not: it hands Java Sound (through
 * META-INF/services) the one SilentMixer, whose lines play audio into nothing at its real speed,
 * so that MicroEmulator's players (a Clip for WAV, a SourceDataLine for tones and the MIDI
 * synthesizer) run here.
 */
package sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public final class SilentMixerProvider extends MixerProvider {
	private static final SilentMixer MIXER = new SilentMixer();

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { MIXER.getMixerInfo() };
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info != null && info != MIXER.getMixerInfo()) {
			throw new IllegalArgumentException(info.toString());
		}
		return MIXER;
	}
}
