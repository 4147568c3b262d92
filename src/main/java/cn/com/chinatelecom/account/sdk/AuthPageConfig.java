/*
 * Holds the four animation resource ids for opening and closing the auth page and tells whether
 * each pair is in use.
 */
package cn.com.chinatelecom.account.sdk;

/**
 * Transition animations of the auth page (anim resource ids); 0 and 0 means none.
 */
public class AuthPageConfig {
    private final int startEnterAnim;
    private final int startExitAnim;
    private final int finishEnterAnim;
    private final int finishExitAnim;

    public AuthPageConfig(int startEnterAnim, int startExitAnim, int finishEnterAnim, int finishExitAnim) {
        this.startEnterAnim = startEnterAnim;
        this.startExitAnim = startExitAnim;
        this.finishEnterAnim = finishEnterAnim;
        this.finishExitAnim = finishExitAnim;
    }

    /**
     * Either id alone turns the pair on: (anim, 0) is enabled while (0, 0) is not; the same rule
     * holds for the finish pair.
     */
    public boolean isStartAnimEnabled() {
        return startEnterAnim != 0 || startExitAnim != 0;
    }

    public int getStartEnterAnim() {
        return startEnterAnim;
    }

    public int getStartExitAnim() {
        return startExitAnim;
    }

    public boolean isFinishAnimEnabled() {
        return finishEnterAnim != 0 || finishExitAnim != 0;
    }

    public int getFinishEnterAnim() {
        return finishEnterAnim;
    }

    public int getFinishExitAnim() {
        return finishExitAnim;
    }
}
