/* Stand-in for libiLBC (com.dortevo.iLBC). This is NOT iLBC: no iLBC encoder is available here, so
 * each 20 ms frame (160 samples) is carried as 38 mu-law values, each the mean of about 4.2
 * samples, in the 38-byte payload after the 12-byte RTP header; the decoder interpolates them back
 * to 160 samples. Only this library understands it. Called as:
 *   encode(pcm320, packetOut, pt) -> 38     decode(packetIn, pcmOut320) -> 160 */
#include <jni.h>
#include "rtp.h"
#include "ulaw.h"

#define N 38

static int last;

JNIEXPORT void JNICALL Java_com_dortevo_iLBC_initCodec(JNIEnv *env, jclass c)
{
	last = 0;
}

JNIEXPORT void JNICALL Java_com_dortevo_iLBC_initVar(JNIEnv *env, jclass c)
{
	rtpInit();
}

JNIEXPORT jint JNICALL Java_com_dortevo_iLBC_encode(JNIEnv *env, jclass c, jbyteArray in, jbyteArray out, jint pt)
{
	unsigned char pcm[320], pkt[12 + N];
	int i, j;
	(*env)->GetByteArrayRegion(env, in, 0, 320, (jbyte *)pcm);
	rtpHeader(pkt, 0, pt);
	ts += 160;
	for (i = 0; i < N; i++) {
		int a = i * 160 / N, b = (i + 1) * 160 / N, sum = 0;
		for (j = a; j < b; j++) sum += (short)(pcm[2 * j] | pcm[2 * j + 1] << 8);
		pkt[12 + i] = ulaw(sum / (b - a));
	}
	(*env)->SetByteArrayRegion(env, out, 0, 12 + N, (jbyte *)pkt);
	return N;
}

JNIEXPORT jint JNICALL Java_com_dortevo_iLBC_decode(JNIEnv *env, jclass c, jbyteArray in, jbyteArray out)
{
	unsigned char pay[N], pcm[320];
	int v[N + 1], x[N + 1], i, j = 0;
	(*env)->GetByteArrayRegion(env, in, 12, N, (jbyte *)pay);
	/* point 0 is the last value of the previous frame, the others sit at their slice centres */
	for (i = 0; i < N; i++) {
		v[i + 1] = unulaw(pay[i]);
		x[i + 1] = (i * 160 / N + (i + 1) * 160 / N) / 2;
	}
	v[0] = last;
	x[0] = x[N] - 160;
	for (i = 0; i < 160; i++) {
		int s;
		while (j < N - 1 && x[j + 1] <= i) j++;
		if (i >= x[N]) s = v[N];
		else s = v[j] + (v[j + 1] - v[j]) * (i - x[j]) / (x[j + 1] - x[j]);
		pcm[2 * i] = s;
		pcm[2 * i + 1] = s >> 8;
	}
	last = v[N];
	(*env)->SetByteArrayRegion(env, out, 0, 320, (jbyte *)pcm);
	return 160;
}
