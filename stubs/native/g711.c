/* Stand-in for libg711 (com.dortevo.G711): G.711 mu-law / A-law with the 12-byte RTP header.
 * Own code; the companding follows the G.711 segment tables. Called as:
 *   g711Encode(packetOut, pcm320, 320, law, pt)   law 3 = mu-law, 1 = A-law
 *   g711Decode(pcmOut320, packetIn, 160, law)     law 4 = mu-law, 2 = A-law   (payload at byte 12) */
#include <jni.h>
#include "rtp.h"
#include "ulaw.h"

static unsigned char alaw(int s)
{
	int mask = 0xD5, exp = 7, m;
	if (s < 0) { mask = 0x55; s = -s - 1; }
	for (m = 0x4000; (s & m) == 0 && exp > 0; m >>= 1) exp--;
	return ((exp << 4) | ((s >> (exp ? exp + 3 : 4)) & 0x0F)) ^ mask;
}

static int unalaw(unsigned char a)
{
	int t, seg;
	a ^= 0x55;
	t = (a & 0x0F) << 4;
	seg = (a & 0x70) >> 4;
	if (seg == 0) t += 8;
	else t = (t + 0x108) << (seg - 1);
	return (a & 0x80) ? t : -t;
}

JNIEXPORT void JNICALL Java_com_dortevo_G711_g711InitVar(JNIEnv *env, jclass c)
{
	rtpInit();
}

JNIEXPORT void JNICALL Java_com_dortevo_G711_g711Encode(JNIEnv *env, jclass c, jbyteArray out, jbyteArray in, jint len, jint law, jint pt)
{
	unsigned char pcm[640], pkt[12 + 320];
	int i, n = len / 2;
	if (n > 320) n = 320;
	(*env)->GetByteArrayRegion(env, in, 0, n * 2, (jbyte *)pcm);
	rtpHeader(pkt, 0, pt);
	ts += n;
	for (i = 0; i < n; i++) {
		int s = (short)(pcm[2 * i] | pcm[2 * i + 1] << 8);
		pkt[12 + i] = law >= 3 ? ulaw(s) : alaw(s);
	}
	(*env)->SetByteArrayRegion(env, out, 0, 12 + n, (jbyte *)pkt);
}

JNIEXPORT void JNICALL Java_com_dortevo_G711_g711Decode(JNIEnv *env, jclass c, jbyteArray out, jbyteArray in, jint n, jint law)
{
	unsigned char pay[320], pcm[640];
	int i;
	if (n > 320) n = 320;
	(*env)->GetByteArrayRegion(env, in, 12, n, (jbyte *)pay);
	for (i = 0; i < n; i++) {
		int s = law >= 3 ? unulaw(pay[i]) : unalaw(pay[i]);
		pcm[2 * i] = s;
		pcm[2 * i + 1] = s >> 8;
	}
	(*env)->SetByteArrayRegion(env, out, 0, n * 2, (jbyte *)pcm);
}
