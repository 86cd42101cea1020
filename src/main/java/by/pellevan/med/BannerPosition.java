/*
 * Where BannerLifecycle anchors the banner view, always horizontally centered.
 */
package by.pellevan.med;

public enum BannerPosition {
    Top,
    Bottom
}
