/*
 * Immutable version made of major, minor and patch numbers with optional suffix and revision text;
 * the shorter constructors set missing numbers to 0 and missing text to null. Ordering and
 * equality both come from compareTo, which ignores revision, so versions that differ only in
 * revision are equal.
 */
package com.velvalia.sdk;

public final class HciVersion implements Comparable<HciVersion> {
	
	public final int major;

	public final int minor;

	public final int patch;
	
	public final String suffix;
	
	public final String revision;

	public HciVersion(int major) {
		this(major, 0, 0, null, null);
	}

	public HciVersion(int major, int minor) {
		this(major, minor, 0, null, null);
	}
	
	public HciVersion(int major, int minor, int patch) {
		this(major, minor, patch, null, null);
	}
	
	public HciVersion(int major, int minor, int patch, String suffix) {
		this(major, minor, patch, suffix, null);
	}
	
	public HciVersion(int major, int minor, int patch, String suffix, String revision) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
		this.suffix = suffix;
		this.revision = revision;
	}
	
	/**
	 * Builds major.minor.patch, then appends -suffix and " (revision)" only when each is
	 * non-empty; for example 1, 2, 3, "beta", "r5" gives 1.2.3-beta (r5).
	 */
	@Override
	public String toString() {
		String text = "";
		text += major + "." + minor + "." + patch;
		if(!(suffix == null || suffix.isEmpty())) {
			text += "-" + suffix;
		}
		if(!(revision == null || revision.isEmpty())) {
			text += " (" + revision + ")";
		}
		return text;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == null || (!(obj instanceof HciVersion))) {
			return false;
		}
		
		return compareTo((HciVersion)obj) == 0;
	}

	@Override
	public int hashCode() {
		// Leaves out revision, as equals does.
		return java.util.Objects.hash(major, minor, patch, suffix);
	}

	/**
	 * Compares the numbers field by field, so 1.10.0 sorts after 1.9.0, and a null argument counts
	 * as smaller. When all numbers match, a version with a suffix sorts after one without, and two
	 * suffixes compare as strings. An empty suffix still counts as present here, even though
	 * toString prints nothing for it.
	 */
	@Override
	public int compareTo(HciVersion other) {

		if(other == null) {
			return 1;
		}
		
		if(this.major < other.major) {
			return -1;
		}
		else if (this.major > other.major) {
			return 1;
		}

		if(this.minor < other.minor) {
			return -1;
		}
		else if (this.minor > other.minor) {
			return 1;
		}
		
		if(this.patch < other.patch) {
			return -1;
		}
		else if (this.patch > other.patch) {
			return 1;
		}

		if(this.suffix != null) {
			return other.suffix == null ? 1 : this.suffix.compareTo(other.suffix);
		}
		else {
			if(other.suffix != null) {
				return -1;
			}
		}
		
		return 0;
	}
}
