/* Stand-in for libg729a (com.dortevo.G729): G.729 Annex A through bcg729, VAD off, so every
 * 20 ms packet is the 12-byte RTP header plus two 10-byte frames. Called as:
 *   vaG729aEncode(pcm320, 0, packetOut, pt)   vaG729aDecode(packetIn, 0, pcmOut320, 0) */
// gcc-flags: -lbcg729
#include <jni.h>
#include "rtp.h"
#include <bcg729/encoder.h>
#include <bcg729/decoder.h>

static bcg729EncoderChannelContextStruct *enc;
static bcg729DecoderChannelContextStruct *dec;

JNIEXPORT void JNICALL Java_com_dortevo_G729_vaG729aInitVar(JNIEnv *env, jclass c)
{
	rtpInit();
}

JNIEXPORT void JNICALL Java_com_dortevo_G729_vaG729aInitEncode(JNIEnv *env, jclass c)
{
	if (!enc) enc = initBcg729EncoderChannel(0);
}

JNIEXPORT void JNICALL Java_com_dortevo_G729_vaG729aInitDecode(JNIEnv *env, jclass c)
{
	if (!dec) dec = initBcg729DecoderChannel();
}

JNIEXPORT void JNICALL Java_com_dortevo_G729_vaG729aEncode(JNIEnv *env, jclass c, jbyteArray in, jint unused, jbyteArray out, jint pt)
{
	unsigned char pcm[320], pkt[32], len;
	short s[160];
	int i;
	(*env)->GetByteArrayRegion(env, in, 0, 320, (jbyte *)pcm);
	for (i = 0; i < 160; i++) s[i] = pcm[2 * i] | pcm[2 * i + 1] << 8;
	rtpHeader(pkt, 0, pt);
	ts += 160;
	bcg729Encoder(enc, s, pkt + 12, &len);
	bcg729Encoder(enc, s + 80, pkt + 22, &len);
	(*env)->SetByteArrayRegion(env, out, 0, 32, (jbyte *)pkt);
}

JNIEXPORT void JNICALL Java_com_dortevo_G729_vaG729aDecode(JNIEnv *env, jclass c, jbyteArray in, jint unused, jbyteArray out, jint bfi)
{
	unsigned char pay[20], pcm[320];
	short s[160];
	int i;
	(*env)->GetByteArrayRegion(env, in, 12, 20, (jbyte *)pay);
	bcg729Decoder(dec, pay, 10, bfi, 0, 0, s);
	bcg729Decoder(dec, pay + 10, 10, bfi, 0, 0, s + 80);
	for (i = 0; i < 160; i++) {
		pcm[2 * i] = s[i];
		pcm[2 * i + 1] = s[i] >> 8;
	}
	(*env)->SetByteArrayRegion(env, out, 0, 320, (jbyte *)pcm);
}
