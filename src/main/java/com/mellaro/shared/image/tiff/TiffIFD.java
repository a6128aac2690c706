package com.mellaro.shared.image.tiff;

import java.util.ArrayList;
import java.util.List;

/**
 * The Tiff IFD sturcture
 *
 * @property fields      IFD all fileds
 * @property nextIFD     next IFD
 * @property subIFDs     sub IFDs
 * @property isFullImage
 */
public class TiffIFD implements Comparable<TiffIFD> {
    public List<TiffField> fields = new ArrayList<TiffField>();
    public long nextIFD;
    public List<TiffIFD> subIFDs = new ArrayList<>();
    public boolean isFullImage = false;
    public boolean isThumbnailImage = false;

    public TiffField fieldWithTag(int tag) {
        for(TiffField field : this.fields){
            if(field.tag  == (short)tag)
                return field;
        }
        return null;
    }

    // by width: ascending when both are above 800, otherwise descending; IFDs without width go last
    @Override
    public int compareTo(TiffIFD other) {
        // 0x100 ImageWidth
        TiffField f0 = this.fieldWithTag(0x0100);
        TiffField f1 = other.fieldWithTag(0x0100);

        if (f0 != null && f1 != null) {
            int value0, value1;
            try {
                value0 = (int) (f0.longValue());
                value1 = (int) (f1.longValue());
            } catch (Exception excep) {
                excep.printStackTrace();
                return 0;
            }

            if (value0 <= 800 || value1 <= 800) {
                return value1 - value0;
            } else {
                return value0 - value1;
            }
        }
        if(f0 == f1)
            return 0;
        return f0 != null? -1: 1;
    }
}
