/*
 * nicehair: native hair recolouring for ActivityEditor, plain JNI only (no NDK headers).
 * ndk1 keeps the photo, ndk2 loads the hair mask scaled to it, ndk3 loads a 256-entry RGB
 * palette from the assets, and ndk4 renders the recoloured photo into an output bitmap.
 * State is kept in static globals between calls. Each call returns 0 or a negative code.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>

#define NH_OK                 0
#define NH_ERR_NULL_BITMAP   -1   /* bitmap argument is null */
#define NH_ERR_EMPTY_BITMAP  -2   /* bitmap has no pixels */
#define NH_ERR_BITMAP_ACCESS -3   /* getPixels/setPixels threw (recycled, immutable) */
#define NH_ERR_NO_MEMORY     -4
#define NH_ERR_MASK_FILE    -10   /* mask file null, missing or unreadable */
#define NH_ERR_MASK_HEADER  -11   /* header short or width/height out of range */
#define NH_ERR_MASK_SHORT   -12   /* fewer than width*height data bytes */
#define NH_ERR_PAL_MISSING  -20   /* asset manager or name null, or asset missing */
#define NH_ERR_PAL_SHORT    -21   /* fewer than 768 bytes */
#define NH_ERR_NO_PHOTO     -30
#define NH_ERR_NO_MASK      -31
#define NH_ERR_NO_PALETTE   -32
#define NH_ERR_SIZE         -33   /* in/out or mask size differs from the kept photo */

#define PAL_BYTES     768
#define MAX_MASK_PIX  (64 * 1024 * 1024)
#define EDGE_FRACTION 0.03f   /* blur radius at edges = 1, as a share of the shorter side */
#define DETECT_NEAR   40.0f   /* colour distance kept at full weight */
#define DETECT_FAR    120.0f  /* colour distance dropped to zero weight */

static int photoW, photoH, photoLoaded;
static jint *photo;                  /* ARGB pixels, refreshed from `in` by ndk4 */
static int maskW, maskH, maskLoaded;
static unsigned char *mask;          /* 0 = not hair, 255 = hair */
static unsigned char palette[PAL_BYTES];
static int paletteLoaded;

static int luma(int r, int g, int b)
{
    return (77 * r + 150 * g + 29 * b + 128) >> 8;
}

static int clamp255(float v)
{
    return v < 0.0f ? 0 : (v > 255.0f ? 255 : (int)(v + 0.5f));
}

static float clamp01(float v)
{
    return v < 0.0f ? 0.0f : (v > 1.0f ? 1.0f : v);
}

static int bitmapSize(JNIEnv *env, jobject bmp, int *w, int *h)
{
    jclass cls = (*env)->GetObjectClass(env, bmp);
    *w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    (*env)->DeleteLocalRef(env, cls);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NH_ERR_BITMAP_ACCESS;
    }
    return (*w > 0 && *h > 0) ? NH_OK : NH_ERR_EMPTY_BITMAP;
}

/* Copies all w*h pixels between bmp and buf, through getPixels or setPixels. */
static int bitmapPixels(JNIEnv *env, jobject bmp, jint *buf, int w, int h, int write)
{
    jintArray arr = (*env)->NewIntArray(env, w * h);
    jclass cls;
    jmethodID mid;
    if (arr == NULL) {
        (*env)->ExceptionClear(env);
        return NH_ERR_NO_MEMORY;
    }
    cls = (*env)->GetObjectClass(env, bmp);
    mid = (*env)->GetMethodID(env, cls, write ? "setPixels" : "getPixels", "([IIIIIII)V");
    if (write)
        (*env)->SetIntArrayRegion(env, arr, 0, w * h, buf);
    (*env)->CallVoidMethod(env, bmp, mid, arr, 0, w, 0, 0, w, h);
    if (!write && !(*env)->ExceptionCheck(env))
        (*env)->GetIntArrayRegion(env, arr, 0, w * h, buf);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, arr);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NH_ERR_BITMAP_ACCESS;
    }
    return NH_OK;
}

JNIEXPORT jint JNICALL
Java_com_brirato_nicehair_ActivityEditor_ndk1(JNIEnv *env, jclass clazz, jobject human)
{
    int w, h, err;
    (void)clazz;
    if (human == NULL)
        return NH_ERR_NULL_BITMAP;
    if ((err = bitmapSize(env, human, &w, &h)) != NH_OK)
        return err;
    /* A new photo invalidates the previous one and its mask. */
    free(photo);
    photo = malloc((size_t)w * h * sizeof(jint));
    photoLoaded = 0;
    maskLoaded = 0;
    if (photo == NULL)
        return NH_ERR_NO_MEMORY;
    if ((err = bitmapPixels(env, human, photo, w, h, 0)) != NH_OK)
        return err;
    photoW = w;
    photoH = h;
    photoLoaded = 1;
    return NH_OK;
}

