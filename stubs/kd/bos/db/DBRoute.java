/*
 * Stand-in for the platform: which database a statement goes to; the stand-in has one.
 */
package kd.bos.db;

public class DBRoute {

    public static final DBRoute base = new DBRoute("base");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
