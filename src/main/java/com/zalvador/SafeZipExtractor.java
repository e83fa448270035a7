package com.zalvador;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

/**
 * Extracts a zip4j {@link ZipFile} to a destination directory after rejecting
 * archive entries that could be written outside of it (the "Zip Slip"
 * path-traversal bug).
 */
public final class SafeZipExtractor {
	private SafeZipExtractor() {
	}

	/**
	 * @throws UnsafeArchiveException if any entry would resolve outside {@code destFolder}
	 * @throws IOException if the archive can't be read
	 */
	public static void extractAll(ZipFile zipFile, String destFolder) throws IOException {
		// The trailing separator stops a sibling such as /data/out2 from passing a prefix check
		// against /data/out.
		final String destRoot = new File(destFolder).getCanonicalPath() + File.separator;

		// Every entry is checked before extraction starts, so one unsafe entry means nothing is
		// written.
		for (FileHeader entry : zipFile.getFileHeaders()) {
			final String name = entry.getFileName();
			boolean unsafe = name == null || name.isEmpty();

			if (!unsafe) {
				// Symlink entries would let a later plain-file entry write "through" the link,
				// escaping the destination even if every component of the link's own name looked
				// safe.
				final byte[] externalAttributes = entry.getExternalFileAttributes();
				// Byte 3 is the top byte of the Unix mode held in the upper half of the
				// attributes. A type nibble of 0xA marks a symbolic link.
				if (externalAttributes != null && externalAttributes.length >= 4
						&& (externalAttributes[3] & 0xF0) == 0xA0) {
					unsafe = true;
				}

				// Absolute paths, Windows drive-letter paths, and backslash paths are rejected outright.
				if (name.startsWith("/") || name.contains("\\") || name.matches("^[A-Za-z]:.*")) {
					unsafe = true;
				}

				for (String segment : name.split("/")) {
					if (segment.equals("..") || segment.equals(".")) {
						unsafe = true;
					}
				}

				// Control characters (including newline/NUL) are rejected in entry names.
				for (int i = 0; i < name.length(); i++) {
					if (name.charAt(i) < 0x20) {
						unsafe = true;
					}
				}

				// Canonical paths also resolve symbolic links that already exist under the
				// destination.
				if (!unsafe && !new File(destFolder, name).getCanonicalPath().startsWith(destRoot)) {
					unsafe = true;
				}
			}

			if (unsafe) {
				throw new UnsafeArchiveException(name);
			}
		}

		zipFile.extractAll(destFolder);
	}

	public static final class UnsafeArchiveException extends IOException {
		public UnsafeArchiveException(String entryName) {
			super("Unsafe update archive entry: " + entryName);
		}
	}
}
