/*
 * Tests that Alderel.main, called with a path and four strings, writes the XP title, keywords,
 * comment, author and subject tags into a JPEG's EXIF. Each test makes a small image in a JUnit
 * temporary directory and runs main through run. It then reads the fields back with Commons
 * Imaging through values. assertWritten checks that each tag appears once with the expected text
 * and that subject matches the title. It also checks that the image still decodes and that no file
 * named path plus "copy" remains. Failure cases check that a PNG stays byte-identical and that a
 * missing path is not created.
 */
package alderel;

import static org.apache.commons.imaging.formats.tiff.constants.MicrosoftTagConstants.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 利用者と同じく5つの引数でmainを呼ぶテスト
 */
class AlderelTest {

    /**
     * JUnit gives each test a fresh directory, so files from one test cannot affect another.
     */
    @TempDir
    Path dir;

    //テスト用画像作成
    private File image(String name, String format) throws Exception {
        File file = dir.resolve(name).toFile();
        // A 16x16 black RGB image; the format string picks the ImageIO writer, so "jpg" gives a
        // JPEG with no EXIF segment.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), format, file);
        return file;
    }

    private static void run(File file) throws Exception {
        // Arguments in order are path, title, keywords, comment and author; "猫;犬" is passed as one
        // keyword string.
        Alderel.main(new String[] {file.getPath(), "タイトル", "猫;犬", "コメント", "作者"});
    }

    //指定タグの値を全フィールドから取得
    private static List<Object> values(File file, TagInfo tag) throws Exception {
        List<Object> list = new ArrayList<>();
        // Scans the fields of every EXIF directory, so a tag present in two directories appears
        // twice in the list.
        for (TiffField field : ((JpegImageMetadata) Imaging.getMetadata(file)).getExif().getAllFields()) {
            // Matches only the numeric tag id, whatever the directory or field type.
            if (field.getTag() == tag.tag) {
                list.add(field.getValue());
            }
        }
        return list;
    }

    private static void assertWritten(File file) throws Exception {
        // Comparing against a one-element list also proves the tag occurs exactly once, so an old
        // value left beside the new one fails.
        assertEquals(List.of("タイトル"), values(file, EXIF_TAG_XPTITLE));
        assertEquals(List.of("猫;犬"), values(file, EXIF_TAG_XPKEYWORDS));
        assertEquals(List.of("コメント"), values(file, EXIF_TAG_XPCOMMENT));
        assertEquals(List.of("作者"), values(file, EXIF_TAG_XPAUTHOR));
        assertEquals(List.of("タイトル"), values(file, EXIF_TAG_XPSUBJECT));
        assertNotNull(ImageIO.read(file));
        assertFalse(new File(file + "copy").exists());
    }

    @Test
    void writesTagsIntoJpegWithoutExif() throws Exception {
        File file = image("a.jpg", "jpg");
        run(file);
        assertWritten(file);
    }

    @Test
    void replacesOldTagsAndKeepsOtherFields() throws Exception {
        File plain = image("plain.jpg", "jpg");
        File file = dir.resolve("b.jpg").toFile();
        // Root directory with an unrelated Software tag plus stale XP title and author values that
        // main must replace.
        TiffOutputSet set = new TiffOutputSet();
        TiffOutputDirectory root = set.getOrCreateRootDirectory();
        root.add(TiffTagConstants.TIFF_TAG_SOFTWARE, "TestCam");
        root.add(EXIF_TAG_XPTITLE, "old title");
        root.add(EXIF_TAG_XPAUTHOR, "old author");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Copies plain's image data into b.jpg with this EXIF, giving a JPEG that already has
            // tags.
            new ExifRewriter().updateExifMetadataLossless(plain, out, set);
        }
        run(file);
        assertWritten(file);
        // The unrelated Software field must survive main's rewrite.
        assertEquals(List.of("TestCam"), values(file, TiffTagConstants.TIFF_TAG_SOFTWARE));
    }

    @Test
    void leavesFileAsItWasOnFailure() throws Exception {
        File png = image("c.png", "png");
        // Snapshot of the bytes so the file can be compared after the failed run.
        byte[] before = Files.readAllBytes(png.toPath());
        // A PNG is not a JPEG, so main is expected to throw here.
        assertThrows(Exception.class, () -> run(png));
        assertArrayEquals(before, Files.readAllBytes(png.toPath()));
        assertFalse(new File(png + "copy").exists());

        File missing = dir.resolve("missing.jpg").toFile();
        assertThrows(Exception.class, () -> run(missing));
        // A failed run on a missing path must not create the file.
        assertFalse(missing.exists());
        assertFalse(new File(missing + "copy").exists());
    }
}
