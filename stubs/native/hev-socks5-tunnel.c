/*
 * Stand-in for the hev-socks5-tunnel native library (libhev-socks5-tunnel.so), which on a phone
 * moves packets between the TUN device and the SOCKS5 server. It has the JNI entry points that
 * cc.hev.socks5.tunnel.HevSocks5Tunnel calls, checks what it is handed (an open descriptor, a YAML
 * config with a socks5 section) and runs an idle worker thread until stopped. It moves no packets.
 */
#include <fcntl.h>
#include <jni.h>
#include <pthread.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t stopped = PTHREAD_COND_INITIALIZER;
static pthread_t worker;
static int running;

static void *
run_tunnel (void *unused)
{
	pthread_mutex_lock (&lock);
	while (running)
		pthread_cond_wait (&stopped, &lock);
	pthread_mutex_unlock (&lock);
	return NULL;
}

JNIEXPORT jint JNICALL
Java_cc_hev_socks5_tunnel_HevSocks5Tunnel_nativeStart (JNIEnv *env, jclass cls, jstring yaml,
                                                        jobject fd_object)
{
	jclass fd_class = (*env)->GetObjectClass (env, fd_object);
	/* Android names the field "descriptor", the JVM that hosts the tests "fd". */
	jfieldID descriptor = (*env)->GetFieldID (env, fd_class, "descriptor", "I");
	if (descriptor == NULL) {
		(*env)->ExceptionClear (env);
		descriptor = (*env)->GetFieldID (env, fd_class, "fd", "I");
		if (descriptor == NULL)
			return -1;
	}
	int fd = (*env)->GetIntField (env, fd_object, descriptor);
	const char *config = (*env)->GetStringUTFChars (env, yaml, NULL);
	int valid = strstr (config, "socks5:") != NULL && strstr (config, "  port: ") != NULL;
	int result = 0;

	(*env)->ReleaseStringUTFChars (env, yaml, config);
	if (fd < 0 || fcntl (fd, F_GETFD) < 0)
		return -1;
	if (!valid)
		return -2;
	pthread_mutex_lock (&lock);
	if (running)
		result = -3;
	else if (pthread_create (&worker, NULL, run_tunnel, NULL) != 0)
		result = -4;
	else
		running = 1;
	pthread_mutex_unlock (&lock);
	return result;
}

JNIEXPORT void JNICALL
Java_cc_hev_socks5_tunnel_HevSocks5Tunnel_nativeStop (JNIEnv *env, jclass cls)
{
	pthread_mutex_lock (&lock);
	if (!running) {
		pthread_mutex_unlock (&lock);
		return;
	}
	running = 0;
	pthread_cond_broadcast (&stopped);
	pthread_mutex_unlock (&lock);
	pthread_join (worker, NULL);
}
