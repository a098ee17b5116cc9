/*
 * Test-host fix, not app code: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class
 * in its method signatures, so on SDK 35 loading WallpaperManager fails with NoClassDefFoundError
 * (robolectric/robolectric#11520). An empty class with the name lets the shadow load.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
