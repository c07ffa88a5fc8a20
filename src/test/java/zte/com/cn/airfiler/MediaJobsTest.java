/*
 * Checks the media lists built from files under the phone folder. Music is listed with size,
 * duration and artist, images are paged with dimensions and thumbnails, and videos get thumbnails.
 * It also covers streaming of the chosen track and of videos, scanning of uploads, and removal of
 * deleted tracks. Modification times are set explicitly so that the newest-first order is
 * predictable.
 */
package zte.com.cn.airfiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MediaJobsTest extends PhoneHostTestBase {

    /** A silent mono WAV of the given length, modified at the given time. */
    private static File wav(File file, int seconds, long modified) throws Exception {
        file.getParentFile().mkdirs();
        // 8000 Hz, 8-bit mono PCM is 8000 bytes per second, so the data length sets the duration
        // exactly.
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000 * seconds]), format,
                8000 * seconds), AudioFileFormat.Type.WAVE, file);
        file.setLastModified(modified);
        return file;
    }

    private static File image(File file, int width, int height, long modified) throws Exception {
        file.getParentFile().mkdirs();
        String name = file.getName();
        // The image format is taken from the file extension, so a.png is written as PNG and b.jpg
        // as JPEG.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB),
                name.substring(name.lastIndexOf('.') + 1), file);
        file.setLastModified(modified);
        return file;
    }

    private JSONArray list(String action, JSONObject params) throws Exception {
        return action(action, params).getJSONObject("Payload").getJSONArray("fileList");
    }

    @Test
    public void musiclistListsTracksNewestFirstWithSizeDurationAndArtist() throws Exception {
        wav(new File(phone(), "Music/old.wav"), 2, 1_000_000_000_000L);
        // 75 seconds is 600000 data bytes plus a small WAV header, about 585.98 KB, expected as
        // 586.0KB with a duration of 01:15.
        wav(new File(phone, "Music/new.wav"), 75, 1_500_000_000_000L);
        start();
        JSONArray tracks = list("media_musiclist", params());
        assertEquals(2, tracks.length());
        JSONObject newest = tracks.getJSONObject(0);
        assertEquals("new", newest.getString("fileName"));
        assertEquals("01:15", newest.getString("Duration"));
        assertEquals("586.0KB", newest.getString("size"));
        // A WAV without tags is expected to report <unknown> as its artist.
        assertEquals("<unknown>", newest.getString("Artist"));
        assertEquals("old", tracks.getJSONObject(1).getString("fileName"));
        assertEquals("00:02", tracks.getJSONObject(1).getString("Duration"));
    }

    @Test
    public void imagelistGivesOnePageAtATimeWithSizesAndThumbnails() throws Exception {
        image(new File(phone(), "Pictures/a.png"), 300, 200, 3_000_000_000_000L);
        image(new File(phone, "Pictures/b.jpg"), 40, 60, 2_000_000_000_000L);
        image(new File(phone, "c.png"), 10, 10, 1_000_000_000_000L);
        start();
        // Three images in pages of 2 give 2 pages; newest first puts a.png on page 1 and c.png
        // alone on page 2.
        JSONObject first = action("media_imagelist", params("pageNum", 1, "pageSize", 2)).getJSONObject("Payload");
        assertEquals(2, first.getInt("totlePages"));
        assertEquals(3, first.getInt("totleSize"));
        JSONArray images = first.getJSONArray("fileList");
        assertEquals(2, images.length());
        assertEquals("a.png", images.getJSONObject(0).getString("fileName"));
        assertEquals(300, images.getJSONObject(0).getInt("width"));
        assertEquals(200, images.getJSONObject(0).getInt("height"));
        // thumbnail must be the path of a non-empty file.
        assertTrue(new File(images.getJSONObject(0).getString("thumbnail")).length() > 0);
        JSONArray second = list("media_imagelist", params("pageNum", 2, "pageSize", 2));
        assertEquals(1, second.length());
        assertEquals("c.png", second.getJSONObject(0).getString("fileName"));
    }

    @Test
    public void videolistListsVideosWithThumbnails() throws Exception {
        // These files only carry a video extension, yet each is expected to get a thumbnail file.
        write(new File(phone(), "Movies/a.mp4"), "not really a video");
        write(new File(phone, "b.3gp"), "nor this");
        start();
        JSONArray videos = list("media_videolist", params());
        assertEquals(2, videos.length());
        for (int i = 0; i < videos.length(); i++) {
            assertTrue(new File(videos.getJSONObject(i).getString("thumbnail")).length() > 0);
        }
        // Deleting a thumbnail must not drop the video from the next listing.
        new File(videos.getJSONObject(0).getString("thumbnail")).delete();
        assertEquals("a video whose thumbnail is gone is still listed", 2, list("media_videolist", params()).length());
    }

    @Test
    public void playmusicChoosesTheTrackThatGetmusicStreams() throws Exception {
        File track = wav(new File(phone(), "song.wav"), 1, System.currentTimeMillis());
        start();
        // playmusic selects the track, and getmusic then streams its bytes unchanged.
        assertTrue(success(action("media_playmusic", params("path", track.getPath()))));
        assertArrayEquals(Files.readAllBytes(track.toPath()), get("/getmusic"));
        File outside = wav(new File(temp.getRoot(), "outside.wav"), 1, System.currentTimeMillis());
        // Choosing a track outside the phone storage still succeeds, but streaming it is refused
        // with 403.
        assertTrue(success(action("media_playmusic", params("path", outside.getPath()))));
        assertStatus(403, "/getmusic");
    }

    @Test
    public void getvideoStreamsTheVideo() throws Exception {
        File video = write(new File(phone(), "clip.mp4"), "video bytes");
        start();
        // The video is chosen by its path in the query, and its bytes come back unchanged.
        assertArrayEquals(Files.readAllBytes(video.toPath()), get("/getvideo?video=" + video.getPath()));
        File outside = write(new File(temp.getRoot(), "outside.mp4"), "not the phone's");
        assertStatus(403, "/getvideo?video=" + outside.getPath());
    }

    @Test
    public void anUploadedImageIsScannedIntoTheImageList() throws Exception {
        File picture = image(new File(temp.getRoot(), "up.png"), 20, 30, System.currentTimeMillis());
        start();
        // Listing the phone root first makes it the upload target.
        action("file_list", params("rootPath", phone.getPath()));
        upload("/upload", picture);
        JSONArray images = list("media_imagelist", params("pageNum", 1, "pageSize", 10));
        assertEquals(1, images.length());
        // The uploaded picture appears in the image list at its saved path inside the phone
        // folder.
        assertEquals(new File(phone, "up.png").getPath(), images.getJSONObject(0).getString("filePath"));
    }

    @Test
    public void deleteOfATrackRemovesItsRow() throws Exception {
        File track = wav(new File(phone(), "gone.wav"), 1, System.currentTimeMillis());
        start();
        // The track is listed before the delete and is gone after it.
        assertEquals(1, list("media_musiclist", params()).length());
        assertTrue(success(action("file_delete", params("fileList", new JSONArray().put(track.getPath())))));
        assertEquals(0, list("media_musiclist", params()).length());
    }
}
