/*
 * Pagination arithmetic over a total record count, with pageNum counting from 1.
 */
package zte.com.cn.airfiler.domain;

public class Page<T> {

    private int     pageNum     = 1;    // 当前页，从1开始
    private int     pageSize;
    private int     totleSize;          // 总记录数

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotleSize() {
        return totleSize;
    }

    public void setTotleSize(int totleSize) {
        this.totleSize = totleSize;
    }

    // 当前页第一条记录的下标
    public int getStartNum() {
        return (pageNum - 1) * pageSize;
    }

    // 当前页最后一条记录之后的下标
    public int getEndNum() {
        // Example: pageNum 2, pageSize 2 and totleSize 3 give indices 2 to 3, so the last page
        // holds one record.
        return Math.min(getStartNum() + pageSize, totleSize);
    }

    public int getTotlePageNums() {
        // Rounds up, so 3 records in pages of 2 make 2 pages; a non-positive pageSize yields 0
        // instead of dividing by zero.
        return pageSize <= 0 ? 0 : (totleSize + pageSize - 1) / pageSize;
    }
}
