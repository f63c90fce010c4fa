package com.telmemex.assistant.mobile.market.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BspatchUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] bz(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BZip2CompressorOutputStream bz = new BZip2CompressorOutputStream(out);
        bz.write(data);
        bz.close();
        return out.toByteArray();
    }

    private static void offt(ByteArrayOutputStream out, long value) {
        for (int i = 0; i < 8; i++) {
            out.write((int) (value >> (8 * i)) & 0xFF);
        }
    }

    @Test
    public void appliesABsdiffPatchToTheOldFile() throws Exception {
        // "hello world" -> "Hello there world!": add 6 bytes (h -> H), insert "there ", add 5, insert "!"
        ByteArrayOutputStream ctrl = new ByteArrayOutputStream();
        offt(ctrl, 6); offt(ctrl, 6); offt(ctrl, 0);
        offt(ctrl, 5); offt(ctrl, 1); offt(ctrl, 0);
        byte[] diff = new byte[11];
        diff[0] = (byte) ('H' - 'h');
        byte[] ctrlBz = bz(ctrl.toByteArray());
        byte[] diffBz = bz(diff);
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        patch.write("BSDIFF40".getBytes("US-ASCII"));
        offt(patch, ctrlBz.length);
        offt(patch, diffBz.length);
        offt(patch, 18);
        patch.write(ctrlBz);
        patch.write(diffBz);
        patch.write(bz("there !".getBytes("US-ASCII")));

        File old = tmp.newFile("old.apk");
        Files.write(old.toPath(), "hello world".getBytes("US-ASCII"));
        File xdt = tmp.newFile("new.xdt");
        Files.write(xdt.toPath(), patch.toByteArray());
        File result = new File(tmp.getRoot(), "new.apk");

        assertTrue(BspatchUtil.applyPatch(null, old.getPath(), result.getPath(), xdt.getPath()));
        assertEquals("Hello there world!", new String(Files.readAllBytes(result.toPath()), "US-ASCII"));
    }
}
