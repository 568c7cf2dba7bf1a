package com.gardevia.android;

/**
 * Holds the bytes of a certificate entry and the reference that it is read against. getData
 * returns the bytes as they were read.
 */
final class CertParser {
	private final byte[] data;
	private CertParser reference;

	private CertParser(byte[] data) {
		this.data = data;
	}

	static CertParser parse(byte[] data) {
		// Keeps the array itself, not a copy, so changes to it show through getData.
		return new CertParser(data);
	}

	void setReference(CertParser reference) {
		this.reference = reference;
	}

	byte[] getData() {
		return data;
	}
}
