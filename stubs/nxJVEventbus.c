/*
 * Stand-in for the native library nxJVEventbus, which cannot be had here: a small JNI
 * implementation of the native methods of NativeEventBusSubscriber and NativeEventBusSender.
 *
 * Buses are kept by busID. A subscription is a (tag, connection) pair. A post calls
 * handle(tag, payload) once on each connection other than the source that holds a tag which is
 * a prefix of the posted tag ("" matches all), on the posting thread. Link observers are told of
 * every subscription and unsubscription. Java objects are held as global references; no lock is
 * held while calling into Java.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

struct subscription {
	char *tag;
	jobject conn;
};

struct bus {
	char *id;
	struct subscription *subs;
	int nsubs;
	jobject *links;
	int nlinks;
	struct bus *next;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct bus *buses;

/* Finds or creates the bus with this ID; called under the lock. */
static struct bus *find_bus(JNIEnv *env, jstring busID)
{
	const char *id = (*env)->GetStringUTFChars(env, busID, NULL);
	struct bus *b;
	for (b = buses; b != NULL; b = b->next)
		if (strcmp(b->id, id) == 0)
			break;
	if (b == NULL) {
		b = calloc(1, sizeof *b);
		b->id = strdup(id);
		b->next = buses;
		buses = b;
	}
	(*env)->ReleaseStringUTFChars(env, busID, id);
	return b;
}

/* Gives the index of the pair (tag, conn) on the bus, or nsubs; called under the lock. */
static int find_subscription(JNIEnv *env, struct bus *b, const char *tag, jobject conn)
{
	int i;
	for (i = 0; i < b->nsubs; i++)
		if (strcmp(b->subs[i].tag, tag) == 0 && (*env)->IsSameObject(env, b->subs[i].conn, conn))
			break;
	return i;
}

/* Copies the links of a bus as local references; called under the lock. */
static jobject *copy_links(JNIEnv *env, struct bus *b, int *n)
{
	jobject *links = malloc((b->nlinks + 1) * sizeof *links);
	int i;
	(*env)->EnsureLocalCapacity(env, b->nlinks);
	for (i = 0; i < b->nlinks; i++)
		links[i] = (*env)->NewLocalRef(env, b->links[i]);
	*n = b->nlinks;
	return links;
}

/* Calls a void method of two arguments; an exception it throws is reported and cleared. */
static void call(JNIEnv *env, jobject obj, const char *method, const char *sig, jobject a, jobject b)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	(*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, cls, method, sig), a, b);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, cls);
}

/* Calls subscribed or unsubscribed(tag, conn) on each link. */
static void tell_links(JNIEnv *env, jobject *links, int n, const char *method, const char *tag, jobject conn)
{
	jstring jtag = (*env)->NewStringUTF(env, tag);
	int i;
	for (i = 0; i < n; i++)
		call(env, links[i], method, "(Ljava/lang/String;Leu/zenladex/eventbus/IBusInternalConnection;)V", jtag, conn);
	(*env)->DeleteLocalRef(env, jtag);
}

/* Releases local references copied under the lock. */
static void free_refs(JNIEnv *env, jobject *refs, int n)
{
	int i;
	for (i = 0; i < n; i++)
		(*env)->DeleteLocalRef(env, refs[i]);
	free(refs);
}

JNIEXPORT void JNICALL Java_eu_zenladex_eventbus_NativeEventBusSubscriber_nativeSubscribe(
		JNIEnv *env, jclass cls, jstring busID, jstring tag, jobject conn)
{
	const char *t = (*env)->GetStringUTFChars(env, tag, NULL);
	struct bus *b;
	jobject *links = NULL;
	int i, n = 0;
	pthread_mutex_lock(&lock);
	b = find_bus(env, busID);
	i = find_subscription(env, b, t, conn);
	if (i == b->nsubs) {
		b->subs = realloc(b->subs, (b->nsubs + 1) * sizeof *b->subs);
		b->subs[b->nsubs].tag = strdup(t);
		b->subs[b->nsubs].conn = (*env)->NewGlobalRef(env, conn);
		b->nsubs++;
		links = copy_links(env, b, &n);
	}
	pthread_mutex_unlock(&lock);
	if (links != NULL) {
		tell_links(env, links, n, "subscribed", t, conn);
		free_refs(env, links, n);
	}
	(*env)->ReleaseStringUTFChars(env, tag, t);
}

