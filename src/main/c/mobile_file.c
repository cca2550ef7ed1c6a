/*
 * mobile_file: 本地文件搜索 (FileJNI.searchPdfList)。
 * 递归遍历目录，按扩展名把 PDF/Word/Excel/PPT 文件分批回调 onFindFile(List<FileInfo>, type)，
 * type 为 module_base FileTypeEnum 的 value；遍历结束后回调 onSearchComplete()。
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

#define TYPE_PDF 10
#define TYPE_WORD 11
#define TYPE_EXCEL 12
#define TYPE_PPT 13
#define TYPE_COUNT 4
#define BATCH_SIZE 20

typedef struct {
    JNIEnv *env;
    jobject listener;
    jmethodID onFindFile;
    jclass listCls;
    jmethodID listInit, listAdd, listSize;
    jclass infoCls;
    jmethodID infoInit;
    jobject batches[TYPE_COUNT];
} Search;

static int file_type(const char *name) {
    const char *dot = strrchr(name, '.');
    if (!dot) return 0;
    dot++;
    if (!strcasecmp(dot, "pdf")) return TYPE_PDF;
    if (!strcasecmp(dot, "doc") || !strcasecmp(dot, "docx")) return TYPE_WORD;
    if (!strcasecmp(dot, "xls") || !strcasecmp(dot, "xlsx")) return TYPE_EXCEL;
    if (!strcasecmp(dot, "ppt") || !strcasecmp(dot, "pptx")) return TYPE_PPT;
    return 0;
}

/* 把一批结果交给 Java 层，并换一个新的空列表 */
static void flush(Search *s, int type) {
    JNIEnv *env = s->env;
    jobject list = s->batches[type - TYPE_PDF];
    if ((*env)->CallIntMethod(env, list, s->listSize) == 0) return;
    (*env)->CallVoidMethod(env, s->listener, s->onFindFile, list, type);
    (*env)->DeleteLocalRef(env, list);
    s->batches[type - TYPE_PDF] = (*env)->NewObject(env, s->listCls, s->listInit);
}

static void add_file(Search *s, int type, const char *path, const char *name, const struct stat *st) {
    JNIEnv *env = s->env;
    jstring u = (*env)->NewStringUTF(env, path);
    jstring n = (*env)->NewStringUTF(env, name);
    jobject info = (*env)->NewObject(env, s->infoCls, s->infoInit, u, n, (jlong) st->st_size, (jlong) st->st_mtime);
    jobject list = s->batches[type - TYPE_PDF];
    (*env)->CallBooleanMethod(env, list, s->listAdd, info);
    (*env)->DeleteLocalRef(env, info);
    (*env)->DeleteLocalRef(env, n);
    (*env)->DeleteLocalRef(env, u);
    if ((*env)->CallIntMethod(env, list, s->listSize) >= BATCH_SIZE) flush(s, type);
}

static void walk(Search *s, const char *dir) {
    DIR *d = opendir(dir);
    if (!d) return;
    struct dirent *e;
    char path[4096];
    while ((e = readdir(d)) != NULL && !(*s->env)->ExceptionCheck(s->env)) {
        if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
        if (snprintf(path, sizeof path, "%s/%s", dir, e->d_name) >= (int) sizeof path) continue;
        struct stat st;
        if (lstat(path, &st) != 0) continue;
        if (S_ISDIR(st.st_mode)) {
            walk(s, path);
        } else if (S_ISREG(st.st_mode)) {
            int type = file_type(e->d_name);
            if (type) add_file(s, type, path, e->d_name, &st);
        }
    }
    closedir(d);
}

JNIEXPORT void JNICALL
Java_com_norrovik_module_1base_jni_FileJNI_searchPdfList(JNIEnv *env, jobject self, jstring directory, jobject listener)
{
    Search s;
    s.env = env;
    s.listener = listener;
    jclass cbCls = (*env)->GetObjectClass(env, listener);
    s.onFindFile = (*env)->GetMethodID(env, cbCls, "onFindFile", "(Ljava/util/List;I)V");
    jmethodID onComplete = (*env)->GetMethodID(env, cbCls, "onSearchComplete", "()V");
    s.listCls = (*env)->FindClass(env, "java/util/ArrayList");
    s.infoCls = (*env)->FindClass(env, "com/norrovik/module_base/model/entity/FileInfo");
    if (!s.onFindFile || !onComplete || !s.listCls || !s.infoCls) return;
    s.listInit = (*env)->GetMethodID(env, s.listCls, "<init>", "()V");
    s.listAdd = (*env)->GetMethodID(env, s.listCls, "add", "(Ljava/lang/Object;)Z");
    s.listSize = (*env)->GetMethodID(env, s.listCls, "size", "()I");
    s.infoInit = (*env)->GetMethodID(env, s.infoCls, "<init>", "(Ljava/lang/String;Ljava/lang/String;JJ)V");
    for (int i = 0; i < TYPE_COUNT; i++) s.batches[i] = (*env)->NewObject(env, s.listCls, s.listInit);

    const char *root = (*env)->GetStringUTFChars(env, directory, NULL);
    walk(&s, root);
    (*env)->ReleaseStringUTFChars(env, directory, root);
    if ((*env)->ExceptionCheck(env)) return;
    for (int type = TYPE_PDF; type <= TYPE_PPT; type++) flush(&s, type);
    if ((*env)->ExceptionCheck(env)) return;
    (*env)->CallVoidMethod(env, listener, onComplete);
}
