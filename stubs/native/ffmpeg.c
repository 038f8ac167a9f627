/* Stand-in for libffmpeg (com.dortevo.FFmpeg): H.263 (g = 1) and H.264 (g = 2) video through
 * Debian's libavcodec (H.264 encoding by its libx264) and libswscale. Called as:
 *   openFFmpeg(sizeCode, bitRate) / closeFFmpeg()  counted, so a late close of the last session
 *                                                  leaves the next one open; a stray close is ignored;
 *                                                  the size comes with each compressFrame
 *   resetBitrate(bitRate)                          encoders are made anew at the next frame
 *   compressFrame(g, nv21, camW, camH, out, sizeCode, frontCamera) -> bytes in out, 0 = none
 *   envelopeFrame(frame, offset, len, packetOut, moreFollows, isCIF, sizeCode, frontCamera,
 *                 portrait, pt)                    16-byte header, then len bytes from frame[offset];
 *                 marker = !moreFollows, byte 13: 0x60 if isCIF, 0x04 if portrait (callers pass true)
 *   decompressFrame(g, frame, len, argbOut, sizeCode) -> frames written to argbOut (0xAARRGGBB)
 * Size codes: 11 QCIF, 12 CIF, 13 4CIF, 14 16CIF, 21 QQVGA, 22 QVGA, 23 VGA, 24 HD720.
 * A front-camera frame is turned by 180 degrees, so the receiver's 90-degree turn for portrait
 * shows it upright. Frames are padded with zeros to at least 64 bytes (the receiver drops
 * packets of 50 bytes or less) and zeros follow them up to the next 16 bytes (ARIA padding). */
// gcc-flags: -lavcodec -lavutil -lswscale
#include <jni.h>
#include <pthread.h>
#include "rtp.h"
#include <libavcodec/avcodec.h>
#include <libavutil/opt.h>
#include <libswscale/swscale.h>

static const int sizes[][3] = { {11, 176, 144}, {12, 352, 288}, {13, 704, 576}, {14, 1408, 1152},
	{21, 160, 120}, {22, 320, 240}, {23, 640, 480}, {24, 1280, 720} };
static const jbyte zeros[80];

static pthread_mutex_t elock = PTHREAD_MUTEX_INITIALIZER, dlock = PTHREAD_MUTEX_INITIALIZER;
static int opens, bitrate = 512000, encSize[3];
static AVCodecContext *enc[3], *dec[3];
static AVFrame *eframe, *dframe;
static AVPacket *epkt, *dpkt;
static struct SwsContext *esws, *dsws;
static long pts;

static void size(int code, int *w, int *h)
{
	int i;
	*w = 352;
	*h = 288;
	for (i = 0; i < 8; i++)
		if (sizes[i][0] == code) {
			*w = sizes[i][1];
			*h = sizes[i][2];
		}
}

static void dropEncoders(void)
{
	avcodec_free_context(&enc[1]);
	avcodec_free_context(&enc[2]);
}

JNIEXPORT jint JNICALL Java_com_dortevo_FFmpeg_openFFmpeg(JNIEnv *env, jclass c, jint sizeCode, jint rate)
{
	pthread_mutex_lock(&elock);
	av_log_set_level(AV_LOG_ERROR);
	opens++;
	bitrate = rate;
	dropEncoders();
	rtpInit();
	pthread_mutex_unlock(&elock);
	return 0;
}

JNIEXPORT void JNICALL Java_com_dortevo_FFmpeg_closeFFmpeg(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&elock);
	pthread_mutex_lock(&dlock);
	if (opens > 0 && --opens == 0) {
		dropEncoders();
		avcodec_free_context(&dec[1]);
		avcodec_free_context(&dec[2]);
		av_frame_free(&eframe);
		av_frame_free(&dframe);
		av_packet_free(&epkt);
		av_packet_free(&dpkt);
		sws_freeContext(esws);
		sws_freeContext(dsws);
		esws = dsws = NULL;
	}
	pthread_mutex_unlock(&dlock);
	pthread_mutex_unlock(&elock);
}

JNIEXPORT void JNICALL Java_com_dortevo_FFmpeg_resetBitrate(JNIEnv *env, jclass c, jint rate)
{
	pthread_mutex_lock(&elock);
	bitrate = rate;
	dropEncoders();
	pthread_mutex_unlock(&elock);
}

static AVCodecContext *openEncoder(int g, int w, int h)
{
	const AVCodec *codec = avcodec_find_encoder(g == 1 ? AV_CODEC_ID_H263 : AV_CODEC_ID_H264);
	AVCodecContext *ctx = avcodec_alloc_context3(codec);
	ctx->width = w;
	ctx->height = h;
	ctx->pix_fmt = AV_PIX_FMT_YUV420P;
	ctx->time_base = (AVRational){1, 15};
	ctx->framerate = (AVRational){15, 1};
	ctx->gop_size = 15;
	ctx->max_b_frames = 0;
	ctx->bit_rate = bitrate;
	if (g == 2) {
		av_opt_set(ctx->priv_data, "preset", "ultrafast", 0);
		av_opt_set(ctx->priv_data, "tune", "zerolatency", 0);
	}
	if (avcodec_open2(ctx, codec, NULL) < 0)
		avcodec_free_context(&ctx);
	return ctx;
}

static void turn(uint8_t *p, int stride, int w, int h)
{
	int x, y;
	for (y = 0; y < h / 2; y++) {
		uint8_t *a = p + y * stride, *b = p + (h - 1 - y) * stride, t;
		for (x = 0; x < w; x++) {
			t = a[x];
			a[x] = b[w - 1 - x];
			b[w - 1 - x] = t;
		}
	}
}

