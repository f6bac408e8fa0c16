// Stand-in for the host platform: the signed-in user.
package kd.bos.context;

public class RequestContext {
    private static RequestContext current;
    private final long userId;

    private RequestContext(long userId) {
        this.userId = userId;
    }

    /** The host signing a user in. */
    public static void login(long userId) {
        current = new RequestContext(userId);
    }

    public static RequestContext get() {
        return current;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }
}
