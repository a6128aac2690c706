package com.mellaro.shared.dslr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mellaro.mobiledslr.AppHost;
import com.mellaro.shared.common.FileItem;
import com.mellaro.shared.common.StorageInfo;
import com.mellaro.shared.dslr.core.CameraInfo;
import com.mellaro.shared.dslr.core.CommandItem;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.dslr.core.OnCommandExecutedListener;
import com.mellaro.shared.dslr.core.PTPObjectInfo;
import com.mellaro.shared.dslr.core.PropertyInfo;
import com.mellaro.shared.settings.Setting;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import box.Box;

/**
 * The rules the camera jobs rest on, through DSLRClient's real path against the box's camera:
 * response and record parsing, the 0x82 value bytes, and the command queue's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {
    private static Box box;

    @BeforeClass
    public static void startBox() throws Exception {
        box = CameraScreen.startBox("rules", AppHost.BOX_ADDRESS);
        System.setProperty("box.address", AppHost.BOX_ADDRESS);
    }

    @AfterClass
    public static void stopBox() {
        box.stop();
    }

    /** The app started with the box found and the camera connected (cmd 1). */
    private static DSLRClient connect() throws Exception {
        AppHost.launch();
        assertTrue(AppHost.waitFor(() -> Setting.instance().currentDevice.isValid(), 20000));
        DSLRClient client = DSLRClient.instance();
        if (client.cameraInfo == null) run(new CommandItem((byte) 1, null, null));
        return client;
    }

    /** Queues item with a listener and waits for its answer; the item. */
    private static CommandItem run(CommandItem item) {
        List<CommandItem> done = new ArrayList<>();
        item.listener = done::add;
        DSLRClient.instance().addCommand(item);
        assertTrue("answer to " + item.command, AppHost.waitFor(() -> !done.isEmpty() || item.command == 1
                && DSLRClient.instance().cameraInfo != null, 5000));
        return item;
    }

    private static int count(int command) {
        int n = 0;
        for (int c : box.camera.commands()) if (c == command) n++;
        return n;
    }

    @Test
    public void parsesCameraPropertyObjectAndStorageRecords() throws Exception {
        DSLRClient client = connect();
        CameraInfo info = client.cameraInfo;
        assertEquals(10, info.vendorExtensionID);
        assertTrue(info.isNikonCamera());
        assertEquals("Nikon Corporation", info.manufacturer);      // the trailing byte of each string dropped
        assertEquals("D750", info.model);
        assertEquals("3012345", info.serialNumber);
        assertTrue(info.supportOperation((short) 0x9201) && !info.supportOperation((short) 0x100C));
        assertTrue(info.supportProperty((short) 0xD1A3) && !info.supportProperty((short) 0x5011));
        assertEquals(1, info.state);
        assertEquals("04b004283012345", DSLRClient.host());            // vendor and product ids, then the serial

        // Property records: signed and unsigned values as the app keeps them (masked to the type's
        // width), a string enumeration, a range (exactly three values) and a form-less property.
        box.camera.setProperty(0x5010, -333);
        box.camera.setProperty(0xD126, -6);
        box.camera.setProperty(0xD100, 0xFFFFFFFFL);
        CommandItem get = run(new CommandItem((byte) -123, null, null, (short) 0x5010, (short) 0xD126, (short) 0xD100,
                (short) 0x5003, (short) 0x5018, (short) 0xD1A2));
        List<PropertyInfo> props = (List<PropertyInfo>) get.result;
        assertEquals(6, props.size());
        assertEquals(-333, (short) props.get(0).currentValue.value);
        assertEquals(31, props.get(0).values.length);
        assertEquals(-6, (byte) props.get(1).currentValue.value);
        assertEquals(0xFFFFFFFFL, props.get(2).currentValue.value);
        assertEquals(0xFFFFFFFFL, props.get(2).values[props.get(2).values.length - 1].value);
        assertEquals((short) 0xFFFF, props.get(3).dataType);
        assertEquals(box.camera.propertyText(0x5003), props.get(3).currentValue.text);
        assertEquals("4512x3008", props.get(3).values[1].text);
        assertEquals(1, props.get(4).flag);
        assertEquals(Arrays.asList(1L, 100L, 1L), Arrays.asList(props.get(4).values[0].value, props.get(4).values[1].value,
                props.get(4).values[2].value));
        assertEquals(0, props.get(5).flag);
        assertEquals(0, props.get(5).isSet);

        // A code the camera lacks: a status reply, no records, no answer; the stream stays in step.
        CommandItem none = new CommandItem((byte) -123, null, l -> {
            throw new AssertionError("no answer expected");
        }, (short) 0x9999);
        client.addCommand(none);
        assertTrue(AppHost.waitFor(() -> none.resultCode != 0, 5000));
        assertEquals(0x200A, none.resultCode);

        // Object info (0x73) of a card file: storageId first, the name after the 80 bytes, a ptp URL.
        int h = box.camera.capturePhoto();
        File f = box.camera.file(h);
        FileItem item = (FileItem) run(new CommandItem((byte) 115, null, null, h)).result;
        PTPObjectInfo oi = (PTPObjectInfo) item.info;
        assertEquals(f.getName(), item.name);
        assertEquals(f.length(), item.fileSize);
        assertEquals(0x00010001, oi.storageId);
        assertEquals(h, oi.Id);
        assertEquals(box.camera.handle(f.getParentFile()), oi.parentObject);
        assertEquals(640, oi.imagePixWidth);
        assertEquals(f.lastModified() / 1000, item.createdDate.getTime() / 1000);
        assertEquals("ptp://04b004283012345/65537/" + h, item.url.toString());

        // Storages (0x70): the volume name without its trailing byte, a ptp URL with the unsigned id.
        List<StorageInfo> cards = (List<StorageInfo>) run(new CommandItem((byte) 112, null, null)).result;
        assertEquals(1, cards.size());
        assertEquals("SD", cards.get(0).title);
        assertEquals("ptp://04b004283012345/65537", cards.get(0).url.toString());
    }

    @Test
    public void encodesPropertyValuesByDataType() throws Exception {
        DSLRClient client = connect();
        // Values arrive as the dial gives them (Long, masked) or as Integer; each goes out in its type's width.
        PropertyInfo ev = (PropertyInfo) run(new CommandItem((byte) -126, null, null, (short) 0x5010, (short) 3, 65203L)).result;
        assertArrayEquals(new byte[] {(byte) 0xB3, (byte) 0xFE}, box.camera.payload(0x82));
        assertEquals(-333, box.camera.property(0x5010));
        assertEquals(-333, (short) ev.currentValue.value);                 // the refreshed record comes back
        run(new CommandItem((byte) -126, null, null, (short) 0x5010, (short) 3, -666));
        assertEquals(-666, box.camera.property(0x5010));
        run(new CommandItem((byte) -126, null, null, (short) 0xD126, (short) 1, 250L));
        assertArrayEquals(new byte[] {(byte) 0xFA}, box.camera.payload(0x82));
        assertEquals(-6, box.camera.property(0xD126));
        run(new CommandItem((byte) -126, null, null, (short) 0x5007, (short) 4, 560));
        assertArrayEquals(new byte[] {0x30, 0x02}, box.camera.payload(0x82));
        run(new CommandItem((byte) -126, null, null, (short) 0xD100, (short) 6, 0x001E0001L));
        assertArrayEquals(new byte[] {1, 0, 0x1E, 0}, box.camera.payload(0x82));
        assertEquals(0xD100, box.camera.params(0x82)[0] & 0xFFFF);
        assertEquals(30 * 10000, box.camera.property(0x500D));              // 30 s, the linked 0x500D follows
        run(new CommandItem((byte) -126, null, null, (short) 0x5003, (short) -1, "4512x3008"));
        assertArrayEquals("4512x3008\0".getBytes(StandardCharsets.UTF_8), box.camera.payload(0x82));
        assertEquals("4512x3008", box.camera.propertyText(0x5003));

        // A value the camera refuses: its code comes back, no record, the camera keeps its value.
        CommandItem bad = run(new CommandItem((byte) -126, null, null, (short) 0x500F, (short) 4, 123));
        assertEquals(0x201C, bad.resultCode);
        assertNull(bad.result);
        assertEquals(100, box.camera.property(0x500F));

        // A data type the app cannot encode is not sent at all.
        int sets = count(0x82);
        client.addCommand(new CommandItem((byte) -126, null, null, (short) 0x5007, (short) 9, 400));
        run(new CommandItem((byte) -2, null, null));
        assertEquals(sets, count(0x82));
        assertEquals(560, box.camera.property(0x5007));
    }

    @Test
    public void queueReplacesSameCommandAndListenerAndChecksRequiredState() throws Exception {
        DSLRClient client = connect();
        java.lang.reflect.Field f = DSLRClient.class.getDeclaredField("commandQueue");
        f.setAccessible(true);
        List<CommandItem> queue = (List<CommandItem>) f.get(client);
        List<Object> heardA = new ArrayList<>(), heardB = new ArrayList<>();
        OnCommandExecutedListener a = heardA::add, b = heardB::add;
        CommandItem iso = new CommandItem((byte) -123, null, a, (short) 0x500F);
        CommandItem aperture = new CommandItem((byte) -123, null, a, (short) 0x5007);
        CommandItem wb = new CommandItem((byte) -123, null, b, (short) 0x5005);
        CommandItem ev = new CommandItem((byte) -123, null, a, (short) 0x5010);
        synchronized (queue) {                                   // the worker waits while the queue is filled
            client.addCommand(iso);
            client.addCommand(aperture);                         // same command, same listener: replaces iso
            client.addCommand(wb);                               // another listener: kept
            client.addCommand(ev, false);                        // no replacing asked: kept
            assertEquals(Arrays.asList(aperture, wb, ev), new ArrayList<>(queue));
        }
        assertTrue(AppHost.waitFor(() -> heardA.size() == 2 && heardB.size() == 1, 5000));
        assertEquals(Arrays.asList(aperture, ev), heardA);
        assertEquals(Arrays.asList(wb), heardB);

        // A reset (-22) empties the queue and drops the connection; the next command asks cmd 1 again.
        synchronized (queue) {
            client.addCommand(new CommandItem((byte) 48, null, null));
            client.reset();
            assertEquals(1, queue.size());
            assertEquals(-22, queue.get(0).command);
        }
        int infos = count(0x01);
        run(new CommandItem((byte) -123, null, null, (short) 0x500F));
        assertEquals(infos + 1, count(0x01));
        assertFalse(box.camera.commands().contains(0x30));

        // requiredState: not in live view (0x100), the command is dropped after 0xFE; in live view it goes.
        List<Object> heard = new ArrayList<>();
        CommandItem lv = new CommandItem((byte) -123, null, heard::add, (short) 0xD1A3);
        lv.requiredState = 0x100;
        int states = count(0xFE);
        client.addCommand(lv);
        assertTrue(AppHost.waitFor(() -> count(0xFE) > states, 5000));
        AppHost.run(500);
        assertTrue(heard.isEmpty());
        run(new CommandItem((byte) 32, null, null));
        assertTrue(box.camera.liveView());
        client.addCommand(lv);
        assertTrue(AppHost.waitFor(() -> heard.size() == 1, 5000));
        run(new CommandItem((byte) 33, null, null));
    }
}
