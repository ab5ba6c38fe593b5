/* Stand-in: the contact lookup trie (TrieWrapper_swigJNI) and the phone number parser (PhoneNumberParser_swigJNI) of the native library. */
#include <jni.h>
#include <ctype.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "jni_strings.h"

/*
 * The trie keeps entries of (key, text, value name, field flags). A lookup finds the keys whose
 * text equals the query, a prefix search the keys whose text, or a word in it, starts with the
 * query, both without regard to case and only for entries whose flags share a bit with the
 * query's flags. Keys are reported once, in the order the entries were set.
 */

typedef struct { long long *v; int n, cap; } vlong;
typedef struct { char **v; int n, cap; } vchar;
typedef struct { int *v; int n, cap; } vint;
typedef struct { long long first; char *second; } pair;
typedef struct { pair *v; int n, cap; } vpair;
typedef struct { long long *keys; char **text; char **names; int *flags; int n; vchar view; } trie;

#define GROW(vec, T) do { if ((vec)->n == (vec)->cap) { (vec)->cap = (vec)->cap ? 2 * (vec)->cap : 8; \
	(vec)->v = realloc((vec)->v, (vec)->cap * sizeof(T)); } } while (0)

static void vchar_clear(vchar *v) {
	for (int i = 0; i < v->n; i++)
		free(v->v[i]);
	v->n = 0;
}

static int starts_with(const char *s, const char *p) {
	while (*p && tolower((unsigned char)*s) == tolower((unsigned char)*p))
		s++, p++;
	return *p == 0;
}

static int prefix_match(const char *text, const char *q) {
	for (const char *w = text; *w; w++)
		if ((w == text || w[-1] == ' ') && starts_with(w, q))
			return 1;
	return *q == 0;
}

static int seen(long long *keys, int n, long long k) {
	for (int i = 0; i < n; i++)
		if (keys[i] == k)
			return 1;
	return 0;
}

#define TW(ret, name) JNIEXPORT ret JNICALL Java_com_lanvino_common_suainterface_jni_TrieWrapper_1swigJNI_##name
#define P(x) ((void *)(intptr_t)(x))

TW(jlong, new_1TrieWrapper)(JNIEnv *env, jclass cls) { return (jlong)(intptr_t)calloc(1, sizeof(trie)); }

static void trie_clear(trie *t) {
	for (int i = 0; i < t->n; i++) {
		free(t->text[i]);
		free(t->names[i]);
	}
	free(t->keys); free(t->text); free(t->names); free(t->flags);
	t->keys = NULL; t->text = NULL; t->names = NULL; t->flags = NULL;
	t->n = 0;
}

TW(void, delete_1TrieWrapper)(JNIEnv *env, jclass cls, jlong p) {
	trie *t = P(p);
	trie_clear(t);
	vchar_clear(&t->view);
	free(t->view.v);
	free(t);
}

TW(void, TrieWrapper_1set)(JNIEnv *env, jclass cls, jlong p, jobject self, jlong k, jobject ko, jlong d, jobject dobj,
		jlong nm, jobject no, jlong f, jobject fo) {
	trie *t = P(p);
	vlong *keys = P(k);
	vchar *data = P(d), *names = P(nm);
	vint *flags = P(f);
	trie_clear(t);
	int n = keys ? keys->n : 0;
	if (data && data->n < n)
		n = data->n;
	t->keys = malloc((n + 1) * sizeof *t->keys);
	t->text = malloc((n + 1) * sizeof *t->text);
	t->names = malloc((n + 1) * sizeof *t->names);
	t->flags = malloc((n + 1) * sizeof *t->flags);
	for (int i = 0; i < n; i++) {
		t->keys[i] = keys->v[i];
		t->text[i] = strdup(data->v[i]);
		t->names[i] = strdup(names && i < names->n ? names->v[i] : "");
		t->flags[i] = flags && i < flags->n ? flags->v[i] : -1;
	}
	t->n = n;
}

/* the texts set for the key; the vector belongs to the trie */
TW(jlong, TrieWrapper_1get)(JNIEnv *env, jclass cls, jlong p, jobject self, jlong key, jint flags) {
	trie *t = P(p);
	vchar_clear(&t->view);
	for (int i = 0; i < t->n; i++) {
		if (t->keys[i] == key && (t->flags[i] & flags)) {
			GROW(&t->view, char *);
			t->view.v[t->view.n++] = strdup(t->text[i]);
		}
	}
	return t->view.n ? (jlong)(intptr_t)&t->view : 0;
}

