/* The RTP state and 12-byte header (RFC 3550) that the stand-in codec libraries of stubs/native
 * write; each library includes it and so keeps its own sequence number, timestamp and SSRC. */
#include <stdlib.h>
#include <time.h>

static unsigned short seq;
static unsigned int ts, ssrc;

/* initVar: a random sequence number, timestamp and SSRC */
static void rtpInit(void)
{
	srand(time(NULL) ^ (long)&seq);
	seq = rand();
	ts = rand();
	ssrc = rand();
}

/* the header with the current sequence number and timestamp; the sequence number then steps */
static void rtpHeader(unsigned char *h, int marker, int pt)
{
	h[0] = 0x80; h[1] = (marker ? 0x80 : 0) | (pt & 0x7F);
	h[2] = seq >> 8; h[3] = seq;
	h[4] = ts >> 24; h[5] = ts >> 16; h[6] = ts >> 8; h[7] = ts;
	h[8] = ssrc >> 24; h[9] = ssrc >> 16; h[10] = ssrc >> 8; h[11] = ssrc;
	seq++;
}
