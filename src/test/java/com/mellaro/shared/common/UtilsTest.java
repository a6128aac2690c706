/*
 * Checks the static Utils helpers through Robolectric's Uri and file system. The checks cover
 * joining URLs and stripping their last component, comparing hosts, splitting names and
 * extensions, numbering photos in a folder, size texts, bit tests and little-endian byte buffers.
 * Each test calls the helpers directly and compares their results. The only state is a temporary
 * folder that the numbering test creates and deletes.
 */
package com.mellaro.shared.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The Robolectric runner supplies android.net.Uri, and the plain Application replaces the
 * manifest's application class during these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilsTest {

    @Test
    public void joinsUrlsAndFindsParents() {
        // Storage roots listed under the device, and a child of one.
        Uri root = Utils.urlWithFullPath(Uri.parse("hfs://box/"), "USB", true);
        assertEquals("hfs://box/USB/", root.toString());
        Uri photo = Utils.urlWithFullPath(root, "a b#1.jpg", false);
        // getPath decodes back to the exact name, so the joined URL must carry the space and '#'
        // encoded; unencoded, '#1.jpg' would parse as a fragment and the path would end at "a b".
        assertEquals("/USB/a b#1.jpg", photo.getPath());
        assertEquals("a b#1.jpg", photo.getLastPathSegment());
        // An absolute hfs path below the device's http address (Setting.getFullUri).
        assertEquals("http://box:8080/USB/DCIM/x.jpg",
                Utils.urlWithFullPath(Uri.parse("http://box:8080/"), "/USB/DCIM/x.jpg").toString());
        // Several segments with a trailing '/', below a file URI without one.
        assertEquals("file:///sdcard/Camera/Aurga/",
                Utils.urlWithFullPath(Uri.fromFile(new File("/sdcard")), "Camera/Aurga/").toString());
        assertEquals("file:///sdcard/", Utils.urlWithFullPath(Uri.fromFile(new File("/sdcard")), "/", true).toString());

        assertEquals("hfs://box/USB/", Utils.urlByDeleteLastPathComponent(photo).toString());
        // A folder URL's trailing '/' does not count as an empty last component, so "DCIM/" itself
        // is removed.
        assertEquals("hfs://box/USB/", Utils.urlByDeleteLastPathComponent(Uri.parse("hfs://box/USB/DCIM/")).toString());
        assertEquals("file:///sdcard/DCIM/", Utils.pathByDeleteLastComponent("file:///sdcard/DCIM/a.jpg"));
        // Rename keeps the parent and the folder's trailing '/'.
        Uri folder = Uri.parse("hfs://box/USB/Old%20name/");
        assertEquals("hfs://box/USB/New%20name/", Utils.urlWithFullPath(Utils.urlByDeleteLastPathComponent(folder),
                "New name", folder.toString().endsWith("/")).toString());

        // Two file URIs have no host, and these count as equal.
        assertTrue(Utils.uriHostEquals(Uri.fromFile(new File("/a")), Uri.fromFile(new File("/b"))));
        assertFalse(Utils.uriHostEquals(Uri.parse("hfs://box/USB/a"), Uri.parse("hfs://other/USB/a")));
        assertFalse(Utils.uriHostEquals(Uri.parse("hfs://box/USB/a"), Uri.fromFile(new File("/USB/a"))));
    }

    @Test
    public void splitsNamesAndNumbersPhotos() throws Exception {
        assertEquals("DCIM", Utils.getLastPathComponent("/USB/DCIM/"));
        assertEquals("a.jpg", Utils.getLastPathComponent("/USB/a.jpg"));
        // Only the last extension goes: "b.tar.gz" gives "b.tar".
        assertEquals("b.tar", Utils.getLastPathComponentWithoutExtension("/x/b.tar.gz"));
        assertEquals("JPG", Utils.getPathExtension("/x/IMG.JPG"));
        // A dot in a folder name is not an extension, and neither is a leading dot.
        assertEquals("", Utils.getPathExtension("/x.d/README"));
        assertEquals("", Utils.getPathExtension(".hidden"));
        assertEquals("", Utils.getPathExtension(null));

        File dir = Files.createTempDirectory("photos").toFile();
        // An empty folder starts the count at 0001.
        assertEquals("IMG_0001", Utils.getIncrementPhotoInPath(Uri.fromFile(dir), "IMG"));
        new File(dir, "DSC_0001.jpg").createNewFile();
        new File(dir, "DSC_0007.NEF").createNewFile();
        new File(dir, "IMG_0100.jpg").createNewFile();
        // Only names with the given prefix count, whatever their extension. The highest DSC number
        // is 0007 (the NEF file), so the next is DSC_0008, and IMG_0100 is ignored.
        assertEquals("DSC_0008", Utils.getIncrementPhotoInPath(Uri.fromFile(dir), "DSC"));
        // The path has a trailing '/' and names the folder itself, and the folder is removed along
        // with its three files.
        Utils.deleteFolder(dir.getPath() + "/");
        assertFalse(dir.exists());
    }

    @Test
    public void writesFileSizes() {
        assertEquals("0 B", Utils.getFileSizeText(0));
        assertEquals("1023 B", Utils.getFileSizeText(1023));
        // Below 1024 the text is a whole number of bytes. From KB up it has one decimal: 1536 /
        // 1024 = 1.5.
        assertEquals("1.5 KB", Utils.getFileSizeText(1536));
        assertEquals("1.0 MB", Utils.getFileSizeText(1024 * 1024));
        // 1.2 × 1024³ is 1288490188.8, so this value is just over 1.2 GB.
        assertEquals("1.2 GB", Utils.getFileSizeText(1288490189L));
    }

    @Test
    public void testsBitsAndWritesLittleEndianValues() {
        // Camera state first or mask first, as DSLRClient calls it both ways.
        assertTrue(Utils.hasAttribute(0x101, 256));
        // Argument order does not matter: 0x101 contains bit 0x100 (256) either way.
        assertTrue(Utils.hasAttribute(256, 0x101));
        assertFalse(Utils.hasAttribute(0x1, 256));
        assertFalse(Utils.hasAttribute(256, 0x1));

        assertArrayEquals(new byte[]{0x7F}, Utils.byteToBuffer((short) 0x7F));
        // Low byte first: 0xD101 becomes 01 D1, and 0x000100FA becomes FA 00 01 00.
        assertArrayEquals(new byte[]{0x01, (byte) 0xD1}, Utils.shortToBuffer(0xD101L));
        assertArrayEquals(new byte[]{(byte) 0xFA, 0x00, 0x01, 0x00}, Utils.intToBuffer(0x000100FAL));
        // -2 in two's complement is FE followed by seven FF bytes.
        assertArrayEquals(new byte[]{(byte) 0xFE, -1, -1, -1, -1, -1, -1, -1}, Utils.longToBuffer(-2));
        assertEquals(28L, Utils.convertObjectToLong("28"));
        assertEquals((short) 0x1009, Utils.convertObjectToShort((short) 0x1009));
    }
}