JNIEXPORT jint JNICALL Java_com_dortevo_FFmpeg_compressFrame(JNIEnv *env, jclass c, jint g, jbyteArray nv21, jint cw, jint ch, jbyteArray out, jint sizeCode, jboolean front)
{
	int w, h, n = 0, m, z;
	jbyte *pix;
	const uint8_t *src[2];
	int srcStride[2] = {cw, cw};
	if (g != 1 && g != 2) return 0;
	size(sizeCode, &w, &h);
	pthread_mutex_lock(&elock);
	if (enc[g] && encSize[g] != sizeCode) avcodec_free_context(&enc[g]);
	if (!enc[g]) {
		enc[g] = openEncoder(g, w, h);
		encSize[g] = sizeCode;
	}
	if (!enc[g]) goto done;
	if (!epkt) epkt = av_packet_alloc();
	if (eframe && (eframe->width != w || eframe->height != h)) av_frame_free(&eframe);
	if (!eframe) {
		eframe = av_frame_alloc();
		eframe->format = AV_PIX_FMT_YUV420P;
		eframe->width = w;
		eframe->height = h;
		av_frame_get_buffer(eframe, 0);
	}
	av_frame_make_writable(eframe);
	esws = sws_getCachedContext(esws, cw, ch, AV_PIX_FMT_NV21, w, h, AV_PIX_FMT_YUV420P, SWS_BILINEAR, NULL, NULL, NULL);
	pix = (*env)->GetByteArrayElements(env, nv21, NULL);
	src[0] = (uint8_t *)pix;
	src[1] = (uint8_t *)pix + cw * ch;
	sws_scale(esws, src, srcStride, 0, ch, eframe->data, eframe->linesize);
	(*env)->ReleaseByteArrayElements(env, nv21, pix, JNI_ABORT);
	if (front) {
		turn(eframe->data[0], eframe->linesize[0], w, h);
		turn(eframe->data[1], eframe->linesize[1], w / 2, h / 2);
		turn(eframe->data[2], eframe->linesize[2], w / 2, h / 2);
	}
	eframe->pts = pts++;
	if (avcodec_send_frame(enc[g], eframe) == 0 && avcodec_receive_packet(enc[g], epkt) == 0) {
		m = epkt->size < 64 ? 64 : epkt->size;
		z = (m + 15) / 16 * 16;
		if (z <= (*env)->GetArrayLength(env, out)) {
			(*env)->SetByteArrayRegion(env, out, 0, epkt->size, (jbyte *)epkt->data);
			(*env)->SetByteArrayRegion(env, out, epkt->size, z - epkt->size, zeros);
			n = m;
		}
		av_packet_unref(epkt);
	}
done:
	pthread_mutex_unlock(&elock);
	return n;
}

JNIEXPORT void JNICALL Java_com_dortevo_FFmpeg_envelopeFrame(JNIEnv *env, jclass c, jbyteArray frame, jint off, jint len, jbyteArray out, jboolean more, jboolean cif, jint sizeCode, jboolean front, jboolean portrait, jint pt)
{
	unsigned char h[16] = {0};
	jbyte *buf = malloc(len);
	if (off == 0) {
		/* first fragment of a frame: timestamp from the clock in 90 kHz units, kept for the frame */
		struct timespec t;
		clock_gettime(CLOCK_MONOTONIC, &t);
		ts = t.tv_sec * 90000 + t.tv_nsec / 11111;
	}
	rtpHeader(h, !more, pt);
	h[13] = (cif ? 0x60 : 0) | (portrait ? 0x04 : 0);
	(*env)->GetByteArrayRegion(env, frame, off, len, buf);
	(*env)->SetByteArrayRegion(env, out, 0, 16, (jbyte *)h);
	(*env)->SetByteArrayRegion(env, out, 16, len, buf);
	free(buf);
}

JNIEXPORT jint JNICALL Java_com_dortevo_FFmpeg_decompressFrame(JNIEnv *env, jclass c, jint g, jbyteArray in, jint len, jintArray out, jint sizeCode)
{
	int w, h, got = 0;
	if (g != 1 && g != 2) return 0;
	size(sizeCode, &w, &h);
	pthread_mutex_lock(&dlock);
	if (!dec[g]) {
		const AVCodec *codec = avcodec_find_decoder(g == 1 ? AV_CODEC_ID_H263 : AV_CODEC_ID_H264);
		dec[g] = avcodec_alloc_context3(codec);
		dec[g]->flags |= AV_CODEC_FLAG_LOW_DELAY;
		dec[g]->thread_count = 1;
		if (avcodec_open2(dec[g], codec, NULL) < 0) avcodec_free_context(&dec[g]);
	}
	if (!dec[g]) goto done;
	if (!dpkt) dpkt = av_packet_alloc();
	if (!dframe) dframe = av_frame_alloc();
	if (av_new_packet(dpkt, len) < 0) goto done;
	(*env)->GetByteArrayRegion(env, in, 0, len, (jbyte *)dpkt->data);
	avcodec_send_packet(dec[g], dpkt);
	av_packet_unref(dpkt);
	while (avcodec_receive_frame(dec[g], dframe) == 0) {
		uint8_t *rgb = malloc(w * h * 4);
		int stride = w * 4;
		dsws = sws_getCachedContext(dsws, dframe->width, dframe->height, dframe->format, w, h, AV_PIX_FMT_RGB32, SWS_BILINEAR, NULL, NULL, NULL);
		sws_scale(dsws, (const uint8_t *const *)dframe->data, dframe->linesize, 0, dframe->height, &rgb, &stride);
		(*env)->SetIntArrayRegion(env, out, 0, w * h, (jint *)rgb);
		free(rgb);
		av_frame_unref(dframe);
		got++;
	}
done:
	pthread_mutex_unlock(&dlock);
	return got;
}
