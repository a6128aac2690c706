/*
 * Turns camera property codes and raw values into display text, both the label for a property and
 * the text for its current value, each in a full or an abbreviated form. propertyValueText and
 * propertyName are the entry points. Each reads the camera info from DSLRClient.instance() and
 * returns an empty string while it is null. Each then tries the branch for whichever of
 * isNikonCamera, isCanonCamera or isSonyCamera holds, and falls to a generic switch when that
 * branch does not list the code. The per-property helpers are stateless lookups or small
 * arithmetic decoders over an int, and most of them print an unknown value as bracketed upper-case
 * hex. The same code can mean different properties in different branches, so the camera checks,
 * and not the code alone, decide which formatter runs.
 */
package com.mellaro.shared.dslr.core;

import android.text.TextUtils;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Static-only holder with no fields, so nothing carries over between calls; the only shared input
 * is the camera info, read fresh from DSLRClient.instance() by the methods that need it.
 */
public class DevicePropertyUtils {

    /**
     * Maps an exposure program value to a resource label, with a full and an abbreviated resource
     * for each known value. It returns an empty string while no camera info is loaded, even though
     * the lookup itself does not use that info. The keys form two ranges: 1 to 4, and a block from
     * 0x8010 with gaps such as 0x8015 and 0x801A to 0x804F, which reach the default.
     */
    public static String modeText(int mode, boolean isAbbreviate) {
        // Read once into a local, so a later change to the shared field cannot turn it null
        // between the check and any use in this call.
        CameraInfo cameraInfo = DSLRClient.instance().cameraInfo;
        if (cameraInfo == null) {
            return "";
        }
        switch (mode) {

            case 1:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.manual_abbreviate);
                } else {
                    return UiUtils.getString(R.string.manual);
                }