static vlong *find(trie *t, const char *q, int flags, int max, int prefix) {
	vlong *r = calloc(1, sizeof *r);
	for (int i = 0; i < t->n && (max < 0 || r->n < max); i++) {
		if (!(t->flags[i] & flags) || seen(r->v, r->n, t->keys[i]))
			continue;
		if (prefix ? prefix_match(t->text[i], q) : strcasecmp(t->text[i], q) == 0) {
			GROW(r, long long);
			r->v[r->n++] = t->keys[i];
		}
	}
	return r;
}

TW(jlong, TrieWrapper_1lookup)(JNIEnv *env, jclass cls, jlong p, jobject self, jstring q, jint flags) {
	char *s = dup_j(env, q);
	vlong *r = find(P(p), s, flags, -1, 0);
	free(s);
	return (jlong)(intptr_t)r;
}

TW(jlong, TrieWrapper_1prefix_1_1SWIG_10)(JNIEnv *env, jclass cls, jlong p, jobject self, jstring q, jint flags, jint max) {
	char *s = dup_j(env, q);
	vlong *r = find(P(p), s, flags, max, 1);
	free(s);
	return (jlong)(intptr_t)r;
}

TW(jlong, TrieWrapper_1prefixWithValue_1_1SWIG_10)(JNIEnv *env, jclass cls, jlong p, jobject self, jstring q, jint flags, jint max) {
	trie *t = P(p);
	char *s = dup_j(env, q);
	vpair *r = calloc(1, sizeof *r);
	for (int i = 0; i < t->n && (max < 0 || r->n < max); i++) {
		if ((t->flags[i] & flags) && prefix_match(t->text[i], s)) {
			GROW(r, pair);
			r->v[r->n].first = t->keys[i];
			r->v[r->n].second = strdup(t->names[i]);
			r->n++;
		}
	}
	free(s);
	return (jlong)(intptr_t)r;
}

TW(jlong, new_1c_1vector_1char_1_1SWIG_10)(JNIEnv *env, jclass cls) { return (jlong)(intptr_t)calloc(1, sizeof(vchar)); }
TW(void, delete_1c_1vector_1char)(JNIEnv *env, jclass cls, jlong p) { vchar *v = P(p); vchar_clear(v); free(v->v); free(v); }
TW(jstring, c_1vector_1char_1get)(JNIEnv *env, jclass cls, jlong p, jobject self, jint i) {
	vchar *v = P(p);
	return i >= 0 && i < v->n ? (*env)->NewStringUTF(env, v->v[i]) : NULL;
}
TW(jlong, c_1vector_1char_1size)(JNIEnv *env, jclass cls, jlong p, jobject self) { return ((vchar *)P(p))->n; }
TW(void, c_1vector_1char_1add)(JNIEnv *env, jclass cls, jlong p, jobject self, jstring s, jint len) {
	vchar *v = P(p);
	char *c = dup_j(env, s);
	if (len >= 0 && (size_t)len < strlen(c))
		c[len] = 0;
	GROW(v, char *);
	v->v[v->n++] = c;
}

TW(jlong, new_1c_1vector_1int_1_1SWIG_10)(JNIEnv *env, jclass cls) { return (jlong)(intptr_t)calloc(1, sizeof(vint)); }
TW(void, delete_1c_1vector_1int)(JNIEnv *env, jclass cls, jlong p) { vint *v = P(p); free(v->v); free(v); }
TW(void, c_1vector_1int_1add)(JNIEnv *env, jclass cls, jlong p, jobject self, jint x) { vint *v = P(p); GROW(v, int); v->v[v->n++] = x; }

