/*
 * Runs a copy or move of several named entries on a background thread and reports progress through
 * a CopyMoveSession. The session is registered in CopyMoveSession.SessionMap under a random UUID,
 * and that id is returned at once. The worker first sums the sizes of all sources, then handles
 * each entry in order. It updates progress A for the whole job, capped at 99 until the end sets
 * 100, and progress B for the current file. The static stopFlag is checked between entries,
 * between directory children and between buffer reads, so setting it stops the job at the next
 * check.
 */
package zte.com.cn.airfiler.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import zte.com.cn.airfiler.domain.CopyMoveObject;
import zte.com.cn.airfiler.domain.CopyMoveSession;

/**
 * 后台线程中复制/移动文件，进度记录在CopyMoveSession.SessionMap中
 */
public class FileSystem {

    // 置为true时停止正在进行的复制/移动
    public static volatile boolean  stopFlag    = false;

    /**
     * Job state written by the worker thread: totalBytes is fixed before any copying starts, and
     * doneBytes grows as bytes are written or entries renamed.
     */
    private CopyMoveSession         session;
    private long                    totalBytes;
    private long                    doneBytes;

    public String copy(CopyMoveObject obj) {
        return start(obj, false);
    }

    public String move(CopyMoveObject obj) {
        return start(obj, true);
    }

    private String start(final CopyMoveObject obj, final boolean move) {
        session = new CopyMoveSession();
        session.setSessionId(UUID.randomUUID().toString());
        // The session is marked IN when the destination is the folder held in
        // Constants.current_path, otherwise OUT.
        session.setSessionState(obj.getDestPath().equals(Constants.current_path)
                ? CopyMoveSession.SESSION_IN : CopyMoveSession.SESSION_OUT);
        CopyMoveSession.SessionMap.put(session.getSessionId(), session);
        new Thread() {
            public void run() {
                for (String name : obj.getSrcList()) {
                    // Sizes are summed up front so that progress A can be a fraction of the whole
                    // job.
                    totalBytes += sizeOf(new File(obj.getSrcPath(), name));
                }
                try {
                    for (String name : obj.getSrcList()) {
                        if (stopFlag) {
                            break;
                        }
                        session.setProgressATitle(name);
                        File src = new File(obj.getSrcPath(), name);
                        File dest = new File(obj.getDestPath(), name);
                        // A move first tries a plain rename, which copies no bytes; if the rename
                        // fails, the entry falls through to copy and then delete.
                        if (move && src.renameTo(dest)) {
                            doneBytes += sizeOf(dest);
                            updateProgressA();
                            continue;
                        }
                        copyFile(src, dest);
                        // Sources are deleted only when the copy was not cancelled, so a stopped
                        // move keeps the originals.
                        if (move && !stopFlag) {
                            delete(src);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Set even after a stop or an error, so a client polling the session always sees
                // the job end.
                session.setProgressA(100);
            }
        }.start();
        return session.getSessionId();
    }

    private void copyFile(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            dest.mkdirs();
            File[] files = src.listFiles();
            for (int i = 0; files != null && i < files.length && !stopFlag; i++) {
                copyFile(files[i], new File(dest, files[i].getName()));
            }
            return;
        }
        session.setProgressBTitle(src.getName());
        session.setProgressB(0);
        long length = src.length();
        long written = 0;
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dest);
        try {
            byte[] buf = new byte[64 * 1024];
            int len;
            while (!stopFlag && (len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                written += len;
                doneBytes += len;
                // Example: for a 200 KB file, after the first 64 KB chunk progress B is
                // 65536*100/204800 = 32. An empty file reads -1 at once, so this division never
                // runs.
                session.setProgressB((int) (written * 100 / length));
                updateProgressA();
            }
        } finally {
            in.close();
            out.close();
        }
        if (stopFlag) {
            dest.delete();      // 取消时不留下不完整的文件
        } else {
            session.setProgressB(100);
        }
    }

    // 完成100之前最多到99，100表示整个任务结束
    private void updateProgressA() {
        // Example: with 8 bytes in total, after a 3-byte file progress A is 300/8 = 37.
        session.setProgressA(totalBytes <= 0 ? 99 : (int) Math.min(99, doneBytes * 100 / totalBytes));
    }

    private static long sizeOf(File f) {
        if (!f.isDirectory()) {
            return f.length();
        }
        long size = 0;
        File[] files = f.listFiles();
        // A directory that cannot be listed adds nothing to the size.
        for (int i = 0; files != null && i < files.length; i++) {
            size += sizeOf(files[i]);
        }
        return size;
    }

    private static void delete(File f) {
        // Children are removed first because a directory must be empty to be deleted; for a plain
        // file listFiles gives null and the loop is skipped.
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        f.delete();
    }
}
