/*
 * Stand-in for the reader maker's native library libImageProc and for the USB reader itself,
 * which can't be had here; it is not their driver or algorithm. The build compiles it into
 * target/libImageProc.so, which FingerJNI loads as it is.
 *
 * The reader: frames come from the file named by the environment variable TCFP_FRAMES, raw 8-bit
 * grey frames of 256x360 bytes one after another. Past the end it hands on a blank, all-white
 * frame, as a reader with no finger on it. The quality score is worked out from the frame's
 * contrast, the feature is the block means on a grid, and the match score is the correlation of
 * two features. Extraction fails when fewer than half of the blocks show ridges.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define W 256
#define H 360
#define BMP_HEADER 1078
#define BW 16 /* a feature holds the means of 16x20 blocks: 16 x 18 of them */
#define BH 20
#define FEATURE_LEN ((W / BW) * (H / BH))
#define RIDGES 12 /* the least standard deviation of a block that shows ridges */
#define SAME_FINGER 500 /* the least score at which three presses make one template */

#define FN(name) JNICALL Java_com_ralvovan_fingerprint_FingerJNI_TCFP_1##name

static FILE *frames;

JNIEXPORT jint FN(Init)(JNIEnv *env, jobject self, jint logLevel, jint rotateFlag, jstring dataPath) {
    const char *path = getenv("TCFP_FRAMES");
    if (frames) fclose(frames);
    frames = path ? fopen(path, "rb") : NULL;
    return frames ? 0 : -1;
}

JNIEXPORT jint FN(UnInit)(JNIEnv *env, jobject self) {
    if (frames) fclose(frames);
    frames = NULL;
    return 0;
}

JNIEXPORT jint FN(Version)(JNIEnv *env, jobject self, jint type, jintArray nLength, jbyteArray bpVersion) {
    static const char text[] = "ImageProc stand-in 1.0";
    jint len = (*env)->GetArrayLength(env, bpVersion);
    if (len > (jint) strlen(text)) len = strlen(text);
    (*env)->SetByteArrayRegion(env, bpVersion, 0, len, (const jbyte *) text);
    (*env)->SetIntArrayRegion(env, nLength, 0, 1, &len);
    return 0;
}

