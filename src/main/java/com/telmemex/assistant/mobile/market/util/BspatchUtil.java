/*
 * Rebuilds a new apk from the old one and a bsdiff patch, entirely in memory. It checks the
 * BSDIFF40 header, reads three lengths from it and opens the control, diff and extra blocks as
 * bzip2 streams. It then applies control triples until newSize bytes are produced and writes them
 * to newApk. Any exception, including a short or corrupt patch, returns false.
 */
package com.telmemex.assistant.mobile.market.util;

import android.content.Context;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Applies a bsdiff (BSDIFF40) patch to the installed apk, giving the new apk of a smart update.
 */
public class BspatchUtil {

    public static boolean applyPatch(Context context, String oldApk, String newApk, String patch) {
        try {
            byte[] old = Files.readAllBytes(new File(oldApk).toPath());
            byte[] p = Files.readAllBytes(new File(patch).toPath());
            if (!"BSDIFF40".equals(new String(p, 0, 8, "US-ASCII"))) {
                return false;
            }
            // The header holds the compressed control length at bytes 8–15, the compressed diff
            // length at 16–23 and the new file size at 24–31. The blocks follow back to back from
            // offset 32, and the extra block is whatever remains.
            int ctrlLen = (int) offtin(p, 8);
            int diffLen = (int) offtin(p, 16);
            int newSize = (int) offtin(p, 24);
            DataInputStream ctrl = block(p, 32, ctrlLen);
            DataInputStream diff = block(p, 32 + ctrlLen, diffLen);
            DataInputStream extra = block(p, 32 + ctrlLen + diffLen, p.length - 32 - ctrlLen - diffLen);
            byte[] out = new byte[newSize];
            byte[] buf = new byte[8];
            int oldPos = 0;
            int newPos = 0;
            while (newPos < newSize) {
                // Each triple (x, y, z) means: add x diff bytes to old bytes, copy y extra bytes,
                // then move the old position by z, which may be negative. For example, (3, 2, -1)
                // at oldPos 10 and newPos 0 fills out[0..2] from diff plus old[10..12], then
                // out[3..4] from extra, and leaves newPos 5 and oldPos 12.
                long[] c = new long[3];
                for (int i = 0; i < 3; i++) {
                    ctrl.readFully(buf);
                    c[i] = offtin(buf, 0);
                }
                // 差异数据加到旧文件的字节上
                diff.readFully(out, newPos, (int) c[0]);
                for (int i = 0; i < c[0]; i++) {
                    // Positions outside the old file add nothing, so those diff bytes pass through
                    // unchanged.
                    if (oldPos + i >= 0 && oldPos + i < old.length) {
                        // Byte addition wraps modulo 256, as bsdiff's add step does.
                        out[newPos + i] += old[oldPos + i];
                    }
                }
                newPos += c[0];
                oldPos += c[0];
                // 新增数据直接复制
                extra.readFully(out, newPos, (int) c[1]);
                newPos += c[1];
                oldPos += c[2];
            }
            try (FileOutputStream fos = new FileOutputStream(newApk)) {
                fos.write(out);
            } catch (IOException e) {
                // A failed write deletes the partial file before the outer catch returns false.
                new File(newApk).delete();
                throw e;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static DataInputStream block(byte[] p, int offset, int length) throws IOException {
        return new DataInputStream(new BZip2CompressorInputStream(new ByteArrayInputStream(p, offset, length)));
    }

    // 8字节小端，最高位为符号位
    private static long offtin(byte[] b, int offset) {
        // The number is stored as sign and magnitude, not two's complement: bytes 05 01 00 00 00
        // 00 00 80 give magnitude 5 + 1×256 = 261, and the set top bit makes it -261.
        long y = b[offset + 7] & 0x7F;
        for (int i = 6; i >= 0; i--) {
            y = y * 256 + (b[offset + i] & 0xFF);
        }
        return (b[offset + 7] & 0x80) != 0 ? -y : y;
    }
}
