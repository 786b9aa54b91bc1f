/*
 * Rewrites a JPEG's Windows XP–style EXIF tags (keywords, title, comment, author, subject) from
 * command-line values. main passes five positional arguments to alderel, which loads any existing
 * EXIF, swaps in the new tags, writes the result to a sibling file named with a "copy" suffix,
 * then deletes the original and renames the copy into its place. If anything throws, main deletes
 * the leftover copy and rethrows.
 */
package alderel;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.MicrosoftTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

/**
 * 編集用プログラム
 */
public class Alderel {

    /**
     * メイン処理
     */
    public static void main(String[] args) throws Exception {

        //取得パラメータを受け取る
        String file_path = args[0];
        // Arguments are positional (path, title, tag, comment, author); fewer than five throw
        // here, before the try, so no cleanup runs.
        String title = args[1];
        String tag = args[2];
        String comment = args[3];
        String user_name = args[4];

        // Any exception from alderel triggers the cleanup below, including one raised after the
        // copy was already written.
        try {
            //Exif処理実行
            alderel(file_path, title, tag, comment, user_name);

        } catch (Exception ex) {
            //コピーファイルが作成されている場合は削除しておく
            File output_file_path = new File(file_path + "copy");
            // This path must match the one built in alderel: the same string plus "copy", e.g.
            // photo.jpg becomes photo.jpgcopy.
            if (output_file_path.exists()) {
                //コピーファイルが存在した場合は、削除
                output_file_path.delete();
            }
            //失敗を呼び出し元へ伝える
            throw ex;
        }
    }

    /**
     * メディアファイルへのEXIF情報書き込み処理
     *
     * @param file_path_st 編集対象のファイル名
     * @param title 書き込み用タイトル
     * @param tag 書き込み用タグ
     * @param comment 書き込み用コメント
     * @param user_name 書き込み用製作者
     */
    private static void alderel(String file_path_st, String title, String tag, String comment, String user_name) throws Exception {

        //プログラム内での変数定義
        File input_file_path = new File(file_path_st);
        // Appending to the full path keeps the copy in the original's directory, e.g. /img/a.jpg
        // becomes /img/a.jpgcopy.
        File output_file_path = new File(file_path_st + "copy");

        //TiffImageMetadata 初期化
        TiffImageMetadata exif = null;

        //TiffOutputSet　初期化
        TiffOutputSet outputSet = null;

        //FileOutputStream　初期化
        FileOutputStream fos = null;

        //メディアファイルからメタデータ取得
        final ImageMetadata meta = Imaging.getMetadata(input_file_path);

        //jpegの場合のみExif情報の編集ができるため、メタデータをjpegに型キャスト
        final JpegImageMetadata jpegMetadata = (JpegImageMetadata) meta;

        //Exif情報の確認。
        if (null != jpegMetadata) {

            //Exif情報の取得
            exif = jpegMetadata.getExif();

            // A JPEG with no EXIF block gives null here, leaving outputSet null, so a fresh empty
            // set is created below.
            if (null != exif) {

                //Exif情報の書き込み用オブジェクト取得
                outputSet = exif.getOutputSet();
            }
        }
        
        //Exif情報がない場合は新規に作成する
        if (null == outputSet) {
            
            //Exif情報の書き込み用オブジェクト新規作成
            outputSet = new TiffOutputSet();
        }

        //Exif情報の書き込み指定
        final TiffOutputDirectory exifDir = outputSet.getOrCreateRootDirectory();

        //各履歴削除
        exifDir.removeField(MicrosoftTagConstants.EXIF_TAG_XPKEYWORDS);//タグ
        // Removing each tag first means the directory ends up holding only the new value for it.
        exifDir.removeField(MicrosoftTagConstants.EXIF_TAG_XPTITLE);//タイトル
        exifDir.removeField(MicrosoftTagConstants.EXIF_TAG_XPCOMMENT);//コメント
        exifDir.removeField(MicrosoftTagConstants.EXIF_TAG_XPAUTHOR);//製作者
        exifDir.removeField(MicrosoftTagConstants.EXIF_TAG_XPSUBJECT);//サブタイトル
        
        //各履歴登録
        exifDir.add(MicrosoftTagConstants.EXIF_TAG_XPKEYWORDS, tag);//タグ
        exifDir.add(MicrosoftTagConstants.EXIF_TAG_XPTITLE, title);//タイトル
        exifDir.add(MicrosoftTagConstants.EXIF_TAG_XPCOMMENT, comment);//コメント
        exifDir.add(MicrosoftTagConstants.EXIF_TAG_XPAUTHOR, user_name);//製作者
        // The title argument is stored twice, as both XP title and XP subject.
        exifDir.add(MicrosoftTagConstants.EXIF_TAG_XPSUBJECT, title);//サブタイトル

        //上書き処理
        final ExifRewriter rewriter = new ExifRewriter();

        //コピーファイルへ書き出し
        try {
            fos = new FileOutputStream(output_file_path);
            // The input file is only read here; its image data is copied to the stream with
            // outputSet replacing its EXIF.
            rewriter.updateExifMetadataLossy(input_file_path, fos, outputSet);

        } finally {
            // fos is still null if opening the stream failed, so close is skipped in that case.
            if (fos != null) {
                fos.close();
            }
        }
        
        //元ファイル削除
        if (input_file_path.exists()) {
            //元ファイルが存在した場合は、削除
            input_file_path.delete();
        }

        //テンポラリファイルを元のファイル名に変更
        if (output_file_path.exists()) {
            //コピーが存在した場合は、名称変更
            output_file_path.renameTo(input_file_path);
        }
    }
}
