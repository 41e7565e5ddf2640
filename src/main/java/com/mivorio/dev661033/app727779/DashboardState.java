/*
 * Static fields that every dashboard instance shares for the life of the process.
 */
package com.mivorio.dev661033.app727779;

/** What the dashboard keeps between its instances. */
public final class DashboardState {
    public static boolean loading;
    public static int scrollPosition;

    private DashboardState() {
    }
}
