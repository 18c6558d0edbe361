/* Stand-in for the soft-encryption client library libemclient.so that HiEMClientNative loads: its
 * EMSoftEnDecNative hands the call on to stubs.SoftHsm.enDec (the key is the zpkCod it is given) and
 * writes the text into the caller's space-filled result array. 0 on success, nonzero on failure. */
#include <jni.h>
#include <string.h>

JNIEXPORT jint JNICALL Java_com_brinofen_em_so_HiEMClientNative_EMSoftEnDecNative(JNIEnv *env,
        jobject self, jstring zpkCod, jstring enDecFlg, jstring typFlg, jstring pinBlock, jbyteArray result)
{
    jclass cls = (*env)->FindClass(env, "stubs/SoftHsm");
    jmethodID enDec;
    jstring out;
    const char *text;
    jsize len;
    jint ret = 0;

    if (cls == NULL)
        return -1;
    enDec = (*env)->GetStaticMethodID(env, cls, "enDec",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    if (enDec == NULL)
        return -1;
    out = (jstring) (*env)->CallStaticObjectMethod(env, cls, enDec, zpkCod, enDecFlg, typFlg, pinBlock);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    if (out == NULL)
        return 2;
    text = (*env)->GetStringUTFChars(env, out, NULL);
    len = (jsize) strlen(text);
    if (len > (*env)->GetArrayLength(env, result))
        ret = 3;
    else
        (*env)->SetByteArrayRegion(env, result, 0, len, (const jbyte *) text);
    (*env)->ReleaseStringUTFChars(env, out, text);
    return ret;
}
