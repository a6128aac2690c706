/*
 * Carries a media file's pixel size, duration, descriptive text tags and camera exposure values on
 * top of the FileItem base, and moves them through a binary stream. writeToStream emits the
 * superclass data first, then updated, path, width, height, duration, twelve more strings and
 * eight rationals as two longs each. The DataInputStream constructor reads that same sequence
 * back, so the two must change together. copy pulls every field from another instance.
 */
package com.mellaro.shared.media;

import com.mellaro.shared.common.FileItem;
import com.mellaro.shared.image.tiff.Rational;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MediaMetadata extends FileItem {

    public int width;
    public int height;
    public boolean updated;
    public String path;
    public String title;
    public String artist;
    public String album;
    public String author;
    public String cameraMaker;
    public String cameraModel;
    public String serialNumber;
    public String dateTimeDigitized;
    public String dateTimeOriginal;
    public String lenMaker;
    public String lenModel;
    public String copyRight;
    /**
     * The rationals start as empty instances, so an object built with the no-argument constructor
     * has no null rational fields; writeRational would still accept null.
     */
    public Rational exposureTime = new Rational();
    public Rational fNumber = new Rational();
    public Rational exposureBias = new Rational();
    public Rational apature = new Rational();
    public Rational shutterSpeed = new Rational();
    public Rational focalLength = new Rational();
    public Rational digitalZoomRatio = new Rational();
    public Rational isoSpeed = new Rational();
    public double duration;

    public MediaMetadata() {
    }

    /**
     * Reads the superclass portion first through super(in), then each field in exactly the order
     * writeToStream writes it; any mismatch shifts every later read onto the wrong bytes.
     */
    public MediaMetadata(DataInputStream in) throws IOException {
        super(in);

        updated = in.readBoolean();
        path = in.readUTF();
        width = in.readInt();
        height = in.readInt();
        duration = in.readDouble();
        title = in.readUTF();
        artist = in.readUTF();
        album = in.readUTF();
        author = in.readUTF();
        cameraMaker = in.readUTF();
        cameraModel = in.readUTF();
        serialNumber = in.readUTF();
        dateTimeDigitized = in.readUTF();
        dateTimeOriginal = in.readUTF();
        lenMaker = in.readUTF();
        lenModel = in.readUTF();
        copyRight = in.readUTF();
        exposureTime = readRational(in);
        fNumber = readRational(in);
        exposureBias = readRational(in);
        apature = readRational(in);
        shutterSpeed = readRational(in);
        focalLength = readRational(in);
        digitalZoomRatio = readRational(in);
        isoSpeed = readRational(in);
    }

    /**
     * Values flow from the argument into this instance, despite the local name dest. The Rational
     * fields are assigned by reference, so both objects then share the same Rational instances and
     * a change through one shows in the other. An argument that is not a MediaMetadata only gets
     * the superclass copy.
     */
    @Override
    public void copy(FileItem object) {
        super.copy(object);

        if (object instanceof MediaMetadata) {
            MediaMetadata dest = (MediaMetadata) object;
            updated = dest.updated;
            path = dest.path;
            width = dest.width;
            height = dest.height;
            duration = dest.duration;
            title = dest.title;
            album = dest.album;
            artist = dest.artist;
            author = dest.author;
            cameraMaker = dest.cameraMaker;
            cameraModel = dest.cameraModel;
            serialNumber = dest.serialNumber;
            dateTimeDigitized = dest.dateTimeDigitized;
            dateTimeOriginal = dest.dateTimeOriginal;
            lenMaker = dest.lenMaker;
            lenModel = dest.lenModel;
            copyRight = dest.copyRight;

            exposureTime = dest.exposureTime;
            fNumber = dest.fNumber;
            exposureBias = dest.exposureBias;
            apature = dest.apature;
            shutterSpeed = dest.shutterSpeed;
            focalLength = dest.focalLength;
            digitalZoomRatio = dest.digitalZoomRatio;
            isoSpeed = dest.isoSpeed;
        }
    }

    /**
     * Always returns a fresh Rational. A null written by writeRational comes back as a Rational
     * with both longs zero, not as null.
     */
    private Rational readRational(DataInputStream in) throws IOException {
        Rational rational = new Rational();
        rational.fraction = in.readLong();
        rational.denominator = in.readLong();
        return rational;
    }

    private void writeRational(DataOutputStream out, Rational rational) throws IOException {
        if (rational == null) {
            out.writeLong(0);
            out.writeLong(0);
        }
        else {
            out.writeLong(rational.fraction);
            out.writeLong(rational.denominator);
        }
    }

    /**
     * Every String field must be non-null and encode to at most 65535 bytes, because writeUTF
     * throws otherwise; null rationals are allowed and go out as two zero longs.
     */
    @Override
    public void writeToStream(DataOutputStream out) throws IOException {
        super.writeToStream(out);

        out.writeBoolean(updated);
        out.writeUTF(path);
        out.writeInt(width);
        out.writeInt(height);
        out.writeDouble(duration);
        out.writeUTF(title);
        out.writeUTF(artist);
        out.writeUTF(album);
        out.writeUTF(author);
        out.writeUTF(cameraMaker);
        out.writeUTF(cameraModel);
        out.writeUTF(serialNumber);
        out.writeUTF(dateTimeDigitized);
        out.writeUTF(dateTimeOriginal);
        out.writeUTF(lenMaker);
        out.writeUTF(lenModel);
        out.writeUTF(copyRight);

        writeRational(out, exposureTime);
        writeRational(out, fNumber);
        writeRational(out, exposureBias);
        writeRational(out, apature);
        writeRational(out, shutterSpeed);
        writeRational(out, focalLength);
        writeRational(out, digitalZoomRatio);
        writeRational(out, isoSpeed);
    }

    public int describeContents() {
        return 0;
    }

}
