/*
 * Stand-in for the vendor's libSipStack: every native method of com.dortevo.SipStackService is handed to the static
 * method of the same name of the Java class stub.sip.SipStackBridge (stubs/java/stub/sip), with the service object
 * in front of the arguments. The class is looked up at each call from the native method's own thread, so it comes
 * from the class loader of SipStackService (also under Robolectric's sandbox loader).
 */
#include <jni.h>

#define O "Ljava/lang/Object;"
#define S "Ljava/lang/String;"

static jmethodID bridge(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
	*cls = (*env)->FindClass(env, "stub/sip/SipStackBridge");
	return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_dortevo_SipStackService_##name
#define CALL_VOID(name, sig, ...) \
	jclass c; jmethodID m = bridge(env, &c, #name, "(" O sig ")V"); \
	if (m) (*env)->CallStaticVoidMethod(env, c, m, thiz, ##__VA_ARGS__)
#define CALL_BOOL(name, sig, ...) \
	jclass c; jmethodID m = bridge(env, &c, #name, "(" O sig ")Z"); \
	return m ? (*env)->CallStaticBooleanMethod(env, c, m, thiz, ##__VA_ARGS__) : JNI_FALSE

NATIVE(void, InitSipStack)(JNIEnv *env, jobject thiz, jboolean isPtt, jstring myIp, jint myPort, jstring serverIp,
		jint serverPort, jstring myTelNo, jstring myPassword, jint expire, jint audioCodec, jint videoCodec, jstring videoBitrate)
{
	CALL_VOID(InitSipStack, "Z" S "I" S "I" S S "III" S, isPtt, myIp, myPort, serverIp, serverPort, myTelNo, myPassword,
			expire, audioCodec, videoCodec, videoBitrate);
}

NATIVE(void, CloseSipStack)(JNIEnv *env, jobject thiz)
{
	CALL_VOID(CloseSipStack, "");
}

NATIVE(void, SetBitrate)(JNIEnv *env, jobject thiz, jstring videoBitrate)
{
	CALL_VOID(SetBitrate, S, videoBitrate);
}

NATIVE(void, SendSms)(JNIEnv *env, jobject thiz, jstring toTelNo, jstring fromTelNo, jstring content, jstring smsCallId,
		jint isPttServer)
{
	CALL_VOID(SendSms, S S S S "I", toTelNo, fromTelNo, content, smsCallId, isPttServer);
}

NATIVE(void, SendGroupRequest)(JNIEnv *env, jobject thiz, jstring method, jstring groupId, jstring telNo,
		jstring addingMemberInfo)
{
	CALL_VOID(SendGroupRequest, S S S S, method, groupId, telNo, addingMemberInfo);
}

NATIVE(void, SendKeepAlive)(JNIEnv *env, jobject thiz, jboolean isPttServer)
{
	CALL_VOID(SendKeepAlive, "Z", isPttServer);
}

NATIVE(void, SendBye)(JNIEnv *env, jobject thiz, jboolean isPttServer, jstring callId)
{
	CALL_VOID(SendBye, "Z" S, isPttServer, callId);
}

NATIVE(void, SendCancel)(JNIEnv *env, jobject thiz, jboolean isPttServer, jstring callId)
{
	CALL_VOID(SendCancel, "Z" S, isPttServer, callId);
}

NATIVE(void, SendInfo)(JNIEnv *env, jobject thiz, jboolean isPttServer, jstring callId, jstring infoType)
{
	CALL_VOID(SendInfo, "Z" S S, isPttServer, callId, infoType);
}

NATIVE(jstring, SendInvite)(JNIEnv *env, jobject thiz, jboolean isPttServer, jstring toTelNo, jstring displayName,
		jstring addingMemberInfo, jint audioPort, jint videoPort, jstring videoBitrate, jstring callType, jint isHoldCall,
		jstring sdp, jstring calleeTelNo)
{
	jclass c;
	jmethodID m = bridge(env, &c, "SendInvite", "(" O "Z" S S S "II" S S "I" S S ")" S);
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, c, m, thiz, isPttServer, toTelNo, displayName,
			addingMemberInfo, audioPort, videoPort, videoBitrate, callType, isHoldCall, sdp, calleeTelNo) : NULL;
}

NATIVE(void, SendGroupMemberRequest)(JNIEnv *env, jobject thiz, jstring requestType, jstring channelNo)
{
	CALL_VOID(SendGroupMemberRequest, S S, requestType, channelNo);
}

NATIVE(void, SmsDel)(JNIEnv *env, jobject thiz, jstring smsId)
{
	CALL_VOID(SmsDel, S, smsId);
}

NATIVE(void, Send18x)(JNIEnv *env, jobject thiz, jboolean isPttServer, jstring callId)
{
	CALL_VOID(Send18x, "Z" S, isPttServer, callId);
}

NATIVE(void, Send200Sdp)(JNIEnv *env, jobject thiz, jboolean isPttServer, jstring callId, jint audioPort, jint videoPort,
		jboolean isPtt)
{
	CALL_VOID(Send200Sdp, "Z" S "IIZ", isPttServer, callId, audioPort, videoPort, isPtt);
}

NATIVE(void, Send486)(JNIEnv *env, jobject thiz, jboolean isPttServer, jstring callId)
{
	CALL_VOID(Send486, "Z" S, isPttServer, callId);
}

NATIVE(void, Send480)(JNIEnv *env, jobject thiz, jboolean isPttServer, jstring callId)
{
	CALL_VOID(Send480, "Z" S, isPttServer, callId);
}

NATIVE(jboolean, GetSmsInfo)(JNIEnv *env, jobject thiz, jobject smsStruct, jstring callId)
{
	CALL_BOOL(GetSmsInfo, O S, smsStruct, callId);
}

NATIVE(jboolean, GetSessionInfo)(JNIEnv *env, jobject thiz, jboolean isPttServer, jobject callStruct, jstring callId)
{
	CALL_BOOL(GetSessionInfo, "Z" O S, isPttServer, callStruct, callId);
}

NATIVE(jboolean, GetCallInfo)(JNIEnv *env, jobject thiz, jboolean isPttServer, jobject callStruct, jstring callId)
{
	CALL_BOOL(GetCallInfo, "Z" O S, isPttServer, callStruct, callId);
}