TW(jlong, new_1c_1vector_1long_1_1SWIG_10)(JNIEnv *env, jclass cls) { return (jlong)(intptr_t)calloc(1, sizeof(vlong)); }
TW(void, delete_1c_1vector_1long)(JNIEnv *env, jclass cls, jlong p) { vlong *v = P(p); free(v->v); free(v); }
TW(jlong, c_1vector_1long_1get)(JNIEnv *env, jclass cls, jlong p, jobject self, jint i) {
	vlong *v = P(p);
	return i >= 0 && i < v->n ? v->v[i] : 0;
}
TW(jlong, c_1vector_1long_1size)(JNIEnv *env, jclass cls, jlong p, jobject self) { return ((vlong *)P(p))->n; }
TW(void, c_1vector_1long_1add)(JNIEnv *env, jclass cls, jlong p, jobject self, jlong x) { vlong *v = P(p); GROW(v, long long); v->v[v->n++] = x; }
TW(void, c_1vector_1long_1getArray)(JNIEnv *env, jclass cls, jlong p, jobject self, jlongArray out) {
	vlong *v = P(p);
	int n = (*env)->GetArrayLength(env, out);
	if (n > v->n)
		n = v->n;
	for (int i = 0; i < n; i++) {
		jlong x = v->v[i];
		(*env)->SetLongArrayRegion(env, out, i, 1, &x);
	}
}

TW(jlong, new_1c_1vector_1pair_1long_1char_1_1SWIG_10)(JNIEnv *env, jclass cls) { return (jlong)(intptr_t)calloc(1, sizeof(vpair)); }
TW(void, delete_1c_1vector_1pair_1long_1char)(JNIEnv *env, jclass cls, jlong p) {
	vpair *v = P(p);
	for (int i = 0; i < v->n; i++)
		free(v->v[i].second);
	free(v->v);
	free(v);
}
TW(jlong, c_1vector_1pair_1long_1char_1get)(JNIEnv *env, jclass cls, jlong p, jobject self, jint i) {
	vpair *v = P(p);
	return i >= 0 && i < v->n ? (jlong)(intptr_t)&v->v[i] : 0;
}
TW(jlong, c_1vector_1pair_1long_1char_1size)(JNIEnv *env, jclass cls, jlong p, jobject self) { return ((vpair *)P(p))->n; }
TW(jlong, new_1c_1pair_1long_1char_1_1SWIG_10)(JNIEnv *env, jclass cls) { return (jlong)(intptr_t)calloc(1, sizeof(pair)); }
TW(void, delete_1c_1pair_1long_1char)(JNIEnv *env, jclass cls, jlong p) { pair *x = P(p); free(x->second); free(x); }
TW(jlong, c_1pair_1long_1char_1first_1get)(JNIEnv *env, jclass cls, jlong p, jobject self) { return ((pair *)P(p))->first; }

/*
 * Phone numbers: a number with a leading + or 00 carries its country code, any other is taken
 * as a national number of the region; a trunk 0 (1 in the North American plan) in front of a
 * national number is dropped. "x", "ext" or ";ext=" start an extension.
 */

static const struct { const char *region; int code; } regions[] = {
	{ "US", 1 }, { "CA", 1 }, { "RU", 7 }, { "ZA", 27 }, { "NL", 31 }, { "BE", 32 }, { "FR", 33 },
	{ "ES", 34 }, { "IT", 39 }, { "CH", 41 }, { "AT", 43 }, { "GB", 44 }, { "DK", 45 }, { "SE", 46 },
	{ "NO", 47 }, { "PL", 48 }, { "DE", 49 }, { "MX", 52 }, { "BR", 55 }, { "AU", 61 }, { "NZ", 64 },
	{ "JP", 81 }, { "CN", 86 }, { "IN", 91 }, { "PT", 351 }, { "IE", 353 }, { "FI", 358 },
	{ "RS", 381 }, { "HR", 385 }
};
#define NREGIONS (int)(sizeof regions / sizeof regions[0])

typedef struct { int cc; char nsn[64]; char ext[32]; } number;

static int known_code(int code) {
	for (int i = 0; i < NREGIONS; i++)
		if (regions[i].code == code)
			return 1;
	return 0;
}

#define PN(ret, name) JNIEXPORT ret JNICALL Java_com_lanvino_common_suainterface_jni_PhoneNumberParser_1swigJNI_##name

PN(jint, getCountryCodeForRegion)(JNIEnv *env, jclass cls, jstring region) {
	char *r = dup_j(env, region);
	int code = 0;
	for (int i = 0; i < NREGIONS; i++)
		if (strcasecmp(regions[i].region, r) == 0)
			code = regions[i].code;
	free(r);
	return code;
}

