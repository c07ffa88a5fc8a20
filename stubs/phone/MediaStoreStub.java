/*
 * Stand-in for the phone's media store and media scanner, registered for the authority "media".
 * An SQLite database holds the audio, images and video tables and their thumbnails tables; query and delete
 * take the MediaStore URIs with their selections and sort orders. scan() adds a row for each audio, image
 * or video file from the file itself; an image gets a thumbnail made from it, a video (whose frames nothing
 * here decodes) a plain grey placeholder. Thumbnails are kept in DCIM/.thumbnails of the phone storage.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public class MediaStoreStub extends ContentProvider {

    private static final Map<String, String> MIME_TYPES = new HashMap<>();
    static {
        String[] types = { "mp3", "audio/mpeg", "wav", "audio/x-wav", "ogg", "audio/ogg", "m4a", "audio/mp4",
                "amr", "audio/amr", "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif",
                "image/gif", "bmp", "image/bmp", "mp4", "video/mp4", "3gp", "video/3gpp", "avi", "video/avi",
                "mkv", "video/x-matroska" };
        for (int i = 0; i < types.length; i += 2) {
            MIME_TYPES.put(types[i], types[i + 1]);
        }
    }
    private static final int THUMB_SIZE = 96;

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        String media = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT, _size INTEGER,"
                + " mime_type TEXT, date_modified INTEGER";
        db.execSQL("CREATE TABLE audio " + media + ", title TEXT, artist TEXT, duration INTEGER, is_music INTEGER)");
        db.execSQL("CREATE TABLE images " + media + ")");
        db.execSQL("CREATE TABLE video " + media + ")");
        db.execSQL("CREATE TABLE images_thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " image_id INTEGER, kind INTEGER)");
        db.execSQL("CREATE TABLE video_thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " video_id INTEGER, kind INTEGER)");
        return true;
    }

    /** content://media/external/{audio,images,video}/{media,thumbnails} to its table. */
    private static String table(Uri uri) {
        String kind = uri.getPathSegments().get(1);
        return "thumbnails".equals(uri.getPathSegments().get(2)) ? kind + "_thumbnails" : kind;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the path segments naming the table are read, so an id at the end of a URI is
        // ignored. A single-item URI therefore queries the whole table, unlike Android's media
        // provider, which limits it to that row; delete below behaves the same way.
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, whereas Android's media provider reports a MIME type for its
        // URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Android's media store accepts inserts and updates from apps; here both always throw, and
        // rows change only through scan().
        throw new UnsupportedOperationException("the scanner adds the rows");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the scanner updates the rows");
    }

    /** The media scanner: a folder with all below it that is not hidden, or one file. */
    public void scan(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                if (!files[i].getName().startsWith(".")) {
                    scan(files[i]);
                }
            }
            return;
        }
        String name = file.getName();
        String mime = MIME_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH));
        if (mime == null || !file.isFile()) {
            return;
        }
        String table = mime.substring(0, mime.indexOf('/')).replace("image", "images");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        if (table.equals("audio")) {
            values.put(MediaStore.Audio.AudioColumns.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            // The artist is always the unknown marker and the title is the file name without its
            // extension. Android's scanner takes both from the file's tags when it has them.
            values.put(MediaStore.Audio.AudioColumns.ARTIST, MediaStore.UNKNOWN_STRING);
            values.put(MediaStore.Audio.AudioColumns.DURATION, duration(file));
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
        }
        db.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
        long id = db.insert(table, null, values);
        if (!table.equals("audio")) {
            thumbnail(file, table, id);
        }
    }

    /** Length in milliseconds where the JDK reads the format, else 0. */
    private static long duration(File file) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            return (long) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
        } catch (Exception e) {
            return 0;
        }
    }

    private void thumbnail(File file, String table, long id) {
        try {
            BufferedImage image = table.equals("images") ? ImageIO.read(file) : null;
            int w = image == null ? THUMB_SIZE : image.getWidth();
            int h = image == null ? THUMB_SIZE * 3 / 4 : image.getHeight();
            double scale = Math.min(1.0, (double) THUMB_SIZE / Math.max(w, h));
            BufferedImage thumb = new BufferedImage(Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)),
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D g = thumb.createGraphics();
            g.setColor(Color.DARK_GRAY);
            g.fillRect(0, 0, thumb.getWidth(), thumb.getHeight());
            if (image != null) {
                g.drawImage(image, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
            }
            g.dispose();
            File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/.thumbnails");
            dir.mkdirs();
            File out = new File(dir, table + "_" + id + ".jpg");
            ImageIO.write(thumb, "jpg", out);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, out.getAbsolutePath());
            values.put(table.equals("images") ? "image_id" : "video_id", id);
            values.put("kind", MediaStore.Images.Thumbnails.MINI_KIND);
            db.insert(table + "_thumbnails", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
