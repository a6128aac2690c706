/*
 * Encodes ShotInfo with toBytes and decodes it with the camera-side CameraScreen.Shot.decode. It
 * checks the payload length, the header fields, the path and the nineteen ints each item decodes
 * to, including values the wire format truncates or reinterprets.
 */
package com.mellaro.shared.dslr.functions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.mellaro.shared.dslr.core.ShotInfo;
import com.mellaro.shared.dslr.core.ShotItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The capture payload every camera function sends (ShotInfo with its 44-byte ShotItems), decoded
 * as the camera reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShotInfoTest {

    @Test
    public void encoding() throws Exception {
        ShotInfo blank = new ShotInfo();                           // a bridge shot: no path, one empty item
        byte[] b = blank.toBytes();
        // A default ShotInfo carries one item, so the expected length is 153 + 44 + 1 = 198 bytes.
        assertEquals(153 + 44 + 1, b.length);
        CameraScreen.Shot s = CameraScreen.Shot.decode(b);
        assertEquals("", s.path);
        // The blank item decodes to nineteen zeros, the same length every decoded item has.
        assertArrayEquals(new int[19], s.items.get(0));

        ShotItem item = new ShotItem();
        // 70000 does not fit in 16 bits, so the decoder sees 70000 & 0xFFFF = 4464.
        item.shots = 70000;                                        // 16 bits on the wire
        item.interval = 65535;
        item.bulbInterval = 43200000;
        item.time.hour = 23;
        item.time.minute = 59;
        item.time.second = 1;
        item.custom_exposure = 1;
        item.aperture = 800;
        // As a Java int this literal is -1, and the decoder reports -1 in that slot.
        item.shutter_speed = 0xFFFFFFFF;
        item.iso = 6400;
        item.ev = -333;
        // This must come back as 32784, not as a negative 16-bit value; ev's -333, by contrast,
        // must keep its sign.
        item.white_balance = 0x8010;
        item.color_temprature = 30;
        item.bracketType = 3;
        item.bracketStep = 2;
        item.bracketCount = 9;
        ShotInfo info = new ShotInfo();
        info.mode = 1;
        info.loop_type = 1;
        // The null slot still counts toward itemCount, giving 2, and is written out rather than
        // dropped.
        info.items = new ShotItem[]{item, null};
        // "/Été/" is 5 chars but 7 UTF-8 bytes, because É and é take two bytes each.
        info.path = "/Été/";                                       // its length is in UTF-8 bytes
        s = CameraScreen.Shot.decode(info.toBytes());
        assertEquals(1, s.mode);
        assertEquals(1, s.loopType);
        assertEquals(2, s.itemCount);
        assertEquals("/Été/", s.path);
        assertEquals("/Été/", new ShotInfo(info.toBytes(), 0).path);        // read back by the buffer constructor
        assertArrayEquals(new int[]{0, 0, 70000 & 0xFFFF, 0, 65535, 43200000, 23, 59, 1, 1, 800, -1, 6400, -333, 0x8010,
                30, 3, 2, 9}, s.items.get(0));
        assertArrayEquals("a missing item is left blank", new int[19], s.items.get(1));
    }
}
