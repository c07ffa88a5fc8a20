/*
 * Carries one copy or move request: the folder holding the sources, the destination folder, and
 * the names to process. Each name is resolved against the source folder and recreated under the
 * destination with the same name.
 */
package zte.com.cn.airfiler.domain;

import java.util.List;

public class CopyMoveObject {

    private String          srcPath;        // 源文件所在目录
    private String          destPath;       // 目标目录
    private List<String>    srcList;        // 源目录下要复制/移动的文件名

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public String getDestPath() {
        return destPath;
    }

    public void setDestPath(String destPath) {
        this.destPath = destPath;
    }

    public List<String> getSrcList() {
        return srcList;
    }

    public void setSrcList(List<String> srcList) {
        this.srcList = srcList;
    }
}
