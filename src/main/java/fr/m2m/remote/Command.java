package fr.m2m.remote;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class Command {

	private final int id;
	private final byte[] settings;

	/* keeps a copy of the settings' remaining bytes */
	public Command(int id, ByteBuffer settings) {

		this.id = id;
		this.settings = new byte[settings.remaining()];
		// duplicate() leaves the caller's buffer position untouched, and the copy keeps the
		// caller's later writes out.
		settings.duplicate().get(this.settings);
	}

	public int getID() { return id; }

	/* a fresh buffer over exactly the settings' bytes */
	public ByteBuffer getSettings() { return ByteBuffer.wrap(settings); }

	@Override
	public boolean equals(Object obj) {

		// Settings are compared by content, not by array identity.
		return obj instanceof Command && id == ((Command) obj).id && Arrays.equals(settings, ((Command) obj).settings);
	}

	@Override
	public int hashCode() { return 31 * id + Arrays.hashCode(settings); }
}