            case 2:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.program_abbreviate);
                } else {
                    return UiUtils.getString(R.string.program);
                }

            case 3:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.aperture_abbreviate);
                } else {
                    return UiUtils.getString(R.string.aperture);
                }

            case 4:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.shutter_abbreviate);
                } else {
                    return UiUtils.getString(R.string.shutter);
                }

            case 0x8010:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.auto_flash_abbreviate);
                } else {
                    return UiUtils.getString(R.string.auto_flash);
                }

            case 0x8011:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.portrait_abbreviate);
                } else {
                    return UiUtils.getString(R.string.portrait);
                }

            case 0x8012:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.landscape_abbreviate);
                } else {
                    return UiUtils.getString(R.string.landscape);
                }

            case 0x8013:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.close_up_abbreviate);
                } else {
                    return UiUtils.getString(R.string.close_up);
                }

            case 0x8014:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sports_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sports);
                }

            case 0x8016:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.auto_abbreviate);
                } else {
                    return UiUtils.getString(R.string.auto);
                }

            case 0x8017:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.child_abbreviate);
                } else {
                    return UiUtils.getString(R.string.child);
                }

            case 0x8018:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.scene_abbreviate);
                } else {
                    return UiUtils.getString(R.string.scene);
                }

            case 0x8019:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.effects_abbreviate);
                } else {
                    return UiUtils.getString(R.string.effects);
                }

            case 0x8050:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.user_define_1_abbreviate);
                } else {
                    return UiUtils.getString(R.string.user_define_1);
                }

            case 0x8051:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.user_define_2_abbreviate);
                } else {
                    return UiUtils.getString(R.string.user_define_2);
                }

            default:
                // Unlike the other helpers, unknown modes print as lower-case hex padded to four
                // digits, without brackets: 5 gives "0005", 0x8015 gives "8015", and a value wider
                // than four digits keeps all its digits, so 0x12345 gives "12345".
                return String.format("%04x", mode);

        }
    }

    /**
     * Formats exposure compensation with 1000 treated as one Ev, printing a sign, the whole part
     * and at most one decimal digit. Zero short-circuits to "0 Ev." with no sign. isAbbreviate is
     * not read.
     */
    public static String evText(short ev, boolean isAbbreviate) {
        if (ev == 0) {
            return "0 Ev.";
        } else {
            // Works on the magnitude so that integer division and remainder behave the same for
            // both signs, and adds the sign back as text. The short is widened to int before
            // Math.abs, so -32768 becomes 32768 without overflow.
            int e = Math.abs(ev);
            // Tenths digit: the remainder under 1000, divided by 100 and rounded to the nearest
            // whole number. For ev = -1333, e = 1333, 333 / 100 = 3.33 rounds to 3 and iv = 1,
            // giving "-1.3 Ev."; for ev = 700 the tenths are 7 and iv is 0, giving "+0.7 Ev.".
            int n = (int) Math.round(1.0 * (e % 1000) / 100);
            int iv = e / 1000;
            String s = ev < 0 ? "-" : "+";
            // A zero tenths digit drops the decimal point. ev = 2000 prints "+2 Ev.", and 2040
            // also prints "+2 Ev." because 0.4 rounds down to 0.
            if (n > 0) {
                return String.format("%s%d.%d Ev.", s, iv, n);
            } else {
                return String.format("%s%d Ev.", (ev < 0 ? "-" : "+"), iv);
            }
        }
    }

    /**
     * Treats the value as hundredths of an f-number. The whole part is mode / 100, and the single
     * decimal is the tens digit of the remainder, so the hundredths digit is dropped. 560 gives
     * "F5.6", 280 gives "F2.8", 800 gives "F8" because a zero tenths digit omits the decimal, and
     * 1100 gives "F11". isAbbreviate is not read.
     */
    public static String apertureText(int mode, boolean isAbbreviate) {
        int i = (mode / 100);
        int f = (mode % 100) / 10;
        if (f > 0) {
            return String.format("F%d.%d", i, f);
        } else {
            return String.format("F%d", i);
        }
    }

    /**
     * Image-quality labels for values 0 to 7 from resources, with one form only because
     * isAbbreviate is not read; any other value goes to the hex fallback.
     */
    public static String imageQuanlityText(int mode, boolean isAbbreviate) {
        switch (mode) {

            case 0:
                return UiUtils.getString(R.string.jpeg_basic);

            case 1:
                return UiUtils.getString(R.string.jpeg_normal);

            case 2:
                return UiUtils.getString(R.string.jpeg_fine);

            case 3:
                return UiUtils.getString(R.string.tiff);

            case 4:
                return UiUtils.getString(R.string.raw);

            case 5:
                return UiUtils.getString(R.string.raw_jpeg_basic);

            case 6:
                return UiUtils.getString(R.string.raw_jpeg_normal);

            case 7:
                return UiUtils.getString(R.string.raw_jpeg_fine);

            default:
                // Bracketed upper-case hex marks an unknown value. 8 prints "[8]" and 26 prints
                // "[1A]", while a negative int prints all eight hex digits, so -1 gives
                // "[FFFFFFFF]".
                return String.format("[%X]", mode);

        }
    }

    /**
     * Metering labels for values 1 to 4, with no abbreviated form; 0 and anything above 4 go to
     * hex. propertyValueText sends its generic metering code to nikonMetering rather than here,
     * and that method covers the same four values with short forms.
     */
    public static String meteringText(int mode, boolean isAbbreviate) {
        switch (mode) {

            case 1:
                return UiUtils.getString(R.string.average);

            case 2:
                return UiUtils.getString(R.string.center_average);

            case 3:
                return UiUtils.getString(R.string.multi_spot);

            case 4:
                return UiUtils.getString(R.string.center_spot);

            default:
                return String.format("[%X]", mode);
        }
    }

    /**
     * Flash-mode lookup in which 3 and 0x8010 share the fill-flash label, and 0 gets an explicit
     * undefined label rather than the hex fallback. Values from 7 up to 0x800F, and anything above
     * 0x8013, reach the default.
     */
    public static String flashModeText(int mode, boolean isAbbreviate) {
        switch (mode) {

            case 0:
                return UiUtils.getString(R.string.undefined);

            case 1:
                return UiUtils.getString(R.string.automatic_flash);

            case 2:
                return UiUtils.getString(R.string.auto);

            case 3:
            case 0x8010:
                return UiUtils.getString(R.string.fill_flash);

            case 4:
                return UiUtils.getString(R.string.red_eye_reduction);

            case 5:
                return UiUtils.getString(R.string.red_eye_fill_flash);

            case 6:
                return UiUtils.getString(R.string.external_sync);

            case 0x8011:
                return UiUtils.getString(R.string.slow_sync);

            case 0x8012:
                return UiUtils.getString(R.string.rear_curtain_slow);

            case 0x8013:
                return UiUtils.getString(R.string.red_eye_slow);

            default:
                return String.format("[%X]", mode);
        }
    }

    /**
     * Formats an ISO number and swaps in a "Hi" label only when isNikonCamera() holds, and only
     * for the exact values 8000, 10000, 12800 and 25600. A value such as 9000 prints as plain
     * decimal. It needs camera info to be loaded, and returns an empty string otherwise.
     */
    public static String isoText(int mode, boolean isAbbreviate) {
        CameraInfo cameraInfo = DSLRClient.instance().cameraInfo;
        if (cameraInfo == null) {
            return "";
        }
        // Stays empty unless one of the exact matches below assigns a label, which is what the
        // isEmpty test relies on to choose between the label and the decimal string.
        String hi = "";
        // The >= 8000 guard only skips the four equality tests for smaller values; it does not
        // widen what they match.
        if (mode >= 8000 && cameraInfo.isNikonCamera()) {
            if (mode == 8000)
                hi = "Hi 0.3";
            if (mode == 10000)
                hi = "Hi 0.7";
            if (mode == 12800)
                hi = "Hi 1";
            if (mode == 25600)
                hi = "Hi 2";
        }
        String isoStr = TextUtils.isEmpty(hi) ? String.format("%d", mode) : hi;
        if (isAbbreviate) {
            return isoStr;
        } else {
            return "ISO " + mode;
        }

    }

    /**
     * Exact-match table from an integer shutter value to display text; a value between two
     * entries, such as 7, prints "[7]" and is not rounded to a neighbour. The null check on camera
     * info returns an empty string before the lookup, although the table does not use that info.
     * Keys rise in step with exposure time: fraction strings up to 7692, then seconds from 10000,
     * which is the 1 s entry.
     */
    public static String shutterText(int mode, boolean isAbbreviate) {
        if (DSLRClient.instance().cameraInfo == null) {
            return "";
        }
        switch (mode) {
            case 1:
                return "1/6400";

            case 2:
                return "1/4000";

            case 3:
                return "1/3200";

            case 4:
                return "1/2500";

            case 5:
                return "1/2000";

            case 6:
                return "1/1600";

            case 8:
                return "1/1250";

            case 10:
                return "1/1000";

            case 12:
                return "1/800";

            case 13:
                return "1/750";

            case 15:
                return "1/640";

            case 20:
                return "1/500";

            case 25:
                return "1/400";

            case 28:
                return "1/350";

            case 31:
                return "1/320";

            case 40:
                return "1/250";

            case 50:
                return "1/200";

            case 55:
                return "1/180";

            case 62:
                return "1/160";

            case 80:
                return "1/125";

            case 100:
                return "1/100";

            case 111:
                return "1/90";

            case 125:
                return "1/80";

            case 166:
                return "1/60";

            case 200:
                return "1/50";

            case 222:
                return "1/45";

            case 250:
                return "1/40";

            case 333:
                return "1/30";

            case 400:
                return "1/25";

            case 500:
                return "1/20";

            case 666:
                return "1/15";

            case 769:
                return "1/13";

            case 1000:
                return "1/10";

            case 1250:
                return "1/8";

            case 1666:
                return "1/6";

            case 2000:
                return "1/5";

            case 2500:
                return "1/4";

            case 3333:
                return "1/3";

            case 4000:
                return "1/2.5";

            case 5000:
                return "1/2";

            case 6250:
                return "1/1.6";

            case 6666:
                return "1/1.5";

            case 7692:
                return "1/1.3";

            case 10000:
                return "1s";

            case 13000:
                return "1.3s";

            case 15000:
                return "1.5s";

            case 16000:
                return "1.6s";

            case 20000:
                return "2s";

            case 25000:
                return "2.5s";

            case 30000:
                return "3s";

            case 40000:
                return "4s";

            case 50000:
                return "5s";

            case 60000:
                return "6s";

            case 80000:
                return "8s";

            case 100000:
                return "10s";

            case 130000:
                return "13s";

            case 150000:
                return "15s";

            case 200000:
                return "20s";

            case 250000:
                return "25s";

            case 300000:
                return "30s";

            // -1 is the only negative key. Any other negative value reaches the default, which
            // prints its two's-complement hex, so -2 gives "[FFFFFFFE]".
            case -1:
                return "Bulb";

            default:
                return String.format("[%X]", mode);
        }
    }

    /**
     * Decodes white balance only inside the isNikonCamera() branch, using one of two parallel
     * tables chosen by isAbbreviate. For any other camera the value is returned as bracketed hex
     * with no lookup, so 4 gives "[4]". Both tables accept the same keys: 2, 4 to 7, and 0x8010 to
     * 0x8013. It returns an empty string while camera info is null.
     */
    public static String whiteBalanceText(int mode, boolean isAbbreviate) {
        CameraInfo cameraInfo = DSLRClient.instance().cameraInfo;
        if (cameraInfo == null) {
            return "";
        }
        if (cameraInfo.isNikonCamera()) {
            if (isAbbreviate) {
                switch (mode) {
                    case 2:
                        return UiUtils.getString(R.string.wb_auto_abbreviate);

                    case 4:
                        return UiUtils.getString(R.string.wb_daylight_abbreviate);

                    case 5:
                        return UiUtils.getString(R.string.wb_fluorescent_abbreviate);

                    case 6:
                        return UiUtils.getString(R.string.wb_incandescent);

                    case 7:
                        return UiUtils.getString(R.string.wb_flash_abbreviate);

                    case 0x8010:
                        return UiUtils.getString(R.string.wb_cloudy_abbreviate);

                    case 0x8011:
                        return UiUtils.getString(R.string.wb_shade_abbreviate);

                    case 0x8012:
                        return UiUtils.getString(R.string.wb_custom_abbreviate);

                    case 0x8013:
                        return UiUtils.getString(R.string.wb_preset_abbreviate);

                    default:
                        return String.format("[%X]", mode);
                }
            } else {
                switch (mode) {
                    case 2:
                        return UiUtils.getString(R.string.auto);

                    case 4:
                        return UiUtils.getString(R.string.wb_daylight);

                    case 5:
                        return UiUtils.getString(R.string.wb_fluorescent);

                    case 6:
                        return UiUtils.getString(R.string.wb_incandescent);

                    case 7:
                        return UiUtils.getString(R.string.wb_flash);

                    case 0x8010:
                        return UiUtils.getString(R.string.wb_cloudy);

                    case 0x8011:
                        return UiUtils.getString(R.string.wb_shade);

                    case 0x8012:
                        return UiUtils.getString(R.string.wb_custom);

                    case 0x8013:
                        return UiUtils.getString(R.string.wb_preset);

                    default:
                        return String.format("[%X]", mode);
                }
            }
        } else {
            return String.format("[%X]", mode);
        }
    }

    /**
     * Prints the battery level in decimal. The full form adds a percent sign through the escaped
     * "%%" in the format, so 80 gives "80%" and the abbreviated form gives "80". Values are not
     * clamped, so 130 or -5 print as given.
     */
    public static String batteryText(int mode, boolean isAbbreviate) {
        if (isAbbreviate) {
            return String.format("%d", mode);
        } else {
            return String.format("%d%%", mode);
        }
    }

    /**
     * Plain decimal of the burst count; isAbbreviate is not read.
     */
    public static String burstNumber(int mode, boolean isAbbreviate) {
        return String.format("%d", mode);
    }

    /*
     * Nikon DSLR
     */
    public static String nikonMetering(int mode, boolean isAbbreviate) {
        // Metering labels for values 1 to 4, with a full and a short resource for each. Despite
        // the prefix, propertyValueText also calls it from its generic switch for code 20491, so
        // it formats that code for any camera whose own branch did not handle it.
        switch (mode) {
            case 1:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.mt_average_abbreviate);
                } else {
                    return UiUtils.getString(R.string.mt_average);
                }
            case 2:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.mt_center_average_abbreviate);
                } else {
                    return UiUtils.getString(R.string.mt_center_average);
                }
            case 3:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.mt_multi_spot_abbreviate);
                } else {
                    return UiUtils.getString(R.string.mt_multi_spot);
                }
            case 4:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.mt_center_spot_abbreviate);
                } else {
                    return UiUtils.getString(R.string.mt_center_spot);
                }
            default:
                return String.format("[%X]", mode);
        }
    }

    /**
     * An index table rather than a temperature: the value is a step from 0 to 30, and each step
     * maps to a Kelvin string that rises unevenly from 2500 at 0 to 10000 at 30. Indices outside 0
     * to 30 print hex, so 31 gives "[1F]" and -1 gives "[FFFFFFFF]".
     */
    public static String nikonColorTemperature(int mode, boolean isAbbreviate) {
        switch (mode) {
            case 0:
                return "2500k";

            case 1:
                return "2560K";

            case 2:
                return "2630K";

            case 3:
                return "2700K";

            case 4:
                return "2780K";

            case 5:
                return "2860K";

            case 6:
                return "2940K";

            case 7:
                return "3030K";

            case 8:
                return "3140K";

            case 9:
                return "3230K";

            case 10:
                return "3330K";

            case 11:
                return "3450K";

            case 12:
                return "3570K";

            case 13:
                return "3700K";

            case 14:
                return "3850K";

            case 15:
                return "4000K";

            case 16:
                return "4170K";

            case 17:
                return "4350K";

            case 18:
                return "4550K";

            case 19:
                return "4760K";

            case 20:
                return "5000K";

            case 21:
                return "5260K";

            case 22:
                return "5560K";

            case 23:
                return "5880K";

            case 24:
                return "6250K";

            case 25:
                return "6670K";

            case 26:
                return "7140K";

            case 27:
                return "7690K";

            case 28:
                return "8330K";

            case 29:
                return "9090K";

            case 30:
                return "10000K";

            default:
                return String.format("[%X]", mode);
        }
    }

    /**
     * Scene index 0 to 18, mapped to scene resources in a dense run with no gaps; 19 and above,
     * and negative values, go to hex. isAbbreviate is not read.
     */
    public static String nikonSceneMode(int mode, boolean isAbbreviate) {
        switch (mode) {
            case 0:
                return UiUtils.getString(R.string.scn_portrait);
            case 1:
                return UiUtils.getString(R.string.scn_landscape);
            case 2:
                return UiUtils.getString(R.string.scn_child);
            case 3:
                return UiUtils.getString(R.string.scn_sports);
            case 4:
                return UiUtils.getString(R.string.scn_close_up);
            case 5:
                return UiUtils.getString(R.string.scn_night_portrait);
            case 6:
                return UiUtils.getString(R.string.scn_night_landscape);
            case 7:
                return UiUtils.getString(R.string.scn_indoor);
            case 8:
                return UiUtils.getString(R.string.scn_beach);
            case 9:
                return UiUtils.getString(R.string.scn_sunset);
            case 10:
                return UiUtils.getString(R.string.scn_dusk);
            case 11:
                return UiUtils.getString(R.string.scn_pet_portrait);
            case 12:
                return UiUtils.getString(R.string.scn_candlelight);
            case 13:
                return UiUtils.getString(R.string.scn_blossom);
            case 14:
                return UiUtils.getString(R.string.scn_autumn_colors);
            case 15:
                return UiUtils.getString(R.string.scn_food);
            case 16:
                return UiUtils.getString(R.string.scn_silhouette);
            case 17:
                return UiUtils.getString(R.string.scn_high_key);
            case 18:
                return UiUtils.getString(R.string.scn_low_key);
            default:
                return String.format("[%X]", mode);
        }
    }

    /**
     * Four flash values, not contiguous: 2 and 4 are small codes, while the front-curtain and
     * rear-curtain labels sit at 0x8010 and 0x8012, and only those two have abbreviated resources.
     * Any other value, for example 0x8011, prints "[8011]".
     */
    public static String nikonFlashMode(int mode, boolean isAbbreviate) {
        switch (mode) {

            case 2:
                return UiUtils.getString(R.string.off);
            case 0x8010:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.flash_mode_front_curtain_abbreviate);
                } else {
                    return UiUtils.getString(R.string.flash_mode_front_curtain);
                }
            case 4:
                return UiUtils.getString(R.string.flash_mode_red_eye);
            case 0x8012:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.flash_mode_rear_curtain_abbreviate);
                } else {
                    return UiUtils.getString(R.string.flash_mode_rear_curtain);
                }
            default:
                return String.format("[%X]", mode);
        }
    }

    /**
     * Flash compensation decoder that reads only the low byte of the argument, because the cast
     * drops the higher bits: 0xFD becomes byte -3 and 0x104 becomes 4. Zero short-circuits to "0
     * Ev." with no sign.
     */
    public static String nikonFlashEvText(int ivalue, boolean isAbbreviate) {
        // the value is a signed byte in steps of 1/6 Ev
        byte mode = (byte) ivalue;
        if (mode == 0) {
            return "0 Ev.";
        } else {
            // Magnitude in sixths. The byte is widened to int before Math.abs, so -128 gives 128.
            int e = Math.abs(mode);
            // The tenths digit is truncated, not rounded. e = 4 gives 4 / 6 = 0.666, times 10 is
            // 6.66, truncated to 6, and 6 % 10 is 6, so the result is "+0.6 Ev.". e = 8 gives
            // 13.33, truncated to 13, and 13 % 10 is 3, so with iv = 1 the result is "+1.3 Ev.".
            int n = (int) ((10 * (1.0 * e / 6))) % 10;
            // The whole part also truncates. e = 6 gives iv = 1 and n = 10 % 10 = 0, which takes
            // the branch without a decimal and prints "+1 Ev.". A mode of -3 gives e = 3, n = 5
            // and iv = 0, so the result is "-0.5 Ev.".
            int iv = (int) (1.0 * e / 6);
            String s = mode < 0 ? "-" : "+";
            if (n > 0) {
                return String.format("%s%d.%d Ev.", s, iv, n);
            } else {
                return String.format("%s%d Ev.", (mode < 0 ? "-" : "+"), iv);
            }
        }
    }

    /**
     * Private, so inside this class only propertyValueText reaches it. Values 0 and 1 have labels,
     * and everything else prints in hex.
     */
    private static String nikonVideoQuality(int mode, boolean isAbbreviate) {
        switch (mode) {
            case 0:
                return UiUtils.getString(R.string.normal);
            case 1:
                return UiUtils.getString(R.string.high_quality);

            default:
                return String.format("[%X]", mode);
        }
    }

    /**
     * Two-way policy flag: 0 or 1 picks a resource, and other values print as bracketed hex.
     * isAbbreviate is not read.
     */
    public static String nikonJPEGPolicy(int mode, boolean isAbbreviate) {
        switch (mode) {
            case 0:
                return UiUtils.getString(R.string.size_priority);
            case 1:
                return UiUtils.getString(R.string.optimal_quality);

            default:
                return String.format("[%X]", mode);
        }
    }

    /**
     * Index 0 to 2 picks a compression resource, and 3 or above gives hex such as "[3]".
     */
    public static String nikonRawCompression(int mode, boolean isAbbreviate) {
        switch (mode) {
            case 0:
                return UiUtils.getString(R.string.lossless_compressed);
            case 1:
                return UiUtils.getString(R.string.compressed);
            case 2:
                return UiUtils.getString(R.string.uncompressed);

            default:
                return String.format("[%X]", mode);
        }
    }

    /**
     * The value is an index, not a bit count: 0 shows the 12-bit label and 1 the 14-bit label.
     * Passing 12 or 14 prints "[C]" or "[E]".
     */
    public static String nikonRawBit(int mode, boolean isAbbreviate) {
        switch (mode) {
            case 0:
                return UiUtils.getString(R.string.raw_12_bit);
            case 1:
                return UiUtils.getString(R.string.raw_14_bit);

            default:
                return String.format("[%X]", mode);
        }
    }

    /**
     * Zero-based slot index: 0 shows the slot 1 label and 1 shows slot 2, so a value of 2 prints
     * "[2]".
     */
    public static String nikonMovFileSlot(int mode, boolean isAbbreviate) {
        switch (mode) {
            case 0:
                return UiUtils.getString(R.string.slot_1);
            case 1:
                return UiUtils.getString(R.string.slot_2);

            default:
                return String.format("[%X]", mode);
        }
    }

    /**
     * Three-way choice indexed 0 to 2 that picks a resource; other values fall to hex.
     */
    public static String nikonSlot2Usage(int mode, boolean isAbbreviate) {
        switch (mode) {
            case 0:
                return UiUtils.getString(R.string.sl2_storage_2);
            case 1:
                return UiUtils.getString(R.string.sl2_backup);
            case 2:
                return UiUtils.getString(R.string.sl2_raw_and_jpeg);

            default:
                return String.format("[%X]", mode);
        }
    }

    /**
     * Two orderings indexed 0 and 1; other values print in hex.
     */
    public static String nikonBracketOrder(int mode, boolean isAbbreviate) {
        switch (mode) {
            case 0:
                return UiUtils.getString(R.string.metered_under_over);
            case 1:
                return UiUtils.getString(R.string.under_metered_over);

            default:
                return String.format("[%X]", mode);
        }
    }

    /**
     * Index 0 to 7 mapped to step strings from "0.3" to "2.0". The strings carry no unit, and
     * index 8 prints "[8]".
     */
    public static String nikonBracketStep(int mode, boolean isAbbreviate) {
        switch (mode) {
            case 0:
                return "0.3";
            case 1:
                return "0.5";
            case 2:
                return "0.7";
            case 3:
                return "1.0";
            case 4:
                return "1.3";
            case 5:
                return "1.5";
            case 6:
                return "1.7";
            case 7:
                return "2.0";

            default:
                return String.format("[%X]", mode);
        }
    }

    /**
     * Index 0 to 4 picks a bracketing-set resource; other values print in hex.
     */
    public static String nikonBracketSet(int mode, boolean isAbbreviate) {
        switch (mode) {
            case 0:
                return UiUtils.getString(R.string.bra_set_ae_flash);
            case 1:
                return UiUtils.getString(R.string.bra_set_ae);
            case 2:
                return UiUtils.getString(R.string.bra_set_flash);
            case 3:
                return UiUtils.getString(R.string.bra_set_wb);
            case 4:
                return UiUtils.getString(R.string.bra_set_d_light);

            default:
                return String.format("[%X]", mode);
        }
    }

    /**
     * Index 0 to 2 picks a shot-count resource; other values print in hex.
     */
    public static String nikonBracketType(int mode, boolean isAbbreviate) {
        switch (mode) {
            case 0:
                return UiUtils.getString(R.string.bra_type_1_shot);
            case 1:
                return UiUtils.getString(R.string.bra_type_2_shots);
            case 2:
                return UiUtils.getString(R.string.bra_type_3_shots);

            default:
                return String.format("[%X]", mode);
        }
    }

    /**
     * Index 0 to 7. Even indices use a _normal resource and the following odd index uses the _high
     * resource with the same size prefix; 8 and above print in hex.
     */
    public static String nikonMovScreenSize(int mode, boolean isAbbreviate) {
        switch (mode) {
            case 0:
                return UiUtils.getString(R.string.mov_size_640_normal);
            case 1:
                return UiUtils.getString(R.string.mov_size_640_high);
            case 2:
                return UiUtils.getString(R.string.mov_size_1280_24_normal);
            case 3:
                return UiUtils.getString(R.string.mov_size_1280_24_high);
            case 4:
                return UiUtils.getString(R.string.mov_size_1280_25_normal);
            case 5:
                return UiUtils.getString(R.string.mov_size_1280_25_high);
            case 6:
                return UiUtils.getString(R.string.mov_size_1920_normal);
            case 7:
                return UiUtils.getString(R.string.mov_size_1920_high);

            default:
                return String.format("[%X]", mode);
        }
    }

    /**
     * Focus-mode index 0 to 4. It shares the fm_ resources with nikonLvFocusMode, so editing one
     * of those strings changes both outputs.
     */
    public static String nikonFocusMode(int mode, boolean isAbbreviate) {
        switch (mode) {
            case 0:
                return UiUtils.getString(R.string.fm_af_s);
            case 1:
                return UiUtils.getString(R.string.fm_af_c);
            case 2:
                return UiUtils.getString(R.string.fm_af_a);
            case 3:
                return UiUtils.getString(R.string.fm_mf_fixed);
            case 4:
                return UiUtils.getString(R.string.fm_mf);

            default:
                return String.format("[%X]", mode);
        }
    }

    /**
     * Live-view variant of the focus table. Index 1 is not listed and prints "[1]". Index 2
     * returns a literal string rather than a resource, so it does not change with the app's
     * resource sets as the other entries do.
     */
    public static String nikonLvFocusMode(int mode, boolean isAbbreviate) {
        switch (mode) {
            case 0:
                return UiUtils.getString(R.string.fm_af_s);
            case 2:
                return "AF-F";
            case 3:
                return UiUtils.getString(R.string.fm_mf_fixed);
            case 4:
                return UiUtils.getString(R.string.fm_mf);
            default:
                return String.format("[%X]", mode);
        }
    }

    /**
     * Shows the same two labels as nikonLvMode for 0 and 1. propertyValueText routes code -11871
     * here and code -11872 to nikonLvMode.
     */
    public static String nikonLvDriveMode(int mode, boolean isAbbreviate) {
        switch (mode) {
            case 0:
                return UiUtils.getString(R.string.lv_nikon_tripod);
            case 1:
                return UiUtils.getString(R.string.lv_nikon_handheld);

            default:
                return String.format("[%X]", mode);
        }
    }

    public static String nikonLvMode(int mode, boolean isAbbreviate) {
        switch (mode) {
            case 0:
                return UiUtils.getString(R.string.lv_nikon_tripod);
            case 1:
                return UiUtils.getString(R.string.lv_nikon_handheld);

            default:
                return String.format("[%X]", mode);
        }
    }

    /**
     * Decodes a shutter value packed as two 16-bit halves into a fraction or a seconds string,
     * testing the halves through a little-endian byte copy. The tests below all run in turn, and a
     * later match overwrites an earlier one, so their order decides the result when a value
     * satisfies more than one. Values that match nothing print as bracketed hex.
     */
    public static String nikonShutterText(int ivalue, boolean isAbbreviate) {
        // Four bytes are exactly the width of the int, so putInt fills the array without a
        // BufferOverflowException.
        byte[] s = new byte[4];
        // Little-endian order puts the low byte first: s[0] and s[1] are the low half and s[2] and
        // s[3] the high half. A test for s[0] == 10 with s[1] == 0 is therefore a test that the
        // low half equals exactly 10.
        ByteBuffer buffer = ByteBuffer.wrap(s);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(ivalue);
        // Starts empty so that the isEmpty test at the end can tell whether any rule assigned a
        // result.
        String ret = "";
        // numerator in the high word, denominator in the low word
        if (s[0] == 10 && s[1] == 0)
            ret = String.format("%.1fs", (float) (ivalue >> 16) * 0.1);

        // High half exactly 1: prints one over the low half, so (1 << 16) | 250 gives "1/250s". (1
        // << 16) | 10 has already matched the tenths rule as "0.1s" and is replaced here by
        // "1/10s".
        if (s[3] == 0 && s[2] == 1) {
            ret = String.format("1/%ds", ivalue & 0x0000ffff);
        }
        // High half exactly 10: the low half is read as tenths of the denominator, so (10 << 16) |
        // 25 gives "1/2.5s". (10 << 16) | 10 first passes the tenths rule as "1.0s" and ends here
        // as "1/1.0s".
        if (s[3] == 0 && s[2] == 10) {
            ret = String.format("1/%.1fs", (float) (ivalue & 0x0000ffff) * 0.1);
        }

        // Low half exactly 1: whole seconds from the high half. It comes after the fraction rules,
        // so (1 << 16) | 1, which the high-half rule made "1/1s", ends as "1s", and (10 << 16) | 1
        // becomes "10s" instead of "1/0.1s".
        if (s[0] == 1 && s[1] == 0) {
            ret = String.format("%ds", ivalue >> 16);
        }

        // The upper bytes of -2 and -1 are all 0xFF, so none of the byte tests above can match
        // them, and these exact tests set their resource labels.
        if (ivalue == -2) {
            ret = UiUtils.getString(R.string.shutter_x_250);
        }

        if (ivalue == -1) {
            ret = UiUtils.getString(R.string.bulb);
        }

        // Still empty only when no rule matched, for example (3 << 16) | 4 prints "[30004]".
        if (TextUtils.isEmpty(ret)) {
            ret = String.format("[%X]", ivalue);
        }

        return ret;
    }

    /**
     * Drive-mode labels for 1, 2, and a block from 0x8010 to 0x8016. 0x8012 uses a single resource
     * for both forms, and 0x8013 is not listed, so it prints "[8013]".
     */
    public static String nikonDriveMode(int mode, boolean isAbbreviate) {
        switch (mode) {
            case 1:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.dm_single_abbreviate);
                } else {
                    return UiUtils.getString(R.string.dm_single);
                }
            case 2:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.dm_continuous_h_abbreviate);
                } else {
                    return UiUtils.getString(R.string.dm_continuous_h);
                }
            case 0x8010:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.dm_continuous_l_abbreviate);
                } else {
                    return UiUtils.getString(R.string.dm_continuous_l);
                }
            case 0x8011:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.dm_self_timer_10s_abbreviate);
                } else {
                    return UiUtils.getString(R.string.dm_self_timer_10s);
                }
            case 0x8012:
                return UiUtils.getString(R.string.nikon_drive_mode_mup);

            case 0x8014:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.dm_remote_abbreviate);
                } else {
                    return UiUtils.getString(R.string.dm_remote);
                }
            case 0x8015:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.dm_remote_2s_abbreviate);
                } else {
                    return UiUtils.getString(R.string.dm_remote_2s);
                }
            case 0x8016:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.dm_quiet_abbreviate);
                } else {
                    return UiUtils.getString(R.string.dm_quiet);
                }
            default:
                return String.format("[%X]", mode);
        }
    }

    /**
     * Built-in styles use 1 to 6. Custom slots sit in the 200s and get the shared ps_custom text
     * with the slot number appended after a space, so 202 shows that text followed by " 2".
     */
    public static String nikonPictureStyle(int mode, boolean isAbbreviate) {
        switch (mode) {
            case 1:
                return UiUtils.getString(R.string.ps_standard);
            case 2:
                return UiUtils.getString(R.string.ps_neutral);
            case 3:
                return UiUtils.getString(R.string.ps_vivid);
            case 4:
                return UiUtils.getString(R.string.ps_monochrome);
            case 5:
                return UiUtils.getString(R.string.ps_portrait);
            case 6:
                return UiUtils.getString(R.string.ps_landscape);
            case 201:
                return UiUtils.getString(R.string.ps_custom) + " 1";
            case 202:
                return UiUtils.getString(R.string.ps_custom) + " 2";
            case 203:
                return UiUtils.getString(R.string.ps_custom) + " 3";
            case 205:
                return UiUtils.getString(R.string.ps_custom) + " 4";
            case 206:
                return UiUtils.getString(R.string.ps_custom) + " 5";
            case 207:
                return UiUtils.getString(R.string.ps_custom) + " 6";
            case 208:
                return UiUtils.getString(R.string.ps_custom) + " 7";
            case 209:
                return UiUtils.getString(R.string.ps_custom) + " 8";
            default:
                return String.format("[%X]", mode);
        }
    }

    /*
     * Canon EOS
     */
    public static String canonAperture(int mode, boolean isAbbreviate) {
        // Looks up an encoded aperture byte and returns an f-number string without the F prefix;
        // 0x00 gives "-". Several codes share one label, for example 0x10 and 0x12 both give
        // "1.4", and 0x24 and 0x25 both give "3.5". ret starts empty and the switch has no
        // default, so the emptiness test after the switch is what supplies the hex fallback.
        String ret = "";
        switch (mode) {
            case 0x00:
                ret = "-";
                break;
            case 0x10:
            case 0x12:
                ret = "1.4";
                break;
            case 0x13:
                ret = "1.6";
                break;
            case 0x15:
                ret = "1.8";
                break;
            case 0x18:
                ret = "2.0";
                break;
            case 0x1B:
                ret = "2.2";
                break;
            case 0x1D:
                ret = "2.5";
                break;
            case 0x20:
                ret = "2.8";
                break;
            case 0x23:
                ret = "3.2";
                break;
            case 0x24:
            case 0x25:
                ret = "3.5";
                break;
            case 0x28:
                ret = "4.0";
                break;
            case 0x2B:
                ret = "4.5";
                break;
            case 0x2C:
                ret = "4.8";
                break;
            case 0x2D:
                ret = "5.0";
                break;
            case 0x30:
                ret = "5.6";
                break;
            case 0x33:
                ret = "6.3";
                break;
            case 0x34:
                ret = "6.7";
                break;
            case 0x35:
                ret = "7.1";
                break;
            case 0x38:
                ret = "8.0";
                break;
            case 0x3B:
                ret = "9.0";
                break;
            case 0x3C:
                ret = "9.5";
                break;
            case 0x3D:
                ret = "10";
                break;
            case 0x40:
                ret = "11";
                break;
            case 0x43:
                ret = "13";
                break;
            case 0x44:
                ret = "13";
                break;
            case 0x45:
                ret = "14";
                break;
            case 0x48:
                ret = "16";
                break;
            case 0x4B:
                ret = "18";
                break;
            case 0x4C:
                ret = "19";
                break;
            case 0x4D:
                ret = "20";
                break;
            case 0x50:
                ret = "22";
                break;
            case 0x53:
                ret = "25";
                break;
            case 0x55:
                ret = "29";
                break;
            case 0x58:
                ret = "32";
                break;
            case 0x5B:
                ret = "36";
                break;
            case 0x5D:
                ret = "40";
                break;
            case 0x60:
                ret = "45";
                break;
            case 0x63:
                ret = "51";
                break;
            case 0x65:
                ret = "57";
                break;
            case 0x68:
                ret = "64";
                break;


        }
        // Empty here only for unlisted codes, so 0x11 gives "[11]".
        if (TextUtils.isEmpty(ret)) {
            ret = String.format("[%X]", mode);
        }
        return ret;
    }

    public static String canonShutter(int mode, boolean isAbbreviate) {
        // Uses the same empty-then-fallback pattern as canonAperture. The timed codes run from
        // 0x10 for 30 s up to 0xA0 for 1/8000 s, so a larger code means a shorter time; 0x0C is
        // the bulb resource and 0x00 is "-". Pairs such as 0x14 and 0x15, or 0x53 and 0x54, share
        // a label, so a label does not identify a single code.
        String ret = "";
        switch (mode) {
            case 0x00:
                ret = "-";
                break;
            case 0x0C:
                ret = UiUtils.getString(R.string.shutter_bulb);
                break;
            case 0x10:
                ret = "30s";
                break;
            case 0x13:
                ret = "25s";
                break;

            case 0x14:
            case 0x15:
                ret = "20s";
                break;
            case 0x18:
                ret = "15s";
                break;
            case 0x1B:
                ret = "13s";
                break;
            case 0x1C:
            case 0x1D:
                ret = "10s";
                break;
            case 0x20:
                ret = "8s";
                break;
            case 0x23:
            case 0x24:
                ret = "6s";
                break;
            case 0x25:
                ret = "5s";
                break;
            case 0x28:
                ret = "4s";
                break;
            case 0x2B:
                ret = "3.2s";
                break;
            case 0x2C:
                ret = "3s";
                break;
            case 0x2D:
                ret = "2.5s";
                break;
            case 0x30:
                ret = "2s";
                break;
            case 0x33:
                ret = "1.6s";
                break;
            case 0x34:
                ret = "1.5s";
                break;
            case 0x35:
                ret = "1.3s";
                break;
            case 0x38:
                ret = "1s";
                break;
            case 0x3B:
                ret = "0.8s";
                break;
            case 0x3C:
                ret = "0.7s";
                break;
            case 0x3D:
                ret = "0.6s";
                break;
            case 0x40:
                ret = "0.5s";
                break;
            case 0x43:
                ret = "0.4s";
                break;
            case 0x44:
            case 0x45:
                ret = "0.3s";
                break;
            case 0x48:
                ret = "1/4s";
                break;
            case 0x4B:
                ret = "1/5s";
                break;
            case 0x4C:
            case 0x4D:
                ret = "1/6s";
                break;
            case 0x50:
                ret = "1/8s";
                break;
            case 0x53:
            case 0x54:
                ret = "1/10s";
                break;
            case 0x55:
                ret = "1/13s";
                break;
            case 0x58:
                ret = "1/15s";
                break;
            case 0x5B:
            case 0x5C:
                ret = "1/20s";
                break;
            case 0x5D:
                ret = "1/25s";
                break;
            case 0x60:
                ret = "1/30s";
                break;
            case 0x63:
                ret = "1/40s";
                break;
            case 0x64:
                ret = "1/45s";
                break;
            case 0x65:
                ret = "1/50s";
                break;
            case 0x68:
                ret = "1/60s";
                break;
            case 0x6B:
                ret = "1/80s";
                break;
            case 0x6C:
                ret = "1/90s";
                break;
            case 0x6D:
                ret = "1/100s";
                break;
            case 0x70:
                ret = "1/125s";
                break;
            case 0x73:
                ret = "1/160s";
                break;
            case 0x74:
                ret = "1/180s";
                break;
            case 0x75:
                ret = "1/200s";
                break;
            case 0x78:
                ret = "1/250s";
                break;
            case 0x7B:
                ret = "1/320s";
                break;
            case 0x7C:
                ret = "1/350s";
                break;
            case 0x7D:
                ret = "1/400s";
                break;
            case 0x80:
                ret = "1/500s";
                break;
            case 0x83:
                ret = "1/640s";
                break;
            case 0x84:
                ret = "1/750s";
                break;
            case 0x85:
                ret = "1/800s";
                break;
            case 0x88:
                ret = "1/1000s";
                break;
            case 0x8B:
                ret = "1/1250s";
                break;
            case 0x8C:
                ret = "1/1500s";
                break;
            case 0x8D:
                ret = "1/1600s";
                break;
            case 0x90:
                ret = "1/2000s";
                break;
            case 0x93:
                ret = "1/2500s";
                break;
            case 0x94:
                ret = "1/3000s";
                break;
            case 0x95:
                ret = "1/3200s";
                break;
            case 0x98:
                ret = "1/4000s";
                break;
            case 0x9C:
                ret = "1/6000s";
                break;
            case 0x9D:
                ret = "1/6400s";
                break;
            case 0xA0:
                ret = "1/8000s";
                break;

        }
        // Reached with ret still empty only for unlisted codes such as 0x11 or 0xA1, which print
        // as bracketed hex.
        if (TextUtils.isEmpty(ret)) {
            ret = String.format("[%X]", mode);
        }
        return ret;
    }

    public static String canonISO(int mode, boolean isAbbreviate) {
        // ISO lookup in which 0x00 is the auto resource and every other entry is a literal ISO
        // number. Codes between listed entries, such as 0x41, print in hex, and some pairs of
        // codes share the same text, so the mapping cannot be inverted from text to code.
        String ret = "";
        switch (mode) {
            case 0x00:
                ret = UiUtils.getString(R.string.iso_auto);
                break;
            case 0x40:
                ret = "50";
                break;
            case 0x48:
                ret = "100";
                break;
            case 0x4B:
                ret = "125";
                break;
            case 0x4D:
                ret = "160";
                break;
            case 0x50:
                ret = "200";
                break;
            case 0x53:
                ret = "250";
                break;
            case 0x55:
                ret = "320";
                break;
            case 0x58:
                ret = "400";
                break;
            case 0x5B:
                ret = "500";
                break;
            case 0x5D:
                ret = "640";
                break;
            case 0x60:
                ret = "800";
                break;
            case 0x63:
                ret = "1000";
                break;
            case 0x65:
                ret = "1250";
                break;
            case 0x68:
                ret = "1600";
                break;
            case 0x6B:
                ret = "2000";
                break;
            case 0x6D:
                ret = "2500";
                break;
            case 0x70:
                ret = "3200";
                break;
            case 0x73:
                ret = "4000";
                break;
            case 0x75:
                ret = "5000";
                break;
            case 0x78:
                ret = "6400";
                break;
            case 0x7B:
                ret = "8000";
                break;
            case 0x7D:
                ret = "10000";
                break;
            case 0x80:
                ret = "12800";
                break;
            case 0x83:
                ret = "16000";
                break;
            case 0x85:
                ret = "20000";
                break;
            case 0x88:
                ret = "25600";
                break;
            case 0x90:
            case 0x8B:
                ret = "51200";
                break;
            case 0x8D:
            case 0x98:
                ret = "102400";
                break;
        }
        if (TextUtils.isEmpty(ret)) {
            ret = String.format("[%X]", mode);
        }
        return ret;
    }

    /**
     * Decodes a one-byte compensation code in eighths of an Ev. Codes below 0xd8 are positive;
     * from 0xd8 up they are negative, counted down from 5000, so 0xd8 gives "-5 Ev." and 0xf8
     * gives "-1 Ev.". The tenths digit is snapped rather than plainly rounded. Zero returns "0"
     * with no unit, unlike every nonzero result.
     */
    public static String canonEv(int mode, boolean isAbbreviate) {
        if (mode == 0x00) {
            return "0";
        } else {
            String s = "";
            int e = 0;
            // values from 0xd8 upward are negative compensations
            if (mode >= 0xd8) {
                s = "-";
                // Each step is 1000 / 8 = 125 thousandths. 0xfd is 37 steps past 0xd8, and 37 *
                // 1000 / 8 = 4625, so e = 5000 - 4625 = 375 and the result is "-0.3 Ev.".
                e = 5000 - (mode - 0xd8) * 1000 / 8;
            } else {
                s = "+";
                // Positive side: 0x03 gives 375 and 0x0b gives 1375, which print as "+0.3 Ev." and
                // "+1.3 Ev.".
                e = mode * 1000 / 8;
            }
            // The remainder is one of 0, 125, 250, 375, 500, 625, 750 or 875, because e is always
            // a multiple of 125.
            double n1 = e % 1000;
            double n2 = n1 / 100.0;
            double n3 = 0;
            // Snapping rule: n2 above 6 (from remainders 625, 750 or 875) shows 7; above 3 up to 6
            // (375 or 500) shows 3; 3 or below is rounded, so 1.25 gives 1 and 2.5 gives 3,
            // because Math.round rounds halves up.
            if (n2 > 6) {
                n3 = 7;
            } else if (n2 > 3) {
                n3 = 3;
            } else {
                n3 = Math.round(n2);
            }
            int iv = e / 1000;
            int n = (int) n3;
            if (n > 0) {

                return String.format("%s%d.%d Ev.", s, iv, n);
            } else {
                return String.format("%s%d Ev.", s, iv);
            }
        }
    }

    /**
     * Exposure-mode labels for 0x00 to 0x16, with gaps at 0x06 to 0x08, 0x10, 0x12, 0x14 and 0x15,
     * which reach the hex fallback. Most entries reuse the generic mode resources also used by
     * modeText, while 0x01 and 0x02 take tv and av resources for their short forms.
     */
    public static String canonExposureMode(int mode, boolean isAbbreviate) {
        String ret = "";
        switch (mode) {
            case 0x00:
                if (isAbbreviate) {
                    ret = UiUtils.getString(R.string.program_abbreviate);
                } else {
                    ret = UiUtils.getString(R.string.program);
                }
                break;
            case 0x01:
                if (isAbbreviate) {
                    ret = UiUtils.getString(R.string.tv);
                } else {
                    ret = UiUtils.getString(R.string.shutter);
                }
                break;
            case 0x02:
                if (isAbbreviate) {
                    ret = UiUtils.getString(R.string.av);
                } else {
                    ret = UiUtils.getString(R.string.aperture);
                }
                break;
            case 0x03:
                if (isAbbreviate) {
                    ret = UiUtils.getString(R.string.manual_abbreviate);
                } else {
                    ret = UiUtils.getString(R.string.manual);
                }
                break;
            case 0x04:
                if (isAbbreviate) {
                    ret = UiUtils.getString(R.string.bulb_abbreviate);
                } else {
                    ret = UiUtils.getString(R.string.bulb);
                }
                break;
            // Both branches read the same resource, so this mode has no separate short label.
            case 0x05:
                if (isAbbreviate) {
                    ret = UiUtils.getString(R.string.a_dep);
                } else {
                    ret = UiUtils.getString(R.string.a_dep);
                }
                break;


            case 0x09:
                if (isAbbreviate) {
                    ret = UiUtils.getString(R.string.auto_abbreviate);
                } else {
                    ret = UiUtils.getString(R.string.auto);
                }
                break;
            case 0x0A:
                if (isAbbreviate) {
                    ret = UiUtils.getString(R.string.night_portrait_abbreviate);
                } else {
                    ret = UiUtils.getString(R.string.night_portrait);
                }
                break;
            case 0x0B:
                if (isAbbreviate) {
                    ret = UiUtils.getString(R.string.sports_abbreviate);
                } else {
                    ret = UiUtils.getString(R.string.sports);
                }
                break;
            case 0x0C:
                if (isAbbreviate) {
                    ret = UiUtils.getString(R.string.portrait_abbreviate);
                } else {
                    ret = UiUtils.getString(R.string.portrait);
                }
                break;
            case 0x0D:
                if (isAbbreviate) {
                    ret = UiUtils.getString(R.string.landscape_abbreviate);
                } else {
                    ret = UiUtils.getString(R.string.landscape);
                }
                break;
            case 0x0E:
                if (isAbbreviate) {
                    ret = UiUtils.getString(R.string.close_up_abbreviate);
                } else {
                    ret = UiUtils.getString(R.string.close_up);
                }
                break;
            case 0x0F:
                ret = UiUtils.getString(R.string.no_flash);
                break;
            case 0x11:
                if (isAbbreviate) {
                    ret = UiUtils.getString(R.string.scene_abbreviate);
                } else {
                    ret = UiUtils.getString(R.string.scene);
                }
                break;
            case 0x13:
                if (isAbbreviate) {
                    ret = UiUtils.getString(R.string.creative_auto_abbreviate);
                } else {
                    ret = UiUtils.getString(R.string.creative_auto);
                }
                break;
            case 0x16:
                ret = UiUtils.getString(R.string.a_plus);
                break;
        }
        // Only unlisted codes leave ret empty, so, for example, 0x06 prints "[6]".
        if (TextUtils.isEmpty(ret)) {
            ret = String.format("[%X]", mode);
        }
        return ret;
    }

    /**
     * Metering codes 1, 3, 4 and 5, with 2 unlisted, so it prints "[2]". Only evaluative and
     * center-average have short resources.
     */
    public static String canonMeteringMode(int mode, boolean isAbbreviate) {
        switch (mode) {
            case 0x01:
                return UiUtils.getString(R.string.mt_spot);
            case 0x03:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.mt_evaluative_abbreviate);
                } else {
                    return UiUtils.getString(R.string.mt_evaluative);
                }
            case 0x04:
                return UiUtils.getString(R.string.mt_partial);
            case 0x05:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.mt_center_average_abbreviate);
                } else {
                    return UiUtils.getString(R.string.mt_center_average);
                }
            default:
                return String.format("[%X]", mode);
        }
    }

    /**
     * Live-view autofocus system indexed 0 to 3, with one resource per entry; other values print
     * in hex.
     */
    public static String canonLvAfSystem(int mode, boolean isAbbreviate) {
        switch (mode) {
            case 0x00:
                return UiUtils.getString(R.string.lv_af_quick_mode);
            case 0x01:
                return UiUtils.getString(R.string.lv_af_flexizone_single);
            case 0x02:
                return UiUtils.getString(R.string.lv_af_face_tracking);
            case 0x03:
                return UiUtils.getString(R.string.lv_af_flexizone_multi);
            default:
                return String.format("[%X]", mode);
        }
    }

    /**
     * Focus-mode index 0 to 2, with one resource per entry; other values print in hex.
     */
    public static String canonFocusMode(int mode, boolean isAbbreviate) {
        switch (mode) {
            case 0x00:
                return UiUtils.getString(R.string.fm_one_shot);
            case 0x01:
                return UiUtils.getString(R.string.fm_ai_focus);
            case 0x02:
                return UiUtils.getString(R.string.fm_ai_servo);
            default:
                return String.format("[%X]", mode);
        }
    }

    /**
     * White-balance codes 0x00 to 0x09 with 0x07 unlisted; 0x09 uses a single resource for both
     * forms. It follows the empty-then-fallback pattern, so 0x07 or 0x0A prints in hex.
     */
    public static String canonWhiteBalance(int mode, boolean isAbbreviate) {
        String ret = "";
        switch (mode) {
            case 0x00:
                if (isAbbreviate) {
                    ret = UiUtils.getString(R.string.auto_abbreviate);
                } else {
                    ret = UiUtils.getString(R.string.auto);
                }
                break;
            case 0x01:
                if (isAbbreviate) {
                    ret = UiUtils.getString(R.string.wb_daylight_abbreviate);
                } else {
                    ret = UiUtils.getString(R.string.wb_daylight);
                }
                break;
            case 0x02:
                if (isAbbreviate) {
                    ret = UiUtils.getString(R.string.wb_cloudy_abbreviate);
                } else {
                    ret = UiUtils.getString(R.string.wb_cloudy);
                }
                break;
            case 0x03:
                if (isAbbreviate) {
                    ret = UiUtils.getString(R.string.wb_incandescent_abbreviate);
                } else {
                    ret = UiUtils.getString(R.string.wb_incandescent);
                }
                break;
            case 0x04:
                if (isAbbreviate) {
                    ret = UiUtils.getString(R.string.wb_fluorescent_abbreviate);
                } else {
                    ret = UiUtils.getString(R.string.wb_fluorescent);
                }
                break;
            case 0x05:
                if (isAbbreviate) {
                    ret = UiUtils.getString(R.string.wb_flash_abbreviate);
                } else {
                    ret = UiUtils.getString(R.string.wb_flash);
                }
                break;
            case 0x06:
                if (isAbbreviate) {
                    ret = UiUtils.getString(R.string.wb_preset_abbreviate);
                } else {
                    ret = UiUtils.getString(R.string.wb_preset);
                }
                break;

            case 0x08:
                if (isAbbreviate) {
                    ret = UiUtils.getString(R.string.wb_shade_abbreviate);
                } else {
                    ret = UiUtils.getString(R.string.wb_shade);
                }
                break;
            case 0x09:
                ret = UiUtils.getString(R.string.wb_k);
                break;
        }

        if (TextUtils.isEmpty(ret)) {
            ret = String.format("[%X]", mode);
        }
        return ret;
    }

    /**
     * Battery buckets whose percentages are not ordered by code: 0x04 is 75% and 0x05 is 25%.
     * Comparing codes therefore does not compare charge levels, and 0x03 is unlisted.
     */
    public static String canonBatteryPower(int mode, boolean isAbbreviate) {
        String ret = "";
        switch (mode) {
            case 0x00:
                ret = UiUtils.getString(R.string.low);
                break;
            case 0x01:
                ret = "50%";
                break;
            case 0x02:
                ret = "100%";
                break;
            case 0x04:
                ret = "75%";
                break;
            case 0x05:
                ret = "25%";
                break;
            case 0x06:
                ret = UiUtils.getString(R.string.external_power);
                break;

        }

        if (TextUtils.isEmpty(ret)) {
            ret = String.format("[%X]", mode);
        }
        return ret;
    }

    /**
     * Decodes a value that holds two image settings, one per byte, and joins them with " + ". A
     * setting whose format nibble is zero is skipped. If both are skipped, the result is an empty
     * string rather than hex. Only the low 16 bits of mode are read.
     */
    public static String canonImageFormat(int mode, boolean isAbbreviate) {
        // b1 and b2 are the high and low nibbles of the upper byte, and b3 and b4 those of the
        // lower byte. For 0x0403 that gives b1 = 0, b2 = 4, b3 = 0 and b4 = 3.
        int b1 = (mode >> 12) & 0xF;
        int b2 = (mode >> 8) & 0xF;

        int b3 = (mode >> 4) & 0xF;
        int b4 = (mode >> 0) & 0xF;
        // Each slot stays empty when its format nibble is zero, and the joining step below relies
        // on that.
        String size1 = "";
        String size2 = "";
        // each byte holds size in the high nibble and format in the low nibble
        for (int i = 0; i < 2; i++) {
            int b;
            int size;
            if (i == 0) {
                b = b2;
                size = b1;
            } else {
                b = b4;
                size = b3;
            }
            // A zero format marks an unused slot. With 0x0013 the first pass is skipped because b2
            // = 0, and only the second pass yields the imgf_high text with "(M)".
            if (b != 0) {
                String imageFormat = "";
                switch (b) {
                    case 2:
                        imageFormat = UiUtils.getString(R.string.imgf_normal);
                        break;
                    case 3:
                        imageFormat = UiUtils.getString(R.string.imgf_high);
                        break;
                    case 4:
                        imageFormat = UiUtils.getString(R.string.imgf_raw);
                        break;
                    default:
                        imageFormat = String.format("[%X]", b);
                        break;
                }
                String imageSize = "";
                switch (size) {
                    case 0:
                        imageSize = "L";
                        break;
                    case 1:
                        imageSize = "M";
                        break;
                    case 2:
                        imageSize = "S";
                        break;
                    default:
                        // Sizes 13 to 15 map to S1 to S3. Sizes 3 to 12 print as bracketed hex
                        // inside the parentheses, so size 5 gives "([5])".
                        switch (size) {
                            case 13:
                                imageSize = "S1";
                                break;
                            case 14:
                                imageSize = "S2";
                                break;
                            case 15:
                                imageSize = "S3";
                                break;
                            default:
                                imageSize = String.format("[%X]", size);
                                break;
                        }
                        break;
                }
                // i picks the output slot, so the upper byte always comes first in the joined
                // text.
                if (i == 0) {
                    size1 = String.format("%s(%s)", imageFormat, imageSize);
                } else {
                    size2 = String.format("%s(%s)", imageFormat, imageSize);
                }
            }
        }
        String sizes = "";
        // With both slots filled, 0x0403 gives the imgf_raw text with "(L)", then " + ", then the
        // imgf_high text with "(L)".
        if (!TextUtils.isEmpty(size1) && !TextUtils.isEmpty(size2)) {
            sizes = String.format("%s + %s", size1, size2);
        } else {
            // At most one slot is non-empty here, so the two tests never both assign.
            if (!TextUtils.isEmpty(size1)) {
                sizes = size1;
            }
            if (!TextUtils.isEmpty(size2)) {
                sizes = size2;
            }
        }
        return sizes;
    }

    /**
     * Prints the value as plain decimal, with no scaling and no unit.
     */
    public static String canonColorTemperature(int value, boolean isAbbreviate) {
        return String.format("%d", value);
    }

    /**
     * Zero shows the off resource. Otherwise the integer division by 4 happens before the 0.5
     * multiply, so the remainder is dropped: 8 gives "1.0 Ev.", 10 also gives "1.0 Ev.", and 12
     * gives "1.5 Ev.".
     */
    public static String canonBracketing(int value, boolean isAbbreviate) {
        if (value == 0) {
            return UiUtils.getString(R.string.off);
        } else {
            // value / 4 is int division, and its result is then widened to double for the
            // multiply.
            double r = 0.5 * (value / 4);
            return String.format("%.1f Ev.", r);
        }
    }

    /**
     * Two sizes at 0 and 2; 1 is unlisted and prints "[1]".
     */
    public static String canonMovieSize(int value, boolean isAbbreviate) {
        switch (value) {
            case 0:
                return "1920x1080";
            case 2:
                return "640x480";
            default:
                return String.format("[%X]", value);
        }
    }

    /*
     * canon 支持的 drivemode
     */
    public static String canonDriveMode(int value, boolean isAbbreviate) {
        // Drive modes 0x00, 0x01, 0x07, 0x10 and 0x11. Only single and the two self-timers have
        // short resources.
        switch (value) {
            case 0x00:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.dm_single_abbreviate);
                } else {
                    return UiUtils.getString(R.string.dm_single);
                }
            case 0x01:
                return UiUtils.getString(R.string.dm_continuous);
            case 0x07:
                return UiUtils.getString(R.string.dm_timer);
            case 0x10:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.dm_self_timer_10s_abbreviate);
                } else {
                    return UiUtils.getString(R.string.dm_self_timer_10s);
                }
            case 0x11:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.dm_self_timer_2s_abbreviate);
                } else {
                    return UiUtils.getString(R.string.dm_self_timer_2s);
                }
            default:
                return String.format("[%X]", value);
        }
    }

    /*
     * canon 支持的 PictureStyle
     */

    public static String canonPictureStyle(int value, boolean isAbbreviate) {
        // Built-in styles sit at 0x81 to 0x87, and three user slots at 0x21 to 0x23 reuse the
        // user_define resources that modeText uses for its own user modes, so those resources are
        // shared.
        switch (value) {
            case 0x81:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.ps_standard_abbreviate);
                } else {
                    return UiUtils.getString(R.string.ps_standard);
                }
            case 0x82:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.ps_portrait_abbreviate);
                } else {
                    return UiUtils.getString(R.string.ps_portrait);
                }
            case 0x83:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.ps_landscape_abbreviate);
                } else {
                    return UiUtils.getString(R.string.ps_landscape);
                }
            case 0x84:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.ps_neutral_abbreviate);
                } else {
                    return UiUtils.getString(R.string.ps_neutral);
                }
            case 0x85:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.ps_faithful_abbreviate);
                } else {
                    return UiUtils.getString(R.string.ps_faithful);
                }
            case 0x86:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.ps_monochrome_abbreviate);
                } else {
                    return UiUtils.getString(R.string.ps_monochrome);
                }
            case 0x87:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.ps_auto_abbreviate);
                } else {
                    return UiUtils.getString(R.string.ps_auto);
                }
            case 0x21:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.user_define_1_abbreviate);
                } else {
                    return UiUtils.getString(R.string.user_define_1);
                }
            case 0x22:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.user_define_2_abbreviate);
                } else {
                    return UiUtils.getString(R.string.user_define_2);
                }
            case 0x23:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.user_define_3_abbreviate);
                } else {
                    return UiUtils.getString(R.string.user_define_3);
                }
            default:
                return String.format("[%X]", value);
        }
    }

    /*
     SONY
     */

    private static String sonyExposureMode(int value, boolean isAbbreviate) {
        // Private. propertyValueText calls it for code 20494 inside the isSonyCamera branch, ahead
        // of the generic modeText case for the same code. Values 1 to 4 mean the same here as in
        // modeText, but the 0x80xx block differs: 0x8011 is sports here, while modeText shows
        // portrait for it.
        switch (value) {
            case 1:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.manual_abbreviate);
                } else {
                    return UiUtils.getString(R.string.manual);
                }
            case 2:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.program_abbreviate);
                } else {
                    return UiUtils.getString(R.string.program);
                }
            case 3:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.aperture_abbreviate);
                } else {
                    return UiUtils.getString(R.string.aperture);
                }
            case 4:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.shutter_abbreviate);
                } else {
                    return UiUtils.getString(R.string.shutter);
                }
            case 7:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.portrait_abbreviate);
                } else {
                    return UiUtils.getString(R.string.portrait);
                }
            case 0x8000:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.auto_abbreviate);
                } else {
                    return UiUtils.getString(R.string.auto);
                }
            case 0x8011:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sports_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sports);
                }
            case 0x8012:
                return UiUtils.getString(R.string.scn_sunset);
            case 0x8013:
                return UiUtils.getString(R.string.scn_portrait);
            case 0x8014:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.landscape_abbreviate);
                } else {
                    return UiUtils.getString(R.string.landscape);
                }
            case 0x8015:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.close_up_abbreviate);
                } else {
                    return UiUtils.getString(R.string.close_up);
                }
            case 0x8016:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.scn_handheld_abbreviate);
                } else {
                    return UiUtils.getString(R.string.scn_handheld);
                }
            case 0x8017:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.scn_night_portrait_abbreviate);
                } else {
                    return UiUtils.getString(R.string.scn_night_portrait);
                }
            case 0x8018:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.scn_crowd_portrait_abbreviate);
                } else {
                    return UiUtils.getString(R.string.scn_crowd_portrait);
                }
            case 0x8041:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.scn_panorama_abbreviate);
                } else {
                    return UiUtils.getString(R.string.scn_panorama);
                }
            case 0x8050:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.scn_video_abbreviate);
                } else {
                    return UiUtils.getString(R.string.scn_video);
                }

            default:
                return String.format("[%X]", value);
        }
    }

    /**
     * Values 1 to 6 plus 0x8003, 0x8031 and 0x8032; the last two share the slow-sync resource.
     */
    private static String sonyFlashMode(int value, boolean isAbbreviate) {
        switch (value) {
            case 1:
                return UiUtils.getString(R.string.sony_flash_mode_auto);
            case 2:
                return UiUtils.getString(R.string.sony_flash_mode_off);
            case 3:
                return UiUtils.getString(R.string.sony_flash_mode_fill_flash);
            case 4:
                return UiUtils.getString(R.string.sony_flash_mode_red_eye_auto);
            case 5:
                return UiUtils.getString(R.string.sony_flash_mode_red_eye_fill_flash);
            case 6:
                return UiUtils.getString(R.string.sony_flash_mode_external_sync);
            case 0x8003:
                return UiUtils.getString(R.string.sony_flash_mode_near_sync);
            case 0x8031:
            case 0x8032:
                return UiUtils.getString(R.string.sony_flash_mode_slow_sync);
            default:
                return String.format("[%X]", value);
        }
    }

    /**
     * Uses the same thousandths-of-an-Ev rule as evText, but on an int, so there is no 16-bit
     * narrowing. 1700 gives "+1.7 Ev." and -300 gives "-0.3 Ev.".
     */
    public static String sonyFlashEv(int value, boolean isAbbreviate) {
        if (value == 0) {
            return "0 Ev.";
        } else {
            int e = Math.abs(value);
            int n = (int) Math.round(1.0 * (e % 1000) / 100);
            int iv = e / 1000;
            String s = value < 0 ? "-" : "+";
            if (n > 0) {
                return String.format("%s%d.%d Ev.", s, iv, n);
            } else {
                return String.format("%s%d Ev.", (value < 0 ? "-" : "+"), iv);
            }
        }
    }

    /**
     * Metering values 1, 2 and 4; 3 is unlisted.
     */
    private static String sonyMeteringMode(int value, boolean isAbbreviate) {
        switch (value) {
            case 1:
                return UiUtils.getString(R.string.sony_metering_multi);
            case 2:
                return UiUtils.getString(R.string.sony_metering_center);
            case 4:
                return UiUtils.getString(R.string.sony_metering_spot);
            default:
                return String.format("[%X]", value);
        }
    }

    /**
     * Zero means bulb; any other value is split into two 16-bit halves. The results carry no "s"
     * suffix, unlike nikonShutterText.
     */
    private static String sonyShutterSpeed(int value, boolean isAbbreviate) {
        if (value == 0) {
            return UiUtils.getString(R.string.bulb);
        } else {
            // numerator in the high word, denominator in the low word
            int m = value >> 16;
            // The high half comes from an arithmetic shift, so a value with its top bit set gives
            // a negative m.
            int n = value & 0xFFFF;
            // A denominator of 1 prints whole seconds, so (30 << 16) | 1 gives "30". A denominator
            // of 10 prints tenths, so (25 << 16) | 10 gives "2.5". Any other denominator prints
            // the raw fraction, so (1 << 16) | 250 gives "1/250".
            if (n == 1) {
                return String.format("%d", m);
            } else if (n == 10) {
                return String.format("%.1f", 1.0 * m / 10);
            } else {
                return String.format("%d/%d", m, n);
            }
        }
    }

    private static String sonyISO(int value, boolean isAbbreviate) {
        // Two values both mean auto: -1, and 0xFFFFFF, which has all 24 low bits set. 0x1FFFFFF
        // selects the NR resources, and it must be tested before the masking below, which would
        // otherwise print it as 16777215.
        if (value == -1 || value == 0xFFFFFF) {
            return UiUtils.getString(R.string.iso_auto);
        } else if (value == 0x1FFFFFF) {
            if (isAbbreviate) {
                return UiUtils.getString(R.string.sony_iso_nr_abbreviate);
            } else {
                return UiUtils.getString(R.string.sony_iso_nr);
            }


        } else {
            // Only the low 24 bits are printed, so 0x1000190 shows "400" and anything above bit 23
            // is not shown.
            return String.format("%d", value & 0xFFFFFF);
        }
    }


    /*
     * SONY 支持的 PictureStyle
     */

    private static String sonyPictureStyle(int value, boolean isAbbreviate) {
        // Effect settings keyed in the 0x8000 block, in runs such as 0x8070 to 0x8072 and 0x80a0
        // to 0x80a6. Most entries have both an abbreviated and a full resource, while 0x8000 and
        // 0x8002 to 0x8005 use one resource for both forms. Unlisted values print in hex.
        switch (value) {
            case 0x8000:
                return UiUtils.getString(R.string.sony_ps_off);
            case 0x8001:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_ps_toy_normal_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_ps_toy_normal);
                }
            case 0x8002:
                return UiUtils.getString(R.string.sony_ps_toy_cool);
            case 0x8003:
                return UiUtils.getString(R.string.sony_ps_toy_warm);
            case 0x8004:
                return UiUtils.getString(R.string.sony_ps_toy_green);
            case 0x8005:
                return UiUtils.getString(R.string.sony_ps_toy_magenta);
            case 0x8010:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_ps_pop_color_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_ps_pop_color);
                }
            case 0x8020:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_ps_posterization_bw_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_ps_posterization_bw);
                }
            case 0x8021:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_ps_posterization_color_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_ps_posterization_color);
                }
            case 0x8030:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_ps_retro_photo_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_ps_retro_photo);
                }
            case 0x8040:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_ps_soft_high_key_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_ps_soft_high_key);
                }
            case 0x8050:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_ps_partial_color_red_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_ps_partial_color_red);
                }
            case 0x8060:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_ps_high_contrast_mono_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_ps_high_contrast_mono);
                }
            case 0x8070:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_ps_soft_focus_low_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_ps_soft_focus_low);
                }
            case 0x8071:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_ps_soft_focus_mid_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_ps_soft_focus_mid);
                }
            case 0x8072:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_ps_soft_focus_hight_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_ps_soft_focus_hight);
                }
            case 0x8080:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_ps_hdr_painting_low_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_ps_hdr_painting_low);
                }
            case 0x8081:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_ps_hdr_painting_mid_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_ps_hdr_painting_mid);
                }
            case 0x8082:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_ps_hdr_painting_high_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_ps_hdr_painting_high);
                }
            case 0x8090:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_ps_rich_tone_mono_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_ps_rich_tone_mono);
                }
            case 0x80a0:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_ps_miniature_auto_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_ps_miniature_auto);
                }
            case 0x80a1:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_ps_miniature_top_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_ps_miniature_top);
                }
            case 0x80a2:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_ps_miniature_middle_horizontal_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_ps_miniature_middle_horizontal);
                }
            case 0x80a3:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_ps_miniature_bottom_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_ps_miniature_bottom);
                }
            case 0x80a4:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_ps_miniature_right_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_ps_miniature_right);
                }
            case 0x80a5:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_ps_miniature_middle_vertical_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_ps_miniature_middle_vertical);
                }
            case 0x80a6:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_ps_miniature_left_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_ps_miniature_left);
                }
            case 0x80b0:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_ps_watercolor_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_ps_watercolor);
                }
            case 0x80c0:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_ps_toy_illustration_low_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_ps_toy_illustration_low);
                }
            case 0x80c1:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_ps_toy_illustration_mid_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_ps_toy_illustration_mid);
                }
            case 0x80c2:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_ps_toy_illustration_high_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_ps_toy_illustration_high);
                }

            default:
                return String.format("[%X]", value);
        }
    }

    /**
     * 1 is off, 0x1f is auto, and 0x20 to 0x26 form a run whose entries from 0x21 step through the
     * 1ev to 6ev resources; 2 to 0x1e print in hex.
     */
    private static String sonyDRO(int value, boolean isAbbreviate) {
        switch (value) {
            case 1:
                return UiUtils.getString(R.string.sony_dro_off);
            case 0x1f:
                return UiUtils.getString(R.string.sony_dro_auto);
            case 0x20:
                return UiUtils.getString(R.string.sony_dro_hdr_auto);
            case 0x21:
                return UiUtils.getString(R.string.sony_dro_hdr_1ev);
            case 0x22:
                return UiUtils.getString(R.string.sony_dro_hdr_2ev);
            case 0x23:
                return UiUtils.getString(R.string.sony_dro_hdr_3ev);
            case 0x24:
                return UiUtils.getString(R.string.sony_dro_hdr_4ev);
            case 0x25:
                return UiUtils.getString(R.string.sony_dro_hdr_5ev);
            case 0x26:
                return UiUtils.getString(R.string.sony_dro_hdr_6ev);
            default:
                return String.format("[%X]", value);
        }
    }

    /**
     * Values 1, 2, and 0x8004 to 0x8006; 3 and 0x8003 print in hex.
     */
    private static String sonyFocusMode(int value, boolean isAbbreviate) {
        switch (value) {
            case 1:
                return UiUtils.getString(R.string.sony_focus_mode_mf);
            case 2:
                return UiUtils.getString(R.string.sony_focus_mode_afs);
            case 0x8004:
                return UiUtils.getString(R.string.sony_focus_mode_afc);
            case 0x8005:
                return UiUtils.getString(R.string.sony_focus_mode_afa);
            case 0x8006:
                return UiUtils.getString(R.string.sony_focus_mode_dmf);
            default:
                return String.format("[%X]", value);
        }
    }

    /**
     * Plain decimal, the same as canonColorTemperature.
     */
    private static String sonyColorTemperature(int value, boolean isAbbreviate) {
        return String.format("%d", value);
    }

    /**
     * Release-mode table. The bracket entries come in adjacent single and cont pairs, for example
     * 0x8310 and 0x8311, inside blocks starting at 0x83, 0x85 and 0x89 whose resource names end in
     * 3p, 5p and 9p. Every entry needs both an abbreviated and a full resource. Values outside the
     * listed keys print in hex.
     */
    private static String sonyReleaseMode(int value, boolean isAbbreviate) {
        switch (value) {
            case 0x0001:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_single_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_single);
                }
            case 0x0002:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_continuous_hi_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_continuous_hi);
                }
            case 0x8003:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_self_timer_5s_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_self_timer_5s);
                }
            case 0x8004:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_self_timer_10s_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_self_timer_10s);
                }
            case 0x8005:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_self_timer_2s_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_self_timer_2s);
                }
            case 0x8008:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_self_timer_10s_3p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_self_timer_10s_3p);
                }
            case 0x8009:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_self_timer_10s_5p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_self_timer_10s_5p);
                }
            case 0x800c:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_self_timer_5s_3p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_self_timer_5s_3p);
                }
            case 0x800d:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_self_timer_5s_5p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_self_timer_5s_5p);
                }
            case 0x800e:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_self_timer_2s_3p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_self_timer_2s_3p);
                }
            case 0x800f:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_self_timer_2s_5p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_self_timer_2s_5p);
                }
            case 0x8010:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_continuous_hi_plus_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_continuous_hi_plus);
                }
            case 0x8012:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_continuous_low_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_continuous_low);
                }
            case 0x8015:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_continuous_mid_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_continuous_mid);
                }
            case 0x8018:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_wb_bracket_low_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_wb_bracket_low);
                }
            case 0x8019:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_dro_bracket_low_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_dro_bracket_low);
                }
            case 0x8028:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_wb_bracket_hi_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_wb_bracket_hi);
                }
            case 0x8029:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_dro_bracket_hi_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_dro_bracket_hi);
                }

            case 0x8310:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_10ev_3p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_10ev_3p);
                }
            case 0x8311:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_10ev_3p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_10ev_3p);
                }
            case 0x8320:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_20ev_3p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_20ev_3p);
                }
            case 0x8321:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_20ev_3p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_20ev_3p);
                }
            case 0x8330:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_30ev_3p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_30ev_3p);
                }
            case 0x8331:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_30ev_3p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_30ev_3p);
                }

            case 0x8336:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_03ev_3p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_03ev_3p);
                }
            case 0x8337:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_03ev_3p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_03ev_3p);
                }


            case 0x8356:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_05ev_3p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_05ev_3p);
                }
            case 0x8357:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_05ev_3p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_05ev_3p);
                }


            case 0x8376:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_07ev_3p_abbreviate);

                } else {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_07ev_3p);
                }
            case 0x8377:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_07ev_3p_abbreviate);

                } else {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_07ev_3p);
                }

            case 0x8510:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_10ev_5p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_10ev_5p);
                }
            case 0x8511:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_10ev_5p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_10ev_5p);
                }
            case 0x8520:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_20ev_5p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_20ev_5p);
                }
            case 0x8521:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_20ev_5p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_20ev_5p);
                }


            case 0x8530:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_30ev_5p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_30ev_5p);
                }
            case 0x8531:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_30ev_5p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_30ev_5p);
                }
            case 0x8536:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_03ev_5p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_03ev_5p);
                }
            case 0x8537:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_03ev_5p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_03ev_5p);
                }
            case 0x8556:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_05ev_5p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_05ev_5p);
                }
            case 0x8557:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_05ev_5p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_05ev_5p);
                }
            case 0x8576:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_07ev_5p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_07ev_5p);
                }
            case 0x8577:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_07ev_5p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_07ev_5p);
                }

            case 0x8910:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_10ev_9p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_10ev_9p);
                }
            case 0x8911:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_10ev_9p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_10ev_9p);
                }


            case 0x8936:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_03ev_9p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_03ev_9p);
                }
            case 0x8937:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_03ev_9p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_03ev_9p);
                }

            case 0x8956:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_05ev_9p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_05ev_9p);
                }
            case 0x8957:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_05ev_9p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_05ev_9p);
                }

            case 0x8976:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_07ev_9p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_single_bracket_07ev_9p);
                }
            case 0x8977:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_07ev_9p_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_release_mode_cont_bracket_07ev_9p);
                }
            default:
                return String.format("[%X]", value);
        }
    }

    /**
     * Sizes 1 to 3, from large to small; 0 prints "[0]".
     */
    private static String sonyImageSize(int value, boolean isAbbreviate) {
        switch (value) {
            case 1:
                return UiUtils.getString(R.string.sony_image_size_large);
            case 2:
                return UiUtils.getString(R.string.sony_image_size_mid);
            case 3:
                return UiUtils.getString(R.string.sony_image_size_small);
            default:
                return String.format("[%X]", value);
        }

    }

    /**
     * Sparse table: 2 to 4, plus 16 for the raw resource and 19 for raw with JPEG; 17 shows
     * "[11]".
     */
    private static String sonyImageQuanlity(int value, boolean isAbbreviate) {
        switch (value) {
            case 2:
                return UiUtils.getString(R.string.sony_image_quanlity_standard);
            case 3:
                return UiUtils.getString(R.string.sony_image_quanlity_fine);
            case 4:
                return UiUtils.getString(R.string.sony_image_quanlity_extra_fine);
            case 16:
                return UiUtils.getString(R.string.sony_image_quanlity_raw);
            case 19:
                return UiUtils.getString(R.string.sony_image_quanlity_raw_jpeg);
            default:
                return String.format("[%X]", value);
        }

    }

    /**
     * Every listed value has its own full and abbreviated sony_wb resource. The keys are 2, 4 to
     * 7, a fluorescent run 0x8001 to 0x8004, 0x8010 to 0x8013, 0x8020 to 0x8022, and 0x8030.
     */
    private static String sonyWhiteBalance(int value, boolean isAbbreviate) {
        switch (value) {
            case 2:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_wb_auto_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_wb_auto);
                }
            case 4:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_wb_daylight_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_wb_daylight);
                }
            case 5:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_wb_fluorescent_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_wb_fluorescent);
                }
            case 6:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_wb_incandescent_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_wb_incandescent);
                }
            case 7:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_wb_flash_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_wb_flash);
                }
            case 0x8001:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_wb_flu_minus_1_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_wb_flu_minus_1);
                }
            case 0x8002:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_wb_flu_0_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_wb_flu_0);
                }
            case 0x8003:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_wb_flu_plus_1_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_wb_flu_plus_1);
                }
            case 0x8004:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_wb_flu_plus_2_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_wb_flu_plus_2);
                }
            case 0x8010:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_wb_cloudy_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_wb_cloudy);
                }
            case 0x8011:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_wb_shade_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_wb_shade);
                }
            case 0x8012:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_wb_custom_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_wb_custom);
                }
            case 0x8013:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_wb_preset_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_wb_preset);
                }
            case 0x8020:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_wb_c1_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_wb_c1);
                }
            case 0x8021:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_wb_c2_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_wb_c2);
                }
            case 0x8022:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_wb_c3_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_wb_c3);
                }
            case 0x8030:
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.sony_wb_underwater_abbreviate);
                } else {
                    return UiUtils.getString(R.string.sony_wb_underwater);
                }
            default:
                return String.format("[%X]", value);
        }

    }

    /**
     * Two ratios, for 1 and 2.
     */
    private static String sonyAspectRatio(int value, boolean isAbbreviate) {
        switch (value) {
            case 1:
                return "3:2";
            case 2:
                return "16:9";
        }
        // Reached for every value the switch does not return on, since the switch has no default.
        return String.format("[%X]", value);
    }

    /*
     * 各种属性值转字符转
     */
    public static String propertyValueText(short code, long value, boolean isAbbreviate) {
        // Entry point for value text. It picks a formatter by code, trying the isNikonCamera,
        // isCanonCamera and isSonyCamera branches in that order and then the generic switch. A
        // code that a matched branch does not list falls through to the later checks, so it can
        // still reach a generic formatter. value is narrowed to int for every formatter except
        // evText, which gets a short; the -11752 and default cases print the long as given.
        CameraInfo cameraInfo = DSLRClient.instance().cameraInfo;
        if (cameraInfo == null) {
            return "";
        }
        if (cameraInfo.isNikonCamera()) {
            switch (code) {
                // Casting to int keeps only the low 32 bits of the long, so no formatter sees the
                // higher bits.
                case -12266: {
                    return nikonRawCompression((int) value, isAbbreviate);
                }
                case -12258: {
                    return nikonColorTemperature((int) value, isAbbreviate);
                }
                case -12239: {
                    return nikonJPEGPolicy((int) value, isAbbreviate);
                }
                case -12191: {
                    return nikonLvFocusMode((int) value, isAbbreviate);
                }
                case -12168: {
                    return nikonBracketSet((int) value, isAbbreviate);
                }
                case -12166: {
                    return nikonBracketOrder((int) value, isAbbreviate);
                }
                case -12128: {
                    return nikonMovScreenSize((int) value, isAbbreviate);
                }
                case -12125: {
                    return nikonMovFileSlot((int) value, isAbbreviate);
                }
                case -12121: {
                    return nikonVideoQuality((int) value, isAbbreviate);
                }
                case -12095: {
                    return nikonBracketStep((int) value, isAbbreviate);
                }
                case -12094: {
                    return nikonBracketType((int) value, isAbbreviate);
                }
                case -12039: {
                    return nikonSceneMode((int) value, isAbbreviate);
                }
                case -12032: {
                    return nikonShutterText((int) value, isAbbreviate);
                }
                case -11994: {
                    return nikonFlashEvText((int) value, isAbbreviate);
                }
                case -11960: {
                    return nikonSlot2Usage((int) value, isAbbreviate);
                }
                case -11959: {
                    return nikonRawBit((int) value, isAbbreviate);
                }
                case -11935: {
                    return nikonFocusMode((int) value, isAbbreviate);
                }
                case -11872: {
                    return nikonLvMode((int) value, isAbbreviate);
                }
                case -11871: {
                    return nikonLvDriveMode((int) value, isAbbreviate);
                }
                // -11776 means picture style in this branch, but flash Ev in the isSonyCamera
                // branch.
                case -11776: {
                    return nikonPictureStyle((int) value, isAbbreviate);
                }
                // 20492 and 20499 also appear in the isSonyCamera branch with other formatters, so
                // the camera test, and not the code alone, decides which table applies.
                case 20492: {
                    return nikonFlashMode((int) value, isAbbreviate);
                }
                case 20499: {
                    return nikonDriveMode((int) value, isAbbreviate);
                }
            }
        }

        if (cameraInfo.isCanonCamera()) {
            // Tested ahead of the switch, so this code returns canonBracketing's text directly.
            if (code == -11815) {
                return canonBracketing((int) value, isAbbreviate);
            }
            switch (code) {
                case -12031: {
                    return canonAperture((int) value, isAbbreviate);
                }
                case -12030: {
                    return canonShutter((int) value, isAbbreviate);
                }
                case -12029: {
                    return canonISO((int) value, isAbbreviate);
                }
                case -12028: {
                    return canonEv((int) value, isAbbreviate);
                }
                case -12027: {
                    return canonExposureMode((int) value, isAbbreviate);
                }
                case -12026: {
                    return canonDriveMode((int) value, isAbbreviate);
                }
                case -12025: {
                    return canonMeteringMode((int) value, isAbbreviate);
                }
                case -12024: {
                    return canonFocusMode((int) value, isAbbreviate);
                }
                case -12023: {
                    return canonWhiteBalance((int) value, isAbbreviate);
                }
                case -12022: {
                    return canonColorTemperature((int) value, isAbbreviate);
                }
                case -12016: {
                    return canonPictureStyle((int) value, isAbbreviate);
                }
                case -12015: {
                    return canonBatteryPower((int) value, isAbbreviate);
                }
                // Four codes share canonImageFormat, which decodes them the same way; only
                // propertyName gives them different labels.
                case -12000:
                case -11999:
                case -11998:
                case -11997: {
                    return canonImageFormat((int) value, isAbbreviate);
                }
                case -11846: {
                    return canonLvAfSystem((int) value, isAbbreviate);
                }
                case -11845: {
                    return canonMovieSize((int) value, isAbbreviate);
                }
            }
        }

        if (cameraInfo.isSonyCamera()) {
            switch (code) {
                case -11776: {
                    return sonyFlashEv((int) value, isAbbreviate);
                }
                case -11775: {
                    return sonyDRO((int) value, isAbbreviate);
                }
                case -11773: {
                    return sonyImageSize((int) value, isAbbreviate);
                }
                case -11763: {
                    return sonyShutterSpeed((int) value, isAbbreviate);
                }
                case -11761: {
                    return sonyColorTemperature((int) value, isAbbreviate);
                }
                case -11759: {
                    return sonyAspectRatio((int) value, isAbbreviate);
                }
                // Printed straight from the long with no int narrowing; propertyName labels this
                // code as battery.
                case -11752: {
                    return String.format("%d", value);
                }
                case -11749: {
                    return sonyPictureStyle((int) value, isAbbreviate);
                }
                case -11746: {
                    return sonyISO((int) value, isAbbreviate);
                }
                // 20484 and 20485 also exist in the generic switch. Returning here keeps a camera
                // for which isSonyCamera holds on the sony tables.
                case 20484: {
                    return sonyImageQuanlity((int) value, isAbbreviate);
                }
                case 20485: {
                    return sonyWhiteBalance((int) value, isAbbreviate);
                }
                case 20490: {
                    return sonyFocusMode((int) value, isAbbreviate);
                }
                case 20491: {
                    return sonyMeteringMode((int) value, isAbbreviate);
                }
                case 20492: {
                    return sonyFlashMode((int) value, isAbbreviate);
                }
                // Returns before the generic 20494 case, which would otherwise call modeText.
                case 20494: {
                    return sonyExposureMode((int) value, isAbbreviate);
                }
                case 20499: {
                    return sonyReleaseMode((int) value, isAbbreviate);
                }
            }
        }

        // Generic fallback for any camera, and for codes a matched branch did not list; for
        // example, 20487 reaches apertureText whatever the camera.
        switch (code) {
            case 20494: {
                return modeText((int) value, isAbbreviate);
            }
            case 20487: {
                return apertureText((int) value, isAbbreviate);
            }
            case 20484: {
                return imageQuanlityText((int) value, isAbbreviate);
            }
            case 20485: {
                return whiteBalanceText((int) value, isAbbreviate);
            }
            case 20493: {
                return shutterText((int) value, isAbbreviate);
            }
            // The long is narrowed to a short, keeping its low 16 bits, so 0xFFFFFB50 becomes
            // -1200 and prints "-1.2 Ev.".
            case 20496: {
                return evText((short) value, isAbbreviate);
            }
            case 20495: {
                return isoText((int) value, isAbbreviate);
            }
            case 20504: {
                return burstNumber((int) value, isAbbreviate);
            }
            case 20481: {
                return batteryText((int) value, isAbbreviate);
            }
            // The generic metering code uses nikonMetering's table whatever the camera type.
            case 20491: {
                return nikonMetering((int) value, isAbbreviate);
            }
            // Unknown codes print the value in decimal, not hex, unlike the per-property
            // fallbacks, so 255 gives "255".
            default: {
                return String.format("%d", value);
            }
        }
    }

    /**
     * Label for a property code, using the same branch order as propertyValueText: the matching
     * camera branch first, then a generic switch. Several codes share one label, for example
     * -12259 and -12031 both give the aperture label in the isCanonCamera branch. Some codes, such
     * as -12096 and -11811, have a label here but no formatter in propertyValueText, so their
     * values print as plain decimal.
     */
    public static String propertyName(short code, boolean isAbbreviate) {
        CameraInfo cameraInfo = DSLRClient.instance().cameraInfo;
        if (cameraInfo == null) {
            return "";
        }
        if (cameraInfo.isNikonCamera()) {
            switch (code) {
                case -11776: {
                    if (isAbbreviate) {
                        return UiUtils.getString(R.string.picture_style_abbreviate);
                    } else {
                        return UiUtils.getString(R.string.picture_style);
                    }
                }
                case 20492: {
                    if (isAbbreviate) {
                        return UiUtils.getString(R.string.flash_mode_abbreviate);
                    } else {
                        return UiUtils.getString(R.string.flash_mode);
                    }
                }
                case -11994: {
                    if (isAbbreviate) {
                        return UiUtils.getString(R.string.flash_ev_abbreviate);
                    } else {
                        return UiUtils.getString(R.string.flash_ev);
                    }
                }
                case 20499: {
                    if (isAbbreviate) {
                        // A literal rather than a resource, so it does not change with the app's
                        // resource sets, unlike the full form.
                        return "R.M";
                    } else {
                        return UiUtils.getString(R.string.release_mode);
                    }
                }
                // Four focus-related codes share one label in this branch.
                case -12191:
                case -11935:
                case -11872:
                case -11871: {
                    if (isAbbreviate) {
                        return "F.M";
                    } else {
                        return UiUtils.getString(R.string.focus_mode);
                    }
                }

                case -12266: {
                    return "RAW";
                }
                // -12258 is colour temperature here but gets the shutter label in the
                // isCanonCamera branch.
                case -12258: {
                    return UiUtils.getString(R.string.color_temperature);
                }
                case -12239: {
                    return "JPEG";
                }
                case -11959: {
                    return UiUtils.getString(R.string.raw_bit);
                }
                case -12125: {
                    return UiUtils.getString(R.string.save_video_to);
                }
                case -11960: {
                    return UiUtils.getString(R.string.use_slot2_as);
                }
                case -12168: {
                    return UiUtils.getString(R.string.bracketing_set);
                }
                case -12166: {
                    return UiUtils.getString(R.string.bracketing_order);
                }
                case -12128: {
                    return UiUtils.getString(R.string.video_size);
                }
                case -12095: {
                    return UiUtils.getString(R.string.bracketing_step);
                }
                case -12094: {
                    return UiUtils.getString(R.string.bracketing_type);
                }
                case -12121: {
                    return UiUtils.getString(R.string.video_quality);
                }
                case -12096: {
                    return UiUtils.getString(R.string.auto_bracketing);
                }
                // The abbreviated shutter label is the literal "S", while the full form uses the
                // shared shutter resource.
                case -12032: {
                    if (isAbbreviate) {
                        return "S";
                    } else {
                        return UiUtils.getString(R.string.shutter);
                    }
                }
            }
        }
        if (cameraInfo.isCanonCamera()) {
            switch (code) {

                // Each case pair maps two codes to one label; only -12031 of the pair has a value
                // formatter in propertyValueText.
                case -12259:
                case -12031: {
                    if (isAbbreviate) {
                        return UiUtils.getString(R.string.aperture_eos_abbreviate);
                    } else {
                        return UiUtils.getString(R.string.aperture);
                    }
                }
                case -12285:
                case -12015: {
                    if (isAbbreviate) {
                        return UiUtils.getString(R.string.battery_abbreviate);
                    } else {
                        return UiUtils.getString(R.string.battery);
                    }
                }
                case -12026: {
                    if (isAbbreviate) {
                        return UiUtils.getString(R.string.drive_mode_abbreviate);
                    } else {
                        return UiUtils.getString(R.string.drive_mode);
                    }
                }
                case -12027: {
                    if (isAbbreviate) {
                        return UiUtils.getString(R.string.mode_abbreviate);
                    } else {
                        return UiUtils.getString(R.string.mode);
                    }
                }

                case -12257:
                case -12028: {
                    return UiUtils.getString(R.string.ev);
                }
                case -12260:
                case -12029: {
                    return "ISO";
                }
                case -12258:
                case -12030: {
                    if (isAbbreviate) {
                        return UiUtils.getString(R.string.shutter_eos_abbreviate);
                    } else {
                        return UiUtils.getString(R.string.shutter);
                    }
                }
                case -12024:
                case -11846: {
                    if (isAbbreviate) {
                        return UiUtils.getString(R.string.focus_mode_abbreviate);
                    } else {
                        return UiUtils.getString(R.string.focus_mode);
                    }
                }
                // Label only; the value of this code prints as plain decimal.
                case -11811: {
                    return UiUtils.getString(R.string.len);
                }
                case -12272:
                case -12025: {
                    if (isAbbreviate) {
                        return UiUtils.getString(R.string.metering_abbreviate);
                    } else {
                        return UiUtils.getString(R.string.metering);
                    }
                }
                case -12022: {
                    return UiUtils.getString(R.string.color_temperature);
                }
                case -12269:
                case -12023: {
                    if (isAbbreviate) {
                        return UiUtils.getString(R.string.whitebalance_abbreviate);
                    } else {
                        return UiUtils.getString(R.string.whitebalance);
                    }
                }
                case -12000: {
                    return UiUtils.getString(R.string.image_quality);
                }
                case -11999: {
                    return UiUtils.getString(R.string.image_quality_cf);
                }
                case -11998: {
                    return UiUtils.getString(R.string.image_quality_sd);
                }
                case -11997: {
                    return UiUtils.getString(R.string.image_quality_hd);
                }
                case -12016: {
                    if (isAbbreviate) {
                        return UiUtils.getString(R.string.picture_style_abbreviate);
                    } else {
                        return UiUtils.getString(R.string.picture_style);
                    }
                }
                case -11815: {
                    return UiUtils.getString(R.string.auto_bracketing);

                }
                case -11845: {
                    return UiUtils.getString(R.string.video_size);
                }
            }
        }
        // Written as an if-else chain rather than a switch. Unmatched codes drop through to the
        // generic switch, as in the other branches.
        if (cameraInfo.isSonyCamera()) {
            // Labelled battery here, while propertyValueText prints its value as raw decimal.
            if (code == -11752) {
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.battery_abbreviate);
                } else {
                    return UiUtils.getString(R.string.battery);
                }
            } else if (code == -11763) {
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.shutter_abbreviate);
                } else {
                    return UiUtils.getString(R.string.shutter);
                }
            } else if (code == -11746) {
                return UiUtils.getString(R.string.iso);
            } else if (code == -11761) {
                return UiUtils.getString(R.string.color_temperature);
            } else if (code == -11749) {
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.picture_style_abbreviate);
                } else {
                    return UiUtils.getString(R.string.picture_style);
                }
            } else if (code == -11776) {
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.flash_ev_abbreviate);
                } else {
                    return UiUtils.getString(R.string.flash_ev);
                }
            } else if (code == 20499) {
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.drive_mode_abbreviate);
                } else {
                    return UiUtils.getString(R.string.drive_mode);
                }
            } else if (code == -11775) {
                return UiUtils.getString(R.string.sony_drange_optimize);
            } else if (code == -11773) {
                return UiUtils.getString(R.string.image_size);
            } else if (code == 20490) {
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.focus_mode_abbreviate);
                } else {
                    return UiUtils.getString(R.string.focus_mode);
                }
            } else if (code == 20492) {
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.flash_mode_abbreviate);
                } else {
                    return UiUtils.getString(R.string.flash_mode);
                }
            }
        }


        // Generic labels, also reached by any camera whose branch did not list the code.
        switch (code) {
            case 20495: {
                return "ISO";
            }
            case 20481: {
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.battery_abbreviate);
                } else {
                    return UiUtils.getString(R.string.battery);
                }
            }
            case 20491: {
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.metering_abbreviate);
                } else {
                    return UiUtils.getString(R.string.metering);
                }
            }
            case 20493: {
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.shutter_abbreviate);
                } else {
                    return UiUtils.getString(R.string.shutter);
                }
            }
            case 20496: {
                return UiUtils.getString(R.string.ev);
            }
            case 20494: {
                if (isAbbreviate) {
                    return UiUtils.getString(R.string.mode_abbreviate);
                } else {
                    return UiUtils.getString(R.string.mode);
                }
            }
            case 20483: {
                return UiUtils.getString(R.string.image_size);
            }
            case 20487: {
                if (isAbbreviate) {
                    // The abbreviated aperture label is the literal "A", and the full form uses
                    // the resource.
                    return "A";
                } else {
                    return UiUtils.getString(R.string.aperture);
                }
            }
            case 20484: {
                return UiUtils.getString(R.string.image_quality);
            }
            case 20485: {
                if (isAbbreviate) {
                    return "WB";
                } else {
                    return UiUtils.getString(R.string.whitebalance);
                }
            }
            case 20515: {
                return UiUtils.getString(R.string.video_size);
            }
            case 20516: {
                return UiUtils.getString(R.string.video_quality);
            }
            // Unknown codes show as upper-case hex padded with spaces to four characters. A short
            // is formatted as unsigned 16-bit, so -1 gives "FFFF" and 255 gives "  FF".
            default: {
                return String.format("%4X", code);
            }
        }
    }
}
