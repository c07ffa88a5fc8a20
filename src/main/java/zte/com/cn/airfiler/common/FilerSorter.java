/*
 * Orders a file listing with all directories before files and, within each group, by name ignoring
 * case, so zdir precedes A.mp3 and b.txt.
 */
package zte.com.cn.airfiler.common;

import java.io.File;
import java.util.Comparator;

public class FilerSorter {

    // 文件夹在前，再按名字排序(不区分大小写)
    public static final Comparator<File> mFileComparatorByName = new Comparator<File>() {
        public int compare(File f1, File f2) {
            if (f1.isDirectory() != f2.isDirectory()) {
                return f1.isDirectory() ? -1 : 1;
            }
            return f1.getName().compareToIgnoreCase(f2.getName());
        }
    };
}
