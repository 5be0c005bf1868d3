package android.app.wallpaper;
/** Stand-in: the Android 16 type Robolectric 4.18.1's ShadowWallpaperManager names; absent from android-all 35. */
public final class WallpaperDescription {}
