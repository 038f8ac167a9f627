/* Stand-in for libspeex (com.dortevo.Speex and com.dortevo.EchoCanceller in one library):
 * Speex narrowband at 8 kbit/s (20 bytes per 20 ms frame) after the 12-byte RTP header, through
 * Debian's libspeex, and the echo canceller through libspeexdsp. Called as:
 *   Speex.encode(pcm320, packetOut, pt)   Speex.decode(packetIn, pcmOut320)
 *   EchoCanceller.open(8000 rate, 160 frame, 800 filter length)   process(mic, far) -> new short[] */
// gcc-flags: -lspeex -lspeexdsp
#include <jni.h>
#include "rtp.h"
#include <speex/speex.h>
#include <speex/speex_echo.h>

static void *enc, *dec;
static SpeexBits ebits, dbits;
static SpeexEchoState *echo;
static int echoFrame;

JNIEXPORT void JNICALL Java_com_dortevo_Speex_initVar(JNIEnv *env, jclass c)
{
	rtpInit();
}

JNIEXPORT void JNICALL Java_com_dortevo_Speex_open(JNIEnv *env, jclass c)
{
	int q = 4;
	if (enc) return;
	enc = speex_encoder_init(speex_lib_get_mode(SPEEX_MODEID_NB));
	speex_encoder_ctl(enc, SPEEX_SET_QUALITY, &q);
	dec = speex_decoder_init(speex_lib_get_mode(SPEEX_MODEID_NB));
	speex_bits_init(&ebits);
	speex_bits_init(&dbits);
}

JNIEXPORT void JNICALL Java_com_dortevo_Speex_close(JNIEnv *env, jclass c)
{
	if (!enc) return;
	speex_encoder_destroy(enc);
	speex_decoder_destroy(dec);
	speex_bits_destroy(&ebits);
	speex_bits_destroy(&dbits);
	enc = dec = NULL;
}

JNIEXPORT void JNICALL Java_com_dortevo_Speex_encode(JNIEnv *env, jclass c, jbyteArray in, jbyteArray out, jint pt)
{
	unsigned char pcm[320], pkt[32] = {0};
	short s[160];
	int i;
	if (!enc) return;
	(*env)->GetByteArrayRegion(env, in, 0, 320, (jbyte *)pcm);
	for (i = 0; i < 160; i++) s[i] = pcm[2 * i] | pcm[2 * i + 1] << 8;
	rtpHeader(pkt, 0, pt);
	ts += 160;
	speex_bits_reset(&ebits);
	speex_encode_int(enc, s, &ebits);
	speex_bits_write(&ebits, (char *)pkt + 12, 20);
	(*env)->SetByteArrayRegion(env, out, 0, 32, (jbyte *)pkt);
}

JNIEXPORT void JNICALL Java_com_dortevo_Speex_decode(JNIEnv *env, jclass c, jbyteArray in, jbyteArray out)
{
	unsigned char pay[20], pcm[320];
	short s[160];
	int i;
	if (!dec) return;
	(*env)->GetByteArrayRegion(env, in, 12, 20, (jbyte *)pay);
	speex_bits_read_from(&dbits, (char *)pay, 20);
	speex_decode_int(dec, &dbits, s);
	for (i = 0; i < 160; i++) {
		pcm[2 * i] = s[i];
		pcm[2 * i + 1] = s[i] >> 8;
	}
	(*env)->SetByteArrayRegion(env, out, 0, 320, (jbyte *)pcm);
}

JNIEXPORT void JNICALL Java_com_dortevo_EchoCanceller_open(JNIEnv *env, jclass c, jint rate, jint frame, jint filter)
{
	if (echo) speex_echo_state_destroy(echo);
	echo = speex_echo_state_init(frame, filter);
	echoFrame = frame;
	speex_echo_ctl(echo, SPEEX_ECHO_SET_SAMPLING_RATE, &rate);
}

JNIEXPORT jshortArray JNICALL Java_com_dortevo_EchoCanceller_process(JNIEnv *env, jclass c, jshortArray mic, jshortArray far)
{
	int n = (*env)->GetArrayLength(env, mic), i;
	jshortArray res = (*env)->NewShortArray(env, n);
	short *in = malloc(n * 3 * sizeof(short)), *ref = in + n, *o = ref + n;
	(*env)->GetShortArrayRegion(env, mic, 0, n, in);
	(*env)->GetShortArrayRegion(env, far, 0, n, ref);
	for (i = 0; i < n; i++) o[i] = in[i];
	for (i = 0; echo && i + echoFrame <= n; i += echoFrame)
		speex_echo_cancellation(echo, in + i, ref + i, o + i);
	(*env)->SetShortArrayRegion(env, res, 0, n, o);
	free(in);
	return res;
}

JNIEXPORT void JNICALL Java_com_dortevo_EchoCanceller_close(JNIEnv *env, jclass c)
{
	if (echo) speex_echo_state_destroy(echo);
	echo = NULL;
}
