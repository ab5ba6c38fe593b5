/* Stand-in helper: the Java-string-to-C-string copy that the native stand-ins (sip.c, lookup.c) share. */
#ifndef STANDIN_JNI_STRINGS_H
#define STANDIN_JNI_STRINGS_H

#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* A Java string as a new C string, "" for null; the caller frees it. */
static inline char *dup_j(JNIEnv *env, jstring s) {
	if (s == NULL)
		return strdup("");
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c ? c : "");
	if (c)
		(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

#endif
