/*
 * Exercises the file actions end to end through the host: listing, info, rename, new folder and
 * delete. It also covers background copy and move with progress polling and cancel, download, and
 * upload into the last-listed folder. Each test lays out files under the temporary phone folder
 * before start, then asserts on the JSON payloads and on the disk.
 */
package zte.com.cn.airfiler;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class FileJobsTest extends PhoneHostTestBase {

    @Test
    public void startServesTheWebAppOnThePhoneStorage() throws Exception {
        start();
        JSONObject answer = action("phone_storage", params());
        assertEquals("phone_storage", answer.getJSONObject("Action").getString("ActionName"));
        assertEquals(phone.getPath(), answer.getJSONObject("Payload").getString("RootPath"));
        // An unknown method name must give a failed answer rather than whatever the previous
        // action returned.
        assertFalse("an unknown method fails, not repeats the last answer", success(action("phone_nosuch", params())));
    }

    @Test
    public void listShowsFoldersFirstThenFilesByNameWithoutHiddenOnes() throws Exception {
        write(new File(phone(), "b.txt"), "bb");
        // 1536 bytes is expected to show as 1.5KB.
        write(new File(phone, "A.mp3"), "x".repeat(1536));
        write(new File(phone, ".hidden"), "h");
        new File(phone, "zdir").mkdir();
        start();
        JSONArray list = action("file_list", params("rootPath", phone.getPath()))
                .getJSONObject("Payload").getJSONArray("fileList");
        // The hidden dot file is left out, so three entries remain: the folder first, then A.mp3
        // before b.txt, ignoring case.
        assertEquals(3, list.length());
        assertEquals("zdir", list.getJSONObject(0).getString("fileName"));
        assertEquals("ic_dir", list.getJSONObject(0).getString("icon"));
        JSONObject mp3 = list.getJSONObject(1);
        assertEquals("A.mp3", mp3.getString("fileName"));
        assertEquals("1.5KB", mp3.getString("size"));
        assertEquals("ic_audio", mp3.getString("icon"));
        assertEquals("音频", mp3.getString("typeDesc"));
        // Matches the yyyy-MM-dd HH:mm form of the modification time.
        assertTrue(mp3.getString("modifyTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals("b.txt", list.getJSONObject(2).getString("fileName"));
        // Listing a folder that does not exist fails with a fixed error message.
        JSONObject missing = action("file_list", params("rootPath", new File(phone, "none").getPath()));
        assertFalse(success(missing));
        assertEquals("can not list dir!", missing.getJSONObject("Payload").getString("ErrorMsg"));
    }

    @Test
    public void parallelListsEachGetTheirOwnFolder() throws Exception {
        for (int i = 0; i < 2; i++) {
            write(new File(phone(), "d" + i + "/f" + i + ".txt"), "x");
        }
        start();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> answers = new ArrayList<>();
        // 200 requests on 4 threads alternate between two folders. Each answer must name the file
        // of its own folder, which catches listings leaking between concurrent requests.
        for (int n = 0; n < 200; n++) {
            String name = "f" + n % 2 + ".txt";
            String dir = new File(phone, "d" + n % 2).getPath();
            // name and dir are fresh per iteration, so each task checks its own folder and file
            // pair.
            answers.add(pool.submit(() -> action("file_list", params("rootPath", dir)).toString().contains(name)));
        }
        for (Future<Boolean> answer : answers) {
            assertTrue(answer.get());
        }
        pool.shutdown();
    }

    @Test
    public void infoDescribesAFile() throws Exception {
        File file = write(new File(phone(), "note.txt"), "hello");
        start();
        JSONObject info = action("file_info", params("filePath", file.getPath())).getJSONObject("Payload");
        assertEquals("note.txt", info.getString("fileName"));
        // Five bytes show as 5.0B, and path is expected to be the absolute path.
        assertEquals("5.0B", info.getString("size"));
        assertEquals(file.getAbsolutePath(), info.getString("path"));
        assertFalse(info.getBoolean("isDir"));
    }

    @Test
    public void renameRenamesAndRefusesAnExistingName() throws Exception {
        File a = write(new File(phone(), "a.txt"), "a");
        File b = write(new File(phone, "b.txt"), "b");
        start();
        // Renaming onto an existing file fails and leaves the source in place.
        JSONObject refused = action("file_rename", params("srcPath", a.getPath(), "destPath", b.getPath()));
        assertFalse(success(refused));
        assertEquals("file exists!", refused.getJSONObject("Payload").getString("ErrorMsg"));
        assertTrue(a.exists());
        File c = new File(phone, "c.txt");
        assertTrue(success(action("file_rename", params("srcPath", a.getPath(), "destPath", c.getPath()))));
        assertFalse(a.exists());
        assertEquals("a", Files.readString(c.toPath()));
    }

    @Test
    public void newdirMakesAFolderAndRefusesAnExistingOne() throws Exception {
        start();
        File dir = new File(phone, "new/inner");
        // Intermediate folders are created too; a second call on the same path fails.
        assertTrue(success(action("file_newdir", params("filePath", dir.getPath()))));
        assertTrue(dir.isDirectory());
        JSONObject again = action("file_newdir", params("filePath", dir.getPath()));
        assertFalse(success(again));
        assertEquals("dir is exists!", again.getJSONObject("Payload").getString("ErrorMsg"));
    }

    @Test
    public void deleteRemovesFilesAndNonEmptyFolders() throws Exception {
        File file = write(new File(phone(), "a.txt"), "a");
        File dir = new File(phone, "dir");
        write(new File(dir, "sub/b.txt"), "b");
        start();
        // One request takes a list of paths, and folders are removed with all their contents.
        assertTrue(success(action("file_delete",
                params("fileList", new JSONArray().put(file.getPath()).put(dir.getPath())))));
        assertFalse(file.exists());
        assertFalse(dir.exists());
    }

    @Test
    public void copyRunsInTheBackgroundUntilProgressReaches100() throws Exception {
        File src = phone();
        write(new File(src, "a.txt"), "aaa");
        write(new File(src, "b.txt"), "bbbb");
        write(new File(src, "dir/c.txt"), "c");
        File dest = new File(phone, "dest");
        dest.mkdir();
        start();
        // Copy parameters use capitalised names, and the answer carries the session id to poll.
        JSONObject payload = action("file_copy", params("SrcPath", src.getPath(), "DestPath", dest.getPath(),
                "SrcList", new JSONArray().put("a.txt").put("b.txt").put("dir"))).getJSONObject("Payload");
        awaitDone(payload.getString("sessionId"));
        for (String name : new String[] { "a.txt", "b.txt", "dir/c.txt" }) {
            assertArrayEquals(Files.readAllBytes(new File(src, name).toPath()),
                    Files.readAllBytes(new File(dest, name).toPath()));
        }
        // A copy leaves the sources where they were.
        assertTrue(new File(src, "a.txt").exists());
        // Once finished, the session is dropped, so a progress lookup for it fails.
        assertFalse("a finished session is dropped", success(action("file_copyprogress",
                params("sessionId", payload.getString("sessionId")))));
    }

    @Test
    public void copycancelStopsALargeCopy() throws Exception {
        File big = new File(phone(), "big.bin");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // setLength gives a 1 GiB file without writing its bytes, large enough that the cancel
            // arrives before the copy ends.
            file.setLength(1L << 30);
        }
        File dest = new File(phone, "dest");
        dest.mkdir();
        start();
        String session = action("file_copy", params("SrcPath", phone.getPath(), "DestPath", dest.getPath(),
                "SrcList", new JSONArray().put("big.bin"))).getJSONObject("Payload").getString("sessionId");
        assertTrue(success(action("file_copycancel", params())));
        awaitDone(session);
        // The cancelled copy leaves the destination shorter than the source; a destination file
        // that was never created has length 0 and also passes.
        assertTrue(new File(dest, "big.bin").length() < big.length());
    }

    @Test
    public void moveRunsInTheBackgroundAndRemovesTheSources() throws Exception {
        File src = new File(phone(), "src");
        write(new File(src, "a.txt"), "aaa");
        write(new File(src, "dir/c.txt"), "c");
        File dest = new File(phone, "dest");
        dest.mkdir();
        start();
        awaitDone(action("file_move", params("SrcPath", src.getPath(), "DestPath", dest.getPath(),
                "SrcList", new JSONArray().put("a.txt").put("dir"))).getJSONObject("Payload").getString("sessionId"));
        assertEquals("aaa", Files.readString(new File(dest, "a.txt").toPath()));
        assertEquals("c", Files.readString(new File(dest, "dir/c.txt").toPath()));
        // A move leaves the source folder empty.
        assertEquals(0, src.list().length);
    }

    @Test
    public void downloadReturnsTheFileBytes() throws Exception {
        File file = write(new File(phone(), "doc.txt"), "some text");
        start();
        // Files outside the phone storage are refused with 403.
        assertEquals("some text", new String(get("/download?file=" + file.getPath()), UTF_8));
        File outside = write(new File(temp.getRoot(), "outside.txt"), "not the phone's");
        assertStatus(403, "/download?file=" + outside.getPath());
    }

    @Test
    public void uploadSavesIntoTheFolderLastListed() throws Exception {
        File one = write(new File(temp.getRoot(), "one.txt"), "1");
        File two = write(new File(temp.getRoot(), "名字.txt"), "22");
        File target = new File(phone(), "target");
        target.mkdir();
        start();
        // Listing the target makes it the folder that uploads are saved into.
        action("file_list", params("rootPath", target.getPath()));
        String answer = upload("/upload", one, two);
        // The upload answer names each saved file, including the non-ASCII name, and ends with
        // end.
        assertTrue(answer, answer.endsWith("end") && answer.contains("one.txt") && answer.contains("名字.txt"));
        assertEquals("1", Files.readString(new File(target, "one.txt").toPath()));
        assertEquals("22", Files.readString(new File(target, "名字.txt").toPath()));
    }

    private void awaitDone(String session) throws Exception {
        await(() -> {
            JSONObject progress = action("file_copyprogress", params("sessionId", session));
            // Done when progress_a reaches 100, or when the session lookup fails because a
            // finished session was already dropped.
            return !success(progress) || progress.getJSONObject("Payload").getInt("progress_a") >= 100;
        });
    }
}
