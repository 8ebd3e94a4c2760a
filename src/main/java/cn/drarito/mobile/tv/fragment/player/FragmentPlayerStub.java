/*
 * Empty final class with no fields, methods or behaviour.
 */
package cn.drarito.mobile.tv.fragment.player;

public final class FragmentPlayerStub {
}