JNIEXPORT void JNICALL Java_eu_zenladex_eventbus_NativeEventBusSubscriber_nativeUnsubscribe(
		JNIEnv *env, jclass cls, jstring busID, jstring tag, jobject conn)
{
	const char *t = (*env)->GetStringUTFChars(env, tag, NULL);
	struct bus *b;
	struct subscription removed = { NULL, NULL };
	jobject *links = NULL;
	int i, n = 0;
	pthread_mutex_lock(&lock);
	b = find_bus(env, busID);
	i = find_subscription(env, b, t, conn);
	if (i < b->nsubs) {
		removed = b->subs[i];
		b->subs[i] = b->subs[--b->nsubs];
		links = copy_links(env, b, &n);
	}
	pthread_mutex_unlock(&lock);
	if (links != NULL) {
		tell_links(env, links, n, "unsubscribed", t, conn);
		free_refs(env, links, n);
		(*env)->DeleteGlobalRef(env, removed.conn);
		free(removed.tag);
	}
	(*env)->ReleaseStringUTFChars(env, tag, t);
}

JNIEXPORT void JNICALL Java_eu_zenladex_eventbus_NativeEventBusSubscriber_nativeUnsubscribeAll(
		JNIEnv *env, jclass cls, jstring busID, jobject conn)
{
	struct bus *b;
	struct subscription *removed;
	jobject *links;
	int i, n, k = 0;
	pthread_mutex_lock(&lock);
	b = find_bus(env, busID);
	removed = malloc((b->nsubs + 1) * sizeof *removed);
	for (i = 0; i < b->nsubs; ) {
		if ((*env)->IsSameObject(env, b->subs[i].conn, conn)) {
			removed[k++] = b->subs[i];
			b->subs[i] = b->subs[--b->nsubs];
		} else {
			i++;
		}
	}
	links = copy_links(env, b, &n);
	pthread_mutex_unlock(&lock);
	for (i = 0; i < k; i++) {
		tell_links(env, links, n, "unsubscribed", removed[i].tag, conn);
		(*env)->DeleteGlobalRef(env, removed[i].conn);
		free(removed[i].tag);
	}
	free_refs(env, links, n);
	free(removed);
}

JNIEXPORT void JNICALL Java_eu_zenladex_eventbus_NativeEventBusSender_nativeAddBusLink(
		JNIEnv *env, jclass cls, jstring busID, jobject link)
{
	struct bus *b;
	struct subscription *subs;
	int i, n;
	pthread_mutex_lock(&lock);
	b = find_bus(env, busID);
	b->links = realloc(b->links, (b->nlinks + 1) * sizeof *b->links);
	b->links[b->nlinks++] = (*env)->NewGlobalRef(env, link);
	n = b->nsubs;
	subs = malloc((n + 1) * sizeof *subs);
	(*env)->EnsureLocalCapacity(env, n);
	for (i = 0; i < n; i++) {
		subs[i].tag = strdup(b->subs[i].tag);
		subs[i].conn = (*env)->NewLocalRef(env, b->subs[i].conn);
	}
	pthread_mutex_unlock(&lock);
	for (i = 0; i < n; i++) {
		tell_links(env, &link, 1, "subscribed", subs[i].tag, subs[i].conn);
		(*env)->DeleteLocalRef(env, subs[i].conn);
		free(subs[i].tag);
	}
	free(subs);
}

JNIEXPORT void JNICALL Java_eu_zenladex_eventbus_NativeEventBusSender_nativeRemoveBusLink(
		JNIEnv *env, jclass cls, jstring busID, jobject link)
{
	struct bus *b;
	jobject removed = NULL;
	int i;
	pthread_mutex_lock(&lock);
	b = find_bus(env, busID);
	for (i = 0; i < b->nlinks; i++)
		if ((*env)->IsSameObject(env, b->links[i], link))
			break;
	if (i < b->nlinks) {
		removed = b->links[i];
		b->links[i] = b->links[--b->nlinks];
	}
	pthread_mutex_unlock(&lock);
	if (removed != NULL)
		(*env)->DeleteGlobalRef(env, removed);
}

JNIEXPORT void JNICALL Java_eu_zenladex_eventbus_NativeEventBusSender_nativePost(
		JNIEnv *env, jclass cls, jstring busID, jobject source, jstring tag, jobject payload)
{
	const char *t = (*env)->GetStringUTFChars(env, tag, NULL);
	struct bus *b;
	jobject *targets;
	int i, j, n = 0;
	pthread_mutex_lock(&lock);
	b = find_bus(env, busID);
	targets = malloc((b->nsubs + 1) * sizeof *targets);
	(*env)->EnsureLocalCapacity(env, b->nsubs);
	for (i = 0; i < b->nsubs; i++) {
		struct subscription *s = &b->subs[i];
		if (strncmp(t, s->tag, strlen(s->tag)) != 0)
			continue;
		if ((*env)->IsSameObject(env, s->conn, source))
			continue;
		for (j = 0; j < n; j++)
			if ((*env)->IsSameObject(env, targets[j], s->conn))
				break;
		if (j == n)
			targets[n++] = (*env)->NewLocalRef(env, s->conn);
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, tag, t);
	for (i = 0; i < n; i++)
		call(env, targets[i], "handle", "(Ljava/lang/String;Ljava/lang/Object;)V", tag, payload);
	free_refs(env, targets, n);
}
