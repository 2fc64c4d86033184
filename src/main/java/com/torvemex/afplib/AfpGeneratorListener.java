/*
 * Callbacks the generator makes from its worker thread: start, each fingerprint or silence
 * verdict, and finish.
 */
package com.torvemex.afplib;

interface AfpGeneratorListener {
	void onStarted(AfpGenerator gen);
	void onAfpGenerated(AfpGenerator gen, byte[] generatedAfp, byte[] additionalData);
	void onSilenceDetected(AfpGenerator gen, int numTotal, int numSilenced);
	void onFinished(AfpGenerator gen);
}
