/*
 * libNativeInput: the native side of NativeInput. It opens the controller's /dev/input/event*
 * node by name and grabs it, reads its events and axis ranges, and writes mouse events to a
 * device it creates through /dev/uinput.
 */
#include <jni.h>
#include <dirent.h>
#include <fcntl.h>
#include <stdio.h>
#include <string.h>
#include <sys/ioctl.h>
#include <unistd.h>
#include <linux/input.h>
#include <linux/uinput.h>

static int inputFd = -1;
static int uinputFd = -1;

static void setInt(JNIEnv *env, jobject obj, const char *name, int value)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	(*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"), value);
}

static int getInt(JNIEnv *env, jobject obj, const char *name)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"));
}

/* A mouse with three buttons and relative X and Y, or -1. */
static int openUinput(void)
{
	struct uinput_user_dev dev;
	int fd = open("/dev/uinput", O_WRONLY | O_NONBLOCK);
	if (fd < 0)
		return -1;
	ioctl(fd, UI_SET_EVBIT, EV_KEY);
	ioctl(fd, UI_SET_KEYBIT, BTN_LEFT);
	ioctl(fd, UI_SET_KEYBIT, BTN_RIGHT);
	ioctl(fd, UI_SET_KEYBIT, BTN_MIDDLE);
	ioctl(fd, UI_SET_EVBIT, EV_REL);
	ioctl(fd, UI_SET_RELBIT, REL_X);
	ioctl(fd, UI_SET_RELBIT, REL_Y);
	memset(&dev, 0, sizeof dev);
	snprintf(dev.name, UINPUT_MAX_NAME_SIZE, "Collection4Ouya Mouse");
	dev.id.bustype = BUS_VIRTUAL;
	if (write(fd, &dev, sizeof dev) != sizeof dev || ioctl(fd, UI_DEV_CREATE) < 0) {
		close(fd);
		return -1;
	}
	return fd;
}

JNIEXPORT jint JNICALL Java_com_calvovan_mod_collection4ouya_NativeInput_nativeOpenInputDevice(
		JNIEnv *env, jobject thiz, jstring deviceName)
{
	char path[300], name[256];
	struct dirent *entry;
	const char *wanted;
	DIR *dir;
	int fd = -1;

	if (deviceName == NULL || (dir = opendir("/dev/input")) == NULL)
		return -1;
	wanted = (*env)->GetStringUTFChars(env, deviceName, NULL);
	while ((entry = readdir(dir)) != NULL) {
		if (strncmp(entry->d_name, "event", 5) != 0)
			continue;
		snprintf(path, sizeof path, "/dev/input/%s", entry->d_name);
		fd = open(path, O_RDWR);
		if (fd < 0)
			continue;
		memset(name, 0, sizeof name);
		if (ioctl(fd, EVIOCGNAME(sizeof name - 1), name) >= 0 && strcmp(name, wanted) == 0)
			break;
		close(fd);
		fd = -1;
	}
	closedir(dir);
	(*env)->ReleaseStringUTFChars(env, deviceName, wanted);
	if (fd < 0)
		return -1;
	ioctl(fd, EVIOCGRAB, 1);
	inputFd = fd;
	uinputFd = openUinput();
	return fd;
}

JNIEXPORT jobjectArray JNICALL Java_com_calvovan_mod_collection4ouya_NativeInput_nativeGetAbsInfo(
		JNIEnv *env, jobject thiz)
{
	jclass cls = (*env)->FindClass(env, "com/calvovan/mod/collection4ouya/RawAbsInfo");
	jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
	jobjectArray array = (*env)->NewObjectArray(env, 6, cls, NULL);
	struct input_absinfo abs;
	int i;

	for (i = 0; i < 6; i++) {
		jobject info = (*env)->NewObject(env, cls, init);
		memset(&abs, 0, sizeof abs);
		ioctl(inputFd, EVIOCGABS(i), &abs);
		setInt(env, info, "index", i);
		setInt(env, info, "value", abs.value);
		setInt(env, info, "minimum", abs.minimum);
		setInt(env, info, "maximum", abs.maximum);
		setInt(env, info, "fuzz", abs.fuzz);
		setInt(env, info, "flat", abs.flat);
		setInt(env, info, "resolution", abs.resolution);
		(*env)->SetObjectArrayElement(env, array, i, info);
		(*env)->DeleteLocalRef(env, info);
	}
	return array;
}

JNIEXPORT jobject JNICALL Java_com_calvovan_mod_collection4ouya_NativeInput_nativePollInputDevice(
		JNIEnv *env, jobject thiz)
{
	struct input_event ev;
	jclass cls;
	jobject event;

	if (inputFd < 0 || read(inputFd, &ev, sizeof ev) != sizeof ev)
		return NULL;
	cls = (*env)->FindClass(env, "com/calvovan/mod/collection4ouya/RawEvent");
	event = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	setInt(env, event, "type", ev.type);
	setInt(env, event, "code", ev.code);
	setInt(env, event, "value", ev.value);
	return event;
}

JNIEXPORT jint JNICALL Java_com_calvovan_mod_collection4ouya_NativeInput_nativeSendInputEvent(
		JNIEnv *env, jobject thiz, jobject event)
{
	struct input_event ev;

	memset(&ev, 0, sizeof ev);
	ev.type = getInt(env, event, "type");
	ev.code = getInt(env, event, "code");
	ev.value = getInt(env, event, "value");
	return write(uinputFd, &ev, sizeof ev);
}

JNIEXPORT jint JNICALL Java_com_calvovan_mod_collection4ouya_NativeInput_nativeCloseInputDevice(
		JNIEnv *env, jobject thiz)
{
	if (inputFd >= 0) {
		ioctl(inputFd, EVIOCGRAB, 0);
		close(inputFd);
		inputFd = -1;
	}
	if (uinputFd >= 0) {
		ioctl(uinputFd, UI_DEV_DESTROY);
		close(uinputFd);
		uinputFd = -1;
	}
	return 0;
}
