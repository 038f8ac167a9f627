/* Stand-in for libaria (com.dortevo.Aria): ARIA-128 in ECB mode through OpenSSL's libcrypto, with a
 * key fixed in this library, so two ends running this app understand each other. Every call is
 * independent: encrypt(in, out, size) / decrypt(in, out, size); a tail short of 16 bytes is copied. */
// gcc-flags: -lcrypto
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>

static const unsigned char key[16] = "dortevo-aria-key";

static void run(JNIEnv *env, jbyteArray in, jbyteArray out, int size, int enc)
{
	unsigned char *buf = malloc(size * 2 + 16);
	int whole = size / 16 * 16, len = 0;
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	(*env)->GetByteArrayRegion(env, in, 0, size, (jbyte *)buf);
	EVP_CipherInit_ex(ctx, EVP_aria_128_ecb(), NULL, key, NULL, enc);
	EVP_CIPHER_CTX_set_padding(ctx, 0);
	EVP_CipherUpdate(ctx, buf + size, &len, buf, whole);
	memcpy(buf + size + whole, buf + whole, size - whole);
	EVP_CIPHER_CTX_free(ctx);
	(*env)->SetByteArrayRegion(env, out, 0, size, (jbyte *)buf + size);
	free(buf);
}

JNIEXPORT void JNICALL Java_com_dortevo_Aria_encrypt(JNIEnv *env, jclass c, jbyteArray in, jbyteArray out, jint size)
{
	run(env, in, out, size, 1);
}

JNIEXPORT void JNICALL Java_com_dortevo_Aria_decrypt(JNIEnv *env, jclass c, jbyteArray in, jbyteArray out, jint size)
{
	run(env, in, out, size, 0);
}
