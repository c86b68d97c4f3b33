// Stand-in for the host platform (kd.bos): the request context, bound to the current thread.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId;
    private String userName;
    /**
     * Language, tenant and account keep these fixed defaults because this stub has no setters for
     * them, unlike the platform's context, which can be given them per request.
     */
    private Lang lang = Lang.zh_CN;
    private String tenantId = "tenant";
    private String accountId = "account";

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public static RequestContext create(long userId, String userName) {
        RequestContext ctx = new RequestContext();
        ctx.currUserId = userId;
        ctx.userName = userName;
        CURRENT.set(ctx);
        return ctx;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public Lang getLang() {
        return lang;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
