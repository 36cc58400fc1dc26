/*
 * Stand-in for the porting library, which this source does not hold: its per-build flags and
 * strings as plain statics, off and empty by default, each set by a system property
 * portinglib.<name> (for example -Dportinglib.d=true), so one build runs every porting variant.
 * Its links point at this machine.
 */
package portinglib;

public final class Framework {

    public static boolean c = flag("c");
    public static boolean d = flag("d");
    public static boolean e = flag("e");
    public static boolean f = flag("f");
    public static boolean i = flag("i");
    public static boolean launchEnabled = flag("launchEnabled");
    public static boolean launchRequested = flag("launchRequested");
    public static String launchTarget = text("launchTarget", "http://localhost/");
    public static String c_2 = text("c_2", "http://localhost/");
    public static String b_3 = text("b_3", "http://localhost/");
    public static String b_4 = text("b_4", "");

    private static boolean flag(String name) {
        return "true".equals(System.getProperty(PREFIX + name));
    }

    private static String text(String name, String fallback) {
        String value = System.getProperty(PREFIX + name);
        return value == null ? fallback : value;
    }

    private static final String PREFIX = "portinglib.";
}
