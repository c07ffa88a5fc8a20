/*
 * Holds the progress of one asynchronous copy or move: a string id, an int state, and two progress
 * values, each paired with a title, all read and written through plain getters and setters.
 * SessionMap is one static map shared by the whole process that maps string keys to sessions, so
 * any code can reach the same session objects.
 */
package zte.com.cn.airfiler.domain;

import java.util.HashMap;
import java.util.Map;

public class CopyMoveSession {

    public	static final int	SESSION_IN		=	1;		// 异步复制/移动操作从外面拷贝到当前路径
    public	static final int	SESSION_OUT		=	2;		// 异步复制/移动操作从当前路径移动到外面路径
    
    /**
     * A single plain HashMap for the whole process; this class never adds or removes entries
     * itself.
     */
    public  static final Map<String, CopyMoveSession>		SessionMap			=	new HashMap<String, CopyMoveSession>();

    private	String				sessionId;

    /**
     * Takes any int the setter is given; SESSION_IN and SESSION_OUT are defined above, but nothing
     * checks the value against them.
     */
    private	int					sessionState;

    private	String				progressATitle;
    /**
     * Progress value for the first title; no range is enforced here, so whoever sets it decides
     * the scale.
     */
    private	int					progressA;

    private	String				progressBTitle;
    /**
     * Progress value paired with progressBTitle, with the same absence of range checks as
     * progressA.
     */
    private	int					progressB;

    public CopyMoveSession() {
        super();
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getSessionState() {
        return sessionState;
    }

    public void setSessionState(int sessionState) {
        this.sessionState = sessionState;
    }

    public String getProgressATitle() {
        return progressATitle;
    }

    public void setProgressATitle(String progressATitle) {
        this.progressATitle = progressATitle;
    }

    public String getProgressBTitle() {
        return progressBTitle;
    }

    public void setProgressBTitle(String progressBTitle) {
        this.progressBTitle = progressBTitle;
    }

    public int getProgressA() {
        return progressA;
    }

    public void setProgressA(int progressA) {
        this.progressA = progressA;
    }

    public int getProgressB() {
        return progressB;
    }

    public void setProgressB(int progressB) {
        this.progressB = progressB;
    }

    @Override
    public String toString() {
        // Joins the four progress parts with "  ||  ", so titles "A" and "B" with values 40 and 75
        // give "A  ||  40  ||  B  ||  75".
        return getProgressATitle() + "  ||  " + getProgressA() + "  ||  " + getProgressBTitle() + "  ||  " + getProgressB();
    }


}