JNIEXPORT jint JNICALL
Java_com_brirato_nicehair_ActivityEditor_ndk2(JNIEnv *env, jclass clazz, jobject human, jstring maskFile)
{
    int w, h, mw, mh, x, y, err = NH_OK;
    unsigned char hdr[8], *src, *dst;
    const char *path;
    FILE *f;
    (void)clazz;
    if (human == NULL)
        return NH_ERR_NULL_BITMAP;
    if ((err = bitmapSize(env, human, &w, &h)) != NH_OK)
        return err;
    if (maskFile == NULL || (path = (*env)->GetStringUTFChars(env, maskFile, NULL)) == NULL)
        return NH_ERR_MASK_FILE;
    f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, maskFile, path);
    if (f == NULL)
        return NH_ERR_MASK_FILE;

    /* Big-endian int width, int height, then one byte per pixel, row by row. */
    if (fread(hdr, 1, 8, f) != 8) {
        err = ferror(f) ? NH_ERR_MASK_FILE : NH_ERR_MASK_HEADER;
        fclose(f);
        return err;
    }
    mw = (int)((unsigned)hdr[0] << 24 | hdr[1] << 16 | hdr[2] << 8 | hdr[3]);
    mh = (int)((unsigned)hdr[4] << 24 | hdr[5] << 16 | hdr[6] << 8 | hdr[7]);
    if (mw <= 0 || mh <= 0 || (long long)mw * mh > MAX_MASK_PIX) {
        fclose(f);
        return NH_ERR_MASK_HEADER;
    }
    src = malloc((size_t)mw * mh);
    dst = malloc((size_t)w * h);
    if (src == NULL || dst == NULL)
        err = NH_ERR_NO_MEMORY;
    else if (fread(src, 1, (size_t)mw * mh, f) != (size_t)mw * mh)
        err = ferror(f) ? NH_ERR_MASK_FILE : NH_ERR_MASK_SHORT;
    fclose(f);
    if (err != NH_OK) {
        free(src);
        free(dst);
        return err;
    }

    /* Nearest neighbour, sampling each target pixel's centre. */
    for (y = 0; y < h; y++) {
        const unsigned char *row = src + (size_t)(((2LL * y + 1) * mh) / (2LL * h)) * mw;
        for (x = 0; x < w; x++)
            dst[(size_t)y * w + x] = row[((2LL * x + 1) * mw) / (2LL * w)] ? 255 : 0;
    }
    free(src);
    free(mask);
    mask = dst;
    maskW = w;
    maskH = h;
    maskLoaded = 1;
    return NH_OK;
}

JNIEXPORT jint JNICALL
Java_com_brirato_nicehair_ActivityEditor_ndk3(JNIEnv *env, jclass clazz, jobject mgr, jstring palFile)
{
    jclass cls;
    jobject in;
    jbyteArray buf;
    jmethodID readId, closeId;
    unsigned char pal[PAL_BYTES];
    int total = 0, n;
    (void)clazz;
    if (mgr == NULL || palFile == NULL)
        return NH_ERR_PAL_MISSING;
    cls = (*env)->GetObjectClass(env, mgr);
    in = (*env)->CallObjectMethod(env, mgr,
            (*env)->GetMethodID(env, cls, "open", "(Ljava/lang/String;)Ljava/io/InputStream;"), palFile);
    (*env)->DeleteLocalRef(env, cls);
    if ((*env)->ExceptionCheck(env) || in == NULL) {
        (*env)->ExceptionClear(env);
        return NH_ERR_PAL_MISSING;
    }
    cls = (*env)->GetObjectClass(env, in);
    readId = (*env)->GetMethodID(env, cls, "read", "([B)I");
    closeId = (*env)->GetMethodID(env, cls, "close", "()V");
    (*env)->DeleteLocalRef(env, cls);
    buf = (*env)->NewByteArray(env, PAL_BYTES);
    if (buf == NULL) {
        (*env)->ExceptionClear(env);
        (*env)->CallVoidMethod(env, in, closeId);
        (*env)->ExceptionClear(env);
        return NH_ERR_NO_MEMORY;
    }
    /* read(byte[]) may return fewer bytes than asked, so the palette is gathered in chunks. */
    while (total < PAL_BYTES) {
        n = (*env)->CallIntMethod(env, in, readId, buf);
        if ((*env)->ExceptionCheck(env) || n <= 0)
            break;
        if (n > PAL_BYTES - total)
            n = PAL_BYTES - total;
        (*env)->GetByteArrayRegion(env, buf, 0, n, (jbyte *)pal + total);
        total += n;
    }
    (*env)->ExceptionClear(env);
    (*env)->CallVoidMethod(env, in, closeId);
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, buf);
    (*env)->DeleteLocalRef(env, in);
    if (total < PAL_BYTES)
        return NH_ERR_PAL_SHORT;
    memcpy(palette, pal, PAL_BYTES);
    paletteLoaded = 1;
    return NH_OK;
}

