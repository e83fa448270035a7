package com.telvedor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Pure candidate-selection policy for matching an attached USB device to a requested printer.
 *
 * <h3>Decision rules</h3>
 * <ol>
 *   <li><b>No device of this model is attached.</b> {@code ABSENT}, regardless of any serial.</li>
 *   <li><b>A serial was expected.</b> A device whose readable serial equals it is {@code FOUND}.
 *       Devices with a readable but different serial are skipped. Devices whose serial cannot be
 *       read and that lack permission are the only other candidates: one is
 *       {@code NEEDS_PERMISSION}, several are {@code AMBIGUOUS}, none is {@code ABSENT}.</li>
 *   <li><b>No serial expected.</b> The first attached match is {@code FOUND}.</li>
 * </ol>
 *
 * <p>Generic over the candidate type; callers adapt their device type into a {@link Candidate}.
 */
public final class UsbDeviceMatcher {
	private UsbDeviceMatcher() {
	}

	/** The matcher's view of one attached device. */
	public interface Candidate {
		int vendorId();

		int productId();

		boolean hasPermission();

		/** The device's USB serial, or {@code null} when it currently cannot be read. */
		String serialOrNull();
	}

	public enum Outcome {
		/** Exactly one device may be opened; it is in {@code Result.devices}. */
		FOUND,
		/**
		 * A single matching device needs USB permission before its serial can be read; it is in
		 * {@code Result.devices}.
		 */
		NEEDS_PERMISSION,
		/** Several matching devices need permission and none can be told apart. */
		AMBIGUOUS,
		/** No matching device (or, with a serial expected, no device that can own that serial) is attached. */
		ABSENT,
	}

	public static final class Result<T extends Candidate> {
		public final Outcome outcome;
		public final List<T> devices;

		private Result(Outcome outcome, List<T> devices) {
			this.outcome = outcome;
			// The lists passed in are built per call and not kept, so this read-only view does not
			// change afterwards.
			this.devices = Collections.unmodifiableList(devices);
		}
	}

	/**
	 * Whichever match comes first in the iteration order of devices wins when several qualify. A
	 * null or empty serial counts as no serial expected.
	 */
	public static <T extends Candidate> Result<T> match(
			Collection<T> devices, int vendorId, int productId, String serial) {
		final List<T> byId = new ArrayList<>();
		for (T device : devices) {
			if (device.vendorId() == vendorId && device.productId() == productId) {
				byId.add(device);
			}
		}

		if (byId.isEmpty()) {
			// ABSENT always carries an empty list, never null, so callers can read devices without
			// a check.
			return new Result<>(Outcome.ABSENT, new ArrayList<>());
		}

		if (serial != null && !serial.isEmpty()) {
			final List<T> needsPermission = new ArrayList<>();
			for (T device : byId) {
				final String attached = device.serialOrNull();
				// A device that has permission but still reports a null serial can never match,
				// and it is not counted as waiting for permission either.
				if (attached != null) {
					if (serial.equals(attached)) {
						return new Result<>(Outcome.FOUND, Collections.singletonList(device));
					}
				} else if (!device.hasPermission()) {
					// This device's serial can only be read once permission is granted.
					needsPermission.add(device);
				}
			}
			// A single unreadable candidate is returned so that permission can be requested for
			// it.
			if (needsPermission.size() == 1) {
				return new Result<>(Outcome.NEEDS_PERMISSION, needsPermission);
			}
			if (needsPermission.size() > 1) {
				return new Result<>(Outcome.AMBIGUOUS, needsPermission);
			}
			// No device owns the expected serial and none is waiting for permission.
			return new Result<>(Outcome.ABSENT, new ArrayList<>());
		}

		// With no serial expected, the first match is FOUND even if it lacks permission.
		return new Result<>(Outcome.FOUND, Collections.singletonList(byId.get(0)));
	}

	/**
	 * One line summarising the given candidates for logging. Never contains the serial itself,
	 * only whether one could be read.
	 */
	public static String describe(Collection<? extends Candidate> candidates) {
		// An empty collection yields "0 attached:" with no entries.
		final StringBuilder b = new StringBuilder().append(candidates.size()).append(" attached:");
		for (Candidate c : candidates) {
			b.append(" [").append(c.vendorId()).append(':').append(c.productId())
				.append(" permission=").append(c.hasPermission())
				.append(" serial=").append(c.serialOrNull() != null ? "readable" : "unreadable")
				.append(']');
		}
		return b.toString();
	}
}