static void put32(unsigned char *p, unsigned v) {
    p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

/* Hands on the next frame: its pixels to image, and a whole 8-bit grey BMP file of it to raw. */
JNIEXPORT jint FN(ImageExtract)(JNIEnv *env, jobject self, jbyteArray raw, jbyteArray image) {
    static unsigned char frame[W * H], bmp[BMP_HEADER + W * H];
    if ((*env)->GetArrayLength(env, raw) < BMP_HEADER + W * H || (*env)->GetArrayLength(env, image) < W * H)
        return -1;
    if (!frames || fread(frame, 1, W * H, frames) != W * H) memset(frame, 255, W * H);
    memset(bmp, 0, BMP_HEADER);
    bmp[0] = 'B'; bmp[1] = 'M';
    put32(bmp + 2, BMP_HEADER + W * H);
    put32(bmp + 10, BMP_HEADER);
    put32(bmp + 14, 40);
    put32(bmp + 18, W);
    put32(bmp + 22, H);
    bmp[26] = 1; bmp[28] = 8;
    put32(bmp + 34, W * H);
    put32(bmp + 46, 256);
    for (int i = 0; i < 256; i++) bmp[54 + 4 * i] = bmp[55 + 4 * i] = bmp[56 + 4 * i] = i;
    for (int y = 0; y < H; y++) /* BMP rows run bottom-up */
        memcpy(bmp + BMP_HEADER + y * W, frame + (H - 1 - y) * W, W);
    (*env)->SetByteArrayRegion(env, raw, 0, BMP_HEADER + W * H, (const jbyte *) bmp);
    (*env)->SetByteArrayRegion(env, image, 0, W * H, (const jbyte *) frame);
    return 0;
}

/* Copies out the frame that fpnSize describes; 0 when it is not the reader's 256x360 frame. */
static int read_frame(JNIEnv *env, jbyteArray image, jint len, jintArray fpnSize, unsigned char *px) {
    jint size[2];
    (*env)->GetIntArrayRegion(env, fpnSize, 0, 2, size);
    if (size[0] != W || size[1] != H || len < W * H || (*env)->GetArrayLength(env, image) < W * H) return 0;
    (*env)->GetByteArrayRegion(env, image, 0, W * H, (jbyte *) px);
    return 1;
}

/* The mean of block i of the grid, with its standard deviation in *sd. */
static double block(const unsigned char *px, int i, double *sd) {
    double sum = 0, squares = 0;
    int bx = i % (W / BW), by = i / (W / BW);
    for (int y = by * BH; y < (by + 1) * BH; y++)
        for (int x = bx * BW; x < (bx + 1) * BW; x++) {
            sum += px[y * W + x];
            squares += px[y * W + x] * px[y * W + x];
        }
    sum /= BW * BH;
    *sd = sqrt(fmax(0, squares / (BW * BH) - sum * sum));
    return sum;
}

/* NFIQ from 1 (best) to 5 (worst), from the mean of the blocks' standard deviations. */
JNIEXPORT jint FN(GetQualityScore)(JNIEnv *env, jobject self, jbyteArray image, jint len, jintArray fpnSize) {
    unsigned char px[W * H];
    double contrast = 0, sd;
    if (!read_frame(env, image, len, fpnSize, px)) return 5;
    for (int i = 0; i < FEATURE_LEN; i++) {
        block(px, i, &sd);
        contrast += sd;
    }
    contrast /= FEATURE_LEN;
    return contrast >= 50 ? 1 : contrast >= 38 ? 2 : contrast >= 25 ? 3 : contrast >= 12 ? 4 : 5;
}

JNIEXPORT jint FN(FeatureExtract)(JNIEnv *env, jobject self, jbyteArray tmpl, jbyteArray image, jint len, jintArray fpnSize) {
    unsigned char px[W * H], fea[FEATURE_LEN];
    double sd;
    int ridges = 0;
    if (!read_frame(env, image, len, fpnSize, px) || (*env)->GetArrayLength(env, tmpl) < FEATURE_LEN) return -1;
    for (int i = 0; i < FEATURE_LEN; i++) {
        fea[i] = lround(block(px, i, &sd));
        ridges += sd >= RIDGES;
    }
    if (ridges < FEATURE_LEN / 2) return -2; /* too little of the finger on the reader */
    (*env)->SetByteArrayRegion(env, tmpl, 0, FEATURE_LEN, (const jbyte *) fea);
    return FEATURE_LEN;
}

/* 0 to 1000: the correlation of the two features' block means, 0 where it is not positive. */
static int match(const unsigned char *a, const unsigned char *b, int n) {
    double ma = 0, mb = 0, ab = 0, aa = 0, bb = 0;
    for (int i = 0; i < n; i++) { ma += a[i]; mb += b[i]; }
    ma /= n; mb /= n;
    for (int i = 0; i < n; i++) {
        ab += (a[i] - ma) * (b[i] - mb);
        aa += (a[i] - ma) * (a[i] - ma);
        bb += (b[i] - mb) * (b[i] - mb);
    }
    return aa > 0 && bb > 0 && ab > 0 ? (int) lround(1000 * ab / sqrt(aa * bb)) : 0;
}

static void read_feature(JNIEnv *env, jbyteArray fea, unsigned char *out) {
    memset(out, 0, FEATURE_LEN);
    jint len = (*env)->GetArrayLength(env, fea);
    (*env)->GetByteArrayRegion(env, fea, 0, len < FEATURE_LEN ? len : FEATURE_LEN, (jbyte *) out);
}

JNIEXPORT jint FN(FeatureMatch)(JNIEnv *env, jobject self, jbyteArray fea, jint fea_len, jbyteArray fea0, jint fea0_len) {
    unsigned char a[FEATURE_LEN], b[FEATURE_LEN];
    int n = fea_len < fea0_len ? fea_len : fea0_len;
    read_feature(env, fea, a);
    read_feature(env, fea0, b);
    return match(a, b, n < FEATURE_LEN ? n : FEATURE_LEN);
}

/* Merges three features of one finger into their byte-wise mean; -1 when they do not match. */
JNIEXPORT jint FN(FeatureTempletExtract)(JNIEnv *env, jobject self, jbyteArray fea1, jbyteArray fea2, jbyteArray fea3, jbyteArray tmpl) {
    unsigned char f[3][FEATURE_LEN], out[FEATURE_LEN];
    read_feature(env, fea1, f[0]);
    read_feature(env, fea2, f[1]);
    read_feature(env, fea3, f[2]);
    if (match(f[0], f[1], FEATURE_LEN) < SAME_FINGER || match(f[0], f[2], FEATURE_LEN) < SAME_FINGER
            || match(f[1], f[2], FEATURE_LEN) < SAME_FINGER || (*env)->GetArrayLength(env, tmpl) < FEATURE_LEN)
        return -1;
    for (int i = 0; i < FEATURE_LEN; i++) out[i] = (f[0][i] + f[1][i] + f[2][i] + 1) / 3;
    (*env)->SetByteArrayRegion(env, tmpl, 0, FEATURE_LEN, (const jbyte *) out);
    return FEATURE_LEN;
}
