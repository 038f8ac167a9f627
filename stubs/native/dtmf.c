/* Stand-in for libdtmf (com.dortevo.Dtmf): builds the 16-byte RFC 4733 telephone-event packet
 * (12-byte RTP header, payload type 101, + event, E bit, volume 10, duration). Called as:
 *   getPacket(packet16, marker, event, duration in 8 kHz samples, end) */
#include <jni.h>
#include "rtp.h"


JNIEXPORT void JNICALL Java_com_dortevo_Dtmf_initVar(JNIEnv *env, jclass c)
{
	rtpInit();
}

JNIEXPORT void JNICALL Java_com_dortevo_Dtmf_getPacket(JNIEnv *env, jclass c, jbyteArray out, jboolean marker, jint event, jint duration, jboolean end)
{
	unsigned char pkt[16];
	if (marker) {
		/* a new event: its timestamp is the current time in 8 kHz units, kept for the whole event */
		struct timespec t;
		clock_gettime(CLOCK_MONOTONIC, &t);
		ts = t.tv_sec * 8000 + t.tv_nsec / 125000;
	}
	rtpHeader(pkt, marker, 101);
	pkt[12] = event;
	pkt[13] = (end ? 0x80 : 0) | 10;
	pkt[14] = duration >> 8;
	pkt[15] = duration;
	(*env)->SetByteArrayRegion(env, out, 0, 16, (jbyte *)pkt);
}
