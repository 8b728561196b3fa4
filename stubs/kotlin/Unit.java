/*
 * Stand-in for kotlin.Unit: the one value of a call that returns nothing.
 */
package kotlin;

public final class Unit {
    public static final Unit INSTANCE = new Unit();

    private Unit() {
    }
}