PN(jlong, parsePhoneNumber)(JNIEnv *env, jclass cls, jstring jnum, jstring jregion) {
	char *s = dup_j(env, jnum), digits[64] = "";
	int nd = 0, intl = 0;
	number *n = calloc(1, sizeof *n);
	char *p = s;
	while (*p == ' ')
		p++;
	if (*p == '+')
		intl = 1;
	for (; *p; p++) {
		if (*p == 'x' || *p == 'X' || *p == ';' || strncasecmp(p, "ext", 3) == 0) {
			int ne = 0;
			for (; *p && ne < 31; p++)
				if (isdigit((unsigned char)*p))
					n->ext[ne++] = *p;
			break;
		}
		if (isdigit((unsigned char)*p) && nd < 63)
			digits[nd++] = *p;
		else if (isalpha((unsigned char)*p))
			nd = 63; /* not a phone number */
	}
	digits[nd < 63 ? nd : 0] = 0;
	free(s);
	if (nd == 0 || nd >= 63) {
		free(n);
		return 0;
	}
	char *d = digits;
	if (!intl && strncmp(d, "00", 2) == 0) {
		intl = 1;
		d += 2;
	}
	if (intl) {
		for (int len = 1; len <= 3 && !n->cc; len++) {
			char cc[4] = "";
			memcpy(cc, d, len);
			if (known_code(atoi(cc))) {
				n->cc = atoi(cc);
				d += len;
			}
		}
		if (!n->cc) {
			free(n);
			return 0;
		}
	} else {
		n->cc = Java_com_lanvino_common_suainterface_jni_PhoneNumberParser_1swigJNI_getCountryCodeForRegion(env, cls, jregion);
		if (n->cc == 1 && strlen(d) == 11 && d[0] == '1')
			d++;
		else if (n->cc != 1 && d[0] == '0')
			d++;
	}
	snprintf(n->nsn, sizeof n->nsn, "%s", d);
	return (jlong)(intptr_t)n;
}

PN(void, delete_1PhoneNumberData)(JNIEnv *env, jclass cls, jlong p) { free(P(p)); }

PN(jint, PhoneNumberData_1getCountryCode)(JNIEnv *env, jclass cls, jlong p, jobject self) { return ((number *)P(p))->cc; }
PN(jstring, PhoneNumberData_1getExtension)(JNIEnv *env, jclass cls, jlong p, jobject self) { return (*env)->NewStringUTF(env, ((number *)P(p))->ext); }
PN(jstring, PhoneNumberData_1getNationalSignificantNumber)(JNIEnv *env, jclass cls, jlong p, jobject self) { return (*env)->NewStringUTF(env, ((number *)P(p))->nsn); }
PN(jstring, PhoneNumberData_1getSubscriberNumber)(JNIEnv *env, jclass cls, jlong p, jobject self) { return (*env)->NewStringUTF(env, ((number *)P(p))->nsn); }

PN(jstring, PhoneNumberData_1getLookupNumber)(JNIEnv *env, jclass cls, jlong p, jobject self) {
	number *n = P(p);
	char buf[80];
	snprintf(buf, sizeof buf, "+%d%s", n->cc, n->nsn);
	return (*env)->NewStringUTF(env, buf);
}

static void national(number *n, char *buf, size_t size) {
	const char *d = n->nsn;
	if (n->cc == 1 && strlen(d) == 10)
		snprintf(buf, size, "(%.3s) %.3s-%s", d, d + 3, d + 6);
	else
		snprintf(buf, size, "%s%s", n->cc == 1 ? "" : "0", d);
}

PN(jstring, PhoneNumberData_1getNationalFormattedNumber)(JNIEnv *env, jclass cls, jlong p, jobject self) {
	char buf[96];
	national(P(p), buf, sizeof buf);
	return (*env)->NewStringUTF(env, buf);
}

PN(jstring, PhoneNumberData_1getInternationalFormattedNumber)(JNIEnv *env, jclass cls, jlong p, jobject self) {
	number *n = P(p);
	char buf[96];
	const char *d = n->nsn;
	if (n->cc == 1 && strlen(d) == 10)
		snprintf(buf, sizeof buf, "+1 %.3s-%.3s-%s", d, d + 3, d + 6);
	else
		snprintf(buf, sizeof buf, "+%d %s", n->cc, d);
	return (*env)->NewStringUTF(env, buf);
}
