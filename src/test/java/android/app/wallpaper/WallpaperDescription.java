/*
 * Stand-in for the SDK 36 class of this name, for the test host only. Robolectric 4.18.1's
 * ShadowWallpaperManager names it in the signature of a method it shadows only on SDK 36; the
 * SDK 35 jar lacks it, so without this type WallpaperManager fails to initialise
 * (NoClassDefFoundError) as soon as the app asks for the wallpaper service. Nothing on SDK 35
 * calls that method, so the type needs no members.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
