/* Stand-in: the directory search behind LdapJni_swigJNI, on the OpenLDAP client library (one connection, one result, one cursor). */
#include <jni.h>
#include <lber.h>
#include <ldap.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "jni_strings.h"

#define LD(ret, name) JNIEXPORT ret JNICALL Java_com_lanvino_common_suainterface_jni_LdapJni_1swigJNI_##name

static LDAP *ld;
static LDAPMessage *result;
static LDAPMessage *entry;
static BerElement *ber;
static char *attr;

/* Bytes (UTF-8 on the wire) as a Java string. */
static jstring string(JNIEnv *env, const char *bytes, size_t len)
{
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
	jbyteArray array = (*env)->NewByteArray(env, (jsize) len);
	(*env)->SetByteArrayRegion(env, array, 0, (jsize) len, (const jbyte *) bytes);
	return (jstring) (*env)->NewObject(env, cls, init, array, (*env)->NewStringUTF(env, "UTF-8"));
}

static void end_attributes(void)
{
	if (attr)
		ldap_memfree(attr);
	attr = NULL;
	if (ber)
		ber_free(ber, 0);
	ber = NULL;
}

static void end_result(void)
{
	end_attributes();
	entry = NULL;
	if (result)
		ldap_msgfree(result);
	result = NULL;
}

static void end_connection(void)
{
	end_result();
	if (ld)
		ldap_unbind_ext_s(ld, NULL, NULL);
	ld = NULL;
}

LD(jint, LdapInit)(JNIEnv *env, jclass cls)
{
	end_connection();
	return 0;
}

/* uri is ldap://host[:port] or ldaps://...; an empty user binds anonymously. */
LD(jint, LdapConnect)(JNIEnv *env, jclass cls, jstring server, jstring user, jstring pw)
{
	char *uri = dup_j(env, server), *dn = dup_j(env, user), *password = dup_j(env, pw);
	int version = LDAP_VERSION3, rc;
	struct berval cred;

	end_connection();
	rc = ldap_initialize(&ld, uri);
	if (rc == LDAP_SUCCESS)
		rc = ldap_set_option(ld, LDAP_OPT_PROTOCOL_VERSION, &version);
	if (rc == LDAP_SUCCESS) {
		cred.bv_val = *dn ? password : "";
		cred.bv_len = strlen(cred.bv_val);
		rc = ldap_sasl_bind_s(ld, *dn ? dn : NULL, LDAP_SASL_SIMPLE, &cred, NULL, NULL, NULL);
	}
	if (rc != LDAP_SUCCESS)
		end_connection();
	free(uri);
	free(dn);
	free(password);
	return rc == LDAP_SUCCESS ? 0 : (rc < 0 ? rc : -rc);
}

LD(jint, LdapDisconnect)(JNIEnv *env, jclass cls)
{
	end_connection();
	return 0;
}

/*
 * pattern: the "(attr=value*)" terms, any of which may match; rootDN: the directory's root;
 * searchBaseDN: where to search under it (the root itself when empty); scope: 0 base, 1 one level,
 * 2 subtree.
 */
LD(jint, LdapSearch)(JNIEnv *env, jclass cls, jstring pattern, jstring rootDN, jstring searchBaseDN, jint scope)
{
	char *terms = dup_j(env, pattern), *root = dup_j(env, rootDN), *path = dup_j(env, searchBaseDN);
	char *filter = malloc(strlen(terms) + 4), *base = malloc(strlen(root) + strlen(path) + 2);
	int rc;

	end_result();
	sprintf(filter, "(|%s)", terms);
	if (*path && *root)
		sprintf(base, "%s,%s", path, root);
	else
		strcpy(base, *path ? path : root);
	if (!ld)
		rc = LDAP_SERVER_DOWN;
	else
		rc = ldap_search_ext_s(ld, base, scope, filter, NULL, 0, NULL, NULL, NULL, LDAP_NO_LIMIT, &result);
	/* A server's size limit still hands back the entries it found. */
	if (rc == LDAP_SIZELIMIT_EXCEEDED && result)
		rc = LDAP_SUCCESS;
	if (rc != LDAP_SUCCESS)
		end_result();
	free(terms);
	free(root);
	free(path);
	free(filter);
	free(base);
	return rc == LDAP_SUCCESS ? 0 : (rc < 0 ? rc : -rc);
}

LD(jint, LdapSearchCount)(JNIEnv *env, jclass cls)
{
	int n = ld && result ? ldap_count_entries(ld, result) : 0;
	return n < 0 ? 0 : n;
}

LD(jint, LdapSearchFirstEntry)(JNIEnv *env, jclass cls)
{
	end_attributes();
	entry = ld && result ? ldap_first_entry(ld, result) : NULL;
	return entry ? 0 : -1;
}

LD(jint, LdapSearchNextEntry)(JNIEnv *env, jclass cls)
{
	end_attributes();
	entry = entry ? ldap_next_entry(ld, entry) : NULL;
	return entry ? 0 : -1;
}

/* The entry's first attribute name, "" when it has none. */
LD(jstring, LdapSearchFirstAttribute)(JNIEnv *env, jclass cls)
{
	end_attributes();
	if (entry)
		attr = ldap_first_attribute(ld, entry, &ber);
	return (*env)->NewStringUTF(env, attr ? attr : "");
}

/* The entry's next attribute name, "" after the last. */
LD(jstring, LdapSearchNextAttribute)(JNIEnv *env, jclass cls)
{
	if (attr)
		ldap_memfree(attr);
	attr = entry && ber ? ldap_next_attribute(ld, entry, ber) : NULL;
	return (*env)->NewStringUTF(env, attr ? attr : "");
}

/* The current attribute's value (its first, when it holds several), "" when none. */
LD(jstring, LdapSearchAttributeValues)(JNIEnv *env, jclass cls)
{
	struct berval **values = entry && attr ? ldap_get_values_len(ld, entry, attr) : NULL;
	jstring value;

	if (!values || !values[0])
		value = string(env, "", 0);
	else
		value = string(env, values[0]->bv_val, values[0]->bv_len);
	if (values)
		ldap_value_free_len(values);
	return value;
}