/* Box blur of w*h weights with the given radius, rows then columns, window clipped at borders. */
static int boxBlur(float *v, int w, int h, int r)
{
    int len = w > h ? w : h, i, j;
    double *sum = malloc((size_t)(len + 1) * sizeof(double));
    if (sum == NULL)
        return NH_ERR_NO_MEMORY;
    for (j = 0; j < h; j++) {
        float *row = v + (size_t)j * w;
        for (sum[0] = 0, i = 0; i < w; i++)
            sum[i + 1] = sum[i] + row[i];
        for (i = 0; i < w; i++) {
            int a = i - r < 0 ? 0 : i - r, b = i + r >= w ? w - 1 : i + r;
            row[i] = (float)((sum[b + 1] - sum[a]) / (b - a + 1));
        }
    }
    for (i = 0; i < w; i++) {
        for (sum[0] = 0, j = 0; j < h; j++)
            sum[j + 1] = sum[j] + v[(size_t)j * w + i];
        for (j = 0; j < h; j++) {
            int a = j - r < 0 ? 0 : j - r, b = j + r >= h ? h - 1 : j + r;
            v[(size_t)j * w + i] = (float)((sum[b + 1] - sum[a]) / (b - a + 1));
        }
    }
    free(sum);
    return NH_OK;
}

JNIEXPORT jint JNICALL
Java_com_brirato_nicehair_ActivityEditor_ndk4(JNIEnv *env, jclass clazz, jobject inBmp, jobject outBmp,
        jfloat edges, jfloat sat, jfloat lum, jboolean detection)
{
    int w, h, ow, oh, err, radius;
    size_t i, n, count = 0;
    float *wt;
    jint *out;
    (void)clazz;
    if (inBmp == NULL || outBmp == NULL)
        return NH_ERR_NULL_BITMAP;
    if (!photoLoaded)
        return NH_ERR_NO_PHOTO;
    if (!maskLoaded)
        return NH_ERR_NO_MASK;
    if (!paletteLoaded)
        return NH_ERR_NO_PALETTE;
    if ((err = bitmapSize(env, inBmp, &w, &h)) != NH_OK || (err = bitmapSize(env, outBmp, &ow, &oh)) != NH_OK)
        return err;
    if (w != photoW || h != photoH || ow != w || oh != h || maskW != w || maskH != h)
        return NH_ERR_SIZE;
    edges = clamp01(edges);
    sat = clamp01(sat);
    lum = clamp01(lum);

    n = (size_t)w * h;
    wt = malloc(n * sizeof(float));
    out = malloc(n * sizeof(jint));
    if (wt == NULL || out == NULL) {
        err = NH_ERR_NO_MEMORY;
        goto done;
    }
    if ((err = bitmapPixels(env, inBmp, photo, w, h, 0)) != NH_OK)
        goto done;

    for (i = 0; i < n; i++)
        wt[i] = mask[i] ? 1.0f : 0.0f;
    radius = (int)(edges * EDGE_FRACTION * (w < h ? w : h) + 0.5f);
    if (radius > 0 && (err = boxBlur(wt, w, h, radius)) != NH_OK)
        goto done;

    if (detection) {
        /* Weight falls off with the colour distance from the mean colour under the mask. */
        double mr = 0, mg = 0, mb = 0;
        for (i = 0; i < n; i++) {
            if (mask[i]) {
                mr += (photo[i] >> 16) & 0xFF;
                mg += (photo[i] >> 8) & 0xFF;
                mb += photo[i] & 0xFF;
                count++;
            }
        }
        if (count > 0) {
            mr /= count;
            mg /= count;
            mb /= count;
        }
        for (i = 0; i < n; i++) {
            if (wt[i] > 0.0f) {
                float dr = (float)(((photo[i] >> 16) & 0xFF) - mr);
                float dg = (float)(((photo[i] >> 8) & 0xFF) - mg);
                float db = (float)((photo[i] & 0xFF) - mb);
                float d = sqrtf(dr * dr + dg * dg + db * db);
                wt[i] *= clamp01((DETECT_FAR - d) / (DETECT_FAR - DETECT_NEAR));
            }
        }
    }

    for (i = 0; i < n; i++) {
        int r = (photo[i] >> 16) & 0xFF, g = (photo[i] >> 8) & 0xFF, b = photo[i] & 0xFF;
        float a = wt[i];
        if (a > 0.0f) {
            int y = luma(r, g, b);
            const unsigned char *p = palette + 3 * y;
            int grey = luma(p[0], p[1], p[2]);
            /* Saturation scales around the entry's grey; luminance then shifts the result
             * to a brightness between the photo's (lum 0) and the entry's (lum 1). */
            float shift = (y + lum * (grey - y)) - grey;
            float cr = grey + sat * (p[0] - grey) + shift;
            float cg = grey + sat * (p[1] - grey) + shift;
            float cb = grey + sat * (p[2] - grey) + shift;
            r = clamp255(r + a * (clamp255(cr) - r));
            g = clamp255(g + a * (clamp255(cg) - g));
            b = clamp255(b + a * (clamp255(cb) - b));
        }
        out[i] = (jint)(0xFF000000u | (unsigned)r << 16 | (unsigned)g << 8 | (unsigned)b);
    }
    err = bitmapPixels(env, outBmp, out, w, h, 1);

done:
    free(wt);
    free(out);
    return err;
}
