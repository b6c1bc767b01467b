/*
 * Part of the stand-in sound device (see SilentMixerProvider): what its mixer and lines share,
 * no controls (no volume, pan or the like; MicroEmulator's players ask for none).
 */
package sound;

import javax.sound.sampled.Control;
import javax.sound.sampled.Line;

abstract class Silent implements Line {
	public Control[] getControls() {
		return new Control[0];
	}

	public boolean isControlSupported(Control.Type control) {
		return false;
	}

	public Control getControl(Control.Type control) {
		throw new IllegalArgumentException("no controls");
	}
}
